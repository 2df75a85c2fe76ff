/*
 * Holds the places table's rows as a vector of PlaceInfo and serves them as five text columns. It
 * fires a row event after each insert, removal or clear so the table refreshes. Column titles come
 * from the attached header when there is one.
 */
package nlk.placeManager.gui;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;

import nlk.placeManager.PlaceInfo;

/**
 * The rows of the places table: status, name, address, port and web port of each place.
 * Only row events are fired, so the table keeps its own (translated) columns.
 */
public class PlacesTableModel extends AbstractTableModel
{
    private Vector _rows = new Vector();
    private JTableHeader _header;

    public void setTableHeader(JTableHeader header)
    {
        _header = header;
    }

    public int getRowCount()
    {
        return _rows.size();
    }

    public int getColumnCount()
    {
        return 5;
    }

    public String getColumnName(int column)
    {
        // Names come from the header's column model when it has that column; otherwise
        // AbstractTableModel's default letter names are used.
        if (_header != null && column < _header.getColumnModel().getColumnCount())
            return String.valueOf(_header.getColumnModel().getColumn(column).getHeaderValue());
        return super.getColumnName(column);
    }

    public Class getColumnClass(int column)
    {
        return String.class;
    }

    public Object getValueAt(int row, int column)
    {
        PlaceInfo p = (PlaceInfo) _rows.get(row);
        switch (column) {
            case PlacesTable.STATUS_FLD:
                // Missing values show as "unknown" or as an empty cell, never as null.
                return p.getStatus() == null ? "unknown" : p.getStatus();
            case PlacesTable.NAME_FLD:
                return p.getPlaceName() == null ? "" : p.getPlaceName();
            case PlacesTable.INTERNET_ADDR_FLD:
                return p.getInetHostName() == null ? "" : p.getInetHostName();
            case PlacesTable.PORT_FLD:
                return String.valueOf(p.getPort());
            default:
                // Every remaining column index serves the web port; a negative port shows blank.
                return p.getWebServerPort() < 0 ? "" : String.valueOf(p.getWebServerPort());
        }
    }

    public boolean contains(PlaceInfo placeInfo)
    {
        // Matching uses PlaceInfo.equals, through Vector.contains.
        return _rows.contains(placeInfo);
    }

    public void addRow(PlaceInfo placeInfo)
    {
        addRow(_rows.size(), placeInfo);
    }

    public void addRow(int index, PlaceInfo placeInfo)
    {
        // An out-of-range index appends: with 3 rows, index -1 or 10 inserts at position 3.
        if (index < 0 || index > _rows.size())
            index = _rows.size();
        _rows.add(index, placeInfo);
        fireTableRowsInserted(index, index);
    }

    public void removeRow(int index)
    {
        // Out-of-range indices are ignored and fire nothing.
        if (index >= 0 && index < _rows.size()) {
            _rows.remove(index);
            fireTableRowsDeleted(index, index);
        }
    }

    public PlaceInfo getRow(int index)
    {
        // Unlike removeRow, an invalid index throws here.
        return (PlaceInfo) _rows.get(index);
    }

    public void clear()
    {
        int n = _rows.size();
        // One event covers all removed rows; an empty model fires none.
        if (n > 0) {
            _rows.clear();
            fireTableRowsDeleted(0, n - 1);
        }
    }
}
