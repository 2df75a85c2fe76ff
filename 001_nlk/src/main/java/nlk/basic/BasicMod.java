/*
 * Shows a modal Swing dialog that asks for an account name and password and returns them as an
 * AccountPassword, or null. The panel is built on the calling thread, but the dialog runs on the
 * event dispatch thread: directly if the call is already there, otherwise through invokeAndWait,
 * so the caller blocks until the user answers. A headless environment, a failed or interrupted
 * wait, cancel, and a blank account name all give null.
 */
package nlk.basic;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import nlk.base.AccountPassword;
import nlk.base.ObjectId;
import nlk.util.ACLXcpHelper;

/**
 * Basic user dialogs of the client.
 */
public class BasicMod
{
    /**
     * Asks the user for an account that holds the permission perm on a folder of a server.
     * Returns null when the user cancels, or when there is no screen to ask on.
     */
    public static AccountPassword promptForAccountPassword(ACLXcpHelper helper, ObjectId serverId, ObjectId folderId,
                                                           String perm, boolean alreadyAsked)
    {
        // With no display JOptionPane cannot show anything, so the method returns null as if the
        // user had cancelled.
        if (GraphicsEnvironment.isHeadless())
            return null;
        final Component parent = (helper != null) ? helper.getParentComponent() : null;
        final JTextField account = new JTextField(16);
        final JPasswordField password = new JPasswordField(16);
        final JCheckBox remember = new JCheckBox("Remember this account");
        final JPanel panel = new JPanel(new GridLayout(0, 1));
        if (alreadyAsked)
            panel.add(new JLabel("That account was not accepted."));
        if (perm != null)
            panel.add(new JLabel("This needs the permission \"" + perm + "\" on the server."));
        panel.add(new JLabel("Account:"));
        panel.add(account);
        panel.add(new JLabel("Password:"));
        panel.add(password);
        panel.add(remember);
        // Focus can only be taken once the field sits in a window that is showing; a request made
        // earlier has no effect, so the listener waits for ancestorAdded.
        account.addAncestorListener(new javax.swing.event.AncestorListener() {
            public void ancestorAdded(javax.swing.event.AncestorEvent e) { account.requestFocusInWindow(); }
            public void ancestorRemoved(javax.swing.event.AncestorEvent e) { }
            public void ancestorMoved(javax.swing.event.AncestorEvent e) { }
        });
        // A one-element array lets the anonymous Runnable pass the dialog's answer back, because
        // it can capture only final locals.
        final int[] answer = new int[1];
        Runnable ask = new Runnable() {
            public void run() {
                answer[0] = JOptionPane.showConfirmDialog(parent, panel, "Account needed",
                                                          JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            }
        };
        try {
            if (SwingUtilities.isEventDispatchThread())
                ask.run();
            else
                SwingUtilities.invokeAndWait(ask);
        }
        catch (Exception e) {
            return null;
        }
        // Closing the dialog gives CLOSED_OPTION, which fails this test just as cancel does. The
        // account name is trimmed here; the password is not.
        if (answer[0] != JOptionPane.OK_OPTION || account.getText().trim().length() == 0)
            return null;
        return new AccountPassword(account.getText().trim(), new String(password.getPassword()), remember.isSelected());
    }
}
