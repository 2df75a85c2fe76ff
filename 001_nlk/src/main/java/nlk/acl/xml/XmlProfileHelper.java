/*
 * Remembers account/password pairs for each server id in one profile file. The pairs are loaded
 * once from XML, and the whole file is written back after every change. getXmlProfileHelper hands
 * out one instance per absolute file path, so every caller using the same working directory shares
 * one in-memory table, and the instance methods synchronize on it. Each pair is a two-element
 * Vector [account, password], kept in a Vector per server id string.
 */
package nlk.acl.xml;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import nlk.base.ObjectId;

/**
 * The accounts the user keeps for each server, in profile.xml of a working directory:
 * &lt;profile&gt;&lt;server id=".."&gt;&lt;principal account=".." password=".."/&gt;...
 */
public class XmlProfileHelper
{
    public static final String PROFILE_FILE = "profile.xml";

    /**
     * The class-level synchronization stops two threads from creating two helpers for the same
     * file.
     */
    public static synchronized XmlProfileHelper getXmlProfileHelper(String workDir)
    {
        File f = new File(workDir, PROFILE_FILE).getAbsoluteFile();
        XmlProfileHelper h = (XmlProfileHelper)_helpers.get(f);
        if (h == null) {
            h = new XmlProfileHelper(f);
            _helpers.put(f, h);
        }
        return h;
    }

    private XmlProfileHelper(File file)
    {
        _file = file;
        // A missing file gives an empty table; the file is first written by addPrincipal.
        if (!file.exists())
            return;
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
            NodeList servers = doc.getElementsByTagName("server");
            for (int i = 0; i < servers.getLength(); i++) {
                Element s = (Element)servers.item(i);
                NodeList ps = s.getElementsByTagName("principal");
                Vector v = new Vector();
                for (int j = 0; j < ps.getLength(); j++) {
                    Element p = (Element)ps.item(j);
                    v.addElement(pair(p.getAttribute("account"), p.getAttribute("password")));
                }
                // When two server elements share an id, the later one's list replaces the earlier
                // one's.
                _principals.put(s.getAttribute("id"), v);
            }
        }
        catch (Exception e) {
            // On a read or parse failure the error is printed, and the table keeps whatever
            // servers were read before the failure.
            System.out.println("XmlProfileHelper: cannot read " + file + ": " + e);
        }
    }

    /** A new Vector of [account, password] Vectors kept for the server. */
    public synchronized Vector getPrincipals(ObjectId serverId)
    {
        // Each pair is copied, so callers can change the result without touching the kept table; a
        // null id or an unknown server yields an empty Vector.
        Vector v = new Vector();
        Vector kept = (serverId == null) ? null : (Vector)_principals.get(serverId.toString());
        if (kept != null)
            for (Enumeration e = kept.elements(); e.hasMoreElements(); )
                v.addElement(new Vector((Vector)e.nextElement()));
        return v;
    }

    /** Keeps an account for the server (replacing the password of the same account) and saves. */
    public synchronized void addPrincipal(String account, String password, ObjectId serverId)
    {
        // serverId must not be null; the account is compared with equals, so a null account throws
        // once the server has any kept pair.
        Vector kept = (Vector)_principals.get(serverId.toString());
        if (kept == null)
            _principals.put(serverId.toString(), kept = new Vector());
        for (Enumeration e = kept.elements(); e.hasMoreElements(); ) {
            Vector p = (Vector)e.nextElement();
            // Removing the old pair and appending the new one moves a re-added account to the end;
            // the break ends the enumeration right after the Vector changes.
            if (account.equals(p.elementAt(0))) {
                kept.removeElement(p);
                break;
            }
        }
        kept.addElement(pair(account, password));
        // Every call rewrites the whole file from the table.
        save();
    }

    private static Vector pair(String account, String password)
    {
        Vector v = new Vector(2);
        v.addElement(account);
        v.addElement(password);
        return v;
    }

    private void save()
    {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("profile");
            doc.appendChild(root);
            // Servers are written in the Hashtable's key order, not in the order they were added.
            for (Enumeration e = _principals.keys(); e.hasMoreElements(); ) {
                String id = (String)e.nextElement();
                Element s = doc.createElement("server");
                s.setAttribute("id", id);
                root.appendChild(s);
                for (Enumeration e2 = ((Vector)_principals.get(id)).elements(); e2.hasMoreElements(); ) {
                    Vector p = (Vector)e2.nextElement();
                    Element pe = doc.createElement("principal");
                    pe.setAttribute("account", String.valueOf(p.elementAt(0)));
                    pe.setAttribute("password", String.valueOf(p.elementAt(1)));
                    s.appendChild(pe);
                }
            }
            // The parent directories are created so that the first save into a new working
            // directory can succeed.
            _file.getParentFile().mkdirs();
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.transform(new DOMSource(doc), new StreamResult(_file));
        }
        catch (Exception e) {
            // A write failure is only printed; the in-memory table keeps the change.
            System.out.println("XmlProfileHelper: cannot write " + _file + ": " + e);
        }
    }

    private File _file;
    private Hashtable _principals = new Hashtable();
    private static Hashtable _helpers = new Hashtable();
}
