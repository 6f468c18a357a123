/*
 * Checks that RootCertificateConfiguration reads fingerprint-to-domain entries from .xml files at
 * any depth, answers DOMAIN_UNKNOWN for fingerprints it never loaded, and drops a whole file that
 * fails to parse or names an unknown domain. Each test builds a fresh configuration, so no entries
 * carry over between tests.
 */
package signing;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import signing.CertificateChecker.CertificateDomain;

public class RootCertificateConfigurationTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void testLoadFiles() {
        RootCertificateConfiguration conf = new RootCertificateConfiguration();
        conf.loadFiles("test/resources/");
        // The fingerprint is computed from the .pem file itself, so the test does not hardcode its
        // hex.
        String author = CertificateUtils.getSha1Fingerprint(
            CertificateUtils.load("test/resources/default-root-certs/author/root-ca-author.pem"));
        String unlisted = CertificateUtils.getSha1Fingerprint(
            CertificateUtils.load("test/resources/unlisted/root-ca-unlisted.pem"));

        assertEquals(CertificateDomain.DOMAIN_AUTHOR, conf.getCertificateDomain(author));
        // No loaded file lists this root, so the lookup falls back to DOMAIN_UNKNOWN rather than
        // null.
        assertEquals(CertificateDomain.DOMAIN_UNKNOWN, conf.getCertificateDomain(unlisted));
    }

    @Test
    public void testBadFileIsSkipped() throws Exception {
        File sub = folder.newFolder("sub");
        // good.xml sits in a subfolder, so its entry proves that loadFiles recurses.
        Files.writeString(new File(sub, "good.xml").toPath(),
            "<certificates><certificate fingerprint=\"aa\" domain=\"DOMAIN_PLATFORM\"/></certificates>");
        // The unclosed root element makes parsing throw, so bb is never stored.
        Files.writeString(folder.newFile("broken.xml").toPath(),
            "<certificates><certificate fingerprint=\"bb\" domain=\"DOMAIN_PUBLIC\"/>");
        Files.writeString(folder.newFile("unknown-domain.xml").toPath(),
            "<certificates><certificate fingerprint=\"cc\" domain=\"DOMAIN_PUBLIC\"/>"
            + "<certificate fingerprint=\"dd\" domain=\"DOMAIN_NONE\"/></certificates>");

        RootCertificateConfiguration conf = new RootCertificateConfiguration();
        conf.loadFiles(folder.getRoot().getPath());

        assertEquals(CertificateDomain.DOMAIN_PLATFORM, conf.getCertificateDomain("aa"));
        assertEquals(CertificateDomain.DOMAIN_UNKNOWN, conf.getCertificateDomain("bb"));
        // Entries are staged per file before putAll, so when DOMAIN_NONE makes valueOf throw, the
        // valid cc entry is discarded too.
        assertEquals(CertificateDomain.DOMAIN_UNKNOWN, conf.getCertificateDomain("cc"));
    }
}
