/*
 * Stores a link from a resource group to a resource as keyed entries in the Entity value store,
 * and also keeps the group in a transient field. The constructor records only the non-null
 * arguments, and it stores the name twice: once as the resource name and once as the cached name.
 * After deserialization, ConvertIDsToRefs turns the stored group id back into the group object. It
 * then calls attach, which registers the link with that group; detach removes the registration.
 */
package nlk.base;

import java.util.Hashtable;
import java.util.Vector;

import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

/**
 * A link from a resource group to a resource (by ResourceReference), with its name, description
 * and the cached name and MIME type of the target.
 */
public class ResourceLink extends Entity
{
    public ResourceLink(ResourceGroup rg, ResourceReference ref, String name, String description, MIMEType type)
    {
        super(TRANSIENT_VARIABLE_COUNT);
        _group = rg;
        // putRef saves the group under GROUP_KEY, where ConvertIDsToRefs later finds it with
        // lookupRef. The transient _group alone would not survive serialization.
        putRef(GROUP_KEY, rg);
        if (ref != null)
            put(REF_KEY, ref);
        if (name != null)
        {
            put(NAME_KEY, name);
            put(CACHED_NAME_KEY, name);
        }
        if (description != null)
            put(DESC_KEY, description);
        if (type != null)
            put(CACHED_MIME_KEY, type);
    }

    public ResourceGroup getResourceGroupRef()
    {
        return _group;
    }

    public String getResourceName()
    {
        return (String) get(NAME_KEY);
    }

    public String getResourceDescription()
    {
        return (String) get(DESC_KEY);
    }

    public String getCachedResourceName()
    {
        return (String) get(CACHED_NAME_KEY);
    }

    public MIMEType getCachedResourceMIMEType()
    {
        return (MIMEType) get(CACHED_MIME_KEY);
    }

    public ResourceReference getResourceReferenceRef()
    {
        return (ResourceReference) get(REF_KEY);
    }

    public void attach()
    {
        if (_group != null)
            _group.addResourceLinkRef(this);
    }

    public void detach()
    {
        if (_group != null)
            _group.removeResourceLinkRef(this);
    }

    public void ConvertIDsToRefs(Hashtable htIDAndObjects, Vector vConverted)
            throws IncompatibleVersionXcp, EssentialFieldMissingXcp, VersionMismatchXcp
    {
        // Returns early for a link already listed in vConverted, so a link reached twice in one
        // pass is neither resolved nor attached a second time.
        if ((vConverted != null) && vConverted.contains(this))
            return;
        super.ConvertIDsToRefs(htIDAndObjects, vConverted);
        Entity g = lookupRef(htIDAndObjects, GROUP_KEY);
        // A missing entry under GROUP_KEY, or one that is not a group, aborts the conversion with
        // EssentialFieldMissingXcp.
        if ( !(g instanceof ResourceGroup))
            throw new EssentialFieldMissingXcp(GROUP_KEY);
        _group = (ResourceGroup) g;
        attach();
    }

    protected static final String GROUP_KEY = "_group_id";
    protected static final String REF_KEY = "_resource_reference";
    protected static final String NAME_KEY = "_resource_name";
    protected static final String DESC_KEY = "_resource_description";
    protected static final String CACHED_NAME_KEY = "_cached_resource_name";
    protected static final String CACHED_MIME_KEY = "_cached_mime_type";
    private static final int TRANSIENT_VARIABLE_COUNT = 6;

    /**
     * Null after deserialization until ConvertIDsToRefs restores it; until then attach and detach
     * do nothing.
     */
    private transient ResourceGroup _group;

    private static final long serialVersionUID = 1L;
}
