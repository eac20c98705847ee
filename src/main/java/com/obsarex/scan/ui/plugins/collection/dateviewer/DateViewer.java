/*
 * Builds a tree of the years and months that hold dated documents, with a day chooser under it,
 * and sends the documents for the chosen year, month or day to the parent panel's documents panel.
 * The tree is built from the repository when the viewer is created, and rebuilt whenever documents
 * are added or updated. Picking a tree node sets selectedYear, selectedMonth and selectedDay and
 * runs a date query. A "day" change from the chooser narrows that query to one day, but only once
 * a month is picked. Parts of the date that are not chosen are passed as -1.
 */
package com.obsarex.scan.ui.plugins.collection.dateviewer;

import com.obsarex.scan.ui.App;
import com.obsarex.scan.ui.plugins.collection.CollectionPanel;
import com.obsarex.scan.util.RepositoryListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeNode;

/** 
 * Component for browsing documents by date 
 */
public class DateViewer extends JPanel {
	
	/**
	 * Stays null with the no-argument constructor, and setDocuments then returns at once, so the
	 * tree works but never fills a documents panel.
	 */
	CollectionPanel parent = null;
		
	public DateViewer( CollectionPanel cp ){
		// this() registers the listeners and builds the tree before parent is set, so no document
		// query can reach the parent during construction.
		this();
		parent = cp;
	}
	
	/** Creates a new date viewer */
    public DateViewer() {

        initComponents();
        
        // by default, disable the day chooser
        dayChooser.setEnabled( false );
        
        datesTree.setCellRenderer( new DatesTreeRenderer() );
        // A single click expands or collapses a year node instead of the default double click.
        datesTree.setToggleClickCount( 1 );
        datesTree.setShowsRootHandles( true );
        datesTree.putClientProperty("JTree.lineStyle", "Horizontal");
        datesTree.getSelectionModel().setSelectionMode
        	(DefaultTreeSelectionModel.SINGLE_TREE_SELECTION);
        
        datesTree.setRootVisible( false );
        
        datesTree.addTreeSelectionListener(new TreeSelectionListener(){
			public void valueChanged(TreeSelectionEvent evt) {
				datesTreeValueChanged( evt );
			}});
        
        // configure day chooser
        dayChooser.setAlwaysFireDayProperty( true );
        dayChooser.addPropertyChangeListener("day", new PropertyChangeListener(){
			public void propertyChange(PropertyChangeEvent evt) {
				// Both values are 0 before any selection, and choosing a year sets selectedMonth
				// to -1. A day picked in those states is ignored, so a day query only runs after a
				// month node is selected.
				if ( selectedYear <= 0 || selectedMonth <= 0 ) {
					return;
				}
				
				selectedDay = ((Integer)evt.getNewValue()).intValue();
				setDocuments( selectedYear, selectedMonth, selectedDay );
			}});
        
        App.getRepository().addRepositoryListener(new RepositoryListener() {
        	 public void addingFinished(int docsAdded) {
        		 if ( docsAdded > 0 ) {
        			 update();
        		 }
        	 }
       	     public void addingStarted() { }
       	     public void updatingFinished(int docsUpdated) {
       	    	 if ( docsUpdated > 0 ) {
       	    		 update();
       	    	 }
       	     }
       	     public void updatingStarted() { }

			public void tagsChangingFinished() {}
			public void tagsChangingStarted() {}
        });
        
        // Builds the model right away so the tree shows current data as soon as it is created.
        update();
    }
    
    /** Update the data model for this component */
    public void update(){
    	TreeNode model = createModel();

    	if ( model != null ) {
    		datesTree.setModel( 
    				new DefaultTreeModel(model));
    	}
    	else {
    		// An empty root node is used instead of a null model; the renderer draws its null user
    		// object with default settings.
    		datesTree.setModel(new DefaultTreeModel( new DefaultMutableTreeNode() ));
    	}
    }
    
    /** Create the data model for this object */
    private TreeNode createModel(){
    	DefaultMutableTreeNode root = new DefaultMutableTreeNode();

    	// A value of 0 or less means no document has a date, and createModel returns null.
    	int firstYear = App.getRepository().getFirstYear();
    	
    	// if no docs with a specified date, just return
    	if ( firstYear <= 0 ) return null;
    	
    	// Years are scanned from the first year up to the current year on the system clock.
    	int lastYear = Calendar.getInstance().get( Calendar.YEAR );
    	    	
    	for (int y=firstYear; y <= lastYear; y++) {
    		// if there are no docs in this year, skip
    		if ( !App.getRepository().getDocumentsForDate(y,-1,-1).hasNext()) {
    			continue;
    		}
    		
     		// Year nodes allow children. Month nodes do not, so a month is always a leaf.
     		DefaultMutableTreeNode year = 
    			new DefaultMutableTreeNode( Integer.toString(y), true);
     		    		
     		for ( int m = 1; m <= 12; m++ ) {
     			if ( !App.getRepository().getDocumentsForDate(y,m,-1).hasNext()) {
        			continue;
        		}
     			
     			DefaultMutableTreeNode month = 
     				new DefaultMutableTreeNode( 
     						Integer.toString(m), false );
     		    year.add(month);
     		}
     		
     		// Years with no months are left out. Otherwise a childless year would be a leaf and
     		// would be parsed as a month.
     		if ( year.getChildCount() > 0) {
     			root.add(year);
     		}
    	}
    	
    	return root; 
    	
    }
    
