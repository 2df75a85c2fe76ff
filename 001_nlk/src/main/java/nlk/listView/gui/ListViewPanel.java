/*
 * A Swing panel that puts a concept list, a linking-phrase list, a proposition panel and an
 * outline tree in four tabs and keeps them in step. Each add, remove or text change passes to the
 * affected views and to the insert-proposition panel's suggestion lists. Selection changes in the
 * tables and the tree come back here, are turned into typed ListViewPanelEvt subclasses carrying
 * the full current selection, and go to the registered listeners. Text entered in the insert panel
 * goes out the same way as a TextPropositionCreatedEvt.
 */
package nlk.listView.gui;

import core.util.I18N;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import nlk.base.Concept;
import nlk.base.LinkingPhrase;
import nlk.base.Proposition;
import nlk.event.listView.ConceptListSelectionChangedEvt;
import nlk.event.listView.LinkingPhraseListSelectionChangedEvt;
import nlk.event.listView.ListViewPanelEvt;
import nlk.event.listView.ListViewPanelListener;
import nlk.event.listView.OutlineSelectionChangedEvt;
import nlk.event.listView.PropositionListSelectionChangedEvt;
import nlk.event.listView.TextPropositionCreatedEvt;

/** The main GUI component of the List View Module. Shows the concept,
 * linking phrase, proposition and outline panels in tabs.
 */
public class ListViewPanel extends JPanel implements ListSelectionListener, TreeSelectionListener, InsertPropositionPanel.InsertPropositionListener
{
    /** The background color */
    public static Color BG_COLOR = new Color(225, 231, 237);

	/**
	 * The steps run in a fixed order: initI18N must come first because initComponents reads _i18n
	 * for the tab titles, and the listener registrations must follow initComponents because the
	 * sub-panels only exist after it.
	 */
	public ListViewPanel()
    {
		initI18N();
		initComponents();

		// Selection events from the two tables and the proposition panel reach
		// valueChanged(ListSelectionEvent); outline events reach valueChanged(TreeSelectionEvent),
		// but only those that OutlinePanel does not hold back while its tree is being changed.
		_conceptListPanel.addSelectionListener(this);
		_lphraseListPanel.addSelectionListener(this);
		_propositionPanel.addSelectionListener(this);
		_outlinePanel.addSelectionListener(this);
        _insertPropPanel.addListener(this);
    }


    /** The preferred size is the MINIMUM size of this panel.
	 * @see getMinimumSize()
     */
    public Dimension getPreferredSize()
    {
    	// The preferred size is therefore 330 by 0, so the height comes only from a layout that
    	// stretches the panel.
    	return getMinimumSize();
    }



    /** Returns the panel's minimum size.
     * @see getPreferredSize()
     */
    public Dimension getMinimumSize()
    {
        return new Dimension(330, 0);
    }



	/**
	 * Overridden to create an "inset" effect
	 */
    public Insets getInsets()
    {
    	// A fixed 10-pixel inset on every side replaces whatever insets the one-pixel LineBorder
    	// would report, so children are laid out 10 pixels in from each edge.
    	return new Insets(10, 10, 10, 10);
    }

	
	/** Create the sub panels and put them into the tabbed pane */
	protected void initComponents()
    {
		_conceptListPanel 	= new NodeListPanel(new ConceptTable());
		_lphraseListPanel 	= new NodeListPanel(new LinkingPhraseTable());
		_propositionPanel	= new PropositionPanel();
		_outlinePanel 		= new OutlinePanel();

        // No new insert panel is made here; this is the proposition panel's own instance, reached
        // through its field, so suggestions added through it appear in the propositions tab.
        _insertPropPanel = _propositionPanel._insertPropPanel;
        

		// set up container
		this.setBorder(new LineBorder(Color.white, 1));
		this.setLayout(new BorderLayout());
		this.setBackground(BG_COLOR);
		
		_tabbedPane = new JTabbedPane();
		_tabbedPane.setBackground(BG_COLOR);	
		_tabbedPane.add(_i18n.getString("ListViewPanel_Tab_ConceptList"),		_conceptListPanel);
		_tabbedPane.add(_i18n.getString("ListViewPanel_Tab_LPhraseList"),		_lphraseListPanel);
		_tabbedPane.add(_i18n.getString("ListViewPanel_Tab_Propositions"),		_propositionPanel);
		_tabbedPane.add(_i18n.getString("ListViewPanel_Tab_Outline"),			_outlinePanel);
		// Index 2 is the propositions tab, given the order of the add calls above.
		_tabbedPane.setSelectedIndex(2);
		        
		this.add(_tabbedPane, BorderLayout.CENTER);
	}
	


