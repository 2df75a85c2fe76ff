/*
 * Subclass of AWT Insets whose constructor passes the four margins straight to Insets.
 */
package nlk.base;

import java.awt.Insets;

public class ExtInsets extends Insets
{
    public ExtInsets(int top, int left, int bottom, int right)
    {
        super(top, left, bottom, right);
    }

    private static final long serialVersionUID = 1L;
}
