/*
 * A JTree that draws a concept map as an outline. A node with no incoming connections hangs under
 * the hidden root, and any other node appears as a child of the tree copies of the nodes that
 * connect into it. Every tree copy of a node is recorded in that node's "control vector", stored
 * on the node with putTrans, and adding, removing and renaming all find copies through it. addNode
 * first makes sure parent nodes are in the tree, then places the node's targets below its copies,
 * with a path list to stop cycles. Children are kept in case-insensitive text order, and moves
 * re-expand whatever was visible.
 */
package nlk.listView.gui;

import java.awt.Component;
import java.awt.Font;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import nlk.base.Concept;
import nlk.base.Connection;
import nlk.base.Node;
import nlk.base.Proposition;

public class PropositionTree extends JTree
{
	/**
	 * Create a new PropositionTree with the given model
	 */
	
	public PropositionTree(DefaultTreeModel model) 
    {
		super(model);
		_model = model;
		setCellRenderer(new PropTreeCellRenderer(this));
		setRootVisible(false);
	}


	/**
	 * Add the nodes of a proposition to the tree
	 */
	
	public synchronized void addProposition(Proposition proposition) 
	{
		// Each node is placed by addNode; a node already under a given parent is not added there
		// again, so re-adding is harmless.
		Node[] nodes = proposition.getNodes();

		for(int i = 0; i < nodes.length; i++) 
		{
			addNode(nodes[i]);
		}
	}


	/**
	 * Remove a prop from the tree
	 */
	
