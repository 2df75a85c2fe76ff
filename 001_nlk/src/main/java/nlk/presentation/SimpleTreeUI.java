package nlk.presentation;

import javax.swing.plaf.basic.BasicTreeUI;

/**
 * The tree look of the presentation builder: the basic one, without lines between the rows.
 */
public class SimpleTreeUI extends BasicTreeUI
{
    public SimpleTreeUI()
    {
    }

    protected void paintHorizontalLine(java.awt.Graphics g, javax.swing.JComponent c, int y, int left, int right)
    {
    }

    protected void paintVerticalLine(java.awt.Graphics g, javax.swing.JComponent c, int x, int top, int bottom)
    {
    }
}
