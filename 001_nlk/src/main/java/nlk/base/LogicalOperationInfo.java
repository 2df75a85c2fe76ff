/*
 * Holds an immutable record of one operation and writes it as a single self-closing XML element.
 * The string constructor reads that element back through ClientInfo.parseAttributes. The resource
 * reference travels as three attributes: serverId, folderId (the reference's project id) and
 * resourceId.
 */
package nlk.base;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * Why a resource changed: the operation ("move", "copy" ...), its scope ("local" ...), an optional
 * detail and the resource it refers to; travels as one XML element (toXML).
 */
public class LogicalOperationInfo implements Serializable
{
    public LogicalOperationInfo(String operation, String scope, String detail, ResourceReference ref)
    {
        _operation = operation;
        _scope = scope;
        _detail = detail;
        _ref = ref;
    }

    public LogicalOperationInfo(String xml)
    {
        Hashtable ht = ClientInfo.parseAttributes(xml);
        _operation = (String) ht.get("operation");
        _scope = (String) ht.get("scope");
        _detail = (String) ht.get("detail");
        String r = (String) ht.get("resourceId");
        // Only resourceId decides whether a reference is rebuilt. serverId and folderId may be
        // absent, and then they become null ids.
        _ref = (r == null) ? null : new ResourceReference(id(ht, "serverId"), id(ht, "folderId"), new ObjectId(r));
    }

    private static ObjectId id(Hashtable ht, String key)
    {
        String s = (String) ht.get(key);
        return (s == null) ? null : new ObjectId(s);
    }

    public String toXML()
    {
        StringBuffer sb = new StringBuffer("<logicalOperationInfo");
        ClientInfo.attr(sb, "operation", _operation);
        ClientInfo.attr(sb, "scope", _scope);
        ClientInfo.attr(sb, "detail", _detail);
        // Without a reference, none of the three id attributes is written, and reading the element
        // back gives a null reference.
        if (_ref != null)
        {
            ClientInfo.attr(sb, "serverId", (_ref.getServerId() == null) ? null : _ref.getServerId().toString());
            ClientInfo.attr(sb, "folderId", (_ref.getProjectId() == null) ? null : _ref.getProjectId().toString());
            ClientInfo.attr(sb, "resourceId", (_ref.getResourceId() == null) ? null : _ref.getResourceId().toString());
        }
        return sb.append("/>").toString();
    }

    public String getOperation() { return _operation; }
    public String getScope() { return _scope; }
    public String getDetail() { return _detail; }
    public ResourceReference getResourceReferenceRef() { return _ref; }

    public String toString()
    {
        // The string form is the XML form.
        return toXML();
    }

    private final String _operation, _scope, _detail;
    private final ResourceReference _ref;

    private static final long serialVersionUID = 1L;
}
