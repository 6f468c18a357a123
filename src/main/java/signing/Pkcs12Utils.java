/*
 * Reads the certificate chains of all private-key entries in a PKCS#12 file into one flat vector,
 * in alias order and in each chain's stored order.
 */
package signing;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

public class Pkcs12Utils {

    public static Vector<X509Certificate> getCertificateChain(String path, String password) {
        Vector<X509Certificate> certs = new Vector<X509Certificate>();
        // This runs before the try, so a null password throws NullPointerException instead of the
        // wrapped RuntimeException.
        char[] passcode = password.toCharArray();
        try (FileInputStream in = new FileInputStream(path)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, passcode);
            Enumeration<String> em = keyStore.aliases();
            String alias = null;
            while (em.hasMoreElements()) {
                alias = em.nextElement();
                // The store password also serves as the password of each entry.
                KeyStore.Entry ent = keyStore.getEntry(alias, new KeyStore.PasswordProtection(passcode));
                // Trusted-certificate and other entry types add nothing, so a file without private
                // keys yields an empty vector, which CertificateChecker rejects.
                if (ent instanceof KeyStore.PrivateKeyEntry) {
                    for (Certificate cert : keyStore.getCertificateChain(alias)) {
                        if (cert instanceof X509Certificate) {
                            certs.add((X509Certificate) cert);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Every failure is rethrown with the path, whether a missing file, a wrong password or
            // an unreadable entry.
            throw new RuntimeException("Fail to load pkcs12 file. file=" + path, ex);
        }
        return certs;
    }
}
