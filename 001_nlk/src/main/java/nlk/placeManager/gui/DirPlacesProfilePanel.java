/*
 * Edits the list of directory places held by PlaceManagerMod as a table of host name, port and web
 * server port. initializeValues copies the module's list into a read-only table model, the buttons
 * then change only that table, and okSelected builds a new list from the rows and hands it back to
 * the module. Edit and remove act on the selected row, and a selection listener enables those two
 * buttons only while a row is selected. Rows equal to an existing row in all three columns are not
 * added.
 */
package nlk.placeManager.gui;

import core.base.CoreDialog;
import core.event.ModuleEvt;
import core.util.CoreOptionPane;
import core.util.I18N;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import nlk.placeManager.DirPlacesInfo;
import nlk.placeManager.PlaceManagerMod;
import nlk.profile.ProfilePanel;
import nlk.util.GeneralUtils;

public class DirPlacesProfilePanel extends ProfilePanel
{
	//------------------------------------------------------
	// VARIABLES
	//------------------------------------------------------
	
	private DefaultTableModel _dtm;

	/**
	 * Has no row sorter, so the selected view row index is used directly as the model row index in
	 * edit and remove.
	 */
	private JTable _dopTable;

	private JButton _addBtn
	, _removeBtn
	, _editBtn
	, _addDefaultBtn;

	/**
	 * Set by initializeValues and used as the owner of every dialog the buttons open.
	 */
	private CoreDialog _parentCoreDlg;
	private PlaceManagerMod _pmm;
	private I18N _i18n = new I18N("nlk.placeManager.encodings.DirPlacesProfilePanel");
	
