/*
 * Modal dialog that collects a host name, a port and a web server port as text, validating them
 * only when OK is pressed. showDialog resets the result, blocks until a button hides the dialog,
 * then returns 1 or 0. The getters parse the fields afresh on each call, so after showDialog they
 * reflect what was typed when the dialog closed.
 */
package nlk.placeManager.gui;

import core.base.CoreDialog;
import core.util.I18N;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Asks for a host, a port and a web server port. showDialog returns 1 for OK, 0 for cancel.
 */
public class ServerDialog extends CoreDialog
{
    private JTextField _hostFld = new JTextField(20);
    private JTextField _portFld = new JTextField(6);
    private JTextField _wsPortFld = new JTextField(6);
    /**
     * 1 only after OK with valid values; closing the window from its frame leaves it 0, which
     * reads as cancel.
     */
    private int _result = 0;
    private static I18N _i18n = new I18N("nlk.placeManager.encodings.ServerDialog");

    public ServerDialog(CoreDialog parent, String title)
    {
        super(parent, title, true);
        JPanel p = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.anchor = GridBagConstraints.EAST;
        String[] labels = {"host", "port", "wsPort"};
        JTextField[] fields = {_hostFld, _portFld, _wsPortFld};
        for (int i = 0; i < 3; i++) {
            gbc.gridy = i;
            gbc.gridx = 0;
            gbc.fill = GridBagConstraints.NONE;
            p.add(new JLabel(_i18n.getString(labels[i])), gbc);
            gbc.gridx = 1;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            p.add(fields[i], gbc);
        }
        JButton ok = new JButton(_i18n.getString("ok"));
        JButton cancel = new JButton(_i18n.getString("cancel"));
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Both ports must lie in 1..65535 (parse gives -1 otherwise) and the trimmed host
                // must not be empty; on failure an error is shown and the dialog stays open.
                if (getInetHostName().length() == 0 || getPort() <= 0 || getWebServerPort() < 0) {
                    JOptionPane.showMessageDialog(ServerDialog.this, _i18n.getString("invalidValues"), getTitle(), JOptionPane.ERROR_MESSAGE);
                    return;
                }
                _result = 1;
                // Hiding rather than disposing ends the blocking setVisible in showDialog and
                // keeps the fields readable.
                setVisible(false);
            }
        });
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                _result = 0;
                setVisible(false);
            }
        });
        JPanel buttons = new JPanel();
        buttons.add(ok);
        buttons.add(cancel);
        gbc.gridy = 3;
        gbc.gridx = 0;
        gbc.gridwidth = 2;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.NONE;
        p.add(buttons, gbc);
        getContentPane().add(p);
        // Enter triggers OK and its checks.
        getRootPane().setDefaultButton(ok);
        pack();
    }

    public int showDialog()
    {
        // Reset so a reused dialog does not report an earlier OK.
        _result = 0;
        if (getParentDLG() != null)
            setLocationRelativeTo(getParentDLG());
        // Blocks here, because the dialog is modal, until OK or Cancel hides it.
        setVisible(true);
        return _result;
    }

    public void setInetHostName(String host) { _hostFld.setText(host); }
    public void setPort(int port) { _portFld.setText(String.valueOf(port)); }
    public void setWebServerPort(int port) { _wsPortFld.setText(String.valueOf(port)); }
    public String getInetHostName() { return _hostFld.getText().trim(); }
    public int getPort() { return parse(_portFld.getText()); }
    public int getWebServerPort() { return parse(_wsPortFld.getText()); }

    /** The port typed (1..65535), or -1. */
    private static int parse(String s)
    {
        try {
            int port = Integer.parseInt(s.trim());
            // Examples: " 8080 " gives 8080, while "0", "70000" and "abc" give -1.
            return (port > 0 && port <= 65535) ? port : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
