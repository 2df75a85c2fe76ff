package nlk.listView.gui;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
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
		_propTree.addProposition(prop);
	}

    
	public void removeProposition(Proposition prop)
    {
		_propTree.removeProposition(prop);
	}

    
	public void addNode(Node node) 
    {
		_propTree.addNode(node);
	}

    
	public void removeNode(Node node)
    {
		_propTree.removeNode(node);
	}

    
	public void nodeTextChanged(Node node, String newText) 
    {
		_propTree.nodeTextChanged(node, newText);
	}

    
	/**
	 * Selection events carry the PropositionTree as their source, and ListViewPanel casts to that
	 * type.
	 */
	public void addSelectionListener(TreeSelectionListener l) 
    {
		_propTree.addTreeSelectionListener(l);
	}

    
	public void removeSelectionListener(TreeSelectionListener l) 
    {
		_propTree.removeTreeSelectionListener(l);
	}
	

	private void initComponents() 
    {
		// This label is never shown, because PropositionTree hides its root. The root's children
		// are the nodes without incoming connections.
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
}
