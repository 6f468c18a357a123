/*
 * Maps a CA certificate to a CertificateDomain by finding which root certificate under a
 * configuration directory signed it. Roots are grouped by subject name, and each group holds one
 * domain per root public key, since several roots may share one name. The constructor fills this
 * table in one of two ways. It either scans .pem files, looks up each root's SHA-1 fingerprint in
 * a RootCertificateConfiguration and saves the result to a hidden cache file, or it reads that
 * cache file when nothing in the directory tree is newer than it. A lookup goes from the CA's
 * issuer name to a group, then tries each stored key until one verifies the CA's signature.
 */
package signing;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Hashtable;

import signing.CertificateChecker.CertificateDomain;

public class CertifiateDomainCache {
    /**
     * Both file names start with a dot, so checkDirectoryChanged skips them and writing the cache
     * does not itself make the cache look stale.
     */
    public static final String CACHE_FILE = ".privilege-level.cache";
    public static final String CACHE_TEMP_FILE = ".privilege-level.temp";
    /**
     * Separates the three fields of a cache line: subject name, key pair string and domain name,
     * e.g. "CN=Root::::RSA:MIIB...::::DOMAIN_PUBLIC".
     */
    private static final String NAME_VALUE_SEPARATOR = "::::";
    /**
     * Base64 output contains no ':', so splitting a pair string on it yields the algorithm and the
     * encoded key.
     */
    private static final String ALGO_KEY_SEPARATOR = ":";
    /**
     * Keyed by root subject name; lookups match this against the CA's issuer name.
     */
    private Hashtable<String /* distributor root */, CertificateDomainHolder> domains
        = new Hashtable<String, CertificateDomainHolder>();

    /**
     * Produces "algorithm:base64(encoded key)", for example "RSA:MIIB...". This string is both the
     * holder key and a cache field, so its format must match the decoding in
     * CertificateDomainHolder.getCertificateDomain.
     */
    public static String getPublicKeyAlgoPairString(PublicKey publicKey) {
        String algo = publicKey.getAlgorithm();
        String pubkey = Base64.getEncoder().encodeToString(publicKey.getEncoded());
        return algo + ALGO_KEY_SEPARATOR + pubkey;
    }

    /**
     * Holds the domains of all roots that share one subject name, keyed by
     * getPublicKeyAlgoPairString of each root's public key.
     */
    private class CertificateDomainHolder {
        public Hashtable<String, CertificateDomain> certDomains = new Hashtable<String /* public key algo pair */, CertificateDomain>();

        public CertificateDomainHolder() {
        }

        public void put(String pubkeyAlgoPair, CertificateDomain level) {
            certDomains.put(pubkeyAlgoPair, level);
        }

        /**
         * Rebuilds each stored key from its algorithm and X.509-encoded bytes and returns the
         * domain of the first key whose verify accepts caCert's signature. Any failure in
         * decoding, key building or verification moves on to the next key. DOMAIN_UNKNOWN results
         * when no key verifies. Hashtable enumeration order is unspecified, so the order in which
         * keys are tried is not fixed.
         */
        public CertificateDomain getCertificateDomain(X509Certificate caCert) {
            Enumeration<String> keys = certDomains.keys();
            while (keys.hasMoreElements()) {
                String publicKeyString = keys.nextElement();
                String[] splited = publicKeyString.split(ALGO_KEY_SEPARATOR);
                byte[] byteKey = Base64.getDecoder().decode(splited[1]);
                try {
                    X509EncodedKeySpec keySpec = new X509EncodedKeySpec(byteKey);
                    KeyFactory keyFact = KeyFactory.getInstance(splited[0]);
                    PublicKey pubkey = keyFact.generatePublic(keySpec);
                    caCert.verify(pubkey);
                    return certDomains.get(publicKeyString);
                } catch (Exception e) {
                }
            }
            return CertificateDomain.DOMAIN_UNKNOWN;
        }
    }

