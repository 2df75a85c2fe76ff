package nlk.base;

/**
 * The drawn form of a linking phrase (layout, drawing and label editing: GraphicalNode).
 */
public class GraphicalLinkingPhrase extends GraphicalNode
{
    public GraphicalLinkingPhrase(LinkingPhrase lp)
    {
        super(lp, 0);
    }

    public LinkingPhrase getLinkingPhraseRef()
    {
        return (LinkingPhrase) getNodeRef();
    }

    public void invalidate()
    {
        _bGraphicsComputed = false;
    }

    private static final long serialVersionUID = 1L;
}
