/*
 * Decides which domain a PKCS#12 signing key belongs to by taking the last certificate of its
 * chain and asking a newly built CertifiateDomainCache which configured root signed it.
 * getPrivilegeLevel and isAuthorCertificate both call getCertificateDomain. The first maps the
 * domain onto the coarser PrivilegeLevel, and the second tests for DOMAIN_AUTHOR.
 */
package signing;

import java.security.cert.X509Certificate;
import java.util.Vector;

public class CertificateChecker {

    public static enum PrivilegeLevel {
        Public, Partner, Platform, Unknown
    }

    public enum CertificateDomain {
        DOMAIN_PUBLIC, DOMAIN_PARTNER, DOMAIN_PLATFORM, DOMAIN_AUTHOR, DOMAIN_UNKNOWN
    }

    public static PrivilegeLevel getPrivilegeLevel(String configurationDirectory,
                                                   String distributorSignerKeyFilePath, String distributorSignerKeyFilePassword) {
        CertificateDomain domain =  getCertificateDomain(configurationDirectory,
            distributorSignerKeyFilePath, distributorSignerKeyFilePassword);
        // DOMAIN_AUTHOR has no PrivilegeLevel counterpart, so it falls to Unknown along with
        // DOMAIN_UNKNOWN.
        switch(domain) {
        case DOMAIN_PUBLIC:
            return PrivilegeLevel.Public;
        case DOMAIN_PARTNER:
            return PrivilegeLevel.Partner;
        case DOMAIN_PLATFORM:
            return PrivilegeLevel.Platform;
        default:
            return PrivilegeLevel.Unknown;
        }
    }

    public static boolean isAuthorCertificate(String configurationDirectory,
                                              String signerKeyFilePath, String signerKeyFilePassword) {
        CertificateDomain domain = getCertificateDomain(configurationDirectory,
                signerKeyFilePath, signerKeyFilePassword);
        if (domain == CertificateDomain.DOMAIN_AUTHOR) {
            return true;
        } else {
            return false;
        }
    }

    public static CertificateDomain getCertificateDomain(String configurationDirectory,
                                                String distributorSignerKeyFilePath, String distributorSignerKeyFilePassword) {
        // A new cache is built on every call, so each call may rescan the directory and rewrite
        // its cache file.
        CertifiateDomainCache cache = new CertifiateDomainCache(configurationDirectory);
        Vector<X509Certificate> certChain = Pkcs12Utils.getCertificateChain(distributorSignerKeyFilePath,
                distributorSignerKeyFilePassword);
        if (certChain == null || certChain.size() == 0) {
            throw new RuntimeException("No Certificate in pkcs12 file. file="
                    + distributorSignerKeyFilePath);
        }
        // This is the last certificate of the last private-key entry's chain, in the order
        // Pkcs12Utils collects them. Its issuer name must equal a root's subject name for the
        // lookup to match.
        X509Certificate caCert = certChain.lastElement();

        return cache.getCertificateDomain(caCert);
    }
}
