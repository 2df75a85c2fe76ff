package nlk.base;

/**
 * The drawn form of a resource link (shown inside its group's list).
 */
public class GraphicalResourceLink extends GraphicalEntity
{
    public GraphicalResourceLink(ResourceLink rl)
    {
        super(0);
        setEntityRef(rl);
    }

    public ResourceLink getResourceLinkRef()
    {
        return (ResourceLink) getEntityRef();
    }

    public GraphicalResourceGroup getGraphicalResourceGroupRef()
    {
        return (GraphicalResourceGroup) repInContainer(getResourceLinkRef().getResourceGroupRef());
    }

    private static final long serialVersionUID = 1L;
}
