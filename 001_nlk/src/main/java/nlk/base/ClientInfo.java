/*
 * Holds a client's identity and turns it into one self-closing clientInfo XML element, which the
 * String constructor reads back. toXML passes each field to attr, which escapes the value and
 * writes it only when it is not null. parseAttributes uses a regex to collect name="value" pairs
 * into a Hashtable and unescapes them. The password is not written by toXML and is transient, so a
 * ClientInfo read from XML or deserialized has a null password.
 */
package nlk.base;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Who a client is (user name, e-mail, organization, account, client id, client version), sent
 * with requests as one XML element (toXML; the password is not written).
 */
public class ClientInfo implements Serializable
{
    public ClientInfo(String name, String email, String organization, String account, String password,
            String host, ObjectId clientId, int version)
    {
        _name = name;
        _email = email;
        _organization = organization;
        _account = account;
        _password = password;
        _host = host;
        _clientId = clientId;
        _version = version;
    }

    /**
     * Reads the form written by toXML.
     */
    public ClientInfo(String xml)
    {
        Hashtable ht = parseAttributes(xml);
        _name = (String) ht.get("name");
        _email = (String) ht.get("email");
        _organization = (String) ht.get("organization");
        _account = (String) ht.get("account");
        _host = (String) ht.get("host");
        String s = (String) ht.get("clientId");
        // An absent clientId attribute (a null field when written) comes back as null.
        _clientId = (s == null) ? null : new ObjectId(s);
        s = (String) ht.get("version");
        // A missing version reads as 0, and a non-numeric one makes Integer.parseInt throw
        // NumberFormatException.
        _version = (s == null) ? 0 : Integer.parseInt(s);
    }

    public String toXML()
    {
        StringBuffer sb = new StringBuffer("<clientInfo");
        attr(sb, "name", _name);
        attr(sb, "email", _email);
        attr(sb, "organization", _organization);
        attr(sb, "account", _account);
        attr(sb, "host", _host);
        attr(sb, "clientId", (_clientId == null) ? null : _clientId.toString());
        attr(sb, "version", String.valueOf(_version));
        return sb.append("/>").toString();
    }

    public String getName() { return _name; }
    public String getEmail() { return _email; }
    public String getOrganization() { return _organization; }
    public String getAccount() { return _account; }
    public String getPassword() { return _password; }
    public ObjectId getClientId() { return _clientId; }
    public int getVersion() { return _version; }

    public String toString()
    {
        return toXML();
    }

    static void attr(StringBuffer sb, String name, String value)
    {
        // Null fields are left out entirely, so parseAttributes later returns null for them.
        if (value == null)
            return;
        // The & is replaced first so the entities added by later replacements are not escaped
        // again: a<b becomes a&lt;b, not a&amp;lt;b.
        sb.append(' ').append(name).append("=\"").append(value.replace("&", "&amp;").replace("\"", "&quot;")
                .replace("<", "&lt;").replace(">", "&gt;")).append('"');
    }

    static Hashtable parseAttributes(String xml)
    {
        Hashtable ht = new Hashtable(11);
        Matcher m = ATTR.matcher(xml);
        // &amp; is undone last, so an escaped literal "&lt;" (written as &amp;lt;) comes back as
        // "&lt;" and not as "<".
        while (m.find())
            ht.put(m.group(1), m.group(2).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">")
                    .replace("&amp;", "&"));
        return ht;
    }

    /**
     * A value cannot contain a raw double quote, which attr ensures by writing quotes as &quot;.
     */
    private static final Pattern ATTR = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private final String _name, _email, _organization, _account, _host;
    private transient String _password;
    private final ObjectId _clientId;
    private final int _version;

    private static final long serialVersionUID = 1L;
}
