/*
 * Wraps a JMenuItem as a leaf of a menu tree; choosing it sends an event carrying its path to its
 * container, and the parent menu reads its order when sorting siblings.
 */
package core.base;

import core.event.MenuItemChosenEvt;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

/**
 * A leaf of a CoreMenu tree. Choosing it posts a MenuItemChosenEvt with its path through its
 * container.
 */
public class CoreMenuItem
{
    public CoreMenuItem(String path, MenuItemParams params, CoreMenuContainer container)
    {
        _path = path;
        _params = params;
        _container = container;
        _item = new JMenuItem(params._label);
        if(params._mnemonic > 0) _item.setMnemonic(params._mnemonic);
        _item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                // The path is fixed at construction, so the event names the item by the path it
                // was added under.
                _container.postMenuItemEvt(_path, new MenuItemChosenEvt(_path, _container));
            }
        });
    }

    public Component getMenuComponent()
    {
        return(_item);
    }

    public String getPath()
    {
        return(_path);
    }

    /**
     * Package-private; CoreMenu.orderOf uses it to place the item among its siblings.
     */
    int getOrder()
    {
        return(_params._order);
    }

    protected String _path;
    protected MenuItemParams _params;
    protected CoreMenuContainer _container;
    protected JMenuItem _item;
}