	//------------------------------------------------------
	// CONSTRUCTOR
	//------------------------------------------------------
	public DirPlacesProfilePanel(PlaceManagerMod pmm)
	{
		_pmm = pmm;
		
		setLayout(new GridBagLayout());
		// Puts a 13-pixel margin on every side of the panel.
		setBorder(new EmptyBorder(new Insets(13, 13, 13, 13)));
		
		// A failure while building or laying out components is only printed, and the constructor
		// still returns normally.
		try
		{
			createComponents();
			layoutComponents();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}		
	}
	//------------------------------------------------------
	// PUBLIC METHODS
	//------------------------------------------------------
	public void initializeValues(CoreDialog parentDialog)
	{
		_parentCoreDlg = parentDialog;

		DirPlacesInfo dopInfo;

		// Clears old rows so that calling initializeValues again reloads the module's list instead
		// of appending to the table.
		_dtm.setRowCount(0);

		Enumeration e = _pmm.getDirPlacesInfoList().elements();

		while(e.hasMoreElements())
		{
			dopInfo = (DirPlacesInfo)e.nextElement();
			
			// Goes through addDirPlaces, so duplicate entries in the module's list collapse into
			// one row.
			addDirPlaces(dopInfo.getInetHostName(), dopInfo.getPort(), dopInfo.getWebServerPort());
		}
	}
	//------------------------------------------------------
	public ModuleEvt okSelected(CoreDialog parentDialog) throws Exception
	{	
		// Reads the rows in table order; columns 1 and 2 hold Integer objects because both
		// addDirPlaces and the edit handler store them that way.
		Vector vDirPlacesList = new Vector(_dtm.getRowCount());
		
		for (int i=0;i<_dtm.getRowCount();i++)
		{
			String inetHostName = (String)_dtm.getValueAt(i, 0);
			Integer iPort = (Integer)_dtm.getValueAt(i, 1);
			Integer iWebServerPort = (Integer)_dtm.getValueAt(i, 2);
		
			vDirPlacesList.add(new DirPlacesInfo(inetHostName, iPort.intValue(), iWebServerPort.intValue()));
		}
		
		// Replaces the module's list on every OK, even when no row changed; the method always
		// returns null.
		_pmm.setDirPlacesInfoList(vDirPlacesList);
		
		return null;
	}
	//------------------------------------------------------
	// PRIVATE METHODS
	//------------------------------------------------------
	private void createComponents()
	{
		// _dtm	
		String[] columnNames = {_i18n.getString("addrTblClm")
				, _i18n.getString("portTblClm")
				, _i18n.getString("wsPortTblClm")};

		// Cells cannot be edited in place, so rows change only through the add, edit, remove and
		// add-default handlers, which call the model directly.
		_dtm = new DefaultTableModel(columnNames, 0)
		{
			@Override
			public boolean isCellEditable(int row, int column)
			{
				return false;
			}
		};

		// Kept as a local so the selection listener is attached to the same model the table uses.
		final DefaultListSelectionModel selectionModel = new DefaultListSelectionModel();

		_dopTable = new JTable(_dtm);
		_dopTable.setSelectionModel(selectionModel);
		_dopTable.setShowHorizontalLines(false);
		_dopTable.setShowVerticalLines(false);
		_dopTable.setBackground(Color.WHITE);
		_dopTable.setIntercellSpacing(new Dimension(0, 0));
		// Single selection means edit and remove always act on one row.
		_dopTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_dopTable.getColumnModel().setColumnSelectionAllowed(false);
		_dopTable.setRowSelectionAllowed(true);
		_dopTable.getTableHeader().setReorderingAllowed(false);
		_dopTable.setPreferredScrollableViewportSize(new Dimension(70, 100));

		_addBtn = new JButton(_i18n.getString("addBtn"));
		_addBtn.setActionCommand("add");

		_editBtn = new JButton(_i18n.getString("editBtn"));
		_editBtn.setEnabled(false);
		_editBtn.setActionCommand("edit");

		_removeBtn = new JButton(_i18n.getString("removeBtn"));
		_removeBtn.setEnabled(false);
		_removeBtn.setActionCommand("remove");

		_addDefaultBtn = new JButton(_i18n.getString("addDefaultBtn"));
		_addDefaultBtn.setActionCommand("addDefault");

		selectionModel.addListSelectionListener(new MyListSelectionListener());

		MyActionListener mal = new MyActionListener();

		_addBtn.addActionListener(mal);
		_editBtn.addActionListener(mal);
		_removeBtn.addActionListener(mal);
		_addDefaultBtn.addActionListener(mal);
	}
	//------------------------------------------------------
	private void layoutComponents()
	{
		// ==============
		// button row
		// ==============
		final JPanel topP = new JPanel();
		topP.setLayout(new GridBagLayout());

		final GridBagConstraints gbcTopP = new GridBagConstraints();
		gbcTopP.gridx = 0;
		// An 11-pixel right gap separates the buttons; the last button resets it to 0 so the row
		// has no trailing space.
		gbcTopP.insets = new Insets(0, 0, 0, 11);
		topP.add(_addBtn, gbcTopP);

		gbcTopP.gridx++;
		topP.add(_editBtn, gbcTopP);

		gbcTopP.gridx++;
		gbcTopP.insets = new Insets(0, 0, 0, 0);
		topP.add(_removeBtn, gbcTopP);

		// ==============
		// main panel
		// ==============
		final GridBagConstraints gbcMainP = new GridBagConstraints();
		// description
		final JTextArea description = new JTextArea(_i18n.getString("description"));
		description.setLineWrap(true);
		description.setWrapStyleWord(true);
		description.setFocusable(false);
		// Matching the panel background and removing focus make the text area read as a wrapped
		// label.
		description.setBackground(getBackground());
		description.setFont(GeneralUtils.FONT_TAHOMA_11);

		gbcMainP.fill = GridBagConstraints.HORIZONTAL;
		gbcMainP.anchor = GridBagConstraints.NORTH;
		gbcMainP.gridy = 0;
		add(description, gbcMainP);

		final JScrollPane scrollPane = new JScrollPane(_dopTable);
		scrollPane.setBorder(BorderFactory.createEtchedBorder());
		scrollPane.getViewport().setBackground(Color.WHITE);

		gbcMainP.fill = GridBagConstraints.BOTH;
		gbcMainP.weightx = 1;
		gbcMainP.gridy++;
		// The table and the add-default row each take weighty 0.5, so extra height is shared
		// between them and the default button sits at the bottom right.
		gbcMainP.weighty = 0.5;
		gbcMainP.insets = new Insets(10, 0, 0, 0);
		add(scrollPane, gbcMainP);

		gbcMainP.fill = GridBagConstraints.HORIZONTAL;
		gbcMainP.gridy++;
		gbcMainP.weighty = 0;
		gbcMainP.anchor = GridBagConstraints.NORTH;
		gbcMainP.insets = new Insets(10, 0, 0, 0);
		add(topP, gbcMainP);

		gbcMainP.fill = GridBagConstraints.NONE;
		gbcMainP.gridy++;
		gbcMainP.weighty = 0.5;
		gbcMainP.anchor = GridBagConstraints.SOUTHEAST;
		gbcMainP.insets = new Insets(10, 0, 0, 0);
		add(_addDefaultBtn, gbcMainP);
	}
	//------------------------------------------------------
	private void addDirPlaces(String inetHostName, int port, int webServerPort)
	{
		// Element order must match the column order: host name, port, web server port.
		Vector vDirPlaces = new Vector();
		vDirPlaces.add(inetHostName);
		vDirPlaces.add(new Integer(port));
		vDirPlaces.add(new Integer(webServerPort));

		// Vector equality compares element by element and Integer compares by value, so adding
		// host "a", port 8080, web port 80 twice leaves one row.
		if( !_dtm.getDataVector().contains(vDirPlaces))
		{
			_dtm.addRow(vDirPlaces);
		}
	}
	//------------------------------------------------------
	// INNER CLASSES
	//------------------------------------------------------
	private class MyActionListener implements ActionListener
	{
		public void actionPerformed(ActionEvent event)
		{
			int status;
			
			String command = event.getActionCommand();
	
			if( command.equals("add"))
			{
				ServerDialog serverDlg = new ServerDialog(_parentCoreDlg,_i18n.getString("addDlgTitle"));
				// A new entry starts with the module's default directory port and web server port
				// 80.
				serverDlg.setPort(PlaceManagerMod.DEFAULT_DIR_PLACES_PORT);
				serverDlg.setWebServerPort(80);
				
				status = serverDlg.showDialog();
				
				// Only a dialog status of 1 adds the entry; any other status discards it.
				if( status == 1 )
				{
					addDirPlaces(serverDlg.getInetHostName(), serverDlg.getPort(), serverDlg.getWebServerPort());
				}
			}
			
			if( command.equals("edit"))
			{
				// The edit button is enabled only while a row is selected, so selRow is expected
				// to be 0 or more here.
				int selRow = _dopTable.getSelectedRow();

				String inetHostName = (String)_dtm.getValueAt(selRow, 0);
				Integer port = (Integer)_dtm.getValueAt(selRow, 1);
				Integer webServerPort = (Integer)_dtm.getValueAt(selRow, 2);

				ServerDialog serverDlg = new ServerDialog(_parentCoreDlg,_i18n.getString("editDlgTitle"));
				serverDlg.setInetHostName(inetHostName);
				serverDlg.setPort(port);
				serverDlg.setWebServerPort(webServerPort);

				status = serverDlg.showDialog();
				
				if( status == 1 )
				{
					String newInetHostName = serverDlg.getInetHostName();
					Integer newPort = new Integer(serverDlg.getPort());
					Integer newWebServerPort = new Integer(serverDlg.getWebServerPort());

					// Only changed cells are written, and each setValueAt fires its own table
					// update.
					if( !newInetHostName.equals(inetHostName))
					{
						_dtm.setValueAt(newInetHostName, selRow, 0);
					}

					if( !newPort.equals(port))
					{
						_dtm.setValueAt(newPort, selRow, 1);
					}

					if( !newWebServerPort.equals(webServerPort))
					{
						_dtm.setValueAt(newWebServerPort, selRow, 2);
					}
				}
			}

			if( command.equals("remove"))
			{
				// The second option, "no", is passed as the initial choice.
				String msgOptions[] = {_i18n.getString("yes"), _i18n.getString("no")};

				CoreOptionPane optionPane = new CoreOptionPane(_i18n.getString("remDlgTitle"),
						_i18n.getString("removeMessage"),
						_parentCoreDlg,
						msgOptions,
						msgOptions[1]);

				status = optionPane.showMessage();

				// Status 0 is the first option, "yes"; any other value leaves the table unchanged.
				if( status == 0 )
				{
					_dtm.removeRow(_dopTable.getSelectedRow());
					// Clearing the selection makes the listener disable edit and remove until
					// another row is chosen.
					_dopTable.clearSelection();
				}
			}
			
			if( command.equals("addDefault"))
			{
				DirPlacesInfo dopInfo;
				// Merges the module's default list into the table; existing rows stay and
				// duplicates are skipped by addDirPlaces.
				final Enumeration e = _pmm.getDefaultDirPlacesInfoList().elements();

				while(e.hasMoreElements())
				{
					dopInfo = (DirPlacesInfo)e.nextElement();
					
					addDirPlaces(dopInfo.getInetHostName(), dopInfo.getPort(), dopInfo.getWebServerPort());
				}
				
			}
		}
	}
	//------------------------------------------------------
	private class MyListSelectionListener implements ListSelectionListener
	{
		public void valueChanged(ListSelectionEvent event)
		{
			// Events fired while the selection is still adjusting are ignored, so the buttons
			// update once per finished change.
			if( !event.getValueIsAdjusting())
			{
				// A selected row index of -1 means nothing is selected, which disables both
				// buttons.
				final boolean isSelected = _dopTable.getSelectedRow() >= 0;
				_editBtn.setEnabled(isSelected);
				_removeBtn.setEnabled(isSelected);
			}
		}
	}
	//------------------------------------------------------	
}
