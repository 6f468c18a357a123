import signing.CertificateChecker;

/**
 * Prints the privilege level of a PKCS#12 signing key, then whether it is an author key.
 * Usage: java -cp target/classes example/CheckSigner.java CONFIG_DIR P12_FILE PASSWORD
 */
public class CheckSigner {
    public static void main(String[] args) {
        System.out.println(CertificateChecker.getPrivilegeLevel(args[0], args[1], args[2]));
        System.out.println(CertificateChecker.isAuthorCertificate(args[0], args[1], args[2]));
    }
}
