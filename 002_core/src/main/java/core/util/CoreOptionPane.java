package core.util;

import core.base.CoreDialog;
import core.base.CoreWnd;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Message and choice boxes owned by a CoreWnd or a CoreDialog.
 */
public class CoreOptionPane
{
    public CoreOptionPane(String title, String msg, CoreDialog parent, String[] options, String initial)
    {
        _title = title;
        _msg = msg;
        _owner = parent;
        _options = options;
        _initial = initial;
    }

    /** Shows the choice; returns the index of the chosen option, -1 if closed. */
    public int showMessage()
    {
        return(showMessage(_owner, _title, _msg, _options, _initial));
    }

    /** A message box of the JOptionPane type (0 = error, 1 = information, 2 = warning...). */
    public static int showMessage(Object owner, String title, String msg, int type)
    {
        JOptionPane.showMessageDialog(parentOf(owner), msg, title, type);
        return(JOptionPane.OK_OPTION);
    }

    /** Returns the index of the chosen option, -1 if the box was closed. */
    public static int showMessage(Object owner, String title, String msg, String[] options, String initial)
    {
        return(JOptionPane.showOptionDialog(parentOf(owner), msg, title, JOptionPane.DEFAULT_OPTION,
                                            JOptionPane.QUESTION_MESSAGE, null, options, initial));
    }

    protected static Component parentOf(Object owner)
    {
        if(owner instanceof CoreWnd) return(((CoreWnd) owner).getDialogParentFrame());
        if(owner instanceof Component) return((Component) owner);
        return(null);
    }

    protected String _title;
    protected String _msg;
    protected CoreDialog _owner;
    protected String[] _options;
    protected String _initial;
}
