/*
 * Edits the place manager's options as one preferences page. initializeValues copies the module's
 * place list, scope, modes and periods (shown in minutes), together with the PKI parameters from
 * the settings, into the controls. The add, check and remove buttons then work on the table,
 * consulting the module only to check a place. okSelected validates the periods and, in secure
 * mode, the PKI fields before writing anything. It then stores the PKI values in the settings and
 * hands the table rows, scope, modes and periods back to the module.
 */
package nlk.placeManager.gui;

import core.base.CoreDialog;
import core.event.ModuleEvt;
import core.util.I18N;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import nlk.cmapSrvLoc.ServerInfo;
import nlk.placeManager.PlaceInfo;
import nlk.placeManager.PlaceManagerMod;
import nlk.profile.ProfilePanel;
import nlk.util.CMapSettings;

import us.ihmc.net.ssl.PKIParams;

/**
 * The "Places" page of the preferences: the places known (status, name, address, ports), places
 * added, checked and removed by hand, the scope, secure and offline mode, the location and
 * status periods, and the PKI settings used in secure mode. Changes apply on OK.
 */
public class PlacesProfilePanel extends ProfilePanel
{
    private PlaceManagerMod _pmm;
    private CMapSettings _settings;
    private I18N _i18n = new I18N("nlk.placeManager.encodings.PlacesProfilePanel");
    private PlacesTable _table = new PlacesTable();
    private JTextField _scopeFld = new JTextField(15);
    private JCheckBox _secureBox;
    private JCheckBox _offlineBox;
    private JTextField _locationFld = new JTextField(4);
    private JTextField _statusFld = new JTextField(4);
    private PKIConfigPanel _pkiPanel = new PKIConfigPanel();
    /**
     * Set by initializeValues and used as the parent of the add dialog; until then that dialog
     * gets a null parent.
     */
    private CoreDialog _parentDlg;

