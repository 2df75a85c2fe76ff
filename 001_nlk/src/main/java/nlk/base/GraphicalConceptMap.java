package nlk.base;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A view of a concept map: the container of the graphical entities drawn in it. Its own style
 * sheet holds the map's default styles (parent of every contained entity's sheet).
 * To build a map: new GraphicalConceptMap(cm), then addGraphicalEntity(new GraphicalConcept(c)),
 * addGraphicalEntity(new GraphicalLinkingPhrase(lp)), addGraphicalEntity(new
 * GraphicalConnection(new Connection(c, lp))) ...; the model entities go into the map with them.
 */
public class GraphicalConceptMap extends GraphicalEntity
{
    public GraphicalConceptMap(ConceptMap cm)
    {
        super(TRANSIENT_VARIABLE_COUNT);
        setEntityRef(cm);
        cm.addEntity(this);
    }

    public ConceptMap getConceptMapRef()
    {
        return (ConceptMap) getEntityRef();
    }

    /**
     * Adds ge to this view and its entity (if new) to the map. Returns the propositions created.
     */
    public Vector addGraphicalEntity(GraphicalEntity ge)
    {
        ge.setGraphicalContainerRef(this);
        ConceptMap cm = getConceptMapRef();
        Vector v = new Vector(2);
        Entity e = ge.getEntityRef();
        if ((e != null) && !cm.containsEntity(e))
            v.addAll(cm.addEntity(e));
        cm.addEntity(ge);
        return v;
    }

    /**
     * Removes ge from the view; when it was the only representation of its entity, the entity
     * goes too, with what depends on it (ConceptMap.removeEntity). Returns every removed entity
     * (model, graphical and propositions).
     */
    public Vector removeGraphicalEntity(GraphicalEntity ge)
    {
        ConceptMap cm = getConceptMapRef();
        Entity e = ge.getEntityRef();
        if (e != null)
        {
            Enumeration reps = e.getGraphicalRepRefs();
            int n = 0;
            while (reps.hasMoreElements())
            {
                reps.nextElement();
                n++;
            }
            if (n <= 1)
                return cm.removeEntity(e);
        }
        return cm.removeEntity(ge);
    }

    /**
     * The graphical entities of this view, in the order added.
     */
    public Enumeration getGraphicalEntities()
    {
        Vector v = new Vector();
        Enumeration e = getConceptMapRef().getEntities(GraphicalEntity.class);
        while (e.hasMoreElements())
        {
            GraphicalEntity ge = (GraphicalEntity) e.nextElement();
            if (ge.getGraphicalContainerRef() == this)
                v.addElement(ge);
        }
        return v.elements();
    }

    /**
     * The graphical entity of this view with the given id (its own id, or the id of the entity it
     * represents); null when absent.
     */
    public GraphicalEntity getGraphicalEntity(ObjectId oid)
    {
        Entity e = getConceptMapRef().getEntity(oid);
        if ((e instanceof GraphicalEntity) && (((GraphicalEntity) e).getGraphicalContainerRef() == this))
            return (GraphicalEntity) e;
        if ((e != null) && !(e instanceof GraphicalEntity))
        {
            try
            {
                return e.getGraphicalRepRef(getId());
            }
            catch (Exception x)
            {
            }
        }
        return null;
    }

    /**
     * The topmost visible entity at x,y (nodes before connections), null if none.
     */
    public GraphicalEntity getGraphicalEntityAt(DrawingContext dc, int x, int y)
    {
        Vector v = list();
        for (int pass = 0; pass < 2; pass++)
            for (int i = v.size() - 1; i >= 0; i--)
            {
                GraphicalEntity ge = (GraphicalEntity) v.elementAt(i);
                if (((pass == 0) == (ge instanceof GraphicalNode)) && !(ge instanceof GraphicalResourceGroup)
                        && ge.isVisible() && ge.isPtInSelectableArea(dc, x, y))
                    return ge;
            }
        return null;
    }

    /**
     * The entities of the view, nodes inside big nodes after their big node (drawn over it).
     */
    private Vector list()
    {
        Vector v = new Vector();
        Enumeration e = getGraphicalEntities();
        while (e.hasMoreElements())
        {
            Object o = e.nextElement();
            int d = depth(o), i = v.size();
            while ((i > 0) && (depth(v.elementAt(i - 1)) > d))
                i--;
            v.insertElementAt(o, i);
        }
        return v;
    }

