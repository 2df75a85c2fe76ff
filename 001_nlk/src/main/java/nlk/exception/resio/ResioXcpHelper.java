package nlk.exception.resio;

/**
 * Text for a ResioXcp that can be shown to the user.
 */
public class ResioXcpHelper
{
    public static String getErrorMsg(ResioXcp xcp)
    {
        if (xcp == null)
            return "";
        String arg = xcp.getArg();
        return ResioXcp.describe(xcp.getCode()) + ((arg != null && arg.length() > 0) ? ": " + arg : "");
    }
}
