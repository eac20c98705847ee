/*
 * Shows the repository's locations in a list on the left and the selected location's documents in
 * a DocumentsPanel on the right, with toolbar buttons, a right-click menu and an "Add documents"
 * menu driven by shared Action objects. Selecting a location fires a list listener that loads that
 * location's documents, and update() reloads the list when the repository's locations change. A
 * repository listener switches the writing actions off while documents are being added or updated
 * and back on when that finishes. Update actions run the repository work on a new thread. The
 * remaining DocumentSelector methods pass straight through to the embedded DocumentsPanel.
 */
package com.obsarex.scan.ui.plugins.collection;

import com.obsarex.scan.Document;
import com.obsarex.scan.Location;
import com.obsarex.scan.providers.Provider;
import com.obsarex.scan.providers.ProvidersController;
import com.obsarex.scan.ui.App;
import com.obsarex.scan.ui.DocumentSelector;
import com.obsarex.scan.ui.DocumentsPanel;
import com.obsarex.scan.ui.DocumentsTableContext;
import com.obsarex.scan.ui.TextFieldContext;
import com.obsarex.scan.ui.ToolBarButton;
import com.obsarex.scan.util.RepositoryListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Documents collection browsing panel class
 *
 */
public class CollectionPanel extends javax.swing.JPanel implements DocumentSelector {

    private static final long serialVersionUID = 6720438663692401696L;

