package com.obsarex.scan.ui.plugins.collection;

import com.obsarex.scan.Property;
import com.obsarex.scan.ui.App;
import com.obsarex.scan.ui.ToolBarButton;
import com.obsarex.scan.util.RepositoryListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListCellRenderer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Panel for display a list of distinct values for a particular property  
 */
public class PropListViewer extends JPanel {
	
	Property prop = null;
	ImageIcon listIcon = null;
	Vector<Entry<Object,Integer>> model = new Vector<Entry<Object,Integer>>();
	CollectionPanel parent = null;
	
	/** Creates new form PropList */
    public PropListViewer() {
        initComponents();
    }
    
    
    /** Create a <code>PropList</code> and use a default icon */
    public PropListViewer(CollectionPanel cp, Property p ) {
    	this(cp, p, new ImageIcon(
    			PropListViewer.class.getResource("/com/obsarex/scan/ui/resources/icons/bullet_green.png")));
    }
    
    /** Create a <code>PropList</code> and use the specified icon */
    public PropListViewer(final CollectionPanel cp, final Property p, ImageIcon icon) {
        this();
        
        parent = cp;
        prop = p;
        listIcon = icon;
        
        // register the renderer for this object 
        propList.setCellRenderer(new PropListCellRenderer());
                        
        // update document list when the selected value changes
        propList.addListSelectionListener(new ListSelectionListener(){
        	public void valueChanged(ListSelectionEvent e) {
        		// Only the final selection event runs a query, so dragging across items does not
        		// query the repository for each one.
        		if ( e.getValueIsAdjusting() ) return;
        		
        		// Selection becomes null when setListData replaces the list contents during a
        		// refresh or filter, so no query is run then.
        		if ( propList.getSelectedValue() == null ) {
        			return;
        		}
        		
        		// The selected value is an entry of getTerms, whose toString() is its key, the term.
        		parent.documentsPanel.setDocuments( 
        				App.getRepository().query( 
        						prop, propList.getSelectedValue().toString(), false));
        	}
        });
        
        // listener for updating the list
        App.getRepository().addRepositoryListener(new RepositoryListener() {
        	 public void addingFinished(int docsAdded) {
        		 // A batch that added no documents leaves the list as it is, avoiding a rebuild
        		 // that would drop the current selection.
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
        
        init();
    }
    
    /** Initialize the list with the property's values */
    public void init() {
    	if ( prop == null ) return;
    	    	
    	// A fresh vector is built on every refresh, so doFilter always filters the latest terms
    	// and never a filtered subset.
    	model = new Vector<Entry<Object,Integer>>(); 
    	
    	Iterator<Entry<Object,Integer>> i = App.getRepository().getTerms( prop );
    	
    	while(i.hasNext() ){
    		Entry<Object,Integer> me = i.next();
    		model.add(me);
    	}
    	
    	// This replaces the placeholder model set in initComponents; with a null property the
    	// placeholder items stay visible.
    	propList.setListData( model );
    }
    
    /** Refresh the list, which initializes it, and reapply the filter */
    public void update(){
    	init();
    	// init() resets the list to every term, so an active filter must be applied again or the
    	// typed text would no longer match what is shown.
    	if ( filterTextField.getText().length() > 0 ) {
    		doFilter();
    	}
    }
    
    
    /** Renderer for the list */
    class PropListCellRenderer extends JLabel implements ListCellRenderer {

		private static final long serialVersionUID = 1729593972624820098L;

		public Component getListCellRendererComponent(
        		JList list,
                Object value,            // value to display
                int index,               // cell index
                boolean isSelected,      // is the cell selected
                boolean cellHasFocus)    // does the cell have focus
        {
    		// Every list item is an entry of term and document count; setting a list model with
    		// any other element type would make this cast fail.
    		Entry<Object,Integer> me = (Entry<Object,Integer>)value;
            setText( me.getKey().toString() );
            setToolTipText( me.getValue() + " document(s)");
            setIcon( listIcon );
            if (isSelected) {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            } else {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }
            setEnabled(list.isEnabled());
            setFont(list.getFont());
            setOpaque(true);
            return this;
        }
    }

    void doFilter() {
    	String s = filterTextField.getText();
    	if ( s.length() == 0 ) {
    		propList.setListData( model );
    	}
    	else {
    		Vector<Entry<Object,Integer>> v = new Vector<Entry<Object,Integer>>();
    		for ( Entry<Object,Integer> me : model ) {
    			// Matching is done on the entry's toString(), which is its key, and both sides are
    			// lowercased, so "ABC" and "abc" find the same items.
    			if ( me.toString().toLowerCase().contains( s.toLowerCase() )) {
    				v.add(me);
    			}
    		}
    		propList.setListData( v );
    	}
    	
    	// The clear button is enabled only while filter text is present, so clearing an empty
    	// field is never offered.
    	clearB.setEnabled( s.length() > 0 );
    	
    }
    
    private void initComponents() {
    	jToolBar1 = new JToolBar();
    	clearB = new ToolBarButton();
    	filterTextField = new JTextField();
    	jScrollPane1 = new JScrollPane();
    	propList = new JList();

    	setLayout(new BorderLayout());

    	jToolBar1.setFloatable(false);

    	clearB.setIcon(new ImageIcon(getClass().getResource("/com/obsarex/scan/ui/resources/icons/clear.png")));
    	clearB.setEnabled(false);
    	clearB.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent evt) {
    			clearBActionPerformed(evt);
    		}
    	});
    	jToolBar1.add(clearB);

    	filterTextField.addKeyListener(new KeyAdapter() {
    		public void keyPressed(KeyEvent evt) {
    			filterTextFieldKeyPressed(evt);
    		}
    		public void keyReleased(KeyEvent evt) {
    			filterTextFieldKeyReleased(evt);
    		}
    		public void keyTyped(KeyEvent evt) {
    			filterTextFieldKeyTyped(evt);
    		}
    	});
    	jToolBar1.add(filterTextField);

    	add(jToolBar1, BorderLayout.SOUTH);

    	propList.setFont(new Font("Dialog", Font.PLAIN, 10));
    	// placeholder items, replaced by init()
    	propList.setModel(new AbstractListModel() {
    		String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };
    		public int getSize() { return strings.length; }
    		public Object getElementAt(int i) { return strings[i]; }
    	});
    	jScrollPane1.setViewportView(propList);

    	add(jScrollPane1, BorderLayout.CENTER);
    }

	// Variables declaration - do not modify//GEN-BEGIN:variables
    private ToolBarButton clearB;
    private JTextField filterTextField;
    private JScrollPane jScrollPane1;
    private JToolBar jToolBar1;
    protected JList propList;
    // End of variables declaration//GEN-END:variables

	private void clearBActionPerformed(ActionEvent evt) {//GEN-FIRST:event_clearBActionPerformed
		filterTextField.setText("");
		doFilter();
	}

	private void filterTextFieldKeyReleased(KeyEvent evt) {//GEN-FIRST:event_filterTextFieldKeyReleased
        // Filtering on key release sees the field text after the keystroke has been applied.
        doFilter();
	}

	private void filterTextFieldKeyPressed(KeyEvent evt) {//GEN-FIRST:event_filterTextFieldKeyPressed
		
	}

	private void filterTextFieldKeyTyped(KeyEvent evt) {//GEN-FIRST:event_filterTextFieldKeyTyped
	}

}
