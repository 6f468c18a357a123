/*
 * Checks that CertificateChecker resolves each PKCS#12 signer store under test/resources to a
 * certificate domain, and that getPrivilegeLevel and isAuthorCertificate give answers consistent
 * with that domain. Every test passes the same resource directory, a store path and the store's
 * password, and each call may build, read or rewrite the domain cache kept in that directory. Test
 * outcomes can therefore depend on what earlier tests or runs left behind. The two cache tests
 * control that state: one deletes the cache files, and one compares the cache's modification time
 * before and after a newer file appears in the directory.
 */
package signing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Test;

import signing.CertificateChecker.CertificateDomain;
import signing.CertificateChecker.PrivilegeLevel;

/**
 * These tests read and write the cache files inside test/resources, so results depend on those
 * files and their timestamps.
 */
public class CertificateCheckerTest {

    @Test
    public void testPlatformPublicPrivilege() {
        String dirPath = "test/resources/";
        String p12Path = "test/resources/sdk-public/tizen-distributor-signer.p12";
        String password = "tizenpkcs12passfordsigner";

        // The first lookup in a run may create the cache, so the second call below also checks
        // that a result read back from the cache matches a freshly computed one.
        CertificateDomain domain = CertificateChecker.getCertificateDomain(dirPath, p12Path, password);
        assertEquals(CertificateDomain.DOMAIN_PUBLIC, domain);

        // The same lookup again, mapped through getPrivilegeLevel; it should find the cache left
        // by the first call.
        PrivilegeLevel privLevel = CertificateChecker.getPrivilegeLevel(dirPath, p12Path, password);
        assertEquals(PrivilegeLevel.Public, privLevel);
    }

    @Test
    public void testPlatformPartnerPrivilege() {
        String dirPath = "test/resources/";
        String p12Path = "test/resources/sdk-partner/tizen-distributor-signer.p12";
        String password = "tizenpkcs12passfordsigner";

        CertificateDomain domain = CertificateChecker.getCertificateDomain(dirPath, p12Path, password);
        assertEquals(CertificateDomain.DOMAIN_PARTNER, domain);

        // Each domain maps to a privilege level of the same name. Partner here and Public above
        // show that the mapping is not a fixed default.
        PrivilegeLevel privLevel = CertificateChecker.getPrivilegeLevel(dirPath, p12Path, password);
        assertEquals(PrivilegeLevel.Partner, privLevel);
    }

    @Test
    public void testPlatformPlatformPrivilege() {
        String dirPath = "test/resources/";
        // This store's file name differs from the other two distributor stores, yet it uses the
        // same password. Its chain is expected to end in the platform root.
        String p12Path = "test/resources/sdk-platform/tizen-distributor-partner-manufacturer-signer.p12";

        String password = "tizenpkcs12passfordsigner";

        CertificateDomain domain = CertificateChecker.getCertificateDomain(dirPath, p12Path, password);
        assertEquals(CertificateDomain.DOMAIN_PLATFORM, domain);

        PrivilegeLevel privLevel = CertificateChecker.getPrivilegeLevel(dirPath, p12Path, password);
        assertEquals(PrivilegeLevel.Platform, privLevel);
    }

    @Test
    public void testProductPublicPrivilege() {
        String dirPath = "test/resources/";
        // A second store outside the sdk folders, with its own password, must also reach the
        // public domain.
        String p12Path = "test/resources/prod-public/distributor.p12";

        String password = "ldsldslds";

        CertificateDomain domain = CertificateChecker.getCertificateDomain(dirPath, p12Path, password);
        assertEquals(CertificateDomain.DOMAIN_PUBLIC, domain);

        PrivilegeLevel privLevel = CertificateChecker.getPrivilegeLevel(dirPath, p12Path, password);
        assertEquals(PrivilegeLevel.Public, privLevel);
    }

    @Test
    public void testValidAuthorCertificate() {
        String dirPath = "test/resources/";
        String p12Path = "test/resources/sdk-author/tizen_author.p12";
        String password = "tizenauthor";

        CertificateDomain domain = CertificateChecker.getCertificateDomain(dirPath, p12Path, password);
        assertEquals(CertificateDomain.DOMAIN_AUTHOR, domain);

        // Author stores have no privilege level under test. The check for them is this boolean,
        // which is expected to be true exactly when the domain above is author.
        boolean isAuthor = CertificateChecker.isAuthorCertificate(dirPath, p12Path, password);
        assertEquals(true, isAuthor);
    }

    @Test
    public void testInvalidAuthorCertificate() {
        String dirPath = "test/resources/";
        // A distributor certificate resolves to a distributor domain, so it must not count as an
        // author.
        String p12Path = "test/resources/prod-public/distributor.p12";
        String password = "ldsldslds";

        // Only the boolean is checked. The store's domain is already covered as public by
        // testProductPublicPrivilege.
        boolean isAuthor = CertificateChecker.isAuthorCertificate(dirPath, p12Path, password);
        assertEquals(false, isAuthor);
    }

