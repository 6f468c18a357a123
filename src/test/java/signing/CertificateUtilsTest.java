/*
 * Exercises CertificateUtils against certificate files under test/resources. The tests cover
 * loading and name extraction, SHA-1 fingerprints, and finding a certificate's root in a
 * directory, including two roots that share a subject name.
 */
package signing;

import java.security.cert.X509Certificate;

import org.junit.Assert;
import org.junit.Test;

public class CertificateUtilsTest {

    @Test
    public void testLoad() {
        String path = "test/resources/sdk-public/tizen-distributor-ca.cer";
        X509Certificate cert = CertificateUtils.load(path);
        CertificateUtils.getSubjectName(cert);
        CertificateUtils.getIssuerName(cert);
        CertificateUtils.getSha1Fingerprint(cert);
    }

    @Test
    public void testFingerprint() {
        String path = "test/resources/default-root-certs/public/tizen-distributor-root-ca-public.pem";
        X509Certificate cert = CertificateUtils.load(path);
        CertificateUtils.getSubjectName(cert);
        CertificateUtils.getIssuerName(cert);
        String fingerprint = CertificateUtils.getSha1Fingerprint(cert);
        // The fingerprint is expected as 40 lowercase hex digits with no separators.
        Assert.assertEquals("d683dd9cb011edd093672fa154ed76a5bd2ef5c8", fingerprint);
    }

    @Test
    public void testLoadParent() {
        String dirPath = "test/resources/";
        String certPath = "test/resources/sdk-public/tizen-distributor-ca.cer";
        X509Certificate cert = CertificateUtils.load(certPath);
        // The expected fingerprint equals the one in testFingerprint, so the root found in the
        // tree is that public root .pem file.
        X509Certificate root = CertificateUtils.getRootCertificate(dirPath, cert);
        String fingerprint = CertificateUtils.getSha1Fingerprint(root);
        Assert.assertEquals("d683dd9cb011edd093672fa154ed76a5bd2ef5c8", fingerprint);
    }

    @Test
    public void testRootOfSameSubjectDN() {
        String dirPath = "test/resources/";
        String password = "tizenpkcs12passfordsigner";
        // Both roots carry one subject name; only the key that verifies the CA tells them apart.
        for (String domain : new String[] {"public", "partner"}) {
            // lastElement is the CA, as in CertificateChecker, and each domain's CA must resolve
            // to the root file of the same domain.
            X509Certificate ca = Pkcs12Utils.getCertificateChain(
                "test/resources/same-subjectdn/" + domain + "_signer.p12", password).lastElement();
            X509Certificate expected = CertificateUtils.load("test/resources/same-subjectdn/root-ca-" + domain + ".pem");
            Assert.assertEquals(expected, CertificateUtils.getRootCertificate(dirPath, ca));
        }
        // The signer is issued by its CA, which is no root in the directory.
        X509Certificate signer = Pkcs12Utils.getCertificateChain(
            "test/resources/same-subjectdn/public_signer.p12", password).firstElement();
        Assert.assertNull(CertificateUtils.getRootCertificate(dirPath, signer));
    }
}
