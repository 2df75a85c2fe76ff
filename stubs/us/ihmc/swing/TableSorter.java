// Stands in for us.ihmc.swing.TableSorter (outside library, not served by any registry):
// a table model that shows another model's rows sorted by a column chosen by clicking the header.
package us.ihmc.swing;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

public class TableSorter extends AbstractTableModel
{
    public TableSorter(TableModel model)
    {
        _model = model;
        _model.addTableModelListener(new TableModelListener()
        {
            public void tableChanged(TableModelEvent e)
            {
                _viewToModel = null;
                if (e.getFirstRow() == TableModelEvent.HEADER_ROW)
                    fireTableStructureChanged();
                else
                    fireTableDataChanged();
            }
        });
    }

    public void setTableHeader(JTableHeader header)
    {
        if (_header != null)
            _header.removeMouseListener(_headerListener);
        _header = header;
        if (_header != null)
            _header.addMouseListener(_headerListener);
    }

    /** Sorts by the given model column; direction 1 ascending, -1 descending, 0 unsorted. */
    public void setSorting(int column, int direction)
    {
        _sortColumn = direction == 0 ? -1 : column;
        _direction = direction;
        _viewToModel = null;
        fireTableDataChanged();
        if (_header != null)
            _header.repaint();
    }

    public int getSortingColumn()
    {
        return _sortColumn;
    }

    /** Model row shown at the given view row. */
    public int modelIndex(int viewRow)
    {
        return getViewToModel()[viewRow].intValue();
    }

    private Integer[] getViewToModel()
    {
        if (_viewToModel == null)
        {
            int n = _model.getRowCount();
            Integer[] rows = new Integer[n];
            for (int i = 0; i < n; i++)
                rows[i] = Integer.valueOf(i);
            if (_sortColumn >= 0)
            {
                final int col = _sortColumn;
                Arrays.sort(rows, new Comparator<Integer>()
                {
                    public int compare(Integer r1, Integer r2)
                    {
                        return _direction * compareValues(_model.getValueAt(r1.intValue(), col),
                                                          _model.getValueAt(r2.intValue(), col));
                    }
                });
            }
            _viewToModel = rows;
        }
        return _viewToModel;
    }

    private static int compareValues(Object a, Object b)
    {
        if (a == b) return 0;
        if (a == null) return -1;
        if (b == null) return 1;
        if (a instanceof String && b instanceof String)
            return String.CASE_INSENSITIVE_ORDER.compare((String)a, (String)b);
        if (a instanceof Comparable && a.getClass() == b.getClass())
            return ((Comparable)a).compareTo(b);
        return a.toString().compareTo(b.toString());
    }

    public int getRowCount()              { return _model.getRowCount(); }
    public int getColumnCount()           { return _model.getColumnCount(); }
    public String getColumnName(int col)  { return _model.getColumnName(col); }
    public Class getColumnClass(int col)  { return _model.getColumnClass(col); }

    public Object getValueAt(int row, int col)
    {
        return _model.getValueAt(modelIndex(row), col);
    }

    public boolean isCellEditable(int row, int col)
    {
        return _model.isCellEditable(modelIndex(row), col);
    }

    public void setValueAt(Object value, int row, int col)
    {
        _model.setValueAt(value, modelIndex(row), col);
    }

    private final MouseAdapter _headerListener = new MouseAdapter()
    {
        public void mouseClicked(MouseEvent e)
        {
            JTableHeader h = (JTableHeader)e.getSource();
            int viewCol = h.getColumnModel().getColumnIndexAtX(e.getX());
            if (viewCol < 0) return;
            int col = h.getColumnModel().getColumn(viewCol).getModelIndex();
            // same column: ascending -> descending -> unsorted; another column starts ascending
            int dir = (col != _sortColumn) ? 1 : (_direction == 1 ? -1 : 0);
            setSorting(col, dir);
        }
    };

    private final TableModel _model;
    private JTableHeader _header;
    private Integer[] _viewToModel;
    private int _sortColumn = -1;
    private int _direction = 0;
}
