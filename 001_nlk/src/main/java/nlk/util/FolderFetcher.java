package nlk.util;

import core.base.Core;
import core.base.Module;

import edu.cyverix.exception.GenericXcp;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.acl.directory.SearchFilter;
import nlk.base.ObjectId;
import nlk.exception.resio.ResioXcp;
import nlk.resio.RequestHandler;

/**
 * Fetches folder-related data from the places for a module.
 */
public class FolderFetcher
{
    private Core _core;
    private Module _module;

    public FolderFetcher(Core core, Module module)
    {
        _core = core;
        _module = module;
    }

    /**
     * The principals (users and groups) of the directory of the place serverId that match the
     * filter, found by the place's resource service with the accounts known for it.
     */
    public Enumeration getPrincipals(ObjectId serverId, SearchFilter filter, ACLXcpHelper helper) throws ResioXcp
    {
        Hashtable param = new Hashtable();
        param.put("function.name", "getPrincipals");
        param.put("search.filter", filter);
        param.put("server.id", serverId);
        try {
            Vector principals = (Vector) RequestHandler.sendServerRequest(serverId, nlk.resio.ResourceService.SERVICE_NAME, param, helper);
            return principals == null ? new Vector().elements() : principals.elements();
        } catch (GenericXcp xcp) {
            throw ResioXcp.convertToResio(xcp);
        }
    }
}
