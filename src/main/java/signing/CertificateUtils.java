package signing;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CertificateUtils {

    /**
     * Reads one X.509 certificate, PEM or DER. Any failure becomes a RuntimeException.
     */
    public static X509Certificate load(String path) {
        try (InputStream in = new FileInputStream(path)) {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            return (X509Certificate) factory.generateCertificate(in);
        } catch (Exception ex) {
            throw new RuntimeException("Fail to load certificate file. file=" + path, ex);
        }
    }

    /**
     * RFC 2253 form, for example "CN=Signer,O=Org,C=KR". The cache relies on subject and issuer
     * names being formatted alike.
     */
    public static String getSubjectName(X509Certificate cert) {
        return cert.getSubjectX500Principal().getName();
    }

    public static String getIssuerName(X509Certificate cert) {
        return cert.getIssuerX500Principal().getName();
    }

    /**
     * SHA-1 of the DER encoding, as lowercase hex without separators.
     */
    public static String getSha1Fingerprint(X509Certificate cert) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(cert.getEncoded());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception ex) {
            throw new RuntimeException("Fail to compute fingerprint. subject=" + getSubjectName(cert), ex);
        }
    }

    /**
     * Returns the .pem root, at any depth under the configuration directory, whose subject is
     * cert's issuer and whose key verifies cert, or null when none does.
     */
    public static X509Certificate getRootCertificate(String configurationDirectory, X509Certificate cert) {
        File[] fileList = new File(configurationDirectory).listFiles();

        if (fileList == null) {
            return null;
        }
        for (File file : fileList) {
            if (file.isFile() && file.getName().toLowerCase().endsWith(".pem")) {
                try {
                    X509Certificate root = load(file.getPath());
                    if (getSubjectName(root).equals(getIssuerName(cert))) {
                        cert.verify(root.getPublicKey());
                        return root;
                    }
                } catch (Exception e) {
                    // A file that fails to load, or a key that does not verify cert, is not the
                    // issuer; the search goes on.
                }
            } else if (file.isDirectory()) {
                X509Certificate root = getRootCertificate(file.getPath(), cert);
                if (root != null) {
                    return root;
                }
            }
        }
        return null;
    }
}
