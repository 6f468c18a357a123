/*
 * Checks that Pkcs12Utils reads a PKCS#12 store as its certificate chain, with the signer first
 * and the CA after it, and that a wrong password fails with a RuntimeException.
 */
package signing;

import java.security.cert.X509Certificate;
import java.util.Vector;

import org.junit.Assert;
import org.junit.Test;

public class Pkcs12UtilsTest {

    @Test
    public void test() {
        String path = "test/resources/sdk-public/tizen-distributor-signer.p12";
        String password = "tizenpkcs12passfordsigner";
        Vector<X509Certificate> certs = Pkcs12Utils.getCertificateChain(path, password);
        // Signer first, then its issuing CA. CertificateChecker relies on this order when it takes
        // the last element.
        Assert.assertEquals(2, certs.size());

        String signerName = "CN=Tizen Public Distributor Signer,OU=Tizen Distributor Test CA,O=Tizen Test CA,L=Suwon,ST=Suwon,C=KR";
        String caName = "CN=Tizen Public Distributor CA,OU=Tizen Distributor Test CA,O=Tizen Test CA,L=Suwon,ST=Suwon,C=KR";

        // Subjects are compared as whole distinguished-name strings in the form getSubjectName
        // returns, so a change in attribute order or spacing fails the test.
        Assert.assertEquals(signerName, CertificateUtils.getSubjectName(certs.get(0)));
        Assert.assertEquals(caName, CertificateUtils.getSubjectName(certs.get(1)));
    }

    /**
     * JUnit accepts subclasses of the expected type, so any unchecked exception thrown for the bad
     * password passes this test.
     */
    @Test(expected = RuntimeException.class)
    public void testWrongPassword() {
        Pkcs12Utils.getCertificateChain("test/resources/sdk-public/tizen-distributor-signer.p12", "wrong");
    }

}
