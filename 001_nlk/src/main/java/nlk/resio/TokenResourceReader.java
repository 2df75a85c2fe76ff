/*
 * Reads one resource part through a read token, in whole-resource chunks of CHUNK bytes. Every
 * read and release goes through call: inside the process whose PrivServer has the token's server
 * id it calls that PrivServer directly, and otherwise it sends a request naming the function,
 * token id and length to the server's resource service. The reader keeps the info, length and file
 * path given at construction and returns them without asking the server again. closeResource
 * releases the token, and reads need it still held.
 */
package nlk.resio;

import edu.cyverix.exception.GenericXcp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.net.URL;
import java.util.Hashtable;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;
import nlk.exception.resio.ResioXcp;

/**
 * The ResourceReader handed out for a read token of a server. In the server's own process it
 * reads through the PrivServer; elsewhere through the server's "Resource" service
 * (readResourceBytes / releaseResourceToken with the token id).
 */
public class TokenResourceReader implements ResourceReader
{
    private static final long serialVersionUID = 1L;
    /**
     * 1 << 20 is 1048576 bytes, the most one readResourceBytes call asks for.
     */
    public static int CHUNK = 1 << 20;

    public TokenResourceReader(ObjectId serverId, ObjectId tokenId, ResourceInfo info, long length, String partName,
                               File file)
    {
        _serverId = serverId;
        _tokenId = tokenId;
        _info = info;
        _length = length;
        _partName = partName;
        // Only the absolute path is kept, as a string.
        _path = file.getAbsolutePath();
    }

    public ObjectId getTokenId() { return _tokenId; }

    /** The part's bytes, read as an object when they hold a serialized one. */
    public Object readResource() throws Exception
    {
        byte[] bytes = readBytes();
        try {
            // Bytes that do not start a serialization stream make ObjectInputStream throw an
            // IOException, and the raw bytes are returned instead; other exceptions, such as
            // ClassNotFoundException, reach the caller.
            return new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
        }
        catch (java.io.IOException e) {
            return bytes;
        }
    }

    /** All (remaining) bytes of the part. */
    public byte[] readBytes() throws GenericXcp
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each call returns the next chunk for the token, and a null or empty chunk ends the loop;
        // a 2.5 MiB part takes three full calls plus the final empty one.
        while (true) {
            byte[] b = (byte[])call("readResourceBytes", new Integer(CHUNK));
            if (b == null || b.length == 0)
                break;
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }

    public URL getURLToResource()
    {
        try {
            URL file = new File(_path).toURI().toURL();
            // With a part name the URL points inside the file as a jar entry, for example
            // "jar:file:/data/x!/cmap" for path /data/x and part "cmap".
            return (_partName == null) ? file : new URL("jar:" + file + "!/" + _partName);
        }
        catch (java.net.MalformedURLException e) {
            return null;
        }
    }

    public long getResourceLength() throws ResioXcp
    {
        // The length given at construction; the server is not asked again.
        return _length;
    }

    public ResourceInfo getResourceInfo() throws ResioXcp
    {
        return _info;
    }

    public void closeResource()
    {
        try {
            // A failed release is only printed, so closing never throws.
            call("releaseResourceToken", null);
        }
        catch (GenericXcp e) {
            System.out.println("TokenResourceReader::closeResource: " + e);
        }
    }

    private Object call(String function, Integer len) throws GenericXcp
    {
        PrivServer ps = PrivServer.getPrivServer();
        // A PrivServer with a different server id gets no direct call; the request goes through
        // RequestHandler instead.
        if (ps != null && ps.getServerId().equals(_serverId)) {
            if (function.equals("readResourceBytes"))
                return ps.readResourceBytes(_tokenId, len.intValue());
            // Any function other than readResourceBytes is treated as the release.
            ps.releaseResourceToken(_tokenId);
            return null;
        }
        Hashtable param = new Hashtable();
        param.put("function.name", function);
        param.put("token.id", _tokenId);
        // The length is sent only for reads; the release passes null.
        if (len != null)
            param.put("len", len);
        return RequestHandler.sendServerRequest(_serverId, ResourceService.SERVICE_NAME, param);
    }

    public String toString()
    {
        return "TokenResourceReader[" + _tokenId + ", " + _info + "]";
    }

    private ObjectId _serverId;
    private ObjectId _tokenId;
    private ResourceInfo _info;
    private long _length;
    private String _partName;
    private String _path;
}
