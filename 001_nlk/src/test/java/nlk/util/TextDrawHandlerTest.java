/*
 * Checks TextDrawHandler's layout of multi-line text, and that the string from toString rebuilds
 * an equal layout with its colour alpha.
 */
package nlk.util;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.geom.Rectangle2D;

import nlk.base.ExtColor;

import org.junit.Test;

public class TextDrawHandlerTest
{
    @Test
    public void twoLinesAreStackedAndCentered()
    {
        TextDrawHandler tdh = new TextDrawHandler();
        // The first line is the longer one, so it alone sets the width of the bounds.
        assertTrue(tdh.setValues("a much longer first line\nshort", null, "Dialog", new ExtColor(Color.black),
                0, 12, 1, -1, -1));
        assertEquals(2, tdh.getLineInfos().size());
        TextDrawHandler.TextLineInfo l1 = (TextDrawHandler.TextLineInfo) tdh.getLineInfos().get(0);
        TextDrawHandler.TextLineInfo l2 = (TextDrawHandler.TextLineInfo) tdh.getLineInfos().get(1);
        assertTrue(l2.y > l1.y);
        Rectangle2D r = tdh.getBounds2D();
        assertEquals(l1.lineBounds.width, r.getWidth(), 1.0);
        assertTrue(r.getHeight() > l1.lineBounds.height + l2.lineBounds.height / 2);
        // The short line is centred: its x is half of the width it leaves free.
        assertEquals((r.getWidth() - l2.lineBounds.width) / 2, l2.x, 0.01);
    }

    @Test
    public void encodedShapesDecodeToSameBounds()
    {
        TextDrawHandler tdh = new TextDrawHandler();
        tdh.setValues("x y\nz", null, "Dialog", new ExtColor(new Color(10, 20, 30, 200)), 0, 14, 0, -1, -1);
        // Round trip through the toString form.
        TextDrawHandler copy = new TextDrawHandler(tdh.toString());
        assertEquals(tdh.getBounds2D(), copy.getBounds2D());
        assertEquals(2, copy.getLineInfos().size());
        TextDrawHandler.TextRunInfo ri = (TextDrawHandler.TextRunInfo)
                ((TextDrawHandler.TextLineInfo) copy.getLineInfos().get(0)).vRunInfos.get(0);
        // An alpha of 200 must survive the encoding.
        assertEquals(200, ri.txtColor.getAlpha());
    }
}
