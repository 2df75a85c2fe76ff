package nlk.base;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class ConceptMapTest
{
    @Test
    public void propositionsFollowConnections() throws Exception
    {
        ConceptMap cm = new ConceptMap();
        GraphicalConceptMap gcm = new GraphicalConceptMap(cm);
        Concept sky = new Concept("sky"), blue = new Concept("blue");
        LinkingPhrase is = new LinkingPhrase("is");
        gcm.addGraphicalEntity(new GraphicalConcept(sky));
        gcm.addGraphicalEntity(new GraphicalConcept(blue));
        GraphicalLinkingPhrase gl = new GraphicalLinkingPhrase(is);
        gcm.addGraphicalEntity(gl);
        assertTrue(gcm.addGraphicalEntity(new GraphicalConnection(new Connection(sky, is))).isEmpty());
        Vector v = gcm.addGraphicalEntity(new GraphicalConnection(new Connection(is, blue)));
        assertEquals(1, v.size());
        Node[] nodes = ((Proposition) v.get(0)).getNodes();
        assertArrayEquals(new Node[] { sky, is, blue }, nodes);

        Vector removed = gcm.removeGraphicalEntity(gl);
        assertTrue(removed.contains(is) && removed.contains(gl) && removed.contains(v.get(0)));
        assertFalse(cm.getConnectionRefs().hasMoreElements());
        assertFalse(cm.getPropositionRefs().hasMoreElements());
        assertFalse(sky.hasOutgoingConnections());
        assertFalse(blue.hasIncomingConnections());
    }
}