    /**
     * Constructs new <code>CollectionPanel</code> instance
     */
    @SuppressWarnings("unchecked")
	public CollectionPanel() {
        // initComponents must run first, because the menus, list and documents panel it creates
        // are used by every later step here.
        initComponents();
        initDocumentsPanel();
        // The list holds Location objects, and every renderer and action below casts its values
        // back to Location.
        locationsList.setListData(App.getRepository().getLocations().toArray());
        locationsList.addListSelectionListener(new ListSelectionListener(){
            public void valueChanged(ListSelectionEvent e) {
                Location l = (Location)locationsList.getSelectedValue();
                if (l != null) {
                    documentsPanel.setDocuments(App.getRepository().getDocuments(l));                                       
                } else {
                    // An empty iterator clears the documents table when nothing is selected.
                    documentsPanel.setDocuments(new Vector().iterator());                   
                }
            }
        });
        locationsList.setCellRenderer(new DefaultListCellRenderer() {

            private static final long serialVersionUID = 5399439147493483532L;

            @Override
            public Component getListCellRendererComponent(JList list,
                    Object value, int index, boolean isSelected,
                    boolean cellHasFocus) {
                JLabel c = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);               
                Location l = (Location)value;
                c.setText(l.getTitle());
                // Each location shows the icon of the provider it belongs to.
                c.setIcon(l.getProvider().getProviderUI().getIcon());
                return c;
            }
            
        });
        // Must come after initComponents, which creates the addLocPopupMenu that this fills.
        initAddDocumentsMenu();
        // Adding and updating each start with a "started" event that disables the writing actions
        // and end with a "finished" event that enables them again. Tag changes leave them
        // unchanged.
        App.getRepository().addRepositoryListener(new RepositoryListener(){

            public void addingFinished(int docsAdded) {
                enableWritingActions(true);
            }

            public void addingStarted() {
                enableWritingActions(false);
            }

            public void tagsChangingFinished() {}

            public void tagsChangingStarted() {}

            public void updatingFinished(int docsUpdated) {
                enableWritingActions(true);                
            }

            public void updatingStarted() {
                enableWritingActions(false);
            }
            
        });
        // Runs after the selection listener is registered, so selecting the first location also
        // loads its documents into the table.
        locationsList.setSelectedIndex(0);        
        initPopup();
        
    }
    
    /**
     * Enables or disables all writing actions (like adding documents, updating
     * locations etc.) 
     * 
     * @param enable Whether to enable or disable
     */
    public void enableWritingActions(boolean enable) {
        // Writes the same update and remove actions as enableCollectionActions, so whichever of
        // the two ran last decides their state.
        for (Provider p : ProvidersController.getInstance().getProviders()) {
            p.getProviderUI().setActionsEnabled(enable);
        }
        // The edit action is not changed here; enableCollectionActions controls it.
        updateLocationAction.setEnabled(enable);
        updateAllAction.setEnabled(enable);
        removeLocationAction.setEnabled(enable);
    }
    
    /**
     * Updates the UI to reflect current repository status
     */
    public void update() {
    	// setListData installs a new model and clears the selection, which makes the listener show
    	// an empty table. Reselecting the saved value by equality then loads its documents again,
    	// or leaves nothing selected if that location is gone.
    	Object sel = locationsList.getSelectedValue();
    	locationsList.setListData(App.getRepository().getLocations().toArray());
    	if (sel != null)
    		locationsList.setSelectedValue(sel, true);
    }
    
    /**
     * These are the same Action objects the toolbar buttons use, so enabling or disabling one
     * affects both places.
     */
    void initPopup() {
        listPopupMenu.add(editLocationAction);
        listPopupMenu.add(removeLocationAction);
        listPopupMenu.addSeparator();
        listPopupMenu.add(updateLocationAction);
        listPopupMenu.add(updateAllAction);
    }
    
    /**
     * The two context objects are created only for their effect on the table and the search
     * field's history popup; neither is stored.
     */
    void initDocumentsPanel() {
        new DocumentsTableContext(documentsPanel.getDocumentsTable(),
                "collection.table"); 
        new TextFieldContext(documentsPanel.getSearchFieldHistoryPopup(),
                "collection.filter.textfield");
    }
    
    @Override
    public String getName() {
        // Returns a fixed name rather than any name set on the component.
        return "COLLECTION";
    }
    
    /**
     * @see DocumentSelector#getSelectedDocument()
     */
    public Document getSelectedDocument() {
        return documentsPanel.getSelectedDocument();
    }
    

    private JPopupMenu addLocPopupMenu;
    private JPopupMenu listPopupMenu;
    private ToolBarButton addLocationB;
    private ToolBarButton editLocationB;
    private ToolBarButton removeLocationB;
    private ToolBarButton updateAllB;
    private ToolBarButton updateLocationB;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JScrollPane jScrollPane1;
    private JSplitPane jSplitPane1;
    private JToolBar toolBar;
    private JPanel navPanel;
    private JList locationsList;
    public DocumentsPanel documentsPanel;

    /**
     * This method is called from within the constructor to initialize the form.
     */
    
    private void initComponents() {

        listPopupMenu = new JPopupMenu();
        addLocPopupMenu = new JPopupMenu();
        jSplitPane1 = new JSplitPane();
        navPanel = new JPanel();
        toolBar = new JToolBar();
        addLocationB = new ToolBarButton();
        jLabel1 = new JLabel();
        editLocationB = new ToolBarButton();
        removeLocationB = new ToolBarButton();
        jLabel2 = new JLabel();
        updateLocationB = new ToolBarButton();
        updateAllB = new ToolBarButton();
        jScrollPane1 = new JScrollPane();
        // The list is declared without a type argument, so getSelectedValue returns Object and
        // callers cast it to Location.
        locationsList = new JList<>();
        documentsPanel = new DocumentsPanel();

        listPopupMenu.setInvoker(locationsList);

        addLocPopupMenu.setInvoker(addLocationB);

        setLayout(new BorderLayout());

        jSplitPane1.setBorder(null);
        // Gives the left navigation side 300 pixels at the start.
        jSplitPane1.setDividerLocation(300);
        jSplitPane1.setDividerSize(5);

        navPanel.setLayout(new BorderLayout());

        toolBar.setFloatable(false);

        addLocationB.setIcon(new ImageIcon(getClass().getResource("icons/database_add.png"))); // NOI18N
        addLocationB.setText("");
        addLocationB.setToolTipText("Add documents...");
        addLocationB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addLocationBActionPerformed(evt);
            }
        });
        toolBar.add(addLocationB);

        jLabel1.setText("  ");
        toolBar.add(jLabel1);

        // Action fields are initialised before the constructor body runs, so they already exist
        // here. setAction copies the action's icon, text and enabled state, and the following
        // setText("") leaves an icon-only button.
        editLocationB.setAction(editLocationAction);
        editLocationB.setText("");
        editLocationB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                editLocationBActionPerformed(evt);
            }
        });
        toolBar.add(editLocationB);

        removeLocationB.setAction(removeLocationAction);
        removeLocationB.setText("");
        removeLocationB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                removeLocationBActionPerformed(evt);
            }
        });
        toolBar.add(removeLocationB);

        jLabel2.setText("  ");
        toolBar.add(jLabel2);

        updateLocationB.setAction(updateLocationAction);
        updateLocationB.setText("");
        updateLocationB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                updateLocationBActionPerformed(evt);
            }
        });
        toolBar.add(updateLocationB);

        updateAllB.setAction(updateAllAction);
        updateAllB.setText("");
        updateAllB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                updateAllBActionPerformed(evt);
            }
        });
        toolBar.add(updateAllB);

        navPanel.add(toolBar, BorderLayout.NORTH);

        locationsList.setComponentPopupMenu(listPopupMenu);
        // Single selection means getSelectedValue always refers to exactly one location, or null.
        locationsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        locationsList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                locationsListMouseClicked(evt);
            }
        });
        jScrollPane1.setViewportView(locationsList);

        navPanel.add(jScrollPane1, BorderLayout.CENTER);

        jSplitPane1.setLeftComponent(navPanel);
        jSplitPane1.setRightComponent(documentsPanel);

        add(jSplitPane1, BorderLayout.CENTER);
    }

    private void updateLocationBActionPerformed(ActionEvent evt) {

    }

    private void updateAllBActionPerformed(ActionEvent evt) {


    }

    private void removeLocationBActionPerformed(ActionEvent evt) {

    }

    private void editLocationBActionPerformed(ActionEvent evt) {

    }

    /**
     * A double-click runs the edit action directly with a null event, and that null is passed on
     * to the provider's edit action.
     */
    private void locationsListMouseClicked(MouseEvent evt) {
        if (evt.getClickCount() == 2)
            editLocationAction.actionPerformed(null);
    }

    /**
     * JPopupMenu.setLocation takes screen coordinates. For a button at screen (100, 50) that is 24
     * high, the popup opens at (100, 74). A second click on the button hides it.
     */
    private void addLocationBActionPerformed(ActionEvent evt) {
        addLocPopupMenu.setLocation(addLocationB.getLocationOnScreen().x,
                addLocationB.getLocationOnScreen().y + addLocationB.getHeight());
        addLocPopupMenu.setVisible(!addLocPopupMenu.isVisible());
    }

	/* (non-Javadoc)
	 * @see com.obsarex.scan.ui.DocumentsPanel#getSelectedDocuments()
	 */
	public Document[] getSelectedDocuments() {
		return documentsPanel.getSelectedDocuments();
	}

	/**
	 * Checks if multiple documents have been selected
	 * @return <code>true</code> if more than one document is selected in the documents panel
	 */
	public boolean isMultipleDocumentsSelected() {
		return documentsPanel.isMultipleDocumentsSelected();
	}
	
    /**
     * @see DocumentSelector#getDocumentMenu()
     */
	public JMenu getDocumentMenu() {
		return documentsPanel.getDocumentMenu();
	}

	/**
	 * @see com.obsarex.scan.ui.DocumentSelector#getSelectMenu()
	 */
	public JMenu getSelectMenu() {
		return documentsPanel.getSelectMenu();
	}

	/**
	 * @see com.obsarex.scan.ui.DocumentSelector#getViewMenu()
	 */
	public JMenu getViewMenu() {
		return documentsPanel.getViewMenu();
	}

	/* (non-Javadoc)
	 * @see com.obsarex.scan.ui.DocumentSelector#enableCollectionActions(boolean)
	 */
	public void enableCollectionActions(boolean enabled) {
		// Leaves updateAllAction alone, because Update all does not need a selected location.
		editLocationAction.setEnabled(enabled);
		updateLocationAction.setEnabled(enabled);
		removeLocationAction.setEnabled(enabled);
	}
	
    public JMenu addDocumentsMenu;
    
    /**
     * Puts each provider's new-location action into both the "Add documents" menu and the toolbar
     * popup.
     */
    private void initAddDocumentsMenu() {
        addDocumentsMenu = new JMenu();
        for (Provider p : ProvidersController.getInstance().getProviders()) {
            addDocumentsMenu.add(p.getProviderUI().getNewLocationAction());
            addLocPopupMenu.add(p.getProviderUI().getNewLocationAction());
        }
        addDocumentsMenu.setText("Add documents"); 
        addDocumentsMenu.setIcon(new ImageIcon(getClass().getResource("icons/database_add0.png")));
    }
    
    /**
     * Action used for editing documents location attributes. 
     */
    public Action editLocationAction = new App.AppAction("Edit location", 
            new ImageIcon(getClass().getResource("icons/database_edit.png")),false){
        
        private static final long serialVersionUID = -1682351331281369046L;

        // Hands the edit to the provider-specific action for the selected location.
        public void actionPerformed(ActionEvent e) {
            if (locationsList.getSelectedValue() == null)
                return;
            Location l = (Location)locationsList.getSelectedValue();
            Action a = l.getProvider().getProviderUI().getEditLocationAction(l);
            a.actionPerformed(e);           
        }        
    };
     
    /**
     * Action used for updating selected location.
     */
    public Action updateLocationAction = new App.AppAction("Update location",
            new ImageIcon(getClass().getResource("icons/database_refresh.png")),
            false) {

        private static final long serialVersionUID = 4954297707301196244L;

        public void actionPerformed(ActionEvent e) {
        	if (locationsList.getSelectedValue() == null)
                return;
            // final lets the thread below capture the location. The location is read now, so a
            // later change of selection does not affect the running update.
            final Location l = (Location)locationsList.getSelectedValue();
            // updateLocation runs off the event thread, so the UI stays responsive; the repository
            // listener turns the writing actions off and on around it.
            Thread t = new Thread() {
                @Override
                public void run() {
                    App.getRepository().updateLocation(l);
                }
            };
            t.start();
        }        
    };
    
    /**
     * Action used for updating all locations.
     */
    public Action updateAllAction = new App.AppAction("Update all",
            new ImageIcon(getClass().getResource("icons/refresh.png")), 
            KeyStroke.getKeyStroke(KeyEvent.VK_F5,KeyEvent.CTRL_MASK),
            true) {

        private static final long serialVersionUID = 8456396961136315678L;

        public void actionPerformed(ActionEvent e) {
            // Runs the full update on a new thread, as updateLocationAction does for one location.
            Thread t = new Thread() {
                @Override
                public void run() {
                    App.getRepository().updateLocations();
                }
            };
            t.start();
        }

    };

    /**
     * Action used for removing selected location.
     */    
    public Action removeLocationAction = new App.AppAction("Remove location",
            new ImageIcon(getClass().getResource("icons/database_delete.png")),
            false){

        private static final long serialVersionUID = 2942214860658187307L;

        public void actionPerformed(ActionEvent e) {
        	if (locationsList.getSelectedValue() == null)
                return;            
            Location l = (Location)locationsList.getSelectedValue();
            // Any answer other than Yes, including closing the dialog, leaves the repository
            // untouched.
            if (JOptionPane.showConfirmDialog(App.getInstance(), "Do you really want " +
                        "to remove this location from the repository?\nIt will not " +
                        "touch any files in your system.", "Remove location",
                        JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return;
            App.getRepository().removeLocation(l);
            // After removal, update() finds nothing to reselect, so the first remaining location
            // is selected to refill the table.
            update();
            locationsList.setSelectedIndex(0);
        }
        
    };
   
}
