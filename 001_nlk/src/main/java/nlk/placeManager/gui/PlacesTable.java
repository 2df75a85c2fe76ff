/*
 * A single-selection JTable listing PlaceInfo rows from its own PlacesTableModel, with five
 * localized columns: status, name, address, port and ws port. addRow skips duplicates and puts
 * private places first. The selection helpers read, replace or delete the selected row.
 * MyTableCellRenderer shows status codes as localized words.
 */
package nlk.placeManager.gui;

import core.util.I18N;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

import nlk.placeManager.PlaceInfo;

public class PlacesTable extends JTable
{
	public static final int TABLE_HEIGHT = 100;
	public static final int TABLE_WIDTH = 300;
	public static final int STATUS_FLD = 0;
	public static final int NAME_FLD = 1;
	public static final int INTERNET_ADDR_FLD = 2;
	public static final int PORT_FLD = 3;
	public static final int WS_PORT_FLD = 4;
	/**
	 * TYPE_FLD is a model index for which no view column is created below.
	 */
	public static final int TYPE_FLD = 5;
	
	private I18N _i18n  = new I18N("nlk.placeManager.encodings.PlacesProfilePanel");

	private PlacesTableModel _tableModel = new PlacesTableModel();

	public PlacesTable()
	{
	    
	    setSize( new Dimension( TABLE_WIDTH, TABLE_HEIGHT ) );
		setShowHorizontalLines( false );
		setShowVerticalLines( false );
		setBorder( null );
		setBackground( Color.white );
		setModel( _tableModel );

		setSelectionMode( ListSelectionModel.SINGLE_SELECTION  );
		setAutoResizeMode( JTable.AUTO_RESIZE_OFF );
		// Registered as the default for String cells, so it applies only to columns whose model
		// class is String.
		setDefaultRenderer( String.class, new MyTableCellRenderer( this ));
		
		// columns
		DefaultTableColumnModel columnModel = new DefaultTableColumnModel();
    	JTableHeader header = new JTableHeader( columnModel );
    	header.setReorderingAllowed( false );
    	this.setTableHeader( header );
    	_tableModel.setTableHeader( header );

    	TableColumn column = new TableColumn();
		column.setHeaderValue(_i18n.getString( "statusTblClm" ));
		column.setModelIndex( STATUS_FLD );
		columnModel.addColumn( column );

		column = new TableColumn();
		column.setHeaderValue(_i18n.getString( "nameTblClm" ));
		column.setModelIndex( NAME_FLD );
		columnModel.addColumn( column );
		
		column = new TableColumn();
		column.setHeaderValue(_i18n.getString( "addressTblClm" ));
		column.setModelIndex( INTERNET_ADDR_FLD );
		columnModel.addColumn( column );

		column = new TableColumn();
		column.setHeaderValue(_i18n.getString( "portTblClm" ));
		column.setModelIndex( PORT_FLD );
		columnModel.addColumn( column );
		
		column = new TableColumn();
		column.setHeaderValue(_i18n.getString( "wsPortTblClm" ));
		column.setModelIndex( WS_PORT_FLD );
		columnModel.addColumn( column );

		// Replacing the auto-created column model means only the five columns built here are
		// shown, whatever else the model holds.
		this.setColumnModel( columnModel );
		this.getColumnModel().setColumnSelectionAllowed( false );
		this.setRowSelectionAllowed( true );
		
		// compute the preferred width for each column in the places table

		FontMetrics fontMetrics = this.getFontMetrics(this.getFont());

		for (int i = 0; i < columnModel.getColumnCount(); i++) {

			TableColumn tableColumn = columnModel.getColumn(i);

			// Each width is the header text width plus padding: 35 px for status, 50 for name and
			// 20 for the rest. A 40 px name header therefore gives 90. The same value is also the
			// minimum width, since AUTO_RESIZE_OFF never stretches columns.
			int stringWidth = SwingUtilities.computeStringWidth(fontMetrics,
				(String) tableColumn.getHeaderValue());

			// The switch is on the view index, which equals the model index here because the
			// columns were added in model order.
			switch (i) {
				case STATUS_FLD:
					stringWidth += 35;
					break;
				case NAME_FLD:
					stringWidth += 50;
					break;
				default:
					stringWidth += 20;
					break;
			}
			tableColumn.setPreferredWidth( stringWidth );
			tableColumn.setMinWidth( stringWidth );
		}		
	}
	
    /**
     * Returns false and changes nothing when the model already contains the place. Private places
     * are inserted at row 0, so the most recently added private place comes first; others are
     * appended.
     */
    public boolean addRow( PlaceInfo placeInfo )
    {
        if ( _tableModel.contains( placeInfo ) )
        {
            return false;
        }

        if ( placeInfo.isPrivate())
        {
            _tableModel.addRow( 0, placeInfo );
        }
        else
        {
            _tableModel.addRow( placeInfo );
	    }
        return true;
    }
 
    public void deleteRow( int index )
    {
        _tableModel.removeRow( index );
    }

    public void deleteSelectedRow()
    {
        deleteRow( getSelectedRow() );
    }

    public PlaceInfo getRowValue( int index )
    {
    	// A negative index, such as -1 from getSelectedRow with nothing selected, gives null
    	// instead of reaching the model.
    	if ( index >= 0 )
        {
	        return _tableModel.getRow( index );
     	}
     	return null;
    }

    public PlaceInfo getSelectedRowValue()
    {
        return getRowValue( getSelectedRow() );
    }

    /**
     * Replaces the selected row in place by deleting it and inserting the new value at the same
     * index. Unlike addRow, this does no duplicate check and no private-first placement.
     */
    public void setSelectedRowValue( PlaceInfo placeInfo )
    {
        int index = getSelectedRow();
        deleteSelectedRow();
        _tableModel.addRow( index, placeInfo );
    }
    
    public void clear()
    {
        _tableModel.clear();
    }

	static class MyTableCellRenderer extends DefaultTableCellRenderer
	{
		private final PlacesTable owner;

		MyTableCellRenderer( PlacesTable placesTable )
		{
			owner = placesTable;
		}

		public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column )
		{
			// Only the status column is translated. The raw codes "up", "down", "trying",
			// "havent_tried" and "unknown" become localized text, any other value is shown
			// unchanged, and the cast assumes the value is a String.
			if ( column == STATUS_FLD )
			{
				String status = (String)value;
				if ( status.equals( "up" ) )
				{
					value = owner._i18n.getString( "upStatus" );
				}
				if ( status.equals( "down" ) )
				{
					value = owner._i18n.getString( "downStatus" );
				}
				if ( status.equals( "trying" ) )
				{
					value = owner._i18n.getString( "tryingStatus" );
				}
				if ( status.equals( "havent_tried" ) )
				{
					value = owner._i18n.getString( "havent_triedStatus" );
				}
				if ( status.equals( "unknown" ) )
				{
					value = owner._i18n.getString( "unknownStatus" );
				}
			}
					
			
			return super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
		}
	}
}
