package nlk.listView.gui;

import javax.swing.tree.DefaultMutableTreeNode;

import nlk.base.Node;

/** One copy of a map node in the outline tree; shows the node's current label. */
public class PropositionTreeNode extends DefaultMutableTreeNode
{
    public PropositionTreeNode(Node node)
    {
        super(node);
        _node = node;
    }

    public Node getNode()
    {
        return _node;
    }

    public String toString()
    {
        String label = _node.getLabel();
        return label == null ? "" : label.replaceAll("\\s+", " ").trim();
    }

    private Node _node;
}
