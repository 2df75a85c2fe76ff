/*
 * Wraps a PropositionTree in a scroll pane and passes each change on to it, raising the _changing
 * counter for the length of each call. Selection listeners are wrapped so that tree selection
 * events fired while the counter is above zero, which come from nodes being moved or removed, are
 * dropped. A Hashtable maps each caller's listener to its wrapper so that removal can find the
 * wrapper.
 */
package nlk.listView.gui;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import nlk.base.Node;
import nlk.base.Proposition;

/** A Propositions outline-tree display Panel. Used by the 
 * ListViewPanel.
 */

public class OutlinePanel extends JPanel
{
	public OutlinePanel()
    {
		super();
		initComponents();
	}

    
	public void addProposition(Proposition prop) 
    {
		// try/finally keeps the counter balanced even if the tree throws. Because it is a counter
		// and not a flag, nested calls leave suppression on until the outermost one ends.
		_changing++;
		try { _propTree.addProposition(prop); } finally { _changing--; }
	}

    
	public void removeProposition(Proposition prop)
    {
		_changing++;
		try { _propTree.removeProposition(prop); } finally { _changing--; }
	}

    
	public void addNode(Node node) 
    {
		_changing++;
		try { _propTree.addNode(node); } finally { _changing--; }
	}

    
	public void removeNode(Node node)
    {
		_changing++;
		try { _propTree.removeNode(node); } finally { _changing--; }
	}

    
	public void nodeTextChanged(Node node, String newText) 
    {
		_changing++;
		try { _propTree.nodeTextChanged(node, newText); } finally { _changing--; }
	}

    
	public void addSelectionListener(final TreeSelectionListener l) 
    {
		// Map changes move and remove tree nodes, which changes the tree's selection; those
		// changes are not passed on, so that they do not clear the map's selection.
		TreeSelectionListener w = new TreeSelectionListener() {
			// The event passes on unchanged, so the listener still sees the PropositionTree as its
			// source.
			public void valueChanged(TreeSelectionEvent e) { if (_changing == 0) l.valueChanged(e); }
		};
		// Hashtable refuses null keys, so a null listener throws here before any wrapper is
		// attached.
		_listeners.put(l, w);
		_propTree.addTreeSelectionListener(w);
	}

    
	public void removeSelectionListener(TreeSelectionListener l) 
    {
		_propTree.removeTreeSelectionListener((TreeSelectionListener)_listeners.remove(l));
	}
	

	private void initComponents() 
    {
		// The root's text is never shown because PropositionTree hides its root.
		DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("cmap");
		
        _propTree = new PropositionTree(new DefaultTreeModel(rootNode));
		_propTree.setBorder(BorderFactory.createLineBorder(Color.white, 1));

		_propTreeScrollPane = new JScrollPane(_propTree);
		_propTreeScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		_propTreeScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		this.setLayout(new BorderLayout());
		this.add(_propTreeScrollPane, BorderLayout.CENTER);
		
		this.setVisible(true);
	}	

	private JScrollPane _propTreeScrollPane;
	private PropositionTree _propTree;
	private java.util.Hashtable _listeners = new java.util.Hashtable();
	/**
	 * Nesting depth of the change calls now running; 0 means selection events pass through.
	 */
	private int _changing = 0;
}