    @Test
    public void testUnlistedRootIsUnknown() {
        String dirPath = "test/resources/";
        // Its root is a .pem in the directory that no configuration file lists.
        String p12Path = "test/resources/unlisted/signer.p12";
        String password = "unlistedsigner";

        // An unknown domain is expected to map to the Unknown level and not to count as an author.
        // All three entry points must agree for a root that no configuration file lists.
        assertEquals(CertificateDomain.DOMAIN_UNKNOWN, CertificateChecker.getCertificateDomain(dirPath, p12Path, password));
        assertEquals(PrivilegeLevel.Unknown, CertificateChecker.getPrivilegeLevel(dirPath, p12Path, password));
        assertEquals(false, CertificateChecker.isAuthorCertificate(dirPath, p12Path, password));
    }

    public void testProductPartnerPrivilege() {
        fail("Not yet implemented");
    }

    @Test
    public void testCacheFileGeneration() {
        String dirPath = "test/resources/";
        String p12Path = "test/resources/sdk-public/tizen-distributor-signer.p12";
        String password = "tizenpkcs12passfordsigner";

        // Removing both files forces the constructor's rebuild path.
        File file1 = new File(dirPath, CertifiateDomainCache.CACHE_FILE);
        File file2 = new File(dirPath, CertifiateDomainCache.CACHE_TEMP_FILE);
        file1.delete();
        file2.delete();

        // After the rebuild the answer must match the one given with a cache present, so a rebuilt
        // cache is equivalent to the old one.
        CertificateDomain privLevel = CertificateChecker.getCertificateDomain(dirPath, p12Path, password);
        assertEquals(CertificateDomain.DOMAIN_PUBLIC, privLevel);
    }

    @Test
    public void testCacheFileRegeneration() {
        String dirPath = "test/resources/";
        String p12Path = "test/resources/sdk-public/tizen-distributor-signer.p12";
        String password = "tizenpkcs12passfordsigner";
        // The name is arbitrary; what matters is that the file is new to the directory and newer
        // than the cache.
        String tempFile = "tempfile.txt";

        // Ensures a cache exists before timestamps are compared.
        CertificateDomain privLevel = CertificateChecker.getCertificateDomain(dirPath, p12Path, password);
        assertEquals(CertificateDomain.DOMAIN_PUBLIC, privLevel);

        File file1 = new File(dirPath, CertifiateDomainCache.CACHE_FILE);
        File file2 = new File(dirPath, tempFile);
        // Records the time the first lookup left on the cache, as the baseline for both
        // comparisons below.
        long lastModifiedOrig = file1.lastModified();

        // cache file must not be updated
        privLevel = CertificateChecker.getCertificateDomain(dirPath, p12Path, password);
        assertEquals(CertificateDomain.DOMAIN_PUBLIC, privLevel);
        long lastModified2 = new File(dirPath, CertifiateDomainCache.CACHE_FILE).lastModified();
        assertEquals(lastModifiedOrig, lastModified2);

        // new file should be generated
        try {
            // Waits one second so the new file's time is strictly later than the cache's, even on
            // file systems with one-second timestamp resolution.
            Thread.sleep(1000);
            file2.createNewFile();
        } catch (Exception e) {
            fail("Exception. e=" + e);
        }

        // The directory now holds a file newer than the cache, so this lookup is expected to
        // rewrite the cache.
        privLevel = CertificateChecker.getCertificateDomain(dirPath, p12Path, password);
        // Removed straight after the lookup so the file does not stay in the resource tree.
        file2.delete();
        assertEquals(CertificateDomain.DOMAIN_PUBLIC, privLevel);
        // A fresh File is used so the time is read after the rewrite.
        long lastModified3 = new File(dirPath, CertifiateDomainCache.CACHE_FILE).lastModified();

        // cache file must be updated
        assertTrue(lastModified3 > lastModifiedOrig);
    }

    @Test
    public void testSameSubjectDN() {
        String dirPath = "test/resources/";
        String publicP12Path = "test/resources/same-subjectdn/public_signer.p12";
        String partnerP12Path = "test/resources/same-subjectdn/partner_signer.p12";
        String password = "tizenpkcs12passfordsigner";

        // Both stores chain to roots with one shared subject name, yet they must get different
        // domains. The lookup therefore cannot decide by root name alone.
        CertificateDomain privLevel = CertificateChecker.getCertificateDomain(dirPath, publicP12Path, password);
        assertEquals(CertificateDomain.DOMAIN_PUBLIC, privLevel);
        privLevel = CertificateChecker.getCertificateDomain(dirPath, partnerP12Path, password);
        assertEquals(CertificateDomain.DOMAIN_PARTNER, privLevel);
    }
}
