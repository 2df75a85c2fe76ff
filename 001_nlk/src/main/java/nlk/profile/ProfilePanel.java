package nlk.profile;

import core.base.CoreDialog;
import core.event.ModuleEvt;

import javax.swing.JPanel;

/**
 * A page of the preferences dialog. initializeValues fills it each time the dialog opens;
 * okSelected stores its values and may return an event that the profile module posts.
 */
public abstract class ProfilePanel extends JPanel
{
    public abstract void initializeValues(CoreDialog parentDialog);

    public abstract ModuleEvt okSelected(CoreDialog parentDialog) throws Exception;
}