    /**
     * The cache is rebuilt when it is missing or stale and read as is otherwise. In both cases the
     * table is filled before the constructor returns, and failures while reading or writing the
     * cache are only printed.
     */
    public CertifiateDomainCache(String configurationDirectory) {
        if (cacheReloadRequired(configurationDirectory)) {
            loadPrivilegeLevelFromXml(configurationDirectory);
            writeCertificateDomainToCache(configurationDirectory);
        } else {
            loadCertificateDomainFromCache(configurationDirectory);
        }
    }

    /**
     * The issuer name selects the group of roots that could have signed caCert, then signature
     * verification picks the one that did. An issuer that matches no root subject gives
     * DOMAIN_UNKNOWN.
     */
    public CertificateDomain getCertificateDomain(X509Certificate caCert) {
        CertificateDomainHolder domainHolder = domains.get(CertificateUtils.getIssuerName(caCert));

        if (domainHolder == null) {
            return CertificateDomain.DOMAIN_UNKNOWN;
        }
        return domainHolder.getCertificateDomain(caCert);
    }

    /**
     * Used when reading the cache. privilegeLevel must be the exact name of a CertificateDomain
     * constant, because valueOf throws IllegalArgumentException for any other string.
     */
    private void putCertificateDomain(String subjectDN, String pubkeyAlgoPair, String privilegeLevel) {
        CertificateDomainHolder domainHolder = domains.get(subjectDN);

        if (domainHolder == null) {
            domainHolder = new CertificateDomainHolder();
            domains.put(subjectDN, domainHolder);
        }
        domainHolder.put(pubkeyAlgoPair, CertificateDomain.valueOf(privilegeLevel));
    }

    /**
     * Used when scanning .pem files. The key is stored via getPublicKeyAlgoPairString, so the
     * cache written later has the format the string overload reads back.
     */
    private void putCertificateDomain(X509Certificate rootCert, CertificateDomain level) {
        String subjectDN = CertificateUtils.getSubjectName(rootCert);
        CertificateDomainHolder domainHolder = domains.get(subjectDN);

        if (domainHolder == null) {
            domainHolder = new CertificateDomainHolder();
            domains.put(subjectDN, domainHolder);
        }
        domainHolder.put(getPublicKeyAlgoPairString(rootCert.getPublicKey()), level);
    }

    private void loadCertificateDomainFromCache(String configurationDirectory) {
        File target = new File(configurationDirectory, CACHE_FILE);

        try (BufferedReader in = new BufferedReader(new FileReader(target))) {

            String line;
            while ((line = in.readLine()) != null) {
                // A line yields exactly three fields only when neither the subject name nor the
                // key string contains the separator; lines with any other count are reported and
                // skipped.
                String[] privilegeLine = line.split(NAME_VALUE_SEPARATOR);
                if (privilegeLine.length == 3) {
                    putCertificateDomain(privilegeLine[0], privilegeLine[1], privilegeLine[2]);
                } else {
                    System.err.println("Invalid line in cache file. file=" + target.getPath()
                        + ", line =" + line);
                }
            }
        } catch (IOException e) {
            // Lines read before the failure stay loaded, and lookups for roots that were not read
            // return DOMAIN_UNKNOWN.
            System.err.println("Fail to read cache file. file=" + target.getPath() + ", error=" + e);
        }
    }

