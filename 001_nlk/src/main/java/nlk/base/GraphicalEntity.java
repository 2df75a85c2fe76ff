package nlk.base;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import nlk.exception.CloneXcp;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.ItemNotFoundXcp;
import nlk.exception.VersionMismatchXcp;

/**
 * The drawable representation of an entity inside a graphical container (a GraphicalConceptMap).
 * Stored: the id of the represented entity, the id of the container and the entity's own style
 * sheet. Layout results are cached per DrawingContext in the transient store
 * (getTrans(dc) -> Hashtable keyed by the GraphicalNode key constants).
 */
public class GraphicalEntity extends Entity
{
    protected GraphicalEntity(int iADHtCapacity)
    {
        super(TRANSIENT_VARIABLE_COUNT + iADHtCapacity);
    }

    protected GraphicalEntity(ObjectId oid, int iADHtCapacity)
    {
        super(oid, TRANSIENT_VARIABLE_COUNT + iADHtCapacity);
    }

    public Entity getEntityRef()
    {
        return _entityRef;
    }

    /**
     * Sets the represented entity and registers this as one of its graphical representations.
     */
    public void setEntityRef(Entity e)
    {
        if ((_entityRef != null) && (_entityRef != e))
            _entityRef.removeGraphicalRepRef(this);
        _entityRef = e;
        putRef(ENTITY_ID_KEY, e);
        if (e != null)
            e.addGraphicalRepRef(this);
    }

    public GraphicalEntity getGraphicalContainerRef()
    {
        return _containerRef;
    }

    public void setGraphicalContainerRef(GraphicalEntity ge)
    {
        _containerRef = ge;
        putRef(CONTAINER_ID_KEY, ge);
    }

    public ObjectId getGraphicalContainerId()
    {
        if (_containerRef != null)
            return _containerRef.getId();
        return (ObjectId) get(CONTAINER_ID_KEY);
    }

    /**
     * The representation of e in this entity's container (its selected one when this has no
     * container); null when there is none.
     */
    protected GraphicalEntity repInContainer(Entity e)
    {
        if (e == null)
            return null;
        try
        {
            ObjectId oid = getGraphicalContainerId();
            return (oid != null) ? e.getGraphicalRepRef(oid) : e.getSelectedGraphicalRepRef();
        }
        catch (ItemNotFoundXcp xcp)
        {
            return null;
        }
    }

    /**
     * The entity's own style sheet, chained to its container's (and so to the map's and the
     * defaults).
     */
    public StyleSheet getStyleSheet()
    {
        StyleSheet ss = (StyleSheet) get(STYLES_KEY);
        if (ss == null)
        {
            ss = new StyleSheet();
            put(STYLES_KEY, ss);
        }
        GraphicalEntity c = _containerRef;
        ss.setParent((c != null) && (c != this) ? c.getStyleSheet() : null);
        return ss;
    }

    /**
     * Adds (or, bRemove, removes) the values of ss to this entity's own style sheet; the layout is
     * recomputed on next use.
     */
    public void modifyStyles(StyleSheet ss, boolean bRemove)
    {
        if (bRemove)
            getStyleSheet().removeAll(ss);
        else
            getStyleSheet().putAll(ss);
        setModified();
        invalidate();
    }

    /**
     * The style key prefixes of this entity's class, most general first
     * ("nlk.base.graphicalentity.", "nlk.base.graphicalnode.", "nlk.base.graphicalconcept.").
     */
    public String[] getStylePrefixes()
    {
        Vector v = new Vector(4);
        for (Class c = getClass(); (c != null) && GraphicalEntity.class.isAssignableFrom(c); c = c.getSuperclass())
            v.insertElementAt(c.getName().toLowerCase() + ".", 0);
        return (String[]) v.toArray(new String[v.size()]);
    }

    /**
     * The styles of this entity with their prefixes cut off, e.g. "background.color".
     */
    public HashMap getStyles()
    {
        HashMap hm = new HashMap();
        getStyleSheet().collect(getStylePrefixes(), hm);
        return hm;
    }

    public float getTransparencyLevel()
    {
        Object o = getStyles().get("transparency");
        return (o instanceof Number) ? ((Number) o).floatValue() : 1.0f;
    }

    public boolean isVisible()
    {
        return true;
    }

    /**
     * Drops the cached layout so the next use lays the entity out again.
     */
    public void invalidate()
    {
    }

    public boolean isPtInSelectableArea(DrawingContext dc, int x, int y)
    {
        Rectangle2D r = getBounds2D(dc);
        return (r != null) && isVisible() && r.contains(x, y);
    }