    public PlacesProfilePanel(PlaceManagerMod pmm, CMapSettings settings)
    {
        _pmm = pmm;
        _settings = settings;
        setLayout(new GridBagLayout());
        setBorder(BorderFactory.createEmptyBorder(13, 13, 13, 13));
        _secureBox = new JCheckBox(_i18n.getString("secureMode"));
        _offlineBox = new JCheckBox(_i18n.getString("offlineMode"));

        JScrollPane sp = new JScrollPane(_table);
        sp.setPreferredSize(new Dimension(PlacesTable.TABLE_WIDTH + 150, PlacesTable.TABLE_HEIGHT + 60));
        JPanel buttons = new JPanel();
        buttons.add(button("addBtn", new ActionListener() { public void actionPerformed(ActionEvent e) { addPlace(); } }));
        buttons.add(button("checkBtn", new ActionListener() { public void actionPerformed(ActionEvent e) { checkSelectedPlace(); } }));
        buttons.add(button("removeBtn", new ActionListener() { public void actionPerformed(ActionEvent e) { removeSelectedPlace(); } }));

        JPanel options = new JPanel(new GridBagLayout());
        GridBagConstraints o = new GridBagConstraints();
        o.anchor = GridBagConstraints.WEST;
        o.insets = new Insets(3, 0, 3, 5);
        options.add(new JLabel(_i18n.getString("scope")), o);
        options.add(_scopeFld, o);
        o.gridy = 1;
        options.add(new JLabel(_i18n.getString("locationPeriod")), o);
        options.add(_locationFld, o);
        o.gridy = 2;
        options.add(new JLabel(_i18n.getString("statusPeriod")), o);
        options.add(_statusFld, o);
        o.gridy = 3;
        // gridwidth 2 lets each checkbox span both the label and field columns.
        o.gridwidth = 2;
        options.add(_offlineBox, o);
        o.gridy = 4;
        options.add(_secureBox, o);
        // The PKI fields are usable only while secure mode is ticked; this keeps them in step on
        // each click.
        _secureBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                _pkiPanel.setEnabled(_secureBox.isSelected());
            }
        });

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1;
        // Only the table's scroll pane gets vertical weight, so it takes all extra height while
        // the later rows keep their preferred size.
        gbc.weighty = 1;
        add(sp, gbc);
        gbc.weighty = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.WEST;
        add(buttons, gbc);
        add(options, gbc);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        _pkiPanel.setBorder(BorderFactory.createTitledBorder(_i18n.getString("pkiTitle")));
        add(_pkiPanel, gbc);
    }

    private JButton button(String key, ActionListener l)
    {
        JButton b = new JButton(_i18n.getString(key));
        b.addActionListener(l);
        return b;
    }

    public void initializeValues(CoreDialog parentDialog)
    {
        _parentDlg = parentDialog;
        // Cleared first so that reopening the page shows the module's list once, not appended to
        // the previous rows.
        _table.clear();
        for (Enumeration e = _pmm.getPlaceInfoList().elements(); e.hasMoreElements();)
            _table.addRow((PlaceInfo) e.nextElement());
        _scopeFld.setText(_pmm.getScope());
        _secureBox.setSelected(_pmm.getSecureMode());
        _offlineBox.setSelected(_pmm.isOffline());
        // The module keeps periods in milliseconds; the page shows and edits whole minutes.
        _locationFld.setText(String.valueOf(PlaceManagerMod.millisToMinutes(_pmm.getLocationPeriod())));
        _statusFld.setText(String.valueOf(PlaceManagerMod.millisToMinutes(_pmm.getStatusPeriod())));
        _pkiPanel.setParams(PKIParams.getPKIParams(_settings));
        // setSelected fires no ActionEvent, so the listener set in the constructor does not run
        // here and the PKI panel state is set by hand.
        _pkiPanel.setEnabled(_secureBox.isSelected());
    }

    /**
     * Applies the page; throws (keeping the dialog open) when a value is not valid.
     */
    public ModuleEvt okSelected(CoreDialog parentDialog) throws Exception
    {
        // Both periods must be integers: "5" passes, while "", "abc" and "2.5" raise the
        // invalidPeriod message and the dialog stays open with nothing applied.
        int location, status;
        try {
            location = Integer.parseInt(_locationFld.getText().trim());
            status = Integer.parseInt(_statusFld.getText().trim());
        } catch (NumberFormatException e) {
            throw new Exception(_i18n.getString("invalidPeriod"));
        }
        // Negative periods are refused; zero is accepted.
        if (location < 0 || status < 0)
            throw new Exception(_i18n.getString("invalidPeriod"));
        // Every check in this method comes before the first write, so a rejected page changes
        // neither the settings nor the module. PKI values are written only in secure mode;
        // otherwise the stored ones are left as they were.
        if (_secureBox.isSelected()) {
            String error = _pkiPanel.checkValues();
            if (error != null)
                throw new Exception(error);
            PKIParams p = _pkiPanel.getParams();
            _settings.put("server.keystore", p._privateCert);
            _settings.put("server.keystore.password", p._privateCertPassword);
            _settings.put("server.ca.certificate", p._caCert);
            _settings.put("ldap.host", p._ldapHost);
            // The port is stored as text, like every other settings value written here.
            _settings.put("ldap.port", String.valueOf(p._ldapPort));
            _settings.put("ldap.mode", p._ldapMode);
            _settings.put("pki.params", "true");
        }
        // The table's row order becomes the order of the list handed to the module.
        Vector places = new Vector();
        for (int i = 0; i < _table.getRowCount(); i++)
            places.add(_table.getRowValue(i));
        _pmm.updatePlaceInfoList(places);
        _pmm.setScope(_scopeFld.getText().trim());
        // The mode setters are called only when a box differs from the module's current mode.
        if (_pmm.isOffline() != _offlineBox.isSelected())
            _pmm.setOfflineMode(_offlineBox.isSelected());
        if (_pmm.getSecureMode() != _secureBox.isSelected())
            _pmm.setSecureMode(_secureBox.isSelected());
        // Periods go back as milliseconds, e.g. 5 minutes passed through minutesToMillis.
        _pmm.setTimerPeriods(PlaceManagerMod.minutesToMillis(location), PlaceManagerMod.minutesToMillis(status));
        // No module event is returned.
        return null;
    }

    private void addPlace()
    {
        ServerDialog dlg = new ServerDialog(_parentDlg, _i18n.getString("addDlgTitle"));
        // Prefilled values the user can change before pressing OK.
        dlg.setPort(4447);
        dlg.setWebServerPort(80);
        // Anything but 1 (OK) abandons the add.
        if (dlg.showDialog() != 1)
            return;
        // The typed host stands as both name and address, with status "unknown" until a check says
        // more.
        PlaceInfo place = new PlaceInfo(dlg.getInetHostName(), dlg.getInetHostName(), dlg.getPort(), dlg.getWebServerPort(), "unknown", true, true);
        int result = _pmm.checkPlace(place);
        // Read right after checkPlace: the server info that check obtained, or null.
        ServerInfo checked = _pmm.getLastCheckedServerInfo();
        // A failed check still lets the user add the place after answering Yes; any other answer
        // drops it.
        if (result != PlaceManagerMod.PLACE_IS_OK
            && JOptionPane.showConfirmDialog(this, checkMessage(result) + "\n" + _i18n.getString("addAnyway"), _i18n.getString("addDlgTitle"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
            return;
        if (checked != null)
            place = new PlaceInfo(checked, true);
        // addRow returns false for a place already in the table; the user is told and nothing is
        // added.
        if (!_table.addRow(place))
            JOptionPane.showMessageDialog(this, _i18n.getString("alreadyListed"));
    }

    private void checkSelectedPlace()
    {
        PlaceInfo place = _table.getSelectedRowValue();
        if (place == null)
            return;
        int result = _pmm.checkPlace(place);
        ServerInfo checked = _pmm.getLastCheckedServerInfo();
        // The row is replaced only when the check answered with the same server id as the row, so
        // a reply from a different server cannot overwrite it; the result message is shown either
        // way.
        if (checked != null && checked.getServerId() != null && checked.getServerId().equals(place.getServerInfo().getServerId()))
            _table.setSelectedRowValue(new PlaceInfo(checked, place.isPrivate()));
        JOptionPane.showMessageDialog(this, checkMessage(result));
    }

    private void removeSelectedPlace()
    {
        PlaceInfo place = _table.getSelectedRowValue();
        if (place == null)
            return;
        // Only private places can be removed; for any other the user is told and the row stays.
        if (!place.isPrivate()) {
            JOptionPane.showMessageDialog(this, _i18n.getString("notPrivate"));
            return;
        }
        _table.deleteSelectedRow();
    }

    private String checkMessage(int result)
    {
        switch (result) {
            case PlaceManagerMod.PLACE_IS_OK: return _i18n.getString("placeOk");
            case PlaceManagerMod.PLACE_IS_UNREACHABLE: return _i18n.getString("placeUnreachable");
            case PlaceManagerMod.INVALID_CONN_MODE: return _i18n.getString("invalidConnMode");
            // Any other result code, including unknown ones, is reported as an invalid scope.
            default: return _i18n.getString("invalidScope");
        }
    }
}
