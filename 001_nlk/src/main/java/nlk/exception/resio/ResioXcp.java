/*
 * Resource server exception whose message is built from a numeric code, a fixed text looked up for
 * that code and an optional argument. Both constructors store the code and argument; the throwable
 * form uses the cause's string as the argument and keeps the cause. convertToResio wraps any other
 * throwable as code 0, and describe is shared with ResioXcpHelper for text shown to the user. The
 * public id and permission fields are left null here for the thrower to set.
 */
package nlk.exception.resio;

import edu.cyverix.exception.GenericXcp;

import java.util.Hashtable;

import nlk.base.ObjectId;

/**
 * Error of the resource server, identified by a numeric code. For code 55 (access denied) the
 * fields _serverId, _folderId and _requiredPerm tell the client what to ask the user for.
 */
public class ResioXcp extends GenericXcp
{
    private static final long serialVersionUID = 1L;

    public ResioXcp(int code, String arg)
    {
        super(makeMsg(code, arg));
        _code = code;
        _arg = arg;
    }

    public ResioXcp(int code, Throwable cause)
    {
        // String.valueOf yields the text "null" for a null cause, so the argument is never null
        // and the message always ends in parentheses.
        super(makeMsg(code, String.valueOf(cause)), cause);
        _code = code;
        _arg = String.valueOf(cause);
    }

    public int getCode()
    {
        return _code;
    }

    public String getArg()
    {
        return _arg;
    }

    public String getErrorMsg()
    {
        return getMessage();
    }

    /** A ResioXcp stays as it is; anything else becomes code 0 with the throwable as cause. */
    public static ResioXcp convertToResio(Throwable t)
    {
        if (t instanceof ResioXcp)
            return (ResioXcp)t;
        return new ResioXcp(0, t);
    }

    static String describe(int code)
    {
        // Codes missing from the table, such as 7, get the generic fallback text.
        String s = (String)_texts.get(new Integer(code));
        return (s != null) ? s : "Resource server error";
    }

    private static String makeMsg(int code, String arg)
    {
        // Example: code 57 with argument r1 gives "ResioXcp 57: Resource is locked (r1)"; a null
        // argument drops the part in parentheses.
        return "ResioXcp " + code + ": " + describe(code) + (arg != null ? " (" + arg + ")" : "");
    }

    public ObjectId _serverId;
    public ObjectId _folderId;
    public String _requiredPerm;

    private int _code;
    private String _arg;

    private static Hashtable _texts = new Hashtable();
    static {
        _texts.put(new Integer(0), "Unexpected error");
        _texts.put(new Integer(25), "No record of the server");
        _texts.put(new Integer(32), "Resource file not found");
        _texts.put(new Integer(33), "Folder or resource already exists");
        _texts.put(new Integer(39), "Resource or folder not found");
        _texts.put(new Integer(40), "Could not read or write the resource");
        _texts.put(new Integer(41), "Could not read the resource as a zip file");
        _texts.put(new Integer(42), "Unknown or expired token");
        _texts.put(new Integer(43), "Folder is not empty or cannot be deleted");
        _texts.put(new Integer(49), "Function not recognized");
        _texts.put(new Integer(50), "The server could not be started");
        _texts.put(new Integer(54), "Part not found in the resource");
        _texts.put(new Integer(55), "Access denied");
        _texts.put(new Integer(56), "Directory lookup failed");
        _texts.put(new Integer(57), "Resource is locked");
    }
}