    private static int depth(Object o)
    {
        int d = 0;
        if (o instanceof GraphicalNode)
            for (Node n = ((GraphicalNode) o).getNodeRef().getParentBigNodeRef(); (n != null) && (d < 100); n = n.getParentBigNodeRef())
                d++;
        return d;
    }

    public int getCanvasWidth()
    {
        return canvas(true);
    }

    public int getCanvasHeight()
    {
        return canvas(false);
    }

    public void setCanvasSize(int w, int h)
    {
        put(WIDTH_KEY, Integer.valueOf(w));
        put(HEIGHT_KEY, Integer.valueOf(h));
    }

    /**
     * The stored size, grown to hold every node (estimated from the node positions) plus 50 px.
     */
    private int canvas(boolean bWidth)
    {
        Integer i = (Integer) get(bWidth ? WIDTH_KEY : HEIGHT_KEY);
        int m = (i == null) ? (bWidth ? 800 : 600) : i.intValue();
        Enumeration e = getGraphicalEntities();
        while (e.hasMoreElements())
        {
            Object o = e.nextElement();
            if (o instanceof GraphicalNode)
            {
                GraphicalNode gn = (GraphicalNode) o;
                int v = bWidth ? gn.getX() + Math.max(gn.getWidth(), gn.getInputWidth()) / 2
                        : gn.getY() + Math.max(gn.getHeight(), gn.getInputHeight()) / 2;
                m = Math.max(m, v + 50);
            }
        }
        return m;
    }

    public boolean isPtInSelectableArea(DrawingContext dc, int x, int y)
    {
        return false;
    }

    /**
     * Lays out the nodes of the view not laid out yet; the bounds are the canvas and all nodes.
     */
    public Hashtable computeGraphicalData(DrawingContext dc, HashMap styles)
    {
        Hashtable ht = super.computeGraphicalData(dc, styles);
        Rectangle2D.Float r = new Rectangle2D.Float(0, 0, getCanvasWidth(), getCanvasHeight());
        Enumeration e = getGraphicalEntities();
        while (e.hasMoreElements())
        {
            Object o = e.nextElement();
            if (o instanceof GraphicalNode)
            {
                GraphicalNode gn = (GraphicalNode) o;
                if ( !gn._bGraphicsComputed)
                    gn.computeGraphicalData(dc);
                Rectangle2D b = gn.getPrintBounds2D(dc);
                if (b != null)
                    Rectangle2D.union(r, b, r);
            }
        }
        ht.put(GraphicalNode.BOUNDING_RECT, r);
        ht.put(STYLES, styles);
        return ht;
    }

    /**
     * Draws the background, the connections, then the nodes (each with its resource groups).
     */
    public void drawEntity(DrawingContext dc)
    {
        Hashtable ht = computeGraphicalData(dc);
        ExtColor bk = (ExtColor) ((HashMap) ht.get(STYLES)).get("background.color");
        if ((bk != null) && !bk.isTransparent())
        {
            Rectangle rClip = dc.graphics.getClipBounds();
            dc.graphics.setColor(bk);
            dc.graphics.fill((rClip != null) ? rClip : ((Rectangle2D) ht.get(GraphicalNode.BOUNDING_RECT)));
        }
        Vector v = list();
        for (int i = 0; i < v.size(); i++)
        {
            Object o = v.elementAt(i);
            if ((o instanceof GraphicalConnection) || !((o instanceof GraphicalNode) || (o instanceof GraphicalResourceGroup)
                    || (o instanceof GraphicalResourceLink)))
                ((GraphicalEntity) o).drawEntity(dc);
        }
        for (int i = 0; i < v.size(); i++)
        {
            Object o = v.elementAt(i);
            if (o instanceof GraphicalNode)
                ((GraphicalNode) o).drawEntity(dc);
        }
        dc.graphics.setColor(Color.black);
    }

    protected static final String WIDTH_KEY = "_canvas_width";
    protected static final String HEIGHT_KEY = "_canvas_height";
    private static final String STYLES = "styles";
    private static final int TRANSIENT_VARIABLE_COUNT = 2;

    private static final long serialVersionUID = 1L;
}