    int selectedYear = 0;
    int selectedMonth = 0;
    int selectedDay = 0;
    
    /** Handle selection for tree */
    private void datesTreeValueChanged(TreeSelectionEvent evt) {
    	DefaultMutableTreeNode node = (DefaultMutableTreeNode)
    		datesTree.getLastSelectedPathComponent();
    	
    	if ( node == null ) return;
    	// The root is hidden, but it can still come back from the selection, so it is skipped
    	// here.
    	if ( node.isRoot() ) return;
    	    
        if ( node.isLeaf() ) { 
        	// must be a month
        	selectedYear = Integer.parseInt( 
        			node.getParent().toString() );
        	selectedMonth = Integer.parseInt(node.toString());
        	// A day of -1 makes the query cover the whole month.
        	selectedDay = -1;
        	
           	// The chooser is given only the days that have documents before it is enabled.
           	dayChooser.setActiveDays( getActiveDays( selectedYear, selectedMonth) );
        	dayChooser.setEnabled( true );
        	
           	Calendar c = Calendar.getInstance();
           	// Calendar months start at zero, so month 3 (March) becomes 2, set to the first of
           	// that month.
           	c.set( selectedYear, selectedMonth - 1, 1);
           	dayChooser.setCalendar( c );
           	
        }
        else { 
        	// must be a year
        	selectedYear = Integer.parseInt(node.toString());
        	selectedMonth = -1;
        	selectedDay = -1;
           	
           	Calendar c = Calendar.getInstance();
           	c.set( selectedYear, Calendar.JANUARY, 1);
           	dayChooser.setCalendar( c );
           	// Picking a year turns off day picking; the day listener also guards against this
           	// case.
           	dayChooser.setEnabled( false );
           	
        }
        
        setDocuments( selectedYear, selectedMonth, selectedDay );
    }
    
    /** Worker method to get a list of days with docs for the specified year/month */
    private Set getActiveDays( int y, int m) {
    	// Days are stored as decimal strings. All 31 days are checked whatever the month's length,
    	// at one repository query per day.
    	Set<String> s = new HashSet<String>();
    	
    	for ( int d=1; d <= 31; d++ ) {
    		if ( App.getRepository().getDocumentsForDate( y, m, d ).hasNext() ) {
    			s.add(Integer.toString(d));
    		}
    	}
    		
    	return s;
    }
    
    /** Populate the parent's documents panel with docs that match the specified date */
    @SuppressWarnings("unchecked")
	private void setDocuments( int y, int m, int d ) {
    	
    	if ( parent == null ) return;
    	
    	Vector docs = new Vector();
    	
    	// The iterator is copied into a Vector because the documents panel is given a collection.
    	Iterator it = App.getRepository().getDocumentsForDate(y, m, d);
    	while ( it.hasNext() ){
    		docs.add( it.next() );
    	}
    	
    	parent.documentsPanel.setDocuments(docs);
    }
    
    /** Renderer for tree structure */
    class DatesTreeRenderer extends DefaultTreeCellRenderer {
    
		private static final long serialVersionUID = 3597949844830989552L;
		
		/**
		 * The relative path is resolved against this class's package, so the icon must sit in an
		 * icons folder beside it.
		 */
		ImageIcon yearIcon = new ImageIcon( 
        		getClass().getResource("icons/date.png") );
        
		String[] months = { "January", "February", "March", "April", "May", "June", "July", 
				"August", "September", "October", "November", "December"};
        
        public Component getTreeCellRendererComponent(
        		JTree tree,
                Object value,              // value to display
                boolean sel,               // is the value selected?
                boolean expanded,          // is the node expanded?
                boolean leaf,              // is it a leaf node?
                int row,                   // row index
                boolean hasFocus) {        // does the node have focus?

        	super.getTreeCellRendererComponent(tree, value, sel,
        			expanded, leaf, row, hasFocus);
            
        	// A leaf is a month node, since empty years are never added.
        	if ( leaf ) {  // month
        		 // Leaves include the empty placeholder root node of an empty tree, which has no
        		 // user object, so it is drawn with default settings.
        		 if ( value == null || ((DefaultMutableTreeNode) value).getUserObject() == null ) return this;
        		 
        		 setIcon( null );
        		 setFont( new Font("Dialog", Font.PLAIN, 10) );
        		 // The node's text is the month number. For example "3" gives m = 3, which is
        		 // shown as months[2], "March".
        		 int m = Integer.parseInt(value.toString());
        		 
        		 if ( m > 0 && m <= 12 ) {
        			 setText( months[ m - 1 ] );
        		 }
        		 else {
        			 // Numbers outside 1 to 12 are shown as they are and reported on standard
        			 // error.
        			 setText( value.toString() );
        			 System.err.println( "Error with month value: " + value );
        		 }
        		 
            } else { // year
            	setIcon( yearIcon );
                setFont( new Font("Dialog", Font.PLAIN, 12) );
            }
            
           return this;
        }
    }
    
	private void initComponents() {
		dayChooser = new DayChooser();
		jScrollPane1 = new JScrollPane();
		datesTree = new JTree();

		setLayout(new BorderLayout());

		add(dayChooser, BorderLayout.SOUTH);

		jScrollPane1.setViewportView(datesTree);

		add(jScrollPane1, BorderLayout.CENTER);
	}

// Variables declaration - do not modify//GEN-BEGIN:variables
private JTree datesTree;
private DayChooser dayChooser;
private JScrollPane jScrollPane1;
// End of variables declaration//GEN-END:variables

}