	public synchronized void removeProposition(Proposition proposition) 
	{
		// tNodes holds references to each node's live control vector, not copies, so it sees
		// changes made by the loop below.
		Node[] nodes = proposition.getNodes();
		
        Vector[] tNodes = new Vector[nodes.length];
		for(int i=0; i<nodes.length; i++)
        {
			tNodes[i] = getControlVector(nodes[i]);
        }
        
        // The walk runs from the last node back to the first, so a node's leaf copies are removed
        // before the copies above them. With [A, link, B], removing B's leaves under link can make
        // link's copies leaves in turn, so they qualify on the next step.
        for(int i = nodes.length - 1; i >= 0; i--) 
        {
			Node node = nodes[i];
			Vector v = getControlVector(node);
			
			// Walks a copy: addNode below adds the node's new copies to v itself.
			Iterator iter = ((Vector)v.clone()).iterator();
			while(iter.hasNext())
            {
				DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode)iter.next();
                if(dmtn.getChildCount() == 0) 
                {
					// Only leaf copies are taken. For the first node they go wherever they sit;
					// for later nodes they go only when their parent is a copy of the node before
					// it in the proposition.
					if(i == 0 || ((i > 0) && tNodes[i-1].contains(dmtn.getParent()))) 
                    {
						_model.removeNodeFromParent(dmtn);
						v.remove(dmtn);

						// After the copy is taken out, addNode puts back whatever copies the
						// node's current connections still call for.
						addNode(node);
					}
				}
			}
		}
	}

	
	/**
	 * Add a node to the tree
	 */

	public synchronized void addNode(Node srcNode) 
    {
		// Starts with an empty path and no excluded parents.
		addNode(srcNode, new Vector(), new Vector());
	}

	
	/**
	 * pathToOrigin lists the nodes on the current recursion chain; exclude lists tree copies under
	 * which srcNode must not be placed on this call.
	 */
	protected synchronized void addNode(Node srcNode, Vector pathToOrigin, Vector exclude) 
    {
		DefaultMutableTreeNode rootNode = 
            (DefaultMutableTreeNode)_model.getRoot();
		
        PropositionTreeNode newNode = null;
        Enumeration enumeration;
		
        Vector controlVector = getControlVector(srcNode);
        
        // loop detection (cycle detection)
        if(pathToOrigin.contains(srcNode))
        {
            return;
        }

        pathToOrigin = (Vector)pathToOrigin.clone();
        pathToOrigin.add(srcNode);

		enumeration = srcNode.getIncomingConnectionRefs();

		// A node with no incoming connections goes directly under the root, once.
		if(!enumeration.hasMoreElements()) 
        {
			// root node
			if(!isAlreadyChild(rootNode, srcNode)) 
            {
				
				newNode = new PropositionTreeNode(srcNode);
				addChildNode(rootNode, newNode);

                controlVector.add(newNode);
                scrollPathToVisible(new TreePath(newNode.getPath()));
			}
		} 
        else 
        {
			// check if this node (srcNode) is child (or sub-child) of one of the root's children
			// if so, we have to CHANGE the parent, not create a NEW node in the tree !

			boolean changeParent = false;

			// A node with exactly one copy that sits directly under the root but now has incoming
			// connections is moved rather than duplicated. It goes under the first parent copy not
			// excluded, and the method returns at once.
			if(controlVector.size() == 1) 
            {
				newNode = (PropositionTreeNode)controlVector.get(0);
				if(rootNode.isNodeChild(newNode)) 
                {
					changeParent = true;
				}
			}

            while(enumeration.hasMoreElements()) 
            {
				Connection conn = (Connection)enumeration.nextElement();
				Node node = conn.getFirstNodeRef();
				
				Vector v = getControlVector(node);
				
                // If the parent has no copy yet, it is added first. v is its live control vector,
                // so that call fills it, and it may already place srcNode; isAlreadyChild below
                // then stops a second copy.
                if(v.isEmpty()) 
                {
					addNode(node, pathToOrigin, new Vector());
				}

				for(int i=0; i<v.size(); i++) 
                {
					PropositionTreeNode ptn = (PropositionTreeNode)v.elementAt(i);
					if(!exclude.contains(ptn)) 
                    {

						if(changeParent) 
                        {
							setNewParent(newNode, ptn);
							return;
						} 
                        else if (!isAlreadyChild(ptn, srcNode)) 
                        {

							newNode = new PropositionTreeNode(srcNode);
							addChildNode(ptn, newNode);

                            controlVector.add(newNode);
                            scrollPathToVisible(new TreePath(newNode.getPath()));
						}
					}
				}
			}

			// For each target, srcNode's copies that already have the target above them are
			// excluded. With a tree path B > A and a link A→B, B is not placed under that copy of
			// A, which would nest forever.
			enumeration = srcNode.getOutgoingConnectionRefs();
			while(enumeration.hasMoreElements()) 
            {
				Connection conn = (Connection)enumeration.nextElement();
				Node node = conn.getSecondNodeRef();
				
                int matches = 0;

				Vector v = new Vector();
				for(int i=0; i<controlVector.size(); i++) 
                {
					PropositionTreeNode ptn = (PropositionTreeNode)controlVector.get(i);
					if(isAncestor(ptn, node)) 
                    {
						v.add(ptn);
					}
				}

				addNode(node, pathToOrigin, v);
			}
		}
	}



	/**
	 * Remove a node from the tree
	 */
	
	public synchronized void removeNode(Node srcNode) 
    {
		DefaultMutableTreeNode rootNode = 
            (DefaultMutableTreeNode)_model.getRoot();
		
        // A copy: removeFromControlVector below takes each copy out of the node's own vector.
        Vector controlVector = (Vector)getControlVector(srcNode).clone();
		for(int i = 0; i < controlVector.size(); i++) 
        {
			PropositionTreeNode ptn = 
                (PropositionTreeNode)controlVector.get(i);

			// Children of the copy are moved to the root before the copy is taken out. The walk
			// goes over a copy of the list, since moving a child takes it out of ptn.
			for(Enumeration e=new Vector(java.util.Collections.list(ptn.children())).elements(); e.hasMoreElements();)
            {
				PropositionTreeNode childNode = (PropositionTreeNode)e.nextElement();
                Node node = childNode.getNode();
				Enumeration enumeration = node.getIncomingConnectionRefs();

				int counter = 0;
				// The loop stops at the first incoming connection from some node other than
				// srcNode; counter stays 0 only if every incoming connection comes from srcNode,
				// or there is none.
				while((counter < 1) && enumeration.hasMoreElements()) 
                {
					if(((Connection)enumeration.nextElement()).getFirstNodeRef() != srcNode)
						counter++;
				}

				// child nodes without incoming connections from other nodes than the removed one
				// are moved to the root node

				try 
                {
					// A child already held by the root is not moved; it leaves with ptn, and
					// removeFromControlVector then unregisters it.
					if((counter < 1) && !isAlreadyChild(rootNode, childNode.getNode())) 
                    {
						setNewParent(childNode, rootNode);
					}
				} 
                catch(Exception ex) 
                {
					ex.printStackTrace();
				}
			}   // for()

			try 
            {
				// A failure is printed and skipped, so the remaining copies are still handled.
				_model.removeNodeFromParent(ptn);
			} 
            catch(Exception e) 
            {
				e.printStackTrace();
			}

			// This unregisters ptn and any children still under it, since the whole subtree has
			// left the tree.
			removeFromControlVector(ptn);
		}

		// Leaves srcNode with no recorded copies at all.
		getControlVector(srcNode).clear();
	}


	public void nodeTextChanged(Node node, String newText) 
    {
		// Each copy is re-inserted under its own parent, so addChildNode sorts it again by its
		// current toString text. setNewParent does not edit control vectors, so iterating the live
		// vector is fine.
		Enumeration enumeration = getControlVector(node).elements();
		while(enumeration.hasMoreElements()) 
        {
			DefaultMutableTreeNode tNode = 
                (DefaultMutableTreeNode)enumeration.nextElement();
				
			DefaultMutableTreeNode parent = 
                (DefaultMutableTreeNode)tNode.getParent();
			
            setNewParent(tNode, parent);
		}
    }


	private boolean isAncestor(PropositionTreeNode ancestor, Node node) 
    {

		// The walk starts at the parent, so the starting copy itself never counts, and it ends at
		// the root, which is not a PropositionTreeNode.
		TreeNode parent = ancestor.getParent();
		if(parent instanceof PropositionTreeNode) 
        {
			PropositionTreeNode ptn = (PropositionTreeNode)parent;
			if(ptn.getNode() == node) 
            {
				return true;
			}
			return isAncestor(ptn, node);
		}

		return false;
	}
	
	private void removeFromControlVector(PropositionTreeNode ptn)
    {
		// Recurses over the whole subtree so that no removed copy stays registered.
		getControlVector(ptn.getNode()).remove(ptn);

		for(Enumeration e = ptn.children(); e.hasMoreElements();) 
        {
			removeFromControlVector((PropositionTreeNode)e.nextElement());
		}
	}


	private void setNewParent(DefaultMutableTreeNode foundTNode, 
            DefaultMutableTreeNode parent) 
    {
		
		// remember the paths of all children that are visible

		Vector paths = getVisibleChildren(foundTNode);
		_model.removeNodeFromParent(foundTNode);

		addChildNode(parent, foundTNode);

		// re-expand all previously visible nodes

		for(Enumeration e = paths.elements(); e.hasMoreElements();) 
        {
			DefaultMutableTreeNode ptn = (DefaultMutableTreeNode)e.nextElement();
			scrollPathToVisible(new TreePath(ptn.getPath()));
		}

		scrollPathToVisible(new TreePath(foundTNode.getPath()));
	}

	
	private Vector getVisibleChildren(DefaultMutableTreeNode parent)
    {
		Vector vector = new Vector();
		
        // isVisible is true only when every ancestor path is expanded.
        if(isVisible(new TreePath(parent.getPath()))) 
        {
			vector.add(parent);
		}
        
        for(Enumeration e = parent.children(); e.hasMoreElements();) 
        {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)e.nextElement();
			if(isVisible(new TreePath(node.getPath()))) 
            {
				vector.add(node);
				// Only visible inner nodes are descended into; a collapsed node's children cannot
				// be visible.
				if(!node.isLeaf()) 
                {
					vector.addAll(getVisibleChildren(node));
				}
			}
		}

		return vector;
	}
	
	private boolean isAlreadyChild(DefaultMutableTreeNode parent, Node node) 
    {
		
        for(int i = 0, n = parent.getChildCount(); i < n; i++) 
        {
			// The cast expects every child to be a PropositionTreeNode; nodes are compared by
			// identity, not equals.
			PropositionTreeNode ptn = (PropositionTreeNode)parent.getChildAt(i);
			if(ptn.getNode() == node) 
            {
				return true;
			}
		}
		
        return false;
	}

	
	private void addChildNode(DefaultMutableTreeNode parent, DefaultMutableTreeNode child)
    {
		// The index is that of the first child whose text sorts after the new one, ignoring case,
		// and equal texts go after existing ones. With children "apple" and "Cat", "banana" goes
		// to index 1.
		int index = 0;
		String str = child.toString();
		Comparator comp = String.CASE_INSENSITIVE_ORDER;
		while(index < parent.getChildCount()) 
        {
			TreeNode node = parent.getChildAt(index);
			if(comp.compare(str, node.toString()) < 0) 
            {
				break;
			}
			index++;
		}
		
        // Inserting through the model notifies the JTree so that it repaints.
        _model.insertNodeInto(child, parent, index);
	}



	private Vector getControlVector(Node node) 
    {
		String key = "PROP_TREE_NODE_KEY";
		// The vector is created on first use and stored on the node, and the same object is
		// returned on every call, so callers edit the shared list directly.
		Vector v = (Vector)node.getTrans(key);
		if(v == null) 
        {
			v = new Vector();
			node.putTrans(key, v);
		}
		
        return v;
	}

	private void log(String s) 
    {
		System.out.println("[PropositionTree] " + s);
	}

	DefaultTreeModel _model;

	static class PropTreeCellRenderer extends DefaultTreeCellRenderer 
    {
		private final PropositionTree propositionTree;

		PropTreeCellRenderer(PropositionTree propositionTree)
        {
		    this.propositionTree = propositionTree;
        }

		public Component getTreeCellRendererComponent(JTree tree, Object value,
				boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) 
        {

			// The super call sets the text, colours and default font; the icon is cleared after
			// it.
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

			// Remove the icon
			setIcon(null);

			if(value instanceof PropositionTreeNode)
            {
				PropositionTreeNode node = (PropositionTreeNode)value;
				Font f = getFont();
				Font nf;
				// Concepts are drawn bold and other nodes plain. The font is set on every call
				// because one renderer component draws every cell.
				if(node.getNode() instanceof Concept) 
                {
					nf = new Font(f.getName(), Font.BOLD, f.getSize());
				} 
                else 
                {
					nf = new Font(f.getName(), Font.PLAIN, f.getSize());
				}
				
                setFont(nf);
			}
			
            return this;
		}
	}
}
