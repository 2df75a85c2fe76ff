package nlk.resio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.exception.resio.ResioXcp;
import nlk.util.DeleteResourcePart;

/**
 * Writing a resource part by part: begin (a WriteToken), writePart for each part, done (the
 * parts are stored together in the resource's file by the PrivServer).
 * A part's data is stored as is when it is a byte[], as UTF-8 when it is a String, and as a
 * serialized object otherwise; a DeleteResourcePart removes the part.
 */
public class WriteManager
{
    public static Hashtable _writeInfos = new Hashtable();

    public static WriteToken beginWritingResource(ObjectId folderId, ResourceInfo info) throws ResioXcp
    {
        if (info == null)
            throw new ResioXcp(39, "no resource info");
        ProjectManager.getFolderEntry(folderId);
        if (info.getResourceId() == null)
            info.setResourceId(new ObjectId());
        WriteToken wt = new WriteToken();
        _writeInfos.put(wt, new WriteInfo(folderId, info, info.getResourceId(), false));
        return wt;
    }

    /** Writes new content for the resource preservedId (or the info's resource), keeping its id. */
    public static WriteToken beginReplacingResource(ResourceInfo info, ObjectId preservedId) throws ResioXcp
    {
        if (info == null)
            throw new ResioXcp(39, "no resource info");
        ObjectId id = (preservedId != null) ? preservedId : info.getResourceId();
        ObjectId folderId = ProjectManager.getParentId(id);
        if (folderId == null)
            throw new ResioXcp(39, String.valueOf(id));
        WriteToken wt = new WriteToken();
        _writeInfos.put(wt, new WriteInfo(folderId, info, id, true));
        return wt;
    }

    public static void writePart(WriteToken wt, String partName, String mimeType, Object data) throws ResioXcp
    {
        WriteInfo wi = writeInfo(wt);
        if (partName == null || partName.length() == 0)
            partName = "cmap";
        wi.putPart(partName, mimeType, toBytes(data));
    }

    public static ResourceInfo doneWritingResource(WriteToken wt, Hashtable partsToDelete) throws ResioXcp
    {
        WriteInfo wi = writeInfo(wt);
        _writeInfos.remove(wt);
        return PrivServer.getPrivServer().storeParts(wi, partsToDelete);
    }

    public static ResourceInfo doneReplacingResource(WriteToken wt, Hashtable partsToDelete) throws ResioXcp
    {
        return doneWritingResource(wt, partsToDelete);
    }

    private static WriteInfo writeInfo(WriteToken wt) throws ResioXcp
    {
        WriteInfo wi = (wt == null) ? null : (WriteInfo)_writeInfos.get(wt);
        if (wi == null)
            throw new ResioXcp(42, String.valueOf(wt));
        return wi;
    }

    static byte[] toBytes(Object data) throws ResioXcp
    {
        if (data == null || data instanceof DeleteResourcePart)
            return null;
        if (data instanceof byte[])
            return (byte[])data;
        try {
            if (data instanceof String)
                return ((String)data).getBytes("UTF-8");
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bout);
            oos.writeObject(data);
            oos.close();
            return bout.toByteArray();
        }
        catch (IOException e) {
            throw new ResioXcp(40, e);
        }
    }
}
