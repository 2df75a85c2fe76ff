// Stands in for us.ihmc.slp.util.ServiceInfo (an SLP service: type, address, port, attributes).
// encode/decode give the one-line form the loopback registry and the places directory keep.
package us.ihmc.slp.util;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

public class ServiceInfo
{
    private String _serviceType;
    private String _ipAddress;
    private int _port;
    private Vector _attributes;

    public ServiceInfo(String serviceType, String ipAddress, int port, Vector attributes)
    {
        _serviceType = serviceType;
        _ipAddress = ipAddress;
        _port = port;
        _attributes = attributes;
    }

    public String getServiceType() { return _serviceType; }
    public String getIpAddress() { return _ipAddress; }
    public int getPort() { return _port; }
    public Vector getAttributes() { return _attributes; }

    /** Same type, address and port. */
    public String getKey()
    {
        return _serviceType + "/" + _ipAddress + ":" + _port;
    }

    /**
     * "type=..&ip=..&port=..&a.<id>=<value>..." with every part URL-encoded; one a.<id> pair a value.
     */
    public String encode()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("type=").append(enc(_serviceType)).append("&ip=").append(enc(_ipAddress)).append("&port=").append(_port);
        if (_attributes != null) {
            for (Enumeration e = _attributes.elements(); e.hasMoreElements();) {
                ServiceInfoAttribute a = (ServiceInfoAttribute) e.nextElement();
                for (Enumeration v = a.getValues().elements(); v.hasMoreElements();)
                    sb.append("&a.").append(enc(a.getId())).append('=').append(enc(v.nextElement().toString()));
            }
        }
        return sb.toString();
    }

    /**
     * Reads encode's form; pairs of other names are ignored. Throws IllegalArgumentException
     * if type, ip or port is missing.
     */
    public static ServiceInfo decode(String line)
    {
        String type = null, ip = null, port = null;
        Map attrs = new LinkedHashMap();
        for (StringTokenizer st = new StringTokenizer(line.trim(), "&"); st.hasMoreTokens();) {
            String pair = st.nextToken();
            int eq = pair.indexOf('=');
            if (eq < 0)
                continue;
            String name = dec(pair.substring(0, eq)), value = dec(pair.substring(eq + 1));
            if (name.equals("type"))
                type = value;
            else if (name.equals("ip"))
                ip = value;
            else if (name.equals("port"))
                port = value;
            else if (name.startsWith("a.")) {
                Vector values = (Vector) attrs.get(name.substring(2));
                if (values == null)
                    attrs.put(name.substring(2), values = new Vector());
                values.add(value);
            }
        }
        if (type == null || ip == null || port == null)
            throw new IllegalArgumentException("not a service record: " + line);
        Vector attributes = new Vector();
        for (Object o : attrs.entrySet()) {
            Map.Entry me = (Map.Entry) o;
            attributes.add(new ServiceInfoAttribute((String) me.getKey(), (Vector) me.getValue()));
        }
        return new ServiceInfo(type, ip, Integer.parseInt(port), attributes);
    }

    private static String enc(String s)
    {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    private static String dec(String s)
    {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
