package nlk.util;

import java.awt.Font;

/**
 * Shared constants of the client's panels.
 */
public class GeneralUtils
{
    public static final Font FONT_TAHOMA_11 = new Font("Tahoma", Font.PLAIN, 11);
}
