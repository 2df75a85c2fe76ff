package nlk.util.storableEvents;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import nlk.base.ConceptMap;
import nlk.base.Entity;

/**
 * The whole map at one moment ("800": the state when a recording starts). The map is kept in
 * its serialized form, so every getConceptMap() gives a new copy that later edits of the
 * visible map cannot change.
 */
public class ReplaceCMapAction extends Action
{
    public ReplaceCMapAction(String actionId, String clientUserName, ConceptMap cmap) throws IOException
    {
        super(actionId, clientUserName);
        _cmapBytes = toBytes(cmap);
    }

    public ConceptMap getConceptMap() throws IOException, ClassNotFoundException
    {
        return (ConceptMap) fromBytes(_cmapBytes);
    }

    /** The serialized form of obj; an entity first puts its fields into its table, as for a save. */
    public static byte[] toBytes(Serializable obj) throws IOException
    {
        if (obj instanceof Entity)
            ((Entity) obj).updateHashtable();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(obj);
        out.close();
        return bytes.toByteArray();
    }

    public static Object fromBytes(byte[] data) throws IOException, ClassNotFoundException
    {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }

    protected byte[] _cmapBytes;

    private static final long serialVersionUID = 1L;
}
