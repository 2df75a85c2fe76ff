// Stands in for us.ihmc.net.ssl.PKIParams: the PKI settings (private key store, its password,
// CA certificate, LDAP directory host/port/mode).
package us.ihmc.net.ssl;

import edu.cyverix.utils.AppSettings;

import java.io.Serializable;

public class PKIParams implements Serializable
{
    private static final long serialVersionUID = 1L;

    public String _privateCert;
    public String _privateCertPassword;
    public String _caCert;
    public String _ldapHost;
    public int _ldapPort;
    public String _ldapMode;

    public PKIParams()
    {
    }

    /**
     * The PKI settings of the application, or null when PKI is not configured. "pki.params"
     * either holds the PKIParams or is "true", the values then coming from server.keystore,
     * server.keystore.password, server.ca.certificate, ldap.host, ldap.port (389) and
     * ldap.mode ("tls").
     */
    public static PKIParams getPKIParams(AppSettings settings)
    {
        if (settings == null)
            return null;
        Object value = settings.get("pki.params");
        if (value instanceof PKIParams)
            return (PKIParams) value;
        if (value == null || !value.toString().trim().equalsIgnoreCase("true"))
            return null;
        PKIParams p = new PKIParams();
        p._privateCert = str(settings.get("server.keystore"), null);
        p._privateCertPassword = str(settings.get("server.keystore.password"), "");
        p._caCert = str(settings.get("server.ca.certificate"), null);
        p._ldapHost = str(settings.get("ldap.host"), null);
        p._ldapPort = Integer.parseInt(str(settings.get("ldap.port"), "389").trim());
        p._ldapMode = str(settings.get("ldap.mode"), "tls");
        return (p._privateCert == null || p._caCert == null) ? null : p;
    }

    private static String str(Object o, String def)
    {
        return o == null ? def : o.toString();
    }
}