    private void writeCertificateDomainToCache(String configurationDirectory) {
        // Entries go to a temporary file first, so the cache file is replaced only after every
        // line has been written.
        File temp = new File(configurationDirectory, CACHE_TEMP_FILE);
        File target = new File(configurationDirectory, CACHE_FILE);

        try {
            BufferedWriter out = new BufferedWriter(new FileWriter(temp));
            Enumeration<String> keys = domains.keys();
            while (keys.hasMoreElements()) {
                String subjectDN = keys.nextElement();
                CertificateDomainHolder levelHolder = domains.get(subjectDN);
                Enumeration<String> holderKeys = levelHolder.certDomains.keys();
                while (holderKeys.hasMoreElements()) {
                    String holderKey = holderKeys.nextElement();
                    CertificateDomain level = levelHolder.certDomains.get(holderKey);
                    // One line per subject and key pair. The enum prints as its constant name,
                    // which valueOf accepts on reload.
                    out.write(subjectDN + NAME_VALUE_SEPARATOR + holderKey + NAME_VALUE_SEPARATOR + level);
                    out.newLine();
                }
            }
            out.close();
            // The target is deleted first because how renameTo treats an existing destination
            // depends on the platform. The final delete removes the temporary file if the rename
            // did not take place.
            target.delete();
            temp.renameTo(target);
            temp.delete();
        } catch (IOException e) {
            System.err.println("Fail to write cache file. file=" + temp.getPath() + ", error=" + e);
        }
    }

    /**
     * Any non-hidden file or directory in the tree that is newer than the cache file's
     * modification time forces a rebuild.
     */
    private boolean cacheReloadRequired(String configurationDirectory) {
        File target = new File(configurationDirectory, CACHE_FILE);

        if (!target.exists() || !target.isFile()) {
            return true;
        }

        long targetLastModified = target.lastModified();
        return checkDirectoryChanged(configurationDirectory, targetLastModified);
    }

    private boolean checkDirectoryChanged(String directory, long targetLastModified) {
        File dir = new File(directory);
        File[] fileList = dir.listFiles();

        // A directory that cannot be listed counts as unchanged, so the existing cache is used.
        if (fileList == null) {
            return false;
        }

        try {
            for (int i = 0; i < fileList.length; i++) {
                File file = fileList[i];

                // Hidden entries are skipped, including the cache and temporary files written
                // alongside the certificates.
                if (file.getName().startsWith(".")) {
                    continue;
                }

                // Directories are compared as well as files. Adding or removing an entry updates
                // the parent directory's time, so a deleted certificate is also noticed.
                if (file.lastModified() > targetLastModified) {
                    return true;
                }

                if (file.isDirectory()) {
                    if (checkDirectoryChanged(file.getCanonicalPath(), targetLastModified)) {
                        return true;
                    }
                }
            }
        } catch (IOException e) {
            // A path that cannot be resolved forces a rebuild instead of reading the cache.
            return true;
        }
        return false;
    }

    /**
     * The configuration is loaded before any certificate, because each root's domain is looked up
     * in it by fingerprint.
     */
    private void loadPrivilegeLevelFromXml(String configurationDirectory) {
        RootCertificateConfiguration conf = new RootCertificateConfiguration();
        conf.loadFiles(configurationDirectory);
        loadRootCertificates(configurationDirectory, conf);
    }

    private void loadRootCertificates(String configurationDirectory, RootCertificateConfiguration conf) {
        File dir = new File(configurationDirectory);
        File[] fileList = dir.listFiles();

        if (fileList == null) {
            return;
        }
        try {
            for (int i = 0; i < fileList.length; i++) {
                File file = fileList[i];

                // The extension match ignores case, so ROOT.PEM counts. Unlike
                // checkDirectoryChanged, this walk does not skip names starting with a dot.
                if (file.isFile() && file.getName().toLowerCase().endsWith(".pem")) {
                    try {
                        X509Certificate rootCert = CertificateUtils.load(file.getCanonicalPath());
                        String fingerprint = CertificateUtils.getSha1Fingerprint(rootCert);
                        CertificateDomain privLevel = conf.getCertificateDomain(fingerprint);
                        putCertificateDomain(rootCert, privLevel);
                    } catch (Exception e) {
                        System.err.println("Load to fail root certifcate. file=" + file.getName() + ", error=" + e);
                    }
                } else if (file.isDirectory()) {
                    loadRootCertificates(file.getCanonicalPath(), conf);
                }
            }
        } catch (IOException e) {
            // Here only getCanonicalPath throws IOException, and it aborts the whole load rather
            // than a single file.
            throw new RuntimeException("Error occurred during load root certificates.", e);
        }
    }
}
