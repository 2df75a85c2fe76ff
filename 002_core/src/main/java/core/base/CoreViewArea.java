/*
 * Groups views by type inside a window area and records which one is active. Types and view lists
 * live in two parallel vectors, the type at index i owning the list at index i, and addView
 * appends to both together so the indexes stay aligned.
 */
package core.base;

import core.exception.InvalidViewTypeXcp;

import java.awt.BorderLayout;
import java.awt.Container;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * A named area of a window: the views of each type it holds, one of them active.
 */
public class CoreViewArea
{
    public CoreViewArea()
    {
    }

    public synchronized CoreView addView(String type)
    {
        Vector views = viewsOf(type);
        // The first view of a type creates its list; types are never removed, so getViewTypes
        // keeps first-use order.
        if(views == null)
        {
            views = new Vector();
            _types.addElement(type);
            _views.addElement(views);
        }
        CoreView view = new CoreView(type);
        views.addElement(view);
        return(view);
    }

    public synchronized void setActiveView(CoreView view) throws InvalidViewTypeXcp
    {
        if(view != null)
        {
            Vector views = viewsOf(view.getViewType());
            // contains relies on CoreView's inherited equals, so only a view object created by
            // this area passes.
            if(views == null || !views.contains(view))
                throw new InvalidViewTypeXcp("View not in this area: " + view.getViewType());
        }
        // A null view skips the check and clears the active view.
        _activeView = view;
    }

    public CoreView getActiveView()
    {
        return(_activeView);
    }

    public String getActiveViewType()
    {
        return(_activeView == null ? null : _activeView.getViewType());
    }

    public synchronized Enumeration getViewTypes()
    {
        return(((Vector) _types.clone()).elements());
    }

    public synchronized Enumeration getViews(String type)
    {
        Vector views = viewsOf(type);
        // An unknown type gives an empty enumeration rather than null; a known type gives a copy.
        return(views == null ? new Vector().elements() : ((Vector) views.clone()).elements());
    }

    public Container getContainer()
    {
        return(_container);
    }

    protected Vector viewsOf(String type)
    {
        int i = _types.indexOf(type);
        return(i < 0 ? null : (Vector) _views.elementAt(i));
    }

    protected Vector _types = new Vector();
    protected Vector _views = new Vector();
    protected CoreView _activeView = null;
    protected Container _container = new JPanel(new BorderLayout());
}
