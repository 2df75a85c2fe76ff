package nlk.base;

import nlk.exception.ItemNotFoundXcp;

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
        ResourceGroup rg = getResourceLinkRef().getResourceGroupRef();
        if (rg == null)
            return null;
        try
        {
            ObjectId oid = getGraphicalContainerId();
            return (GraphicalResourceGroup) ((oid != null) ? rg.getGraphicalRepRef(oid) : rg.getSelectedGraphicalRepRef());
        }
        catch (ItemNotFoundXcp e)
        {
            return null;
        }
    }

    private static final long serialVersionUID = 1L;
}
