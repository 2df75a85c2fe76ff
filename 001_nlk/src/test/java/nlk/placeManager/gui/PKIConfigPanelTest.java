/*
 * Checks PKIConfigPanel.checkValues against a real PKCS12 key store and its exported certificate,
 * both made once by running the JDK's keytool. It also checks that clearing the settings resets
 * the LDAP port. Each check builds a fresh panel, fills in PKIParams and compares the returned
 * message with one from the panel's I18N bundle. The LDAP host is loopback on a port with nothing
 * listening, so a correct password gets past the key store and fails only at the directory.
 */
package nlk.placeManager.gui;

import static org.junit.Assert.assertEquals;

import core.util.I18N;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import us.ihmc.net.ssl.PKIParams;

/**
 * The PKI settings check with a key store and CA certificate made by keytool.
 */
public class PKIConfigPanelTest
{
    /**
     * Expected messages are read from this bundle rather than written out in the test.
     */
    private static I18N _i18n = new I18N("nlk.placeManager.encodings.PKIConfigPanel");
    private static File _keyStore;
    private static File _caCert;
    /**
     * A port that was free when setup ran and was then closed.
     */
    private static int _closedPort;

    @BeforeClass
    public static void makeKeyStore() throws Exception
    {
        File dir = Files.createTempDirectory("pkitest").toFile();
        _keyStore = new File(dir, "me.p12");
        _caCert = new File(dir, "ca.cer");
        // keytool is taken from the running JDK's java.home.
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        // Makes an EC key in a PKCS12 store, valid for 30 days; its self-signed certificate is
        // then exported and used as the CA certificate.
        run(keytool, "-genkeypair", "-storetype", "PKCS12", "-keystore", _keyStore.getPath(), "-storepass", "secret",
            "-alias", "me", "-dname", "CN=me", "-keyalg", "EC", "-validity", "30");
        run(keytool, "-exportcert", "-keystore", _keyStore.getPath(), "-storepass", "secret", "-alias", "me", "-file", _caCert.getPath());
        try (ServerSocket s = new ServerSocket(0)) {
            _closedPort = s.getLocalPort();
        }
    }

    private static void run(String... cmd) throws Exception
    {
        // Output is read to the end before waitFor so a full pipe cannot stall the process; a
        // nonzero exit fails setup.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
    }

    private static String check(String password) throws Exception
    {
        PKIConfigPanel panel = new PKIConfigPanel();
        PKIParams params = new PKIParams();
        params._privateCert = _keyStore.getPath();
        params._privateCertPassword = password;
        params._caCert = _caCert.getPath();
        params._ldapHost = "127.0.0.1";
        params._ldapPort = _closedPort;
        params._ldapMode = "ssl";
        panel.setParams(params);
        return panel.checkValues();
    }

    @Test
    public void goodPasswordPassesTheKeyStoreAndReachesTheDirectory() throws Exception
    {
        // The communication error shows that the key store accepted the password and the panel
        // went on to the closed LDAP port.
        assertEquals(_i18n.getString("ldapCommunicationError"), check("secret"));
    }

    @Test
    public void wrongPasswordIsReported() throws Exception
    {
        assertEquals(_i18n.getString("invalidPassword"), check("wrong"));
    }

    @Test
    public void clearingTheSettingsResetsTheLdapPort() throws Exception
    {
        PKIConfigPanel panel = new PKIConfigPanel();
        PKIParams params = new PKIParams();
        params._privateCert = "a.p12";
        params._privateCertPassword = "";
        params._caCert = "b.cer";
        params._ldapHost = "h";
        params._ldapPort = 1636;
        params._ldapMode = "tls";
        panel.setParams(params);
        panel.setParams(null);
        // After setParams(null) the port is 389 again, not 1636.
        assertEquals(389, panel.getLDAPPort());
    }
}
