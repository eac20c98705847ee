/*
 * A Swing panel that shows a list of documents in a table, with a toolbar, a filter search field
 * and a status bar, and offers document actions through a popup menu and through Document, Select
 * and View menus that a host can fetch. The constructor builds the components and then wires
 * listeners. Enter and double-click run the open action. Selection changes enable or disable the
 * actions. The table's view mode is mirrored on the two view buttons. All list changes in this
 * class go through setDocuments(List), and doFilterSearch narrows the shown list while docsCopy
 * keeps the unfiltered list, so clearing the filter restores it. Editing actions show a modal
 * dialog on the event thread and then do their commits inside App background threads.
 */
package com.obsarex.scan.ui;

import com.obsarex.scan.Document;
import com.obsarex.scan.Property;
import com.obsarex.scan.export.rdf.RDFXMLSerializer;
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
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.KeyStroke;
import javax.swing.border.BevelBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

/**
 * Displays a series of documents.
 * 
 */
public class DocumentsPanel extends javax.swing.JPanel implements DocumentSelector {

	private static final long serialVersionUID = 6820768173265399352L;

	/** Creates new form DocumentsPanel */
	public DocumentsPanel() {
		// The action fields are instance initializers, so they already exist when initComponents
		// binds them to buttons; initComponents must run before initMenus and the listeners below,
		// because those use the table and buttons it creates.
		initComponents();
		initMenus();
		documentsTable.addKeyListener(new KeyListener() {

			public void keyTyped(KeyEvent e) {
			}

			public void keyPressed(KeyEvent e) {
				// Only a bare Enter opens the document, and only while no cell is being edited, so
				// Enter can still finish an in-place edit; Enter with modifiers is left alone
				// here.
				if (e.getKeyCode() == KeyEvent.VK_ENTER &&
						e.getModifiers() == 0 &&
						documentsTable.getEditingRow() < 0) {
					openDocumentAction.actionPerformed(null);
				}

			}

			public void keyReleased(KeyEvent e) {
			}
		});

		documentsTable.addMouseListener(new MouseListener() {
			// Last clicked cell and click time, used to start editing on a slow second click; -100
			// makes sure the first click never matches a real cell.
			int selRow = -100, selCol = -100;
			long t = 0;

			public void mouseClicked(MouseEvent e) {
				// A true double click opens the document. Otherwise a second single click on the
				// same cell more than 500 ms after the first starts editing: a click at 0 ms and
				// another at 800 ms edits, but one at 300 ms does not.
				if (e.getClickCount() == 2) {
					openDocumentAction.actionPerformed(null);
				} else if (documentsTable.getSelectedRow() > -1) {
					if (selRow == documentsTable.getSelectedRow() &&
							selCol == documentsTable.getSelectedColumn() &&
							System.currentTimeMillis() - t > 500) { // 1/2 sec
																	// inbetween
																	// the 2
																	// clicks
						documentsTable.editCellAt(selRow, selCol);
					}

					// The cell and time are recorded on every single click, whether or not editing
					// started, so each click is measured against the one before it.
					selRow = documentsTable.getSelectedRow();
					selCol = documentsTable.getSelectedColumn();
					t = System.currentTimeMillis();
				}
			}

			public void mousePressed(MouseEvent e) {
			}

			public void mouseReleased(MouseEvent e) {
			}

			public void mouseEntered(java.awt.event.MouseEvent e) {

			}

			public void mouseExited(java.awt.event.MouseEvent e) {

			}
		});

		documentsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

			public void valueChanged(ListSelectionEvent e) {
				// Intermediate events during a drag selection are skipped, so the actions are
				// updated only once, on the final selection.
				if (e.getValueIsAdjusting())
					return;

				// All actions are switched off first, then the five that take an array of
				// documents are switched back on; open, open-with and find-similar work on one
				// document and stay disabled.
				if (isMultipleDocumentsSelected()) {
					enableDocumentActions(false);

					autoTaggingAction.setEnabled(true);
					editTagsAction.setEnabled(true);
					editDocumentPropertiesAction.setEnabled(true);
					editDocumentNotesAction.setEnabled(true);
					exportAction.setEnabled(true);
				} else {
					// A single selection enables everything, and an empty selection disables
					// everything.
					enableDocumentActions(!documentsTable.getSelectionModel().isSelectionEmpty());
				}

			}
		});

		documentsTable.addPropertyChangeListener("VIEW_MODE", new PropertyChangeListener() {

			public void propertyChange(java.beans.PropertyChangeEvent evt) {
				// The new value is an Integer that is unboxed here; a painted border marks
				// whichever view button matches the active mode.
				int mode = (Integer) evt.getNewValue();
				viewDetailsB.setBorderPainted(mode == documentsTable.TABLE_VIEW);
				viewListB.setBorderPainted(mode == documentsTable.LIST_VIEW);
			}
		});

		// With hover off, the only border a view button shows is the active-mode border set below.
		viewDetailsB.setHoverEnabled(false);
		viewListB.setHoverEnabled(false);

		// The listener above reacts only to later changes, so the buttons are synced once with the
		// table's starting mode.
		viewDetailsB.setBorderPainted((documentsTable.viewMode == documentsTable.TABLE_VIEW));
		viewListB.setBorderPainted((documentsTable.viewMode == documentsTable.LIST_VIEW));

		// The context id has to be set before initContext registers the search panel under it.
		searchFieldPanel.setContextId("filter.search.properties");
		ContextManager.getInstance().initContext(searchFieldPanel);

		searchFieldPanel.addPropertyChangeListener("querystring", new PropertyChangeListener() {

			public void propertyChange(java.beans.PropertyChangeEvent evt) {
				// Only non-empty queries filter here; the restore path with an empty query is
				// reached through the clear button, which calls doFilterSearch("") directly.
				String s = evt.getNewValue().toString();
				if (s.length() > 0) {
					doFilterSearch(s);
				}
			}
		});
	}

	/**
	 * Gets this panel's documents table.
	 */
	public DocumentsTable getDocumentsTable() {
		return documentsTable;
	}

	public TextFieldHistoryPopup getSearchFieldHistoryPopup() {
		return searchFieldPanel.getSearchFieldHistoryPopup();
	}

	/**
	 * The list currently shown. While a filter is active it is a narrowed list, and it stays null
	 * until the first setDocuments call.
	 */
	List<Document> _docs = null;

	public Collection<Document> getDocuments() {
		// Returns the live list held by the panel, so a caller sees later in-place filtering.
		return _docs;
	}

	/**
	 * Sets the documents to be shown in this panel's table.
	 */
	public void setDocuments(List<Document> docs) {
		// A list from elsewhere than the filter is a new unfiltered set.
		if (docs != _docs) docsCopy = null;
		// docs must not be null because its size is read for the status text; three documents show
		// "3 documents".
		_docs = docs;
		documentsTable.setDocuments(docs);
		statusBarLabel.setText(docs.size() + " documents");
	}

	public void setDocuments(Collection<Document> docs) {
		// Callers must pass a List, since any other Collection makes this cast throw
		// ClassCastException.
		setDocuments((List<Document>) docs);
	}

	public void setDocuments(Iterator<Document> i) {
		// The iterator is drained into a fresh ArrayList under a wait cursor; because the list is
		// new, setDocuments always treats it as an unfiltered set and clears docsCopy.
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		ArrayList<Document> docs = new ArrayList<Document>();
		for (Iterator<Document> ii = i; ii.hasNext();) {
			docs.add(ii.next());
		}

		setDocuments(docs);
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}

	/**
	 * These menus are built once, filled by initMenus and handed out by the getters below for a
	 * host menu bar.
	 */
	JMenu docMenu = new JMenu("Document");
	JMenu selectMenu = new JMenu("Select");
	JMenu viewMenu = new JMenu("View");

	/**
	 * This menu is emptied and refilled by initOpenWithMenu each time actions are enabled for a
	 * selection.
	 */
	JMenu openWithMenu = new JMenu("Open document with");

	private void initMenus() {

		// The same Action objects back the popup, the Document menu and the toolbar buttons, so
		// enabling one updates every place it appears; the popup leaves out open-with and export.
		docsPopupMenu.add(openDocumentAction);
		docsPopupMenu.addSeparator();
		docsPopupMenu.add(findSimilarDocumentsAction);
		docsPopupMenu.addSeparator();

		docsPopupMenu.add(autoTaggingAction);
		docsPopupMenu.add(editTagsAction);
		docsPopupMenu.add(editDocumentNotesAction);
		docsPopupMenu.add(editDocumentPropertiesAction);

		docMenu.add(openDocumentAction);
		docMenu.add(openWithMenu);
		docMenu.addSeparator();
		docMenu.add(findSimilarDocumentsAction);
		docMenu.addSeparator();

		docMenu.add(autoTaggingAction);
		docMenu.add(editTagsAction);
		docMenu.add(editDocumentNotesAction);
		docMenu.add(editDocumentPropertiesAction);
		docMenu.add(exportAction);
		docMenu.setMnemonic('d');

		selectMenu.setMnemonic('s');
		selectMenu.add(selectAllAction);
		selectMenu.add(this.selectNoneAction);

		viewMenu.setMnemonic('v');
		// The View menu reuses submenus owned by the table, so view mode, columns and sorting are
		// driven by the table itself.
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

	public Document getSelectedDocument() {
		return documentsTable.getSelectedDocument();
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	// <editor-fold defaultstate="collapsed" desc=" Generated Code ">//GEN-BEGIN:initComponents
	private void initComponents() {

		jLabel1 = new javax.swing.JLabel();
		docsPopupMenu = new javax.swing.JPopupMenu();
		toolBar = new javax.swing.JToolBar();
		jPanel1 = new javax.swing.JPanel();
		openB = new com.obsarex.scan.ui.ToolBarButton();
		findSimilarDocsB = new com.obsarex.scan.ui.ToolBarButton();
		autotagB = new com.obsarex.scan.ui.ToolBarButton();
		tagsB = new com.obsarex.scan.ui.ToolBarButton();
		notesB = new com.obsarex.scan.ui.ToolBarButton();
		propsB = new com.obsarex.scan.ui.ToolBarButton();
		jPanel3 = new javax.swing.JPanel();
		viewDetailsB = new com.obsarex.scan.ui.ToolBarButton();
		viewListB = new com.obsarex.scan.ui.ToolBarButton();
		jPanel2 = new javax.swing.JPanel();
		clearB = new com.obsarex.scan.ui.ToolBarButton();
		searchFieldPanel = new com.obsarex.scan.ui.SearchFieldPanel();
		scrollPane = new javax.swing.JScrollPane();
		documentsTable = new com.obsarex.scan.ui.DocumentsTable();
		statusBar = new javax.swing.JPanel();
		statusBarLabel = new javax.swing.JLabel();

		jLabel1.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		jLabel1.setIcon(new javax.swing.ImageIcon(getClass().getResource(
				"/com/obsarex/scan/ui/resources/icons/indicator.white.gif"))); // NOI18N

		setLayout(new java.awt.BorderLayout());

		setBackground(new java.awt.Color(255, 255, 255));

		// The toolbar has a fixed height of 30 pixels, with a small left inset so the buttons do
		// not touch the panel edge.
		toolBar.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 5, 1, 1));
		toolBar.setFloatable(false);
		toolBar.setRollover(true);
		toolBar.setAlignmentY(0.5F);
		toolBar.setMargin(new java.awt.Insets(10, 10, 10, 10));
		toolBar.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, 30));
		toolBar.setMinimumSize(new java.awt.Dimension(286, 30));
		toolBar.setPreferredSize(new java.awt.Dimension(1000, 30));

		// A fixed 35x25 holder keeps the open button at a stable size at the start of the toolbar.
		jPanel1.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 0));
		jPanel1.setMaximumSize(new java.awt.Dimension(35, 25));
		jPanel1.setMinimumSize(new java.awt.Dimension(35, 25));
		jPanel1.setOpaque(false);
		jPanel1.setPreferredSize(new java.awt.Dimension(35, 25));

		openB.setAction(openDocumentAction);
		jPanel1.add(openB);

		toolBar.add(jPanel1);

		findSimilarDocsB.setAction(findSimilarDocumentsAction);
		toolBar.add(findSimilarDocsB);

		autotagB.setAction(autoTaggingAction);
		toolBar.add(autotagB);

		tagsB.setAction(editTagsAction);

		toolBar.add(tagsB);

		notesB.setAction(editDocumentNotesAction);

		toolBar.add(notesB);

		propsB.setAction(editDocumentPropertiesAction);

		toolBar.add(propsB);

		jPanel3.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 0, 0));
		jPanel3.setMaximumSize(new java.awt.Dimension(60, 25));
		jPanel3.setOpaque(false);
		jPanel3.setPreferredSize(new java.awt.Dimension(60, 25));

		// Both view buttons get lowered bevel borders, and the VIEW_MODE listener paints only the
		// active one.
		viewDetailsB.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		
		viewDetailsB.setIcon(new javax.swing.ImageIcon(getClass().getResource(
				"/com/obsarex/scan/ui/resources/icons/application_view_columns.png"))); // NOI18N
		viewDetailsB.setRolloverEnabled(false);
		viewDetailsB.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(java.awt.event.ActionEvent evt) {
				viewDetailsBActionPerformed(evt);
			}
		});

		jPanel3.add(viewDetailsB);

		viewListB.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		viewListB.setIcon(new javax.swing.ImageIcon(getClass().getResource(
				"/com/obsarex/scan/ui/resources/icons/application_view_list.png"))); // NOI18N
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

		clearB.setIcon(new javax.swing.ImageIcon(getClass().getResource(
				"/com/obsarex/scan/ui/resources/icons/clear.png")));
		// The clear button stays disabled until doFilterSearch applies a filter, and it is
		// disabled again when the filter is cleared.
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

		// The popup is attached to the table, so right-clicking a row offers the same actions as
		// the Document menu.
		documentsTable.setComponentPopupMenu(docsPopupMenu);
		scrollPane.setViewportView(documentsTable);

		add(scrollPane, java.awt.BorderLayout.CENTER);

		statusBar.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 2, 2));

		statusBarLabel.setFont(new java.awt.Font("Dialog", 0, 11));
		// This starting text is replaced by the count on the first setDocuments call.
		statusBarLabel.setText("0 documents");
		statusBar.add(statusBarLabel);

		add(statusBar, java.awt.BorderLayout.SOUTH);
	}// </editor-fold>//GEN-END:initComponents

	private void viewListBActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_viewListBActionPerformed
		// Only the table's mode is switched here; the border state comes from the VIEW_MODE
		// listener registered in the constructor.
		documentsTable.setViewMode(documentsTable.LIST_VIEW);

	}// GEN-LAST:event_viewListBActionPerformed

	private void viewDetailsBActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_viewDetailsBActionPerformed
		documentsTable.setViewMode(documentsTable.TABLE_VIEW);

	}// GEN-LAST:event_viewDetailsBActionPerformed

	private void clearBActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_clearBActionPerformed
		// The search text is emptied and the unfiltered list restored in a single step.
		searchFieldPanel.searchField.setText("");
		doFilterSearch("");
	}// GEN-LAST:event_clearBActionPerformed
	/**
	 * Snapshot of the unfiltered list, taken when the first filter is applied; null means no
	 * filter is active. setDocuments resets it whenever it receives a list other than _docs.
	 */
	ArrayList<Document> docsCopy = null;

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private com.obsarex.scan.ui.ToolBarButton autotagB;
	private com.obsarex.scan.ui.ToolBarButton clearB;
	private javax.swing.JPopupMenu docsPopupMenu;
	private com.obsarex.scan.ui.DocumentsTable documentsTable;
	private com.obsarex.scan.ui.ToolBarButton findSimilarDocsB;
	private javax.swing.JLabel jLabel1;
	private javax.swing.JPanel jPanel1;
	private javax.swing.JPanel jPanel2;
	private javax.swing.JPanel jPanel3;
	private com.obsarex.scan.ui.ToolBarButton notesB;
	private com.obsarex.scan.ui.ToolBarButton openB;
	private com.obsarex.scan.ui.ToolBarButton propsB;
	private javax.swing.JScrollPane scrollPane;
	private com.obsarex.scan.ui.SearchFieldPanel searchFieldPanel;
	private javax.swing.JPanel statusBar;
	private javax.swing.JLabel statusBarLabel;
	private com.obsarex.scan.ui.ToolBarButton tagsB;
	private javax.swing.JToolBar toolBar;
	private com.obsarex.scan.ui.ToolBarButton viewDetailsB;
	private com.obsarex.scan.ui.ToolBarButton viewListB;

	// End of variables declaration//GEN-END:variables

	private void doFilterSearch(final String query) {
		// An empty query restores the snapshot if a filter is active; setDocuments already nulls
		// docsCopy because the snapshot differs from _docs, and the second reset keeps the state
		// explicit.
		if (query.length() == 0) {
			if (docsCopy != null) {
				setDocuments(docsCopy);
				docsCopy = null;
				clearB.setEnabled(false);
			}
			return;
		}

		// Nothing has been shown yet, so there is nothing to narrow.
		if (_docs == null)
			return;

		// The first filter snapshots the full list. Later filters restart from that snapshot, so
		// filters do not stack: with 10 documents, a query keeping 4, followed by another query,
		// searches the 10 again and not the 4. On the first filter the list given to setDocuments
		// is itself narrowed in place.
		if (docsCopy == null)
			docsCopy = new ArrayList<Document>(_docs);
		else
			_docs = new ArrayList<Document>(docsCopy);

		// Every repository hit for the query is collected, including documents that are not shown
		// in this panel.
		ArrayList<Document> ds = new ArrayList<Document>();
		Iterator<Document> i = App.getRepository().query(query);
		while (i.hasNext())
			ds.add(i.next());

		// retainAll keeps the shown documents that also appear among the hits, in the order of
		// _docs and by Document.equals: shown [A,B,C] with hits [C,X,A] gives [A,C].
		_docs.retainAll(ds);
		// Passing _docs itself makes setDocuments see the same list, so docsCopy survives and the
		// filter can still be cleared.
		setDocuments(_docs);
		clearB.setEnabled(true);
	}

	/** Gets the selected Documents */
	public Document[] getSelectedDocuments() {
		return documentsTable.getSelectedDocuments();
	}

	public boolean isMultipleDocumentsSelected() {
		return documentsTable.isMultipleDocumentsSelected();
	}

	/** Enables or disables the document actions. */
	public void enableDocumentActions(boolean yes) {
		// The open-with submenu and its select-program action follow the open action, so all three
		// are enabled or disabled together.
		openDocumentAction.setEnabled(yes);
		openWithMenu.setEnabled(yes);
		openDocumentWithAction.setEnabled(yes);

		findSimilarDocumentsAction.setEnabled(yes);
		autoTaggingAction.setEnabled(yes);
		editTagsAction.setEnabled(yes);
		editDocumentPropertiesAction.setEnabled(yes);
		editDocumentNotesAction.setEnabled(yes);
		exportAction.setEnabled(yes);

		// The submenu is rebuilt only when enabling, because disabled menus are not opened and an
		// empty selection has no document to list runners for.
		if (yes) {
			initOpenWithMenu();
		}
	}

	void initOpenWithMenu() {
		final Document d = documentsTable.getSelectedDocument();
		if (d == null)
			return;

		// Runners from the previous selection are removed before the ones for this document's MIME
		// type id are added.
		openWithMenu.removeAll();

		// Each runner gets its own menu item that holds both the runner and this document; a
		// failed run is logged, and no dialog is shown.
		for (Runner r : ProgramManager.getInstance().getRunners(d.getMimeTypeId())) {
			final Runner runner = r;
			openWithMenu.add(new App.AppAction(runner.toString(), null, true) {
				public void actionPerformed(ActionEvent ev) {
					try {
						runner.run(d);
					} catch (Exception ex) {
						Config.getLogger().severe("Failed to open " + d + "!\n" + ex.getMessage());
						ex.printStackTrace();
					}
				}
			});
		}
		// The separator is added only when at least one runner was listed, so "Select program..."
		// always comes last and is never preceded by a bare separator.
		if (openWithMenu.getItemCount() > 0) {
			openWithMenu.addSeparator();

		}
		openWithMenu.add(openDocumentWithAction);
	}

	/**
	 * ACTIONS
	 */
	/** Opens the selected document */
	public Action openDocumentAction = new App.AppAction("Open document",
			new ImageIcon(
					getClass().getResource("/com/obsarex/scan/ui/resources/icons/apply.png")),
			KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), false) {

		private static final long serialVersionUID = 4385901823763995790L;

		public void actionPerformed(ActionEvent ev) {
			Document d = getSelectedDocument();
			if (d == null)
				return;

			Runner r = null;
			try {
				// The program manager's registered runner is tried first. If it reports false, the
				// loop asks for a program until one opens the document or the user cancels.
				boolean ok = ProgramManager.getInstance().run(d);
				while (!ok) {
					ProgramSelectDialog dlg = new ProgramSelectDialog(App.getInstance());
					dlg.setTitle("Select program to open document");
					// The default box starts checked, so a program chosen here becomes the default
					// for this MIME type unless the user unchecks it.
					dlg.defaultCB.setSelected(true);
					dlg.setVisible(true);
					if (dlg.CANCELLED)
						return;

					// The chosen program is registered before running so that ProgramManager.run
					// uses it.
					r = new NativeRunner(dlg.getProgramFilePath(), dlg.getOptions());
					ProgramManager.getInstance()
							.addRunner(d.getMimeTypeId(), r, dlg.isDefault());
					try {
						ok = ProgramManager.getInstance().run(d);
					} catch (Exception e) {
						Config.getLogger().severe(
								"Failed to open " + d + "\nwith application " + r + "\n" + e.getMessage());
						ok = false;
					}
					// A working choice is saved. A failed one is unregistered so it is not kept,
					// and the loop then shows the dialog again.
					if (ok) {
						ProgramManager.getInstance().save();
						ok = true;
					} else { // selection failed.
						ProgramManager.getInstance().removeRunner(d.getMimeTypeId(), r);
						ok = false;
					}
				}
			} catch (Exception e) {
				Config.getLogger().severe(
						"Failed to open " + d + "\nwith application " + r + "\n" + e.getMessage());
				e.printStackTrace();
			}
		}
	};

	/** Selects a program to open a document */
	public Action openDocumentWithAction = new App.AppAction("Select program...", null, KeyStroke
			.getKeyStroke(KeyEvent.VK_ENTER, java.awt.event.InputEvent.CTRL_MASK), false) {

		private static final long serialVersionUID = -5213152785322391206L;

		public void actionPerformed(ActionEvent ev) {
			Document d = getSelectedDocument();
			if (d == null)
				return;

			Runner r = null;

			// Unlike the open action, this one always starts with the dialog, leaves the default
			// box unchecked and runs the new runner directly.
			boolean ok = false;
			while (!ok) {
				ProgramSelectDialog dlg = new ProgramSelectDialog(App.getInstance());
				dlg.setTitle("Select program to open document");
				dlg.setVisible(true);
				if (dlg.CANCELLED)
					return;

				r = new NativeRunner(dlg.getProgramFilePath(), dlg.getOptions());
				ProgramManager.getInstance().addRunner(d.getMimeTypeId(), r, dlg.isDefault());
				try {
					// Success here means only that run threw nothing; the runner list is saved
					// after that, and on an exception the runner is removed and the dialog is
					// shown again.
					r.run(d);
					ProgramManager.getInstance().save();
					ok = true;
				} catch (Exception e) {
					Config.getLogger().severe(
							"Failed to open " + d + "\nwith application " + r + "\n" + e.getMessage());
					e.printStackTrace();
					ProgramManager.getInstance().removeRunner(d.getMimeTypeId(), r);
					ok = false;
				}
			}
		}
	};

	/** Public find similar documents action */
	public Action findSimilarDocumentsAction = new App.AppAction("Find similar documents...",
			new ImageIcon(
					getClass().getResource("/com/obsarex/scan/ui/resources/icons/page_find.png")),
			KeyStroke.getKeyStroke(KeyEvent.VK_F3, java.awt.event.InputEvent.SHIFT_DOWN_MASK), false) {

		private static final long serialVersionUID = 5105765847451661278L;

		public void actionPerformed(ActionEvent e) {
			// The dialog is given the single selected document as the source for the similarity
			// search.
			Document d = getSelectedDocument();
			SimilarDocumentsDialog dlg = new SimilarDocumentsDialog(App.getInstance(), d);
			dlg.setVisible(true);
		}
	};

	/** Autotagging action */
	public Action autoTaggingAction = new App.AppAction("Autotagging...",
			new ImageIcon(
					getClass().getResource("/com/obsarex/scan/ui/resources/icons/tag_blue_add.png")),
			false) {

		private static final long serialVersionUID = 4117579889113862008L;

		public void actionPerformed(ActionEvent e) {

			// The selection is captured as a final array before the dialog, so the background work
			// uses the documents selected when the action started.
			final Document[] docs = getSelectedDocuments();

			final AutoTaggingDialog dlg = new AutoTaggingDialog(App.getInstance());
			dlg.setTitle("Autotag " + docs.length + " documents");
			dlg.setVisible(true);
			if (dlg.CANCELLED)
				return;

			// Options are read on the event thread before any background work starts.
			final AutoTagOptions opts = dlg.getAutoTagOptions();

			(App.getInstance()).new BackgroundThread("Autotagging documents...") {

				// All selected documents are autotagged in one repository call, and the whole
				// application is refreshed afterwards to show the new tags.
				public void todo() {
					App.getRepository().autoTag(Arrays.asList(docs).iterator(), opts);
					App.getInstance().refresh();
				}
			};
		}
	};

	/** Edit document tags action */
	public Action editTagsAction = new App.AppAction("Edit document tags...",
			new ImageIcon(getClass().getResource(
					"/com/obsarex/scan/ui/resources/icons/tag_blue_edit.png")),
			KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0), false) {

		private static final long serialVersionUID = -6062980989084454251L;

		public void actionPerformed(ActionEvent e) {
			if (isMultipleDocumentsSelected()) {
				final Document[] docs = getSelectedDocuments();
				// For several documents the dialog is seeded with the group's combined term vector
				// and not with one document's tags.
				TermVector all = App.getRepository().getGroupTermVector(docs);
				final DocumentTagsDialog dlg = new DocumentTagsDialog(App.getInstance(), all, null);
				dlg.setTitle("Edit tags for " + docs.length + " documents");
				dlg.setVisible(true);
				if (dlg.CANCELLED)
					return;

				(App.getInstance()).new BackgroundThread("Update " + docs.length + " documents...") {

					public void todo() {
						// With preserve checked, the chosen tags are added to each document's
						// existing tags; otherwise they replace the tags of every selected
						// document.
						if (dlg.isPreserveTags()) {
							App.getRepository().addTags(Arrays.asList(docs), dlg.getSelectedTags());
						} else {
							App.getRepository().setTags(Arrays.asList(docs), dlg.getSelectedTags());
						}

					}
				};

			} else {
				final Document d = getSelectedDocument();
				final DocumentTagsDialog dlg = new DocumentTagsDialog(App.getInstance(), d);
				dlg.setTitle("Edit tags: " + d.getTitle());
				// For one document the preserve option is turned off, and the chosen tags are set
				// directly on that document.
				dlg.setPreserveTagsEnabled(false);
				dlg.setVisible(true);
				if (dlg.CANCELLED)
					return;

				(App.getInstance()).new BackgroundThread("Update document...") {

					public void todo() {
						d.setTags(dlg.getSelectedTags());

					}
				};
			}

		}
	};

	/** Edit document properties action */
	public Action editDocumentPropertiesAction = new App.AppAction("Edit document properties...",
			new ImageIcon(
					getClass().getResource("/com/obsarex/scan/ui/resources/icons/page_white_edit.png")),
			KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, java.awt.event.InputEvent.ALT_DOWN_MASK), false) {

		private static final long serialVersionUID = -5784325096427522852L;

		public void actionPerformed(ActionEvent e) {
			if (isMultipleDocumentsSelected()) {

				final Document[] docs = getSelectedDocuments();
				final DocumentDialog dlg = new DocumentDialog(App.getInstance(), docs);
				dlg.setTitle("Set properties for " + docs.length + " documents");
				dlg.setVisible(true);
				if (dlg.CANCELLED)
					return;
				// The field values are read on the event thread before the background work starts,
				// so the worker never touches Swing components.
				final String title = dlg.titleField.getText().trim();
				final String desc = dlg.descArea.getText().trim();
				final String tags = dlg.tagsField.getText().trim();
				final String notes = dlg.notesTextArea.getText().trim();
				final String author = (dlg.authorCB.getSelectedItem() == null) ? "" : dlg.authorCB
						.getSelectedItem().toString().trim();
				(App.getInstance()).new BackgroundThread("Update documents...") {

					public void todo() {
						// Blank fields are skipped, so a multi-edit overwrites only what the user
						// filled in: an author of "X" with every other field empty changes only
						// the author. Each document is committed on its own.
						for (Document d : docs) {
							if (title.length() > 0)
								d.setTitle(title);
							if (desc.length() > 0)
								d.setDescription(desc);
							if (tags.length() > 0)
								d.set(Property.TAG, tags);
							if (author.length() > 0)
								d.set(Property.AUTHOR, author);
							if (notes.length() > 0)
								d.set(Property.NOTES, notes);
							d.commit();
						}

						// The panel is redrawn after all the commits so the table shows the new
						// values.
						DocumentsPanel.this.updateUI();
					}
				};

			} else {
				final Document d = getSelectedDocument();
				final DocumentDialog dlg = new DocumentDialog(App.getInstance(), d);
				dlg.setVisible(true);
				if (dlg.CANCELLED)
					return;

				// For one document every field is written on the event thread, empty ones
				// included, so a cleared description becomes "". Only the commit runs in the
				// background.
				d.setTitle(dlg.titleField.getText().trim());
				d.setDescription(dlg.descArea.getText().trim());
				d.set(Property.NOTES, dlg.notesTextArea.getText().trim());
				// An author box with no selection stores an empty author.
				d.set(Property.AUTHOR, (dlg.authorCB.getSelectedItem() == null) ? "" : dlg.authorCB
						.getSelectedItem().toString().trim());
				d.set(Property.TAG, dlg.tagsField.getText().trim());

				(App.getInstance()).new BackgroundThread("Update document...") {

					public void todo() {
						d.commit();
						DocumentsPanel.this.updateUI();
					}
				};

			}
		}
	};

	/** Edit document notes action */
	public Action editDocumentNotesAction = new App.AppAction("Edit document notes...",
			new ImageIcon(
					getClass().getResource("/com/obsarex/scan/ui/resources/icons/comment_edit.png")),
			KeyStroke.getKeyStroke(KeyEvent.VK_F4, java.awt.event.InputEvent.SHIFT_DOWN_MASK), false) {

		public void actionPerformed(ActionEvent e) {
			if (isMultipleDocumentsSelected()) {

				final Document[] docs = getSelectedDocuments();
				final EditNotesDialog dlg = new EditNotesDialog(docs);
				dlg.setVisible(true);
				if (dlg.CANCELLED)
					return;

				final String notes = dlg.getText();
				(App.getInstance()).new BackgroundThread("Update documents...") {

					public void todo() {
						for (Document d : docs) {
							// Empty notes leave each document's notes unchanged, but every
							// selected document is still committed.
							if (notes.length() > 0)
								d.set(Property.NOTES, notes);

							d.commit();
						}

						DocumentsPanel.this.updateUI();
					}
				};
			} else {
				final Document d = getSelectedDocument();
				final EditNotesDialog dlg = new EditNotesDialog(d);
				dlg.setVisible(true);
				if (dlg.CANCELLED)
					return;

				// For one document the dialog text is stored as is, so empty text clears its
				// notes.
				d.set(Property.NOTES, dlg.getText());
				(App.getInstance()).new BackgroundThread("Update document...") {

					public void todo() {
						d.commit();
						DocumentsPanel.this.updateUI();
					}
				};
			}
		}
	};

	/** Select all action */
	public Action selectAllAction = new App.AppAction("Select all", null, KeyStroke.getKeyStroke(
			KeyEvent.VK_A, java.awt.event.InputEvent.CTRL_MASK), true) {

		private static final long serialVersionUID = -7799827055536968735L;

		public void actionPerformed(ActionEvent e) {
			// Selection goes through the table's selection model, so the selection listener in the
			// constructor updates the actions.
			documentsTable.selectAll();
		}
	};

	/** Select none action */
	public Action selectNoneAction = new App.AppAction("Select none", null, KeyStroke.getKeyStroke(
			KeyEvent.VK_D, java.awt.event.InputEvent.CTRL_MASK), true) {

		private static final long serialVersionUID = -4333631370250184039L;

		public void actionPerformed(ActionEvent e) {
			documentsTable.getSelectionModel().clearSelection();
		}
	};

	/** Export action */
	public Action exportAction = new App.AppAction("Export...", false) {

		public void actionPerformed(ActionEvent e) {
			Document[] docs;
			// A single selection is wrapped in a one-element array so the serializer is always
			// given an array.
			if (isMultipleDocumentsSelected()) {
				docs = getSelectedDocuments();
			} else
				docs = new Document[] { getSelectedDocument() };

			JFileChooser fc = new JFileChooser();
			// Only the RDF filter is offered, and accept checks just the file name suffix.
			fc.setAcceptAllFileFilterUsed(false);
			fc.addChoosableFileFilter(new FileFilter() {

				public boolean accept(File f) {
					return f.getName().endsWith(".rdf");
				}

				public String getDescription() {
					return "RDF/XML document (*.rdf)";
				}
			});

			int r = fc.showSaveDialog(App.getInstance());
			if (r != JFileChooser.APPROVE_OPTION)
				return;

			File f = fc.getSelectedFile();
			// A missing extension is appended: "notes" becomes "notes.rdf", while "a.rdf" is kept
			// as is. FileOutputStream replaces an existing file without asking.
			if (!f.getName().endsWith(".rdf"))
				f = new File(f.getParentFile(), f.getName() + ".rdf");

			// All exported documents go to one RDF/XML stream through the shared serializer
			// instance.
			RDFXMLSerializer rxs = RDFXMLSerializer.getInstance();
			try {
				FileOutputStream fos = new FileOutputStream(f);
				// The file is closed even when write throws; the exception is then logged.
				try {
					rxs.write(docs, fos);
				} finally {
					fos.close();
				}

			} catch (Exception ex) {
				// Any failure, including one while opening the file, is logged, and no dialog is
				// shown to the user.
				Config.getLogger().severe("Error writing to file!\n" + ex.getMessage());
				ex.printStackTrace();
			}

		}
	};
}
