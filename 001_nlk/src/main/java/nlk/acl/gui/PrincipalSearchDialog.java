package nlk.acl.gui;

import core.base.CoreDialog;
import core.util.CoreOptionPane;
import core.util.I18N;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.Principal;
import nlk.acl.directory.Group;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import nlk.acl.directory.SearchFilter;
import nlk.acl.directory.SearchFilterInfo;
import nlk.acl.directory.ldap.LDAPPrincipal;
import nlk.base.ObjectId;
import nlk.exception.resio.ResioXcp;
import nlk.exception.resio.ResioXcpHelper;
import nlk.util.FolderFetcher;

/**
 * User or group search dialog
 */
public class PrincipalSearchDialog extends CoreDialog {
    /**
     * Cancel button was pressed by user
     */
    public static final int CANCEL_SELECTED = 0;

    /**
     * OK button was pressed by user
     */
    public static final int OK_SELECTED = 1;

    /**
     * Constructor for principal search dialog
     *
     * @param serverId Server id to perform search against
     * @param ff       FolderFetcher intsance used to perform principal search
     * @param aclDlg   Top level ACL dialog
     */
    public PrincipalSearchDialog(ObjectId serverId, FolderFetcher ff, CoreDialog aclDlg) {
        // The dialog is owned by the ACL dialog's parent window.
        super(aclDlg.getParentWnd());

        // create gui
        setModal(true);
        setTitle(_i18N.getString("title"));
        _serverId = serverId;
        _ff = ff;
        SearchFilterInfo sfi = new SearchFilterInfo();
        Vector userTypes = new Vector();
        // The user type is offered as a combo of three keys, and queryParams as free text.
        userTypes.add("all");
        userTypes.add("individual");
        userTypes.add("group");
        sfi.put("userType", userTypes);
        sfi.put("queryParams", "string");
        _searchFilterPanel = new SearchFilterPanel(sfi);
        JLabel searchFilterLabel = new JLabel(_i18N.getString("searchFilter"));
        Font font = searchFilterLabel.getFont();
        // Bold variant of the label's own font, keeping its family and size.
        searchFilterLabel.setFont(new Font(font.getName(), Font.BOLD, font.getSize()));
        _searchBtn = new JButton(_i18N.getString("searchBtn"));
        _searchBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doSearch();
            }
        });
        _resultsList = new JList(new DefaultListModel());
        _resultsList.setCellRenderer(new PrincipalCellRenderer());
        _resultsList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Keeps OK enabled only while a principal is selected, not the "searching" row.
                _okBtn.setEnabled(_resultsList.getSelectedValue() instanceof Principal);
            }
        });
        JScrollPane resultsSP = new JScrollPane(_resultsList);
        JPanel okCancelPanel = new JPanel(new GridBagLayout());
        _okBtn = new JButton(_i18N.getString("ok"));
        JButton cancelBtn = new JButton(_i18N.getString("cancel"));
        GridBagConstraints gbc = new GridBagConstraints();
        okCancelPanel.add(_okBtn, gbc);
        gbc.gridx = 1;
        // GridBagLayout copies the constraints on add, so changing gbc after adding the OK button
        // does not move it.
        gbc.insets.left = 10;
        okCancelPanel.add(cancelBtn, gbc);
        _okBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                _selection = OK_SELECTED;
                hide();
            }
        });
        // OK stays off until a result is selected.
        _okBtn.setEnabled(false);
        cancelBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                _selection = CANCEL_SELECTED;
                hide();
            }
        });
        getContentPane().setLayout(new GridBagLayout());
        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.insets = new Insets(13, 13, 5, 5);
        gbc.gridy = 0;
        gbc.gridx = 0;
        getContentPane().add(searchFilterLabel, gbc);
        // Rows are ordered by gridy, not by the order of adding, so the filter panel (gridy 10)
        // sits above the search button (gridy 20). Gaps between the gridy values add no empty
        // rows.
        gbc.gridy = 20;
        gbc.insets = new Insets(5, 13, 5, 5);
        getContentPane().add(_searchBtn, gbc);
        gbc.insets = new Insets(5, 23, 5, 13);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.gridy = 10;
        getContentPane().add(_searchFilterPanel, gbc);
        gbc.fill = GridBagConstraints.BOTH;
        // Only the results list takes extra vertical space when the dialog is resized.
        gbc.weighty = 1.0;
        gbc.gridy = 30;
        gbc.insets = new Insets(5, 13, 5, 13);
        getContentPane().add(resultsSP, gbc);
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.gridy = 40;
        gbc.anchor = GridBagConstraints.SOUTHEAST;
        gbc.insets = new Insets(5, 5, 13, 13);
        getContentPane().add(okCancelPanel, gbc);
        pack();
    }

    /**
     * Show dialog
     *
     * @return Return CANCEL_SELECTED if cancel button was pressed by user
     *         OK_SELECTED if OK button was pressed by user
     */
    public int showDlg() {
        show();
        // show() blocks until a button calls hide(), because the dialog is modal.
        return _selection;
    }

    /**
     * Return principal item selected by user
     *
     * @return user selected principal object
     */
    public Principal getSelection() {
        // Returns null when no row is selected.
        return (Principal) _resultsList.getSelectedValue();
    }

    /**
     * Closing the window without a button leaves this value, so that counts as cancel.
     */
    private int _selection = CANCEL_SELECTED;
    private JList _resultsList;
    private JButton _okBtn;
    private JButton _searchBtn;
    private static I18N _i18N = new I18N("nlk.acl.gui.encodings.PrincipalSearchDialog");
    private FolderFetcher _ff;
    private ObjectId _serverId;
    private SearchFilterPanel _searchFilterPanel;
    private GetPrincipalsThread _getPrincipalsThread;

    private void doSearch() {
        // The button shows the stop text while a search runs and is reset at the end of the
        // thread's run. Pressed during a search, it stops it: the thread's results are dropped.
        DefaultListModel dlm = (DefaultListModel) _resultsList.getModel();
        dlm.clear();
        if (_getPrincipalsThread != null) {
            _getPrincipalsThread = null;
            _searchBtn.setText(_i18N.getString("searchBtn"));
            return;
        }
        _searchBtn.setText(_i18N.getString("stopSearch"));
        // The placeholder is a plain string, so the renderer draws it without an icon.
        dlm.addElement(_i18N.getString("searching"));
        _getPrincipalsThread = new GetPrincipalsThread(this);
        _getPrincipalsThread.start();
    }

    // Fetches principals in the background and fills the results list on the event thread
    static class GetPrincipalsThread extends Thread {
        private final PrincipalSearchDialog owner;

        /**
         * Only doSearch creates this thread, and it reads the dialog's fields directly.
         */
        private GetPrincipalsThread(PrincipalSearchDialog _owner) {
            owner = _owner;
        }

        public void run() {
            try {
                SearchFilter sf = owner._searchFilterPanel.getSearchFilter();
                Enumeration principalEnum = owner._ff.getPrincipals(owner._serverId, sf, null);
                DefaultListModel dlm = (DefaultListModel) owner._resultsList.getModel();
                while (principalEnum.hasMoreElements()) {
                    final Principal principal = (Principal) principalEnum.nextElement();
                    // The model is changed only on the event thread, one queued task per
                    // principal.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            if (owner._getPrincipalsThread == GetPrincipalsThread.this)
                            dlm.addElement(principal);
                        }
                    });
                }
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if (owner._getPrincipalsThread != GetPrincipalsThread.this)
                            return;
                        owner._getPrincipalsThread = null;
                        owner._searchBtn.setText(_i18N.getString("searchBtn"));
                        // Removes the "searching" placeholder added by doSearch. Because
                        // invokeLater runs tasks in order, every principal queued above is already
                        // in the model, so the placeholder is still at index 0. With the
                        // placeholder and three principals, three rows remain and the first is
                        // selected.
                        dlm.removeElementAt(0);
                        if (!dlm.isEmpty()) {
                            // Selecting a row fires the selection listener, which enables the OK
                            // button without a click.
                            owner._resultsList.setSelectedIndex(0);
                        }
                    }
                });
            } catch (final ResioXcp resioXcp) {
                // On the event thread: the "searching" row goes, the button is reset, the error shown.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if (owner._getPrincipalsThread != GetPrincipalsThread.this)
                            return;
                        owner._getPrincipalsThread = null;
                        ((DefaultListModel) owner._resultsList.getModel()).clear();
                        owner._searchBtn.setText(_i18N.getString("searchBtn"));
                CoreOptionPane.showMessage(owner, _i18N.getString("searchFailedTitle"), _i18N.getString("searchFailedText", new String[]{ResioXcpHelper.getErrorMsg(resioXcp)}), JOptionPane.ERROR_MESSAGE);
                    }
                });
            }
        }
    }

    /**
     * The default list renderer used by PrincipalSearchDialog.
     */
    public static class PrincipalCellRenderer extends DefaultListCellRenderer {
        /**
         * Return default list cell renderer for given item. If object is
         * {@link java.security.Principal} then set an icon.
         */
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            if (value instanceof Principal) {
                Principal principal = (Principal) value;
                String displayName = principal.getName();
                // LDAP principals show their user-friendly name instead of getName().
                if (principal instanceof LDAPPrincipal) {
                    displayName = ((LDAPPrincipal) principal).getUserFriendlyName();
                }
                super.getListCellRendererComponent(list, displayName, index, isSelected, cellHasFocus);
                // Group principals get the group icon and all others the individual icon. The
                // icons come from one shared PrincipalLabel.
                if (principal instanceof Group)
                    setIcon(_principalLabel._groupIcon);
                else
                    setIcon(_principalLabel._individualIcon);
            } else {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            }
            // A single renderer component is reconfigured and returned for every cell.
            return this;
        }

        private static ACLEntryDialog.PrincipalLabel _principalLabel = new ACLEntryDialog.PrincipalLabel();
    }

    /**
     * Panel used to enter search filter parameters.
     */
    public static class SearchFilterPanel extends JPanel {
        /**
         * Search filter panel constructor
         *
         * @param sfi The search constraints
         */
        public SearchFilterPanel(SearchFilterInfo sfi) {
            super(new GridBagLayout());
            GridBagConstraints labelGbc = new GridBagConstraints();
            labelGbc.anchor = GridBagConstraints.EAST;
            labelGbc.gridy = 0;
            labelGbc.insets = new Insets(0, 0, 5, 5);
            GridBagConstraints controlGbc = new GridBagConstraints();
            controlGbc.anchor = GridBagConstraints.WEST;
            controlGbc.gridy = 0;
            controlGbc.gridx = 1;
            controlGbc.fill = GridBagConstraints.HORIZONTAL;
            controlGbc.weightx = 1;
            controlGbc.insets = new Insets(0, 5, 5, 0);
            // Each key adds one label and one field on the next row. Only the first row keeps a
            // top inset of 0, and the rows follow the key set's iteration order.
            for (String key : sfi.keySet()) {
                add(new JLabel(_i18N.getString(key)), labelGbc);
                labelGbc.gridy++;
                labelGbc.insets.top = 5;
                SearchFilterField sff = new SearchFilterField(key, sfi.get(key));
                _searchFields.add(sff);
                add(sff, controlGbc);
                controlGbc.gridy++;
                controlGbc.insets.top = 5;
            }
        }

        /**
         * Return current search filter
         *
         * @return Current search filter
         */
        public SearchFilter getSearchFilter() {
            SearchFilter retval = new SearchFilter();
            for (SearchFilterField sff : (Vector<SearchFilterField>) _searchFields) {
                retval.put(sff.getKey(), sff.getSelectedValue());
            }
            return retval;
        }

        private Vector _searchFields = new Vector();
    }

    /**
     * Search filter panel contains this type of object for each
     * search filter parameter
     */
    public static class SearchFilterField extends JPanel {
        /**
         * Search filter field constructor.
         *
         * @param key   Key used in {@link nlk.acl.directory.SearchFilter}. Value of key - i18n mapping
         *              must exist in properties for this file
         * @param value Either "string" or a Vector of different values for combo box
         */
        public SearchFilterField(String key, Object value) {
            super(new GridBagLayout());
            _key = key;
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.anchor = GridBagConstraints.WEST;
            // "string" is a marker that selects a free-text field, and a Vector selects a combo
            // box. The value must not be null.
            if (value.equals("string")) {
                _textField = new JTextField();
                gbc.fill = GridBagConstraints.HORIZONTAL;
                gbc.weightx = 1;
                add(_textField, gbc);
            } else if (value instanceof Vector) {
                _comboBox = new JComboBox();
                for (String val : (Vector<String>) value) {
                    // The combo shows translated labels, while _actualValues keeps the raw keys at
                    // the same indexes. That lets getSelectedValue map an index back to a key:
                    // picking the second item returns "individual".
                    _comboBox.addItem(_i18N.getString(val));
                    _actualValues.add(val);
                }
                add(_comboBox, gbc);
                JLabel blankLabel = new JLabel();
                gbc.gridx = 1;
                gbc.fill = GridBagConstraints.HORIZONTAL;
                gbc.weightx = 1;
                add(blankLabel, gbc);
            }
        }

        /**
         * Return search filter key for this object.
         *
         * @return The search filter key
         */
        public String getKey() {
            return _key;
        }

        /**
         * Return current selected value from this field
         *
         * @return Current selected value from this field
         */
        public String getSelectedValue() {
            if (_textField != null) {
                // Surrounding blanks are dropped, and an empty field yields an empty string, not
                // null.
                return _textField.getText().trim();
            }
            int selectedIndex = _comboBox.getSelectedIndex();
            if (selectedIndex >= 0) {
                return (String) _actualValues.elementAt(selectedIndex);
            }
            // No combo item is selected (index -1), so no filter value is given for this key.
            return null;
        }

        private String _key;
        private JTextField _textField;
        private JComboBox _comboBox;
        private Vector _actualValues = new Vector();
    }
}
