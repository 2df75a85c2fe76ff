/*
 * Checks PropositionTree's removals on a tree whose root is "cmap". node() adds an entity to both
 * the map model and the tree, while connect() adds a connection to the map model only.
 * Propositions are handed to the tree by hand. Before each removal from the tree, the matching
 * connections or node are taken out of the map model. The tree under its root is then rendered as
 * indented text and compared with the expected string.
 */
package nlk.listView.gui;

import static org.junit.Assert.assertEquals;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.Connection;
import nlk.base.LinkingPhrase;
import nlk.base.Node;
import nlk.base.Proposition;

import org.junit.Test;

/** The outline's removals, with the map model removing connections first as the map does. */
public class PropositionTreeTest
{
    private final ConceptMap _cm = new ConceptMap();
    private final PropositionTree _tree = new PropositionTree(new DefaultTreeModel(new DefaultMutableTreeNode("cmap")));

    private Node node(Node n)
    {
        _cm.addEntity(n);
        _tree.addNode(n);
        return n;
    }

    private Connection connect(Node a, Node b)
    {
        // The connection goes into the map model only; the tree learns of it through a
        // proposition.
        Connection c = new Connection(a, b);
        _cm.addEntity(c);
        return c;
    }

    /** The tree, one line per tree node, indented two spaces a level. */
    static String dump(TreeNode n, String indent)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < n.getChildCount(); i++)
        {
            sb.append(indent).append(n.getChildAt(i)).append('\n');
            sb.append(dump(n.getChildAt(i), indent + "  "));
        }
        return sb.toString();
    }

    private String dump()
    {
        return dump((TreeNode)_tree.getModel().getRoot(), "");
    }

    @Test
    public void removingAPropositionPutsItsNodesBackAtTheTop()
    {
        Node a = node(new Concept("A")), lp = node(new LinkingPhrase("lp")), b = node(new Concept("B"));
        Connection c1 = connect(a, lp), c2 = connect(lp, b);
        // The proposition runs A to lp to B through its two connections.
        Proposition p = new Proposition(new Connection[] {c1, c2});
        _tree.addProposition(p);
        assertEquals("A\n  lp\n    B\n", dump());

        _cm.removeEntity(c1);
        _cm.removeEntity(c2);
        _tree.removeProposition(p);
        // All three nodes come back as top-level rows, listed A, B, lp.
        assertEquals("A\nB\nlp\n", dump());
    }

    @Test
    public void removingANodeKeepsAllItsChildren()
    {
        Node a = node(new Concept("A")), lp = node(new LinkingPhrase("lp")), x = node(new Concept("X"));
        Node lp2 = node(new LinkingPhrase("lp2"));
        Node b = node(new Concept("B")), c = node(new Concept("C")), d = node(new Concept("D"));
        // al is shared by three propositions, so lp appears once under A with three targets.
        Connection al = connect(a, lp), xl = connect(x, lp2);
        Node[] targets = {b, c, d};
        for (int i = 0; i < 3; i++)
            _tree.addProposition(new Proposition(new Connection[] {al, connect(lp, targets[i])}));
        _tree.addProposition(new Proposition(new Connection[] {xl, connect(lp2, d)}));
        // D appears twice, under lp and under lp2.
        assertEquals("A\n  lp\n    B\n    C\n    D\nX\n  lp2\n    D\n", dump());

        // every copy of a node goes
        _cm.removeEntity(d);
        _tree.removeNode(d);
        // lp2 stays under X with no child left.
        assertEquals("A\n  lp\n    B\n    C\nX\n  lp2\n", dump());

        // all the children of a removed node stay, at the top when nothing else leads to them
        _cm.removeEntity(lp);
        _tree.removeNode(lp);
        // B and C, reached only through lp, become top-level rows. X's subtree is untouched.
        assertEquals("A\nB\nC\nX\n  lp2\n", dump());
    }
}