	/**
	 * The concept's label at the time of the call becomes its suggestion text; removeConcept later
	 * removes by the label at that time.
	 */
	public void addConcept(Concept concept) 
	{
		_conceptListPanel.addNode(concept);
        _insertPropPanel.addConceptSuggestion(concept.getLabel());
        _outlinePanel.addNode(concept);

    }
    
    
    public void addLinkingPhrase(LinkingPhrase lPhrase) 
    {
		_lphraseListPanel.addNode(lPhrase);
        _insertPropPanel.addLinkingPhraseSuggestion(lPhrase.getLabel());
        _outlinePanel.addNode(lPhrase);
	}

    
    public void removeConcept(Concept c) 
    {
		_conceptListPanel.removeNode(c);
        _insertPropPanel.removeConceptSuggestion(c.getLabel());
		_outlinePanel.removeNode(c);
    }
    

    public void removeLinkingPhrase(LinkingPhrase p) 
    {
		_lphraseListPanel.removeNode(p);
        _insertPropPanel.removeLinkingPhraseSuggestion(p.getLabel());
		_outlinePanel.removeNode(p);
	}

    
    /**
     * The suggestion with text equal to newString is removed before the concept's label is added.
     * If the two are equal, the suggestion therefore still ends up present.
     */
    public void modifyConceptText(Concept concept, String newString) 
    {
		_conceptListPanel.updateNode(concept, newString);
        
        _insertPropPanel.removeConceptSuggestion(newString);
		_insertPropPanel.addConceptSuggestion(concept.getLabel());
		_outlinePanel.nodeTextChanged(concept, newString);
	}


    public void modifyLinkingPhraseText(LinkingPhrase p, String newString) 
    {
		_lphraseListPanel.updateNode(p, newString);
        
        _insertPropPanel.removeLinkingPhraseSuggestion(newString);
		_insertPropPanel.addLinkingPhraseSuggestion(p.getLabel());

		_outlinePanel.nodeTextChanged(p, newString);
	}


    /**
     * Only the proposition panel and the outline are told; the two node lists show connection
     * counts that NodeTableModel computes each time a cell is read.
     */
    public void addProposition(Proposition prop) 
    {
		_propositionPanel.addProposition(prop);
		_outlinePanel.addProposition(prop);
    }


    public void removeProposition(Proposition prop) 
    {
		_propositionPanel.removeProposition(prop);
		_outlinePanel.removeProposition(prop);
	}


    /**
     * Only the proposition panel is refreshed; the outline is not touched on update.
     */
    public void updateProposition(Proposition prop) 
    {
		_propositionPanel.updateProposition(prop);
	}



    /** Add a ListViewPanelListener to the list of listeners maintained 
     * by this ListViewPanel
     */
    public void addListViewPanelListener(ListViewPanelListener l)
    {
        // A null listener is ignored, and so is one already present by equals, so each listener is
        // notified at most once per event.
        if(l == null)
        {
            return;
        }

        if(!_listeners.contains(l))
        {
            _listeners.add(l);
        }
    }



