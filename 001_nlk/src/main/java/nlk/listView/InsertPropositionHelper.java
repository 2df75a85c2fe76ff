package nlk.listView;

import core.base.Core;

import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Vector;

import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.Connection;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalLinkingPhrase;
import nlk.base.GraphicalNode;
import nlk.base.LinkingPhrase;
import nlk.base.Node;
import nlk.event.cmap.CMapAddVectorOfEntitiesEvt;
import nlk.util.CMapComponent;

/**
 * Builds the proposition "origin - linking phrase - target" typed into the list view in the map
 * of a component. A concept whose label is the typed text is reused, and so is a linking phrase
 * of that text already leading out of the origin; the rest is created, placed near what it joins
 * on a free spot, and added with one CMapAddVectorOfEntitiesEvt (nodes before connections), which
 * the map component carries out.
 */
public class InsertPropositionHelper
{
    static final int DX = 130, DY = 70, NODE_W = 100, NODE_H = 30;

    public InsertPropositionHelper(CMapComponent cmapComp, Core core)
    {
        _cmapComp = cmapComp;
        _core = core;
    }

    public void insertProposition(String originText, String linkText, String targetText)
    {
        originText = clean(originText);
        linkText = clean(linkText);
        targetText = clean(targetText);
        if (originText.length() == 0 || linkText.length() == 0 || targetText.length() == 0)
            return;
        _gcm = _cmapComp.getGraphicalConceptMapRef();
        ConceptMap cmap = _gcm.getConceptMapRef();
        _vNodes = new Vector();
        Vector vCons = new Vector();

        GraphicalNode origin = findConcept(cmap, originText);
        GraphicalNode target = originText.equals(targetText) ? origin : findConcept(cmap, targetText);
        GraphicalNode link = (origin == null) ? null : findLinkFrom(origin, linkText);
        if (link != null && target != null && isConnected(link, target))
            return; // the proposition is in the map already

        // places: the new nodes go near the existing ones they join, top to bottom
        Rectangle view = _cmapComp.getViewableArea();
        if (origin == null)
        {
            int x, y;
            if (target != null)
            {
                x = target.getX();
                y = target.getY() - 2 * DY;
            }
            else
            {
                x = (view == null) ? 2 * NODE_W : view.x + view.width / 2;
                y = (view == null) ? NODE_H : view.y + 2 * NODE_H;
            }
            origin = newNode(new GraphicalConcept(new Concept(originText)), x, y);
            if (originText.equals(targetText))
                target = origin;
        }
        if (link == null)
        {
            int x = origin.getX(), y = origin.getY() + DY;
            if (target != null && target != origin)
            {
                x = (origin.getX() + target.getX()) / 2;
                y = (origin.getY() + target.getY()) / 2;
            }
            link = newNode(new GraphicalLinkingPhrase(new LinkingPhrase(linkText)), x, y);
            vCons.add(new GraphicalConnection(new Connection(origin.getNodeRef(), link.getNodeRef())));
        }
        if (target == null)
            target = newNode(new GraphicalConcept(new Concept(targetText)), link.getX(), link.getY() + DY);
        vCons.add(new GraphicalConnection(new Connection(link.getNodeRef(), target.getNodeRef())));

        CMapAddVectorOfEntitiesEvt evt = new CMapAddVectorOfEntitiesEvt();
        evt._cmapComp = _cmapComp;
        evt._vEntities = new Vector(_vNodes);
        evt._vEntities.addAll(vCons);
        try
        {
            _core.postModuleEvt(evt);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /** The representation in this map of a concept labelled text, or null. */
    private GraphicalNode findConcept(ConceptMap cmap, String text)
    {
        for (Enumeration e = cmap.getConceptRefs(); e.hasMoreElements();)
        {
            Node n = (Node)e.nextElement();
            if (text.equals(clean(n.getLabel())))
            {
                GraphicalNode gn = rep(n);
                if (gn != null)
                    return gn;
            }
        }
        return null;
    }

    /** A linking phrase labelled text that the origin already leads to, or null. */
    private GraphicalNode findLinkFrom(GraphicalNode origin, String text)
    {
        for (Enumeration e = origin.getNodeRef().getOutgoingConnectionRefs(); e.hasMoreElements();)
        {
            Node n = ((Connection)e.nextElement()).getSecondNodeRef();
            if (n instanceof LinkingPhrase && text.equals(clean(n.getLabel())))
                return rep(n);
        }
        return null;
    }

    private static boolean isConnected(GraphicalNode from, GraphicalNode to)
    {
        for (Enumeration e = from.getNodeRef().getOutgoingConnectionRefs(); e.hasMoreElements();)
            if (((Connection)e.nextElement()).getSecondNodeRef() == to.getNodeRef())
                return true;
        return false;
    }

    private GraphicalNode rep(Node n)
    {
        try
        {
            return (GraphicalNode)n.getGraphicalRepRef(_gcm.getId());
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /** Puts the new node at the first free spot from (x, y) to the right. */
    private GraphicalNode newNode(GraphicalNode gn, int x, int y)
    {
        x = Math.max(x, NODE_W / 2 + 10);
        y = Math.max(y, NODE_H / 2 + 10);
        for (int i = 0; i < 100 && isTaken(x, y); i++)
            x += DX;
        try
        {
            gn.setX(x);
            gn.setY(y);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        _vNodes.add(gn);
        return gn;
    }

    private boolean isTaken(int x, int y)
    {
        Rectangle r = new Rectangle(x - NODE_W / 2, y - NODE_H / 2, NODE_W, NODE_H);
        Vector all = new Vector(_vNodes);
        for (Enumeration e = _gcm.getGraphicalEntities(); e.hasMoreElements();)
            all.add(e.nextElement());
        for (int i = 0; i < all.size(); i++)
        {
            if (!(all.get(i) instanceof GraphicalNode))
                continue;
            GraphicalNode gn = (GraphicalNode)all.get(i);
            int w = Math.max(gn.getWidth(), NODE_W), h = Math.max(gn.getHeight(), NODE_H);
            if (r.intersects(new Rectangle(gn.getX() - w / 2, gn.getY() - h / 2, w, h)))
                return true;
        }
        return false;
    }

    private static String clean(String s)
    {
        return s == null ? "" : s.replaceAll("\\s+", " ").trim();
    }

    private CMapComponent _cmapComp;
    private Core _core;
    private GraphicalConceptMap _gcm;
    private Vector _vNodes;
}
