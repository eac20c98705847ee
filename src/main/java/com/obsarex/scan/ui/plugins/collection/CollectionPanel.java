/*
 * Shows the repository's locations in a list and the documents of the selected location in a
 * documents panel, with property viewers (path, author, date, language) in tabs below the list.
 * Selecting a location loads its documents through a list selection listener. Location commands
 * are Action fields shared by the toolbar, the list popup and, through public fields, the plugin's
 * menu. Update, rescan and update-all run on new threads, and a repository listener disables the
 * writing actions while an add or update runs. It also acts as a DocumentSelector by passing
 * selection and menu queries through to the documents panel.
 */
package com.obsarex.scan.ui.plugins.collection;

import com.obsarex.scan.Document;
import com.obsarex.scan.Location;
import com.obsarex.scan.Property;
import com.obsarex.scan.providers.Provider;
import com.obsarex.scan.providers.ProvidersController;
import com.obsarex.scan.ui.App;
import com.obsarex.scan.ui.AutoTaggingDialog;
import com.obsarex.scan.ui.DocumentSelector;
import com.obsarex.scan.ui.DocumentsPanel;
import com.obsarex.scan.ui.DocumentsTableContext;
import com.obsarex.scan.ui.TextFieldContext;
import com.obsarex.scan.ui.ToolBarButton;
import com.obsarex.scan.ui.plugins.collection.dateviewer.DateViewer;
import com.obsarex.scan.ui.plugins.collection.pathviewer.PathViewer;
import com.obsarex.scan.util.AutoTagOptions;
import com.obsarex.scan.util.RepositoryListener;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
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
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class CollectionPanel extends javax.swing.JPanel implements DocumentSelector {

	private static final long serialVersionUID = 6720438663692401696L;

	/**
	 * Toolbar popup filled in initAddDocumentsMenu with each provider's new-location action; it
	 * must be created in initComponents before that method runs.
	 */
	private JPopupMenu addLocPopupMenu;

	/** Creates new form CollectionPanel */
	public CollectionPanel() {
		// The action fields are instance initializers and already exist here, so initComponents
		// can bind them to buttons; initComponents must also run before every later step, which
		// uses the components it creates.
		initComponents();
		initDocumentsPanel();
		locationsList.setListData(App.getRepository().getLocations().toArray());
		locationsList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Intermediate events from a selection still in progress are skipped, so documents
				// are loaded once per final selection.
				if (e.getValueIsAdjusting())
					return;
				Location l = (Location) locationsList.getSelectedValue();
				if (l != null) {
					documentsPanel.setDocuments(App.getRepository().getDocuments(l));
				} else {
					// With no location selected, an empty iterator clears the documents table.
					documentsPanel.setDocuments(new Vector<Document>().iterator());
				}
			}
		});

		locationsList.setCellRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 5399439147493483532L;

			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				JLabel c = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				// The list model only ever holds Location objects, so the cast holds; the label
				// shows the title and the owning provider's icon.
				Location l = (Location) value;
				c.setText(l.getTitle());
				c.setIcon(l.getProvider().getProviderUI().getIcon());
				return c;
			}
		});
		// Needs addLocPopupMenu from initComponents, since each provider action is added to it.
		initAddDocumentsMenu();
		App.getRepository().addRepositoryListener(new RepositoryListener() {

			// Writing actions are turned off while a repository add or update runs and on again
			// when it finishes; tag changes leave them alone.
			public void addingFinished(int docsAdded) {
				enableWritingActions(true);
			}

			public void addingStarted() {
				enableWritingActions(false);
			}

			public void updatingFinished(int docsUpdated) {
				enableWritingActions(true);
			}

			public void updatingStarted() {
				enableWritingActions(false);
			}

			public void tagsChangingFinished() {
			}

			public void tagsChangingStarted() {
			}

		});
		// The selection listener is already registered, so selecting index 0 loads the first
		// location's documents at start.
		locationsList.setSelectedIndex(0);
		initPopup();
		initPropsPanel();
	}
	
	void initPropsPanel() {
		PropListViewer authorView = new PropListViewer(this, Property.AUTHOR,
				new ImageIcon(getClass().getResource("/com/obsarex/scan/ui/plugins/collection/icons/user.png")));
		DateViewer dateView = new DateViewer(this);
		PropListViewer langView = new PropListViewer(this, Property.LANGUAGE);
		PathViewer pathView = new PathViewer(this);
		pnpTabbedPane.addTab("Path", pathView);
		pnpTabbedPane.addTab("Author", authorView);
		pnpTabbedPane.addTab("Date", dateView);
		pnpTabbedPane.addTab("Language", langView);
	}

	/**
	 * Switches the "new location" actions of every provider together with this panel's update,
	 * remove and autotag actions, so no write can start while another is running.
	 */
	public void enableWritingActions(boolean enable) {
		// Toggles the new-location actions of every provider as well as this panel's own, so the
		// add-documents menu and popup follow the same state.
		for (Provider p : ProvidersController.getInstance().getProviders()) {
			p.getProviderUI().setActionsEnabled(enable);
		}
		updateLocationAction.setEnabled(enable);
		rescanLocationAction.setEnabled(enable);
		updateAllAction.setEnabled(enable);
		removeLocationAction.setEnabled(enable);
		autoTagLocationAction.setEnabled(enable);
	}

	public void update() {
		// setListData installs a new model and drops the selection, so the previous value is kept
		// here and chosen again after the reload.
		Object sel = locationsList.getSelectedValue();
		locationsList.setListData(App.getRepository().getLocations().toArray());
		if (sel != null) {
			// Matching uses equals on the new array; if the location is no longer present, no
			// location stays selected and the documents panel is cleared by the listener.
			locationsList.setSelectedValue(sel, true);
		}
	}

	void initPopup() {
		listPopupMenu.add(editLocationAction);
		listPopupMenu.add(removeLocationAction);
		listPopupMenu.addSeparator();
		listPopupMenu.add(autoTagLocationAction);
		listPopupMenu.addSeparator();
		listPopupMenu.add(updateLocationAction);
		listPopupMenu.add(rescanLocationAction);
		listPopupMenu.add(updateAllAction);
	}

	void initDocumentsPanel() {
		// Registers the documents table and the search field history popup under these fixed keys;
		// the created objects are not stored here.
		new DocumentsTableContext(documentsPanel.getDocumentsTable(), "collection.table");
		new TextFieldContext(documentsPanel.getSearchFieldHistoryPopup(), "collection.filter.textfield");
	}
	
	/**
	 * Overrides Component.getName so this fixed identifier is returned regardless of any setName
	 * call.
	 */
	public String getName() {
		return "COLLECTION";
	}

	public Document getSelectedDocument() {
		return documentsPanel.getSelectedDocument();
	}

	/**
	 * Builds a horizontal split: on the left a vertical split with the toolbar and location list
	 * above the property tabs, on the right the documents panel, both dividers starting at 300
	 * pixels.
	 */
	private void initComponents() {//GEN-BEGIN:initComponents
        listPopupMenu = new javax.swing.JPopupMenu();
        addLocPopupMenu = new javax.swing.JPopupMenu();
        jSplitPane1 = new javax.swing.JSplitPane();
        jPanel2 = new javax.swing.JPanel();
        jSplitPane2 = new javax.swing.JSplitPane();
        navPanel = new javax.swing.JPanel();
        toolBar = new javax.swing.JToolBar();
        addLocationB = new ToolBarButton();
        jLabel1 = new javax.swing.JLabel();
        editLocationB = new ToolBarButton();
        removeLocationB = new ToolBarButton();
        jLabel2 = new javax.swing.JLabel();
        updateLocationB = new ToolBarButton();
        updateAllB = new ToolBarButton();
        jScrollPane1 = new javax.swing.JScrollPane();
        locationsList = new javax.swing.JList();
        pnpTabbedPane = new javax.swing.JTabbedPane();
        documentsPanel = new com.obsarex.scan.ui.DocumentsPanel();

        listPopupMenu.setInvoker(locationsList);

        // The popup is shown by the add button's own handler, not by a component popup trigger.
        addLocPopupMenu.setInvoker(addLocationB);

        setLayout(new java.awt.BorderLayout());

        jSplitPane1.setBorder(null);
        jSplitPane1.setDividerLocation(300);
        jSplitPane1.setDividerSize(5);
        jPanel2.setLayout(new java.awt.BorderLayout());

        jSplitPane2.setDividerLocation(300);
        jSplitPane2.setDividerSize(7);
        jSplitPane2.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
        jSplitPane2.setOneTouchExpandable(true);
        navPanel.setLayout(new java.awt.BorderLayout());

        toolBar.setFloatable(false);
        // The add button has no Action; clicking it only toggles the provider popup below it.
        addLocationB.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/obsarex/scan/ui/plugins/collection/icons/database_add.png")));
        addLocationB.setText("");
        addLocationB.setToolTipText("Add documents...");
        addLocationB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                addLocationBActionPerformed(evt);
            }
        });

        toolBar.add(addLocationB);

        jLabel1.setText("  ");
        toolBar.add(jLabel1);

        editLocationB.setAction(editLocationAction);
        // Setting the icon and blanking the text after setAction keeps the Action's behaviour and
        // enabled state while showing an icon-only button.
        editLocationB.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/obsarex/scan/ui/plugins/collection/icons/database_edit.png")));
        editLocationB.setText("");
        editLocationB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                editLocationBActionPerformed(evt);
            }
        });

        toolBar.add(editLocationB);

        removeLocationB.setAction(removeLocationAction);
        removeLocationB.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/obsarex/scan/ui/plugins/collection/icons/database_delete.png")));
        removeLocationB.setText("");
        removeLocationB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                removeLocationBActionPerformed(evt);
            }
        });

        toolBar.add(removeLocationB);

        jLabel2.setText("  ");
        toolBar.add(jLabel2);

        updateLocationB.setAction(updateLocationAction);
        updateLocationB.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/obsarex/scan/ui/plugins/collection/icons/database_refresh.png")));
        updateLocationB.setText("");
        updateLocationB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                updateLocationBActionPerformed(evt);
            }
        });

        toolBar.add(updateLocationB);

        updateAllB.setAction(updateAllAction);
        updateAllB.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/obsarex/scan/ui/plugins/collection/icons/refresh.png")));
        updateAllB.setText("");
        updateAllB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                updateAllBActionPerformed(evt);
            }
        });

        toolBar.add(updateAllB);

        navPanel.add(toolBar, java.awt.BorderLayout.NORTH);

        // Right-clicking a location opens the popup built in initPopup with the same shared
        // actions.
        locationsList.setComponentPopupMenu(listPopupMenu);
        locationsList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        locationsList.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                locationsListMouseClicked(evt);
            }
        });

        jScrollPane1.setViewportView(locationsList);

        navPanel.add(jScrollPane1, java.awt.BorderLayout.CENTER);

        jSplitPane2.setLeftComponent(navPanel);

        jSplitPane2.setRightComponent(pnpTabbedPane);

        jPanel2.add(jSplitPane2, java.awt.BorderLayout.CENTER);

        jSplitPane1.setLeftComponent(jPanel2);

        jSplitPane1.setRightComponent(documentsPanel);

        add(jSplitPane1, java.awt.BorderLayout.CENTER);

    }//GEN-END:initComponents

	private void updateLocationBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_updateLocationBActionPerformed
	}//GEN-LAST:event_updateLocationBActionPerformed

	private void updateAllBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_updateAllBActionPerformed
	}//GEN-LAST:event_updateAllBActionPerformed

	private void removeLocationBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_removeLocationBActionPerformed
	}//GEN-LAST:event_removeLocationBActionPerformed

	private void editLocationBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_editLocationBActionPerformed
	}//GEN-LAST:event_editLocationBActionPerformed

    private void locationsListMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_locationsListMouseClicked
	   // A double click opens the selected location's editor; the null event is passed through to
	   // the provider's edit action.
	   if(evt.getClickCount() == 2){
		   editLocationAction.actionPerformed(null);
	   }
    }//GEN-LAST:event_locationsListMouseClicked

    private void addLocationBActionPerformed(ActionEvent evt) {//GEN-FIRST:event_addLocationBActionPerformed
    	// Places the popup at the button's left edge just below it in screen coordinates; for a
    	// button at screen (100, 40) that is 30 high, the popup opens at (100, 70).
    	addLocPopupMenu.setLocation(addLocationB.getLocationOnScreen().x,
				addLocationB.getLocationOnScreen().y + addLocationB.getHeight());
		// Each click flips visibility, so a second click closes an open popup.
		addLocPopupMenu.setVisible(!addLocPopupMenu.isVisible());
	}//GEN-LAST:event_addLocationBActionPerformed

	public Document[] getSelectedDocuments() {
		return documentsPanel.getSelectedDocuments();
	}

	public boolean isMultipleDocumentsSelected() {
		return documentsPanel.isMultipleDocumentsSelected();
	}

	public JMenu getDocumentMenu() {
		return documentsPanel.getDocumentMenu();
	}

	public JMenu getSelectMenu() {
		return documentsPanel.getSelectMenu();
	}

	public JMenu getViewMenu() {
		return documentsPanel.getViewMenu();
	}

	/**
	 * Called by the plugin on select and unselect; update-all and autotag are not affected here,
	 * and edit is the only one not also toggled by enableWritingActions.
	 */
	public void enableCollectionActions(boolean enabled) {
		editLocationAction.setEnabled(enabled);
		updateLocationAction.setEnabled(enabled);
		rescanLocationAction.setEnabled(enabled);
		removeLocationAction.setEnabled(enabled);
	}

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private JPopupMenu listPopupMenu;
	private ToolBarButton addLocationB;
	public DocumentsPanel documentsPanel;
	private ToolBarButton editLocationB;
	private JLabel jLabel1;
	private JLabel jLabel2;
	private JPanel jPanel2;
	private JScrollPane jScrollPane1;
	private JSplitPane jSplitPane1;
	private JSplitPane jSplitPane2;
	private JPanel navPanel;
	private JList locationsList;
	private JTabbedPane pnpTabbedPane;
	private ToolBarButton removeLocationB;
	private JToolBar toolBar;
	private ToolBarButton updateAllB;
	private ToolBarButton updateLocationB;
	// End of variables declaration//GEN-END:variables

	private void initAddDocumentsMenu() {
		// Each provider's new-location Action instance goes into both this menu and the toolbar
		// popup, so both show the same enabled state.
		addDocumentsMenu = new JMenu();
		for (Provider p : ProvidersController.getInstance().getProviders()) {
			addDocumentsMenu.add(p.getProviderUI().getNewLocationAction());
			addLocPopupMenu.add(p.getProviderUI().getNewLocationAction());
		}
		addDocumentsMenu.setText("Add documents");
		// A relative resource name resolves against this class's package.
		addDocumentsMenu.setIcon(new ImageIcon(getClass().getResource("icons/database_add0.png")));
	}

	/**
	 * Built in initAddDocumentsMenu and read by the plugin to add it to its Collection menu.
	 */
	public JMenu addDocumentsMenu;

	public Action editLocationAction = new App.AppAction("Edit location", new ImageIcon(
			getClass().getResource("icons/database_edit.png")), false) {
		private static final long serialVersionUID = -1682351331281369046L;

		public void actionPerformed(ActionEvent e) {
			if (locationsList.getSelectedValue() == null)
				return;
			// Editing is delegated to the provider that owns the location, running on the calling
			// thread.
			Location l = (Location) locationsList.getSelectedValue();
			Action editAction = l.getProvider().getProviderUI().getEditLocationAction(l);
			editAction.actionPerformed(e);
			// Repaints so a changed title or icon appears without reloading the list.
			locationsList.repaint();
		}
	};

	public Action updateLocationAction = new App.AppAction("Update location", new ImageIcon(
			getClass().getResource("icons/database_refresh.png")), KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), false) {
		private static final long serialVersionUID = 4954297707301196244L;

		public void actionPerformed(ActionEvent e) {
			if (locationsList.getSelectedValue() == null)
				return;
			// The location is captured before the thread starts, so a later change of selection
			// does not affect which location is updated.
			final Location l = (Location) locationsList.getSelectedValue();
			// Runs off the event thread so the interface stays responsive; the repository listener
			// disables writing actions until the update finishes.
			Thread t = new Thread() {

				public void run() {
					App.getRepository().updateLocation(l);
				}
			};
			t.start();
		}
	};

	public Action updateAllAction = new App.AppAction("Update all", new ImageIcon(
			getClass().getResource("icons/refresh.png")), KeyStroke.getKeyStroke(KeyEvent.VK_F5,
			KeyEvent.CTRL_MASK), true) {
		private static final long serialVersionUID = 8456396961136315678L;

		public void actionPerformed(ActionEvent e) {
			// Bound to Ctrl+F5 and needs no selection; it runs the repository update of all
			// locations on a new thread.
			Thread t = new Thread() {

				public void run() {
					App.getRepository().updateLocations();
				}
			};
			t.start();
		}
	};

	public Action rescanLocationAction = new App.AppAction("Rescan location", new ImageIcon(
			getClass().getResource("icons/database_gear.png")), false) {
		private static final long serialVersionUID = 2942214860658187307L;

		public void actionPerformed(ActionEvent e) {
			if (locationsList.getSelectedValue() == null)
				return;
			final Location l = (Location) locationsList.getSelectedValue();
			Thread t = new Thread() {

				public void run() {
					// Same as the update action except that it passes true as the second argument
					// to updateLocation.
					App.getRepository().updateLocation(l, true);
				}
			};
			t.start();
		}
	};

	public Action removeLocationAction = new App.AppAction("Remove location", new ImageIcon(
			getClass().getResource("icons/database_delete.png")), false) {
		private static final long serialVersionUID = 2942214860658187307L;

		public void actionPerformed(ActionEvent e) {
			if (locationsList.getSelectedValue() == null)
				return;
			Location l = (Location) locationsList.getSelectedValue();
			// Any answer other than YES, including closing the dialog, leaves the location in
			// place.
			if (JOptionPane
					.showConfirmDialog(App.getInstance(),
							"Do you really want to remove this location from the repository?\nIt will not touch any files in your system.",
							"Remove location", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
				return;
			App.getRepository().removeLocation(l);
			// update reloads the list without the removed location, then index 0 is selected so
			// the first remaining location's documents are shown.
			update();
			locationsList.setSelectedIndex(0);
		}
	};

	public Action autoTagLocationAction = new App.AppAction("Autotag location...", new ImageIcon(getClass().getResource(
			"/com/obsarex/scan/ui/resources/icons/tag_blue_add.png")), true) {

		private static final long serialVersionUID = -6845456600650510357L;

		public void actionPerformed(ActionEvent e) {
			if (locationsList.getSelectedValue() == null)
				return;
			Location l = (Location) locationsList.getSelectedValue();
			// A final copy so the anonymous background task can capture the location.
			final Location l2 = l;
			AutoTaggingDialog dlg = new AutoTaggingDialog(App.getInstance());
			dlg.setTitle("Autotag " + l.getTitle() + " location");
			dlg.setVisible(true);
			// CANCELLED is read from this dialog instance once setVisible returns; when it is set,
			// nothing is tagged.
			if (dlg.CANCELLED)
				return;
			final AutoTagOptions opts = dlg.getAutoTagOptions();
			App.getInstance().new BackgroundThread("Autotagging documents...") {

				public void todo() {
					App.getRepository().autoTag(App.getRepository().getDocuments(l2), opts);
					App.getInstance().refresh();
				}
			};
		}
	};
}
