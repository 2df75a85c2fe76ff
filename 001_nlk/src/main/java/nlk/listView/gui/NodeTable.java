/*
 * A JTable base that lists nodes in three columns: label with whitespace collapsed, count of
 * incoming connections and count of outgoing connections. The data sits in a NodeTableModel
 * wrapped by a TableSorter tied to the header, so header clicks sort the view. Subclasses supply
 * the i18n setup, the columns and the selection model, and the constructor calls them in a fixed
 * order.
 */
package nlk.listView.gui;

import core.util.I18N;

import java.awt.Component;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

import nlk.base.Node;

import us.ihmc.swing.TableSorter;

/** Abstract class that serves as a base for the ConceptTable and
 * LinkingPhraseTable classes.
 */

public abstract class NodeTable extends JTable
{

	/**
	 * The abstract hooks run inside this super constructor, before the subclass's field
	 * initializers and constructor body. Subclass fields are therefore still unset when the hooks
	 * run.
	 */
	public NodeTable()
    {
	    super();
	    initI18N();
	    initComponents();
	}


    protected abstract void initI18N();
	protected abstract void setupColumns();
	protected abstract DefaultListSelectionModel getTableSelectionModel();


	public NodeTableModel getNodeTableModel()
    {
		return _nodeTableModel;
	}

    
	public TableSorter getTableSorter()
    {
		return _tableSorterModel;
	}
	

	protected void initComponents() 
    {
		_nodeTableModel 	= new NodeTableModel();
		// The JTable is given the sorter rather than the raw model, so once sorted, the table's
		// row indexes may differ from positions in the model's node list.
		_tableSorterModel 	= new TableSorter(_nodeTableModel);
		_tableSelModel 		= getTableSelectionModel();

		setModel(_tableSorterModel);
		setSelectionModel(_tableSelModel);
		setColumnSelectionAllowed(false);
		setShowGrid(false);

		// Tying the sorter to the header lets header clicks drive sorting. Reordering is turned
		// off so that columns 1 and 2 stay at the positions setupCellRenderer installs its
		// renderer on.
		_tableSorterModel.setTableHeader(this.getTableHeader());	// sorter header
		this.getTableHeader().setReorderingAllowed(false);

		// setupColumns runs before setupCellRenderer, so the count columns already exist when
		// renderers are placed on them.
		setupColumns();
		setupCellRenderer();
	}

    
	protected void setupCellRenderer()
    {
		TableColumnModel colModel = getTableHeader().getColumnModel();

		// cell renderer for numerical columns
		DefaultTableCellRenderer nCellRen = new DefaultTableCellRenderer() 
        {
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,	boolean hasFocus, int row, int column) 
            {
				// The counts come back as Integer, so they are right-aligned; labels are strings
				// and are not matched here.
				if(value instanceof Integer)
                {
					setHorizontalAlignment(JLabel.RIGHT);
                }

				// the super call sets the value
				return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			}
		};

		// install renderer
		colModel.getColumn(1).setCellRenderer(nCellRen);
		colModel.getColumn(2).setCellRenderer(nCellRen);
	}
	

	private static String cleanup(String text)
    {
	    String ans = null;
	    if(text != null)
        {
		    // Every run of whitespace, newlines included, becomes one space, and the ends are
		    // trimmed: "  big\n  dog " gives "big dog". A null label stays null.
		    ans = text.replaceAll("\\s+", " ").trim();
	    } 
        return ans;
	}

    
	/**
	 * Model for the table
	 */
    
	public static class NodeTableModel extends AbstractTableModel
    {
		public int getRowCount() 
        {
			return _nodeList.size();
		}

		
		public int getColumnCount() 
        {
			return 3;
		}

        
		public Object getValueAt(int row, int column) 
        {

			// The row is a model row; a row outside the list's range makes elementAt throw.
			Node node = (Node)_nodeList.elementAt(row);

			int counter = 0;
			
            if(column == 0) 
            {
				return cleanup(node.getLabel());
			}
            else if (column == 1) 
            {
				// The count is found by walking the enumeration each time the cell is read, so it
				// always reflects the node's connections at paint time.
				Enumeration e = node.getIncomingConnectionRefs();
				while(e.hasMoreElements())
                {
				    counter++;
					e.nextElement();
				}
				
                return new Integer(counter);
			} 
            else if(column == 2) 
            {
				Enumeration e = node.getOutgoingConnectionRefs();
				while(e.hasMoreElements())
                {
                    counter++;
					e.nextElement();
				}
				
                return new Integer(counter);
			}
			
            // Any column other than 0, 1 or 2 yields null.
            return null;
		}


		public void addNode(Node node)
        {
			// Duplicates are not checked, so adding the same node twice gives two rows.
			_nodeList.add(node);
			fireTableDataChanged();
		}


		public void removeNode(Node node)
        {
			// Vector.remove drops the first match by equals; an absent node changes nothing, but
			// the refresh still fires.
			_nodeList.remove(node);
			fireTableDataChanged();
		}


		public Node getNodeAt(int row) 
        {
			return (Node)_nodeList.elementAt(row);
		}


		public void updateNode(Node node)
        {
			// A full refresh is enough, because labels and counts are read from the nodes each
			// time a cell is drawn and the model stores nothing else about them.
			fireTableDataChanged();
		}


		private Vector _nodeList = new Vector();     // <Node>
	}

	
	private DefaultListSelectionModel _tableSelModel;
	private NodeTableModel _nodeTableModel;
	private TableSorter _tableSorterModel;
    protected I18N _i18n = null;
}
