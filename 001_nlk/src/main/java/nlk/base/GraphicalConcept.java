package nlk.base;

/**
 * The drawn form of a concept (layout, drawing and label editing: GraphicalNode).
 */
public class GraphicalConcept extends GraphicalNode
{
    public GraphicalConcept(Concept c)
    {
        super(c, 0);
    }

    public Concept getConceptRef()
    {
        return (Concept) getNodeRef();
    }

    public void invalidate()
    {
        _bGraphicsComputed = false;
    }

    private static final long serialVersionUID = 1L;
}
