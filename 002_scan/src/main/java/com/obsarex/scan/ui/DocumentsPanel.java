/*
 * Shows a set of documents in a table with a toolbar, a popup menu and three menus for the host
 * window, and turns user input into actions that open, tag, edit or find documents similar to the
 * selected ones. The filter search field narrows the shown list to the documents that a repository
 * query also returns. While a filter is active, the unfiltered list is held in docsCopy so that
 * clearing the filter can restore it. Selection changes decide which actions are enabled, and a
 * single selection rebuilds the "open with" submenu from the runners registered for that
 * document's mime type. Tag and property changes are written through App background threads.
 */
package com.obsarex.scan.ui;

import com.obsarex.scan.Document;
import com.obsarex.scan.util.AutoTagOptions;
import com.obsarex.scan.util.Config;
import com.obsarex.scan.util.NativeRunner;
import com.obsarex.scan.util.ProgramManager;
import com.obsarex.scan.util.Runner;
import com.obsarex.scan.util.TermVector;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class DocumentsPanel extends JPanel implements DocumentSelector {

	private static final long serialVersionUID = 6820768173265399352L;

	/**
	 * Instance field initializers run before this body, so the action fields and menus already
	 * exist when initComponents attaches the actions to buttons. initMenus must follow
	 * initComponents because it reads the view, column and sort menus of the documentsTable
	 * created there.
	 */
	public DocumentsPanel() {
		initComponents();
		initMenus();

		documentsTable.addKeyListener(new KeyListener(){
			public void keyTyped(KeyEvent e) {}
			public void keyPressed(KeyEvent e) {
				// Enter opens the selected document only when no cell is being edited, so the
				// Enter that ends a cell edit does not also open the document.
				if (e.getKeyCode()==KeyEvent.VK_ENTER && documentsTable.getEditingRow()<0)
					openDocumentAction.actionPerformed(null);
			}
			public void keyReleased(KeyEvent e) {}
		});

		documentsTable.addMouseListener(new MouseListener() {
			// The start value of -100 matches no real cell, so the first single click can never
			// start an edit.
			int selRow = -100, selCol = -100;
			long t = 0;
			public void mouseClicked(MouseEvent e) {
				// A double click opens the document instead of editing a cell.
				if (e.getClickCount() == 2)
					openDocumentAction.actionPerformed(null);
				else
				if (documentsTable.getSelectedRow()>-1) {
					// A second single click on the same cell starts in-place editing only if more
					// than 500 ms have passed since the previous click. For example, clicks on
					// cell (3,1) at t=1000 and t=1700 differ by 700, so editing starts. A second
					// click at t=1300 differs by only 300, so it does not.
					if (selRow==documentsTable.getSelectedRow() && selCol==documentsTable.getSelectedColumn() &&
							System.currentTimeMillis()-t>500)
						documentsTable.editCellAt(selRow, selCol);
					// Every single click with a selection records its cell and time, so the next
					// click is compared against this one.
					selRow = documentsTable.getSelectedRow();
					selCol = documentsTable.getSelectedColumn();
					t = System.currentTimeMillis();
				}
			}

			public void mousePressed(MouseEvent e) {}
			public void mouseReleased(MouseEvent e) {}
			public void mouseEntered(MouseEvent e) {}
			public void mouseExited(MouseEvent e) {}
		});

		documentsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Events sent while a selection drag is still under way are skipped, so the
				// actions are updated once, when the selection is final.
				if (e.getValueIsAdjusting())
					return;
				// With several rows selected, everything is disabled first and then only
				// autotagging and tag editing are turned back on. Those two actions work on
				// getSelectedDocuments, while the other actions use a single document.
				if (isMultipleDocumentsSelected()) {
					enableDocumentActions(false);
					autoTaggingAction.setEnabled(true);
					editTagsAction.setEnabled(true);
				} else {
					// One selected row enables all document actions, which also rebuilds the
					// open-with submenu. An empty selection disables them all.
					enableDocumentActions(!documentsTable.getSelectionModel().isSelectionEmpty());
				}
			}
		});
		
		// view modes: 0 = details, 1 = list
		documentsTable.addPropertyChangeListener("VIEW_MODE", new PropertyChangeListener(){
			public void propertyChange(PropertyChangeEvent evt) {
				int mode = (Integer) evt.getNewValue();
				// The painted border marks which of the two view buttons matches the current mode.
				viewDetailsB.setBorderPainted(mode==documentsTable.TABLE_VIEW);
				viewListB.setBorderPainted(mode==documentsTable.LIST_VIEW);
			}
		});

		viewDetailsB.setHoverEnabled(false);
		viewListB.setHoverEnabled(false);
		// The listener above reacts only to later changes, so the starting border state is set
		// here from the table's current viewMode.
		viewDetailsB.setBorderPainted(documentsTable.viewMode==documentsTable.TABLE_VIEW);
		viewListB.setBorderPainted(documentsTable.viewMode==documentsTable.LIST_VIEW);
		
		searchFieldPanel.setContextId("filter.search.properties");
		ContextManager.getInstance().initContext(searchFieldPanel);
		// A non-empty query string starts a filter. An empty one is ignored here, and the clear
		// button restores the list instead.
		searchFieldPanel.addPropertyChangeListener("querystring", new PropertyChangeListener(){
			public void propertyChange(PropertyChangeEvent evt) {
				String s = evt.getNewValue().toString();
				if (s.length()>0)
					doFilterSearch(s);
			}
		});
	}
	
	
	public DocumentsTable getDocumentsTable() {
		return documentsTable;
	}
	
	public TextFieldHistoryPopup getSearchFieldHistoryPopup() {
		return searchFieldPanel.getSearchFieldHistoryPopup();
	}

	/**
	 * Unfiltered snapshot of the documents while a filter is applied. It is null when no filter is
	 * active.
	 */
	ArrayList<Document> docsCopy = null;
	
	/**
	 * The list currently shown in the table. While filtering, it is a filtered copy rather than
	 * the caller's list.
	 */
	List<Document> _docs = null;
	public Collection<Document> getDocuments() {
		return _docs;
	}

	/**
	 * The identity check keeps docsCopy when doFilterSearch passes _docs itself. Any other list
	 * object, even one with equal contents, discards the snapshot.
	 */
	public void setDocuments(List<Document> docs) {
		// A list from elsewhere than the filter is a new unfiltered set.
		if (docs != _docs) docsCopy = null;
		this._docs = docs;
		documentsTable.setDocuments(docs);
		// The count is that of the shown list, so it drops when a filter applies.
		statusBarLabel.setText(docs.size()+" documents");
	}
	
	public void setDocuments(Collection<Document> docs) {
		// The argument must actually be a List, since the cast fails for any other Collection.
		setDocuments((List<Document>) docs);
	}
	
	/**
	 * Drains the iterator into a new list under a wait cursor. Because the list is a new object,
	 * any filter snapshot is dropped.
	 */
	public void setDocuments(Iterator<Document> i) {
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		ArrayList<Document> docs = new ArrayList<Document>();
		for (Iterator<Document> ii=i; ii.hasNext();)
			docs.add(ii.next());
		setDocuments(docs);
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}
	
	/**
	 * These menus are built once, and the host window gets them through the getters below.
	 */
	JMenu docMenu = new JMenu("Document");
	JMenu selectMenu = new JMenu("Select");
	JMenu viewMenu = new JMenu("View");
	JMenu openWithMenu = new JMenu("Open document with");
	/**
	 * The same Action objects back the popup, the Document menu and the toolbar buttons, so
	 * enabling or disabling an action changes all of its entries together.
	 */
	private void initMenus() {
		docsPopupMenu.add(openDocumentAction);
		docsPopupMenu.addSeparator();
		docsPopupMenu.add(findSimilarDocumentsAction);
		docsPopupMenu.addSeparator();
		docsPopupMenu.add(autoTaggingAction);
		docsPopupMenu.add(editTagsAction);
		docsPopupMenu.add(editDocumentPropertiesAction);
		
		docMenu.add(openDocumentAction);
		// The open-with submenu appears only in the Document menu, not in the popup menu.
		docMenu.add(openWithMenu);
		docMenu.addSeparator();
		docMenu.add(findSimilarDocumentsAction);
		docMenu.addSeparator();
		docMenu.add(autoTaggingAction);
		docMenu.add(editTagsAction);
		docMenu.add(editDocumentPropertiesAction);
		docMenu.setMnemonic('d');
		
		selectMenu.setMnemonic('s');
		selectMenu.add(selectAllAction);
		selectMenu.add(selectNoneAction);
		
		viewMenu.setMnemonic('v');
		// These submenus belong to documentsTable, so they change when the table changes its view,
		// columns or sort.
		viewMenu.add(documentsTable.viewModeMenu);
		viewMenu.add(documentsTable.columnsMenu);
		viewMenu.add(documentsTable.sortMenu);
	}
	
	public JMenu getDocumentMenu() {
		return docMenu;
	}
	
	public JMenu getSelectMenu() {
		return selectMenu;
	}
	
	public JMenu getViewMenu() {
		return viewMenu;
	}
	
	
	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {//GEN-BEGIN:initComponents
		jLabel1 = new javax.swing.JLabel();
		docsPopupMenu = new javax.swing.JPopupMenu();
		toolBar = new javax.swing.JToolBar();
		jPanel1 = new javax.swing.JPanel();
		openB = new ToolBarButton();
		findSimilarDocsB = new ToolBarButton();
		autotagB = new ToolBarButton();
		tagsB = new ToolBarButton();
		propsB = new ToolBarButton();
		jPanel3 = new javax.swing.JPanel();
		viewDetailsB = new ToolBarButton();
		viewListB = new ToolBarButton();
		jPanel2 = new javax.swing.JPanel();
		clearB = new ToolBarButton();
		searchFieldPanel = new SearchFieldPanel();
		scrollPane = new javax.swing.JScrollPane();
		documentsTable = new DocumentsTable();
		statusBar = new javax.swing.JPanel();
		statusBarLabel = new javax.swing.JLabel();

		jLabel1.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		jLabel1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/obsarex/scan/ui/resources/icons/indicator.white.gif"))); // NOI18N

		setLayout(new java.awt.BorderLayout());

		setBackground(new java.awt.Color(255, 255, 255));

		toolBar.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 5, 1, 1));
		toolBar.setFloatable(false);
		toolBar.setRollover(true);
		toolBar.setAlignmentY(0.5F);
		toolBar.setMargin(new java.awt.Insets(10, 10, 10, 10));
		toolBar.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, 30));
		toolBar.setMinimumSize(new java.awt.Dimension(286, 30));
		toolBar.setPreferredSize(new java.awt.Dimension(1000, 30));

		jPanel1.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 0));
		jPanel1.setMaximumSize(new java.awt.Dimension(35, 25));
		jPanel1.setMinimumSize(new java.awt.Dimension(35, 25));
		jPanel1.setOpaque(false);
		jPanel1.setPreferredSize(new java.awt.Dimension(35, 25));

		// The open button sits in its own fixed 35x25 panel inside the toolbar.
		openB.setAction(openDocumentAction);
		jPanel1.add(openB);

		toolBar.add(jPanel1);

		findSimilarDocsB.setAction(findSimilarDocumentsAction);
		toolBar.add(findSimilarDocsB);

		autotagB.setAction(autoTaggingAction);
		toolBar.add(autotagB);

		tagsB.setAction(editTagsAction);
		toolBar.add(tagsB);

		propsB.setAction(editDocumentPropertiesAction);
		toolBar.add(propsB);

		jPanel3.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 0, 0));
		jPanel3.setMaximumSize(new java.awt.Dimension(60, 25));
		jPanel3.setOpaque(false);
		jPanel3.setPreferredSize(new java.awt.Dimension(60, 25));

		// The lowered bevel is shown or hidden through setBorderPainted to mark the active view
		// mode.
		viewDetailsB.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
		viewDetailsB.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/obsarex/scan/ui/resources/icons/application_view_columns.png"))); // NOI18N
		viewDetailsB.setRolloverEnabled(false);
		viewDetailsB.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				viewDetailsBActionPerformed(evt);
			}
		});
		jPanel3.add(viewDetailsB);

		viewListB.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
		viewListB.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/obsarex/scan/ui/resources/icons/application_view_list.png"))); // NOI18N
		viewListB.setRolloverEnabled(false);
		viewListB.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				viewListBActionPerformed(evt);
			}
		});
		jPanel3.add(viewListB);

		toolBar.add(jPanel3);

		jPanel2.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 0, 0));
		jPanel2.setOpaque(false);

		clearB.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/obsarex/scan/ui/resources/icons/clear.png"))); // NOI18N
		// The clear button stays disabled until a filter has been applied, and doFilterSearch
		// toggles it.
		clearB.setEnabled(false);
		clearB.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				clearBActionPerformed(evt);
			}
		});
		jPanel2.add(clearB);

		jPanel2.add(searchFieldPanel);

		toolBar.add(jPanel2);

		add(toolBar, java.awt.BorderLayout.NORTH);

		// The popup menu opens over the table and holds the same actions as the Document menu.
		documentsTable.setComponentPopupMenu(docsPopupMenu);
		scrollPane.setViewportView(documentsTable);

		add(scrollPane, java.awt.BorderLayout.CENTER);

		statusBar.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 2, 2));

		statusBarLabel.setFont(new java.awt.Font("Dialog", 0, 11));
		statusBarLabel.setText("0 documents");
		statusBar.add(statusBarLabel);

		add(statusBar, java.awt.BorderLayout.SOUTH);

	}//GEN-END:initComponents

	private void viewListBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_viewListBActionPerformed
		documentsTable.setViewMode(documentsTable.LIST_VIEW);
	}//GEN-LAST:event_viewListBActionPerformed

	private void viewDetailsBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_viewDetailsBActionPerformed
		documentsTable.setViewMode(documentsTable.TABLE_VIEW);
	}//GEN-LAST:event_viewDetailsBActionPerformed

	private void clearBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_clearBActionPerformed
		// Empties the field, then an empty query restores the unfiltered list and disables this
		// button.
		searchFieldPanel.searchField.setText("");
		doFilterSearch("");
	}//GEN-LAST:event_clearBActionPerformed

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.JLabel jLabel1;
	private javax.swing.JPanel jPanel1;
	private javax.swing.JPanel jPanel2;
	private javax.swing.JPopupMenu docsPopupMenu;
	private DocumentsTable documentsTable;
	private javax.swing.JToolBar toolBar;
	private ToolBarButton autotagB;
	private ToolBarButton clearB;
	private ToolBarButton findSimilarDocsB;
	private ToolBarButton openB;
	private ToolBarButton propsB;
	private javax.swing.JScrollPane scrollPane;
	private SearchFieldPanel searchFieldPanel;
	private javax.swing.JPanel statusBar;
	private javax.swing.JLabel statusBarLabel;
	private ToolBarButton tagsB;
	private ToolBarButton viewDetailsB;
	private ToolBarButton viewListB;
	private javax.swing.JPanel jPanel3;
	// End of variables declaration//GEN-END:variables
	private void doFilterSearch(String query) {
		// An empty query ends filtering. The snapshot is shown again and then dropped, and the
		// order matters: setDocuments(docsCopy) passes a different object than _docs, which
		// already clears docsCopy. With no active filter, nothing changes.
		if (query.length()==0) {
			if (docsCopy!=null) {
				setDocuments(docsCopy);
				docsCopy = null;
				clearB.setEnabled(false);
			}
			return;
		}
		// With no documents loaded, there is nothing to filter.
		if (_docs==null)
			return;
		// The first filter takes a snapshot of the shown list. Each later filter starts again from
		// that snapshot, so queries do not narrow each other. For example, with 10 documents,
		// query "a" matching 4 shows 4 and the snapshot keeps 10. Query "b" then filters those
		// same 10 again, not the 4.
		if (docsCopy==null)
			docsCopy = new ArrayList<Document>(_docs);
		else
			_docs = new ArrayList<Document>(docsCopy);
		ArrayList<Document> ds = new ArrayList<Document>();
		// The query runs over the whole repository, and the results only serve as a membership set
		// for the intersection below.
		for (Iterator<Document> i=App.getRepository().query(query); i.hasNext();)
			ds.add(i.next());
		
		// Keeps the shown documents in their existing order that also appear in the query results.
		// Matching relies on Document equality.
		_docs.retainAll(ds);
		// Passing _docs itself keeps the snapshot, because setDocuments drops docsCopy only for a
		// different list object.
		setDocuments(_docs);
		clearB.setEnabled(true);
	}
	


	// DocumentSelector interface implementation
	public Document[] getSelectedDocuments() {
		// The DocumentSelector methods pass straight through to the table's selection.
		return documentsTable.getSelectedDocuments();
	}
	
	public Document getSelectedDocument() {
		return documentsTable.getSelectedDocument();
	}

	public boolean isMultipleDocumentsSelected() {
		return documentsTable.isMultipleDocumentsSelected();
	}
	
	/**
	 * Sets every document action and the open-with submenu to the same state. The submenu is
	 * rebuilt only when enabling, since disabled items need no current runners.
	 */
	public void enableDocumentActions(boolean yes) {
		openDocumentAction.setEnabled(yes);
		openWithMenu.setEnabled(yes);
		openDocumentWithAction.setEnabled(yes);
		findSimilarDocumentsAction.setEnabled(yes);
		autoTaggingAction.setEnabled(yes);
		editTagsAction.setEnabled(yes);
		editDocumentPropertiesAction.setEnabled(yes);
		if (yes)
			initOpenWithMenu();
	}

	/**
	 * Rebuilds the open-with submenu for the single selected document. With no selection it
	 * returns early and leaves the old items in place.
	 */
	void initOpenWithMenu() {		
		final Document d = documentsTable.getSelectedDocument();
		if (d==null) return;
		// Old items are removed first, so each selection change does not append another set of
		// runners.
		openWithMenu.removeAll();
		for (Runner r: ProgramManager.getInstance().getRunners(d.getMimeTypeId())) {
			final Runner runner = r;
			// One item per runner registered for the document's mime type. A run failure is logged
			// and shown nowhere else.
			openWithMenu.add(new App.AppAction(runner.toString(), null, true) {
				public void actionPerformed(ActionEvent ev) {
					try {
						runner.run(d);
					} catch (Exception ex) {
						Config.getLogger().severe("Failed to open "+d+"!\n"+ex.getMessage());
						ex.printStackTrace();
					}
				}
			});
		}
		// The separator is added only when runner items exist above it, and the "Select
		// program..." item always ends the submenu.
		if (openWithMenu.getItemCount()>0)
			openWithMenu.addSeparator();
		openWithMenu.add(openDocumentWithAction);
	}
	
	// ACTIONS
	public Action openDocumentAction = new App.AppAction("Open document", 
			new ImageIcon(getClass().getResource("/com/obsarex/scan/ui/resources/icons/apply.png")), 
			KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0), false) {
		private static final long serialVersionUID = 4385901823763995790L;

		// Opens the single selected document with its registered program. As long as
		// ProgramManager.run reports failure, the user is asked for a program. Each chosen program
		// is registered for the mime type and tried. A success is saved, and a failure unregisters
		// that program and asks again, until an open succeeds or the dialog is cancelled.
		public void actionPerformed(ActionEvent ev) {
			Document d = getSelectedDocument();
			if (d==null) return;
			Runner r = null;
			try {
				boolean ok = ProgramManager.getInstance().run(d);
				while (!ok) {
					ProgramSelectDialog dlg = new ProgramSelectDialog(App.getInstance());
					dlg.setTitle("Select program to open document");
					// Here the "default" box starts checked, so a program picked after a failed
					// open becomes the default unless the user unticks it.
					dlg.defaultCB.setSelected(true);
					dlg.setVisible(true);
					if (dlg.CANCELLED) return;
					r = new NativeRunner(dlg.getProgramFilePath(), dlg.getOptions());
					ProgramManager.getInstance().addRunner(d.getMimeTypeId(), r, dlg.isDefault());
					ok = ProgramManager.getInstance().run(d);
					if (ok)					
						ProgramManager.getInstance().save();
					else
						ProgramManager.getInstance().removeRunner(d.getMimeTypeId(), r);
				}
			} catch (Exception e) {
				// r is null if the first run throws, or otherwise the last program the user chose.
				Config.getLogger().severe("Failed to open "+d+"\n"+
						"with application "+r+"\n"+e.getMessage());
				e.printStackTrace();
			}
		}
	};
	
	public Action openDocumentWithAction = new App.AppAction("Select program...", null, 
			KeyStroke.getKeyStroke(KeyEvent.VK_F4, KeyEvent.CTRL_MASK), false) {
		private static final long serialVersionUID = -5213152785322391206L;

		// Always asks for a program, even when one is registered, and runs the chosen runner
		// directly instead of through ProgramManager.run. The same register, run, then
		// save-or-unregister loop repeats until a run succeeds or the dialog is cancelled.
		public void actionPerformed(ActionEvent ev) {
			Document d = getSelectedDocument();
			if (d==null) return;
			Runner r = null;
			boolean ok=false;
			while (!ok) {
				ProgramSelectDialog dlg = new ProgramSelectDialog(App.getInstance());
				dlg.setTitle("Select program to open document");
				dlg.setVisible(true);
				if (dlg.CANCELLED) return;
				r = new NativeRunner(dlg.getProgramFilePath(), dlg.getOptions());
				ProgramManager.getInstance().addRunner(d.getMimeTypeId(), r, dlg.isDefault());
				try {					
					// save is reached only if run returns without throwing, so a failing program
					// is never persisted.
					r.run(d);
					ProgramManager.getInstance().save();
					ok = true;
				} catch (Exception e) {
					Config.getLogger().severe("Failed to open "+d+"\n"+
							"with application "+r+"\n"+e.getMessage());
					e.printStackTrace();
					ProgramManager.getInstance().removeRunner(d.getMimeTypeId(), r);
					ok = false;
				}
			}
		}
	};
	
	public Action findSimilarDocumentsAction = new App.AppAction("Find similar documents...", 
			new ImageIcon(getClass().getResource("/com/obsarex/scan/ui/resources/icons/page_find.png")), 
			false) {
		private static final long serialVersionUID = 5105765847451661278L;

		public void actionPerformed(ActionEvent e) {
			// Works on the single selected document, since multiple selection disables this
			// action.
			Document d = getSelectedDocument();
			SimilarDocumentsDialog dlg = new SimilarDocumentsDialog(App.getInstance(), d);
			dlg.setVisible(true);
		}
	};
	
	public Action autoTaggingAction = new App.AppAction("Autotagging...", 
			new ImageIcon(getClass().getResource("/com/obsarex/scan/ui/resources/icons/tag_blue_add.png")), 
			false) {
		private static final long serialVersionUID = 4117579889113862008L;

		public void actionPerformed(ActionEvent e) {
			// The selection is captured once and stays final, so the background work uses the
			// documents selected when the dialog opened, even if the selection changes meanwhile.
			final Document[] docs = getSelectedDocuments();
			AutoTaggingDialog dlg = new AutoTaggingDialog(App.getInstance());
			dlg.setTitle("Autotag "+docs.length+" documents");
			dlg.setVisible(true);
			if (dlg.CANCELLED) return;
			final AutoTagOptions opts = dlg.getAutoTagOptions();
			App.getInstance().new BackgroundThread("Autotagging documents...") {
				public void todo() {
					// The list is refreshed after autotagging, inside the same background task, so
					// the table shows the new tags.
					App.getRepository().autoTag(Arrays.asList(docs).iterator(), opts);
					App.getInstance().refresh();
				}
			};
		}
	};
	
	public Action editTagsAction = new App.AppAction("Edit document tags...",
			new ImageIcon(getClass().getResource("/com/obsarex/scan/ui/resources/icons/tag_blue_edit.png")),
			KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), false) {
		private static final long serialVersionUID = -6062980989084454251L;

		public void actionPerformed(ActionEvent e) {
			// With several documents, the dialog starts from their combined term vector, and the
			// tags the user chooses are then set on all of them in one repository call.
			if (isMultipleDocumentsSelected()) {
				final Document[] docs = getSelectedDocuments();
				TermVector all = App.getRepository().getGroupTermVector(docs);
				final DocumentTagsDialog dlg = new DocumentTagsDialog(App.getInstance(), all, null);
				dlg.setTitle("Edit tags for "+docs.length+" documents");
				dlg.setVisible(true);
				if (dlg.CANCELLED) return;
				App.getInstance().new BackgroundThread("Update "+docs.length+" documents...") {
					public void todo() {
						App.getRepository().setTags(Arrays.asList(docs), dlg.getSelectedTags());
					}
				};
			} else {
				final Document d = getSelectedDocument();
				// With one document, the dialog is built from that document, and its chosen tags
				// are written by the document itself in the background.
				final DocumentTagsDialog dlg = new DocumentTagsDialog(App.getInstance(), d);
				dlg.setTitle("Edit tags: "+d.getTitle());
				dlg.setVisible(true);
				if (dlg.CANCELLED) return;
				App.getInstance().new BackgroundThread("Update document...") {
					public void todo() {
						d.setTags(dlg.getSelectedTags());
					}
				};
			}
		}
	};
	
	public Action editDocumentPropertiesAction = new App.AppAction("Edit document properties...", 
			new ImageIcon(getClass().getResource("/com/obsarex/scan/ui/resources/icons/page_white_edit.png")),
			KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), false) {
		private static final long serialVersionUID = -5784325096427522852L;

		public void actionPerformed(ActionEvent e) {
			final Document d = getSelectedDocument();
			DocumentDialog dlg = new DocumentDialog(App.getInstance(), d);
			dlg.setTitle("Properties: "+d.getTitle());
			dlg.setVisible(true);
			if (dlg.CANCELLED) return;
			// Title and description change on the document immediately, in the calling thread.
			// Only the commit and the repaint run in the background task.
			d.setTitle(dlg.getTitleValue());
			d.setDescription(dlg.getDescriptionValue());
			App.getInstance().new BackgroundThread("Update document...") {
				public void todo() {
					d.commit();
					updateUI();
				}
			};
		}
	};


	public Action selectAllAction = new App.AppAction("Select all", null,
			KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.CTRL_MASK), true) {
		private static final long serialVersionUID = -7799827055536968735L;

		public void actionPerformed(ActionEvent e) {
			// Selecting every row goes through the selection listener, so only the multi-document
			// actions stay enabled.
			documentsTable.selectAll();
		}
	};
	
	public Action selectNoneAction = new App.AppAction("Select none", null,
			KeyStroke.getKeyStroke(KeyEvent.VK_D, KeyEvent.CTRL_MASK), true) {
		private static final long serialVersionUID = -4333631370250184039L;

		public void actionPerformed(ActionEvent e) {
			// Clearing the selection goes through the selection listener and disables all document
			// actions.
			documentsTable.getSelectionModel().clearSelection();
		}
	};
	
}
