package nlk.util;

/** A window that shows concept maps through CMapComponents. */
public interface CMapComponentWndInterface
{
    /** The map component the user works in, or null. */
    public CMapComponent getCMapComponentInFocus();
}