    /** From ListSelectionListener. Handles the received events */
    public void valueChanged(ListSelectionEvent e) 
    {
        // from the Concept List Panel
        Object source = e.getSource();

		// The source's class decides which list changed. The two table checks come before the
		// broad DefaultListSelectionModel test, so a table selection model that is also a
		// DefaultListSelectionModel is not taken for the proposition list.
		if(source instanceof ConceptTable.ConceptTableSelectionModel)
		{

            ConceptListSelectionChangedEvt evt = 
                new ConceptListSelectionChangedEvt(this);

            // The event carries every selected node, not only the range the ListSelectionEvent
            // reports as changed.
            evt.setList(_conceptListPanel.getSelectedNodes());

            notifyListeners(evt);
        }
		
        // Linking Phrase List Selection Handling
		else if(source instanceof LinkingPhraseTable.LinkingPhraseTableSelectionModel) 
        {
            LinkingPhraseListSelectionChangedEvt evt = 
                new LinkingPhraseListSelectionChangedEvt(this);

            evt.setList(_lphraseListPanel.getSelectedNodes());

            notifyListeners(evt);
		}
		
        // Proposition List Selection Handling
		else if(source instanceof DefaultListSelectionModel) 
        {
			PropositionListSelectionChangedEvt evt =
                new PropositionListSelectionChangedEvt(this);

			evt.setList(_propositionPanel.getSelectedPropositions());

			notifyListeners(evt);
		}
	}

    /** From TreeSelectionListener */
	public void valueChanged(TreeSelectionEvent e)
	{
		// The cast expects the source to be the PropositionTree itself; OutlinePanel's wrapper
		// passes the tree's event on unchanged.
		PropositionTree pTree = (PropositionTree)e.getSource();
		TreePath[] paths = pTree.getSelectionPaths();

        Vector selectedNodes = new Vector();
		TreePath iPath;
		Object[] path;
		
		// paths is null when the selection is empty
		for(int i = 0; paths != null && i < paths.length; i++)
		{
            iPath = paths[i];
            path = iPath.getPath();
            
            // The last path element is the selected tree node. The cast holds because the root, a
            // plain DefaultMutableTreeNode, is hidden and so cannot be selected.
            PropositionTreeNode node = (PropositionTreeNode)path[path.length - 1];

            // several tree nodes may stand for the same node;
            // add each node only once to the list
            if(!selectedNodes.contains(node.getNode()))
            {
                selectedNodes.add(node.getNode());
            }
		}

		// An empty selection still sends an event with an empty list, so listeners learn that the
		// outline selection was cleared.
		OutlineSelectionChangedEvt evt = new OutlineSelectionChangedEvt(this);
		evt.setList(selectedNodes);
		notifyListeners(evt);
	}

   
    /** From InsertPropositionListener */
    public void propositionAdded(String origin, String link, String target)
    {
        // Only the three raw strings are sent; nothing here looks up or checks concepts or
        // phrases.
        TextPropositionCreatedEvt evt = new TextPropositionCreatedEvt(this);

        evt._originConceptText = origin;
        evt._linkingPhraseText = link;
        evt._targetConceptText = target;

        notifyListeners(evt);
    }


    /** Initialize the shared <code>_i18n</code> instance if it does not
     * exist yet.
     */
    protected static synchronized void initI18N()
    {
		// One I18N instance is shared by all panels. The method is static synchronized, so
		// constructors running at the same time create it only once.
		if(_i18n == null)
        {
			_i18n = new I18N("nlk.listView.encodings.ListViewMod");
        }
    }


    private void notifyListeners(ListViewPanelEvt e)
    {
        // Listeners are called in registration order on the caller's thread; one that throws stops
        // the rest from being notified.
        Enumeration e_ = _listeners.elements();
        while(e_.hasMoreElements())
        {
            ((ListViewPanelListener)e_.nextElement()).eventDispatched(e);
        }
    }




    
	// View Components
    private NodeListPanel       _conceptListPanel;
	private NodeListPanel	    _lphraseListPanel;
	private PropositionPanel	_propositionPanel;
	private OutlinePanel	    _outlinePanel;

	private JTabbedPane		    _tabbedPane;
	
    private InsertPropositionPanel _insertPropPanel;
    /**
     * Holds ListViewPanelListener instances, added only through addListViewPanelListener.
     */
    private Vector _listeners = new Vector();

    
	private static I18N         _i18n;
}
