/*
 * Records one connection's shape in a saved layout: its points, its saved coordinates and a line
 * style, read back as enumerations. A null Vector becomes an empty one, so callers can enumerate
 * without checks; a null style is returned as it is.
 */
package nlk.autolayout;

import java.util.Enumeration;
import java.util.Vector;

import nlk.base.GraphicalConnection;

/**
 * The shape of a connection in a layout: its points, saved coordinates and line style.
 */
public class RestoreInfoEdge
{
    public RestoreInfoEdge(GraphicalConnection gcon, Vector points, Vector savedCoordinates, Integer style)
    {
        _gcon = gcon;
        _points = (points == null) ? new Vector() : points;
        _savedCoordinates = (savedCoordinates == null) ? new Vector() : savedCoordinates;
        _style = style;
    }

    public GraphicalConnection getGraphicalConnection()
    {
        return _gcon;
    }

    /**
     * The passed Vector itself is enumerated, not a copy, so later changes to it show through.
     */
    public Enumeration getPoints()
    {
        return _points.elements();
    }

    public Enumeration getSavedCoordinates()
    {
        return _savedCoordinates.elements();
    }

    public Integer getStyle()
    {
        return _style;
    }

    private GraphicalConnection _gcon;
    private Vector _points;
    private Vector _savedCoordinates;
    private Integer _style;
}
