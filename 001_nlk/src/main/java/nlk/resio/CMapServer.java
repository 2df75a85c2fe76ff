package nlk.resio;

/**
 * Marks the start class of a server program (a "shell" with a main that builds a RemoteServer).
 */
public interface CMapServer
{
}
