package nlk.event.profile;

import core.base.Module;
import core.event.ModuleEvt;

import java.awt.GridBagConstraints;

import nlk.profile.ProfilePanel;

/**
 * Asks the profile module to show a page in the preferences dialog. The page goes into the tab
 * named _tabName: a new tab at _tabIndex (or the end), or, with constraints, laid out into that
 * tab (created if missing) with them.
 */
public class AddProfilePanelEvt extends ModuleEvt
{
    public ProfilePanel _panel;
    public String _tabName;
    public int _tabIndex = -1;
    public GridBagConstraints _constraints;

    public AddProfilePanelEvt()
    {
    }

    public AddProfilePanelEvt(Module mod, ProfilePanel panel, String tabName, int tabIndex)
    {
        super(mod);
        _panel = panel;
        _tabName = tabName;
        _tabIndex = tabIndex;
    }

    public AddProfilePanelEvt(Module mod, ProfilePanel panel, String tabName, GridBagConstraints constraints)
    {
        super(mod);
        _panel = panel;
        _tabName = tabName;
        _constraints = constraints;
    }
}
