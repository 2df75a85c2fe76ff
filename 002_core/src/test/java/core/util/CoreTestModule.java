/*
 * Gives tests a Module whose life-cycle calls, from initialize through finalCleanup, do nothing.
 * It returns fixed name, version and description strings and an empty author address, and
 * okToTerminate always returns true.
 */
package core.util;

import core.base.Core;
import core.base.Module;

/** A module doing nothing, for the tests that need one. */
public class CoreTestModule implements Module
{
    public void initialize(Core core) {}
    public void registerDSTypes() {}
    public void registerPopupTypes() {}
    public void addMenus() {}
    public void addEvtHandlers() {}
    public void addDSInstances() {}
    public void getFromCore() {}
    public void initCompleted() {}
    public String getName() { return "test"; }
    public String getVersion() { return "0"; }
    public String getDescription() { return "test"; }
    public String getAuthorAddress() { return ""; }
    public boolean okToTerminate() { return true; }
    public void preliminaryCleanup() {}
    public void finalCleanup() {}
}
