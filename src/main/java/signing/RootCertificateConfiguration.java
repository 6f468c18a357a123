package signing;

import java.io.File;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import signing.CertificateChecker.CertificateDomain;

/**
 * Maps root certificate SHA-1 fingerprints to domains, read from every .xml file at any depth
 * under a configuration directory:
 * <pre>
 * &lt;certificates&gt;
 *     &lt;certificate fingerprint="d683...f5c8" domain="DOMAIN_PUBLIC"/&gt;
 * &lt;/certificates&gt;
 * </pre>
 */
public class RootCertificateConfiguration {
    private Hashtable<String /* fingerprint */, CertificateDomain> domains
        = new Hashtable<String, CertificateDomain>();

    public void loadFiles(String configurationDirectory) {
        File[] fileList = new File(configurationDirectory).listFiles();

        if (fileList == null) {
            return;
        }
        for (File file : fileList) {
            if (file.isFile() && file.getName().toLowerCase().endsWith(".xml")) {
                loadFile(file);
            } else if (file.isDirectory()) {
                loadFiles(file.getPath());
            }
        }
    }

    /**
     * A file that cannot be read or parsed, or names an unknown domain, is reported and skipped
     * whole.
     */
    private void loadFile(File file) {
        try {
            NodeList entries = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
                .getElementsByTagName("certificate");
            Hashtable<String, CertificateDomain> loaded = new Hashtable<String, CertificateDomain>();
            for (int i = 0; i < entries.getLength(); i++) {
                Element entry = (Element) entries.item(i);
                loaded.put(entry.getAttribute("fingerprint"),
                    CertificateDomain.valueOf(entry.getAttribute("domain")));
            }
            domains.putAll(loaded);
        } catch (Exception e) {
            System.err.println("Fail to load configuration file. file=" + file.getPath() + ", error=" + e);
        }
    }

    public CertificateDomain getCertificateDomain(String fingerprint) {
        CertificateDomain domain = domains.get(fingerprint);
        return domain == null ? CertificateDomain.DOMAIN_UNKNOWN : domain;
    }
}
