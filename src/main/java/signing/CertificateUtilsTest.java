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
        // Fingerprints are lowercase hex without separators: 40 digits for SHA-1's 20 bytes.
        Assert.assertEquals("04c5a61d75bbf55c0fa266f6094d9b2b5f3b44ae", fingerprint);
    }

    @Test
    public void testLoadParent() {
        String dirPath = "test/resources/";
        String certPath = "test/resources/sdk-public/tizen-distributor-ca.cer";
        X509Certificate cert = CertificateUtils.load(certPath);
        // The root is found through the configuration directory and must be the same root checked
        // in testFingerprint.
        X509Certificate root = CertificateUtils.getRootCertificate(dirPath, cert);
        String fingerprint = CertificateUtils.getSha1Fingerprint(root);
        Assert.assertEquals("04c5a61d75bbf55c0fa266f6094d9b2b5f3b44ae", fingerprint);
    }
}