    public void clearComputedData(DrawingContext dc)
    {
        removeTrans(dc);
    }

    public Hashtable computeGraphicalData(DrawingContext dc)
    {
        return computeGraphicalData(dc, getStyles());
    }

    public Hashtable computeGraphicalData(DrawingContext dc, HashMap styleSheet)
    {
        Hashtable ht = (Hashtable) getTrans(dc);
        if (ht == null)
        {
            ht = new Hashtable(11);
            putTrans(dc, ht);
        }
        return ht;
    }

    public void drawEntity(DrawingContext dc)
    {
    }

    public void moveBy(DrawingContext dc, int dx, int dy)
    {
    }

    public Rectangle2D.Float getBounds2D(DrawingContext dc)
    {
        Hashtable ht = (Hashtable) getTrans(dc);
        if (ht == null)
            ht = computeGraphicalData(dc);
        Rectangle2D r = (Rectangle2D) ht.get(GraphicalNode.BOUNDING_RECT);
        if (r == null)
            return null;
        Rectangle2D.Float f = new Rectangle2D.Float();
        f.setFrame(r);
        return f;
    }

    public Rectangle getBounds(DrawingContext dc)
    {
        Rectangle2D r = getBounds2D(dc);
        if (r == null)
            return null;
        Rectangle rr = new Rectangle();
        rr.setFrame(r);
        return rr;
    }

    public Shape getShape(DrawingContext dc)
    {
        return getBounds2D(dc);
    }

    public Rectangle2D.Float getRepaintBounds(DrawingContext dc)
    {
        Rectangle2D.Float r = getBounds2D(dc);
        if (r != null)
            r.setFrame(r.x - 40, r.y - 40, r.width + 80, r.height + 80);
        return r;
    }

    public Rectangle2D getPrintBounds2D(DrawingContext dc)
    {
        return getBounds2D(dc);
    }

    public Rectangle2D getAllPossibleBounds2D(DrawingContext dc)
    {
        return getBounds2D(dc);
    }

    // persistence
    public void updateHashtable()
    {
        super.updateHashtable();
        putRef(ENTITY_ID_KEY, _entityRef);
        if (_containerRef != null)
            putRef(CONTAINER_ID_KEY, _containerRef);
    }

    /**
     * Resolves the represented entity and the container; registers this with the entity.
     */
    public void ConvertIDsToRefs(Hashtable htIDAndObjects, Vector vConverted)
            throws IncompatibleVersionXcp, EssentialFieldMissingXcp, VersionMismatchXcp
    {
        if ((vConverted != null) && vConverted.contains(this))
            return;
        super.ConvertIDsToRefs(htIDAndObjects, vConverted);
        Entity e = lookupRef(htIDAndObjects, ENTITY_ID_KEY);
        if (e != null)
            setEntityRef(e);
        Entity c = lookupRef(htIDAndObjects, CONTAINER_ID_KEY);
        if (c instanceof GraphicalEntity)
            _containerRef = (GraphicalEntity) c;
        if ((get(ENTITY_ID_KEY) != null) && (_entityRef == null))
            throw new EssentialFieldMissingXcp(ENTITY_ID_KEY);
    }

    public synchronized Object clone()
    {
        GraphicalEntity ge = (GraphicalEntity) super.clone();
        StyleSheet ss = (StyleSheet) get(STYLES_KEY);
        if (ss != null)
            ge.put(STYLES_KEY, ss.clone());
        return ge;
    }

    /**
     * A copy with a new id representing a copy of the entity (shared references through
     * htCopyPathMap are copied once); the copy keeps the container.
     */
    public Object copyForGUICutCopyPaste(Hashtable htCopyPathMap) throws CloneXcp
    {
        if (htCopyPathMap == null)
            htCopyPathMap = new Hashtable(5);
        if (htCopyPathMap.containsKey(this))
            return htCopyPathMap.get(this);
        GraphicalEntity ge = (GraphicalEntity) super.copyForGUICutCopyPaste(htCopyPathMap);
        ge._entityRef = null;
        if (_entityRef != null)
            ge.setEntityRef((Entity) _entityRef.copyForGUICutCopyPaste(htCopyPathMap));
        return ge;
    }

    protected static final String ENTITY_ID_KEY = "_entity_id";
    protected static final String CONTAINER_ID_KEY = "_container_id";
    protected static final String STYLES_KEY = "_styles";
    private static final int TRANSIENT_VARIABLE_COUNT = 3;

    private transient Entity _entityRef;
    private transient GraphicalEntity _containerRef;

    private static final long serialVersionUID = 1L;
}
