/*
 * Maps a part name to a MIME type with checks tried in order: null, empty or cmap names, then
 * .cmap, .pdf, .doc and .txt endings in any case, then the JDK's guess from the name, then a
 * made-up type for names without a dot, else application/octet-stream.
 */
package nlk.util;

import java.net.URLConnection;

/**
 * The MIME type that a resource part's name (or file name) stands for.
 */
public class MIMETypeFileInfoMapper
{
    public static final String CMAP_MIME = "x-nlk-cmap/x-binary";

    public static String mapPartNameToMIMEType(String partName)
    {
        if (partName == null || partName.length() == 0 || partName.equalsIgnoreCase("cmap"))
            return CMAP_MIME;
        String lower = partName.toLowerCase();
        if (lower.endsWith(".cmap"))
            return CMAP_MIME;
        if (lower.endsWith(".pdf"))
            return "application/pdf";
        if (lower.endsWith(".doc"))
            return "application/msword";
        if (lower.endsWith(".txt"))
            return "text/plain";
        String guess = URLConnection.guessContentTypeFromName(partName);
        if (guess != null)
            return guess;
        // For example, Notes becomes x-nlk-notes/x-binary when the JDK has no guess.
        if (lower.indexOf('.') < 0)
            return "x-nlk-" + lower + "/x-binary";
        return "application/octet-stream";
    }
}
