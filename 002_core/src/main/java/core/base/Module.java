package core.base;

/**
 * A part of the application that Core loads and drives through its phases. Core runs each
 * phase over all modules before the next one: initialize, registerDSTypes, registerPopupTypes,
 * addMenus, addEvtHandlers, addDSInstances, getFromCore, initCompleted; at shutdown
 * okToTerminate, preliminaryCleanup, finalCleanup.
 */
public interface Module
{
    public void initialize(Core core) throws Exception;
    public void registerDSTypes() throws Exception;
    public void registerPopupTypes() throws Exception;
    public void addMenus() throws Exception;
    public void addEvtHandlers() throws Exception;
    public void addDSInstances() throws Exception;
    public void getFromCore() throws Exception;
    public void initCompleted();
    public String getName();
    public String getVersion();
    public String getDescription();
    public String getAuthorAddress();
    public boolean okToTerminate();
    public void preliminaryCleanup() throws Exception;
    public void finalCleanup();
}
