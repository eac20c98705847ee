/*
 * Provides the search tab: a quick-search field, advanced queries saved by name, a results table
 * and a More button that offers related terms. Each search path runs the repository query inside
 * App.PleaseWaitThread, gives the results to documentsPanel and then calls updateSeeAlso.
 * updateSeeAlso enables More only when there are results and empties its menu, so the terms are
 * built again for the new set on the next click. The savedQueries map holds the saved queries by
 * name, and savedList shows its keys. saveState and restoreState write and read that map as XML
 * for the Context interface.
 */
package com.obsarex.scan.ui.plugins.search;

import com.obsarex.scan.Document;
import com.obsarex.scan.query.Query;
import com.obsarex.scan.ui.App;
import com.obsarex.scan.ui.Context;
import com.obsarex.scan.ui.ContextManager;
import com.obsarex.scan.ui.DocumentSelector;
import com.obsarex.scan.ui.DocumentsPanel;
import com.obsarex.scan.ui.DocumentsTableContext;
import com.obsarex.scan.ui.TextFieldContext;
import com.obsarex.scan.ui.ToolBarButton;
import com.obsarex.scan.ui.query.QueryDialog;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SearchPanel extends javax.swing.JPanel implements DocumentSelector,
		Context {

	private static final long serialVersionUID = -7933989352487095249L;
	/**
	 * Names are unique keys, so saving under an existing name replaces that query. The list
	 * follows the HashMap key order, so it is not sorted.
	 */
	HashMap<String, Query> savedQueries = new HashMap<String, Query>();
	/**
	 * This caps how many related terms the More menu lists. A term equal to the typed text is
	 * skipped before the cap is checked, so it does not count toward it.
	 */
	public static final int SEE_ALSO_LIMIT = 10;

	public SearchPanel() {
		initComponents();
		initPopup();
		initDocumentsPanel();

		// Two contexts are registered here: this panel under its id savedsearches, and the search
		// field panel under search.properties. Each id is set before initContext is called for
		// that object.
		searchFieldPanel.setTextFieldContext("search.textfield");
		ContextManager.getInstance().initContext(this);
		searchFieldPanel.setContextId("search.properties");
		ContextManager.getInstance().initContext(searchFieldPanel);
		/*
		 * listen to change event of the searchFieldPanel and perform search if
		 * the query is not empty
		 */
		searchFieldPanel.addPropertyChangeListener("querystring",
			new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					// Only a non-empty value starts a search, so clearing the field leaves the
					// current results in place. The value is not trimmed, so a string of spaces
					// still searches.
					String s = evt.getNewValue().toString();
					if (s.length() > 0) {
						doSearch(s);
					}
				}
			});
	}

	/**
	 * Performs a search for the given query string.
	 * 
	 * @param query
	 *            Raw search string.
	 */
	private void doSearch(final String query) {
		// Runs the query inside App.PleaseWaitThread; updateSeeAlso follows on the event thread so
		// the related-terms menu never shows terms from the previous result set.
		new App.PleaseWaitThread("Searching...") {
			public void todo() {
				documentsPanel.setDocuments(App.getRepository().query(query));
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						updateSeeAlso();
					}
				});
			}
		};
	}

	/**
	 * initialize saved searches' popup menu
	 */
	void initPopup() {
		// The popup and the toolbar buttons use the same Action objects, so enabling one in
		// savedListValueChanged updates both.
		listPopupMenu.add(execSavedSearchAction);
		listPopupMenu.addSeparator();
		listPopupMenu.add(newAdvSearchAction);
		listPopupMenu.add(editSavedSearchAction);
		listPopupMenu.add(deleteSavedSearchAction);
	}

	/**
	 * initialize DocumentsPanel
	 */
	void initDocumentsPanel() {

		new DocumentsTableContext(documentsPanel.getDocumentsTable(),
			"search.table");
		new TextFieldContext(documentsPanel.getSearchFieldHistoryPopup(),
			"search.filter.textfield");
	}

	/**
	 * This overrides the component's getName, so the panel always reports SEARCH whatever setName
	 * was given.
	 */
	public String getName() {
		return "SEARCH";
	}

	public Document getSelectedDocument() {
		return documentsPanel.getSelectedDocument();
	}

	/**
	 * Updates availability of See also and clears its cached menu.
	 */
	void updateSeeAlso() {
		// An empty result set disables More. Removing all items marks the menu as not yet built,
		// and showSeeAlso detects that from its zero component count.
		moreB.setEnabled(documentsPanel.getDocuments().size() > 0);
		moreMenu.removeAll();
	}

	void showSeeAlso() {
		// The menu is placed at the button's right edge, level with its top, in screen
		// coordinates. The position is set even when the early return below follows.
		moreMenu.setLocation(moreB.getLocationOnScreen().x + moreB.getWidth(),
			moreB.getLocationOnScreen().y);

		// A click while the wait icon shows, that is while the terms are still being computed,
		// starts no second computation.
		if (moreB.getIcon() == App.WAIT_ICON)
			return;

		// INITIALIZE THE POP UP
		if (moreMenu.getComponents().length == 0) {
			// The button icon is swapped for the wait icon while terms are computed on a
			// background thread, then restored; the menu is filled and shown on the event thread,
			// unless a search has meanwhile set other documents.
			final Icon iconCopy = moreB.getIcon();
			moreB.setIcon(App.WAIT_ICON);
			Thread t = new Thread() {
				public void run() {
					// The collection is captured here so that the identity check on the event
					// thread can tell whether a newer search replaced it in the meantime.
					final Collection<Document> docs = documentsPanel.getDocuments();
					// The terms of all result documents are combined into one vector. The
					// iteration order of the returned map decides which terms come first in the
					// menu.
					final Map<String, Number> m = App.getRepository()
						.getGroupTermVector(docs.toArray(new Document[0]))
						.getSortedTermVectorMap(false);
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							moreB.setIcon(iconCopy);
							// The icon is restored before this check so the button never stays on
							// the wait icon. Terms computed for an outdated result set are
							// dropped, and the menu stays empty so the next click builds it again.
							if (docs != documentsPanel.getDocuments())
								return;
							int i = 0;
							for (final String term : m.keySet()) {
								// The term that equals the trimmed search text, ignoring case, is
								// left out. For example, with the text " java " and the terms
								// java, swing and api, the menu lists swing and api.
								if (term.equalsIgnoreCase(searchFieldPanel.searchField
									.getText().trim()))
									continue;

								if (i >= SEE_ALSO_LIMIT)
									break;
								JMenuItem item = new javax.swing.JMenuItem(term);
								item.addActionListener(new java.awt.event.ActionListener() {
									public void actionPerformed(ActionEvent e) {
										// With no selection, replaceSelection inserts at the
										// caret. A space is put in front only when the selection
										// or caret is past position 0; for example, with the caret
										// at the end of "java", clicking swing gives "java swing".
										String s = term;
										if (searchFieldPanel.searchField
											.getSelectionStart() > 0)
											s = " " + term;
										searchFieldPanel.searchField
											.replaceSelection(s);
									}
								});
								moreMenu.add(item);
								i++;
							}
							// The menu is packed after it is filled so it sizes itself to the new
							// items before it is shown at the location set above.
							moreMenu.pack();
							moreMenu.setVisible(true);
						}
					});
				}
			};
			// The thread is not joined, so the event thread returns at once. The wait icon blocks
			// repeat clicks until the posted runnable restores the icon.
			t.start();
		}

		else
			moreMenu.setVisible(true);
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	// <editor-fold defaultstate="collapsed"
	// desc=" Generated Code ">//GEN-BEGIN:initComponents
	private void initComponents() {
		listPopupMenu = new JPopupMenu();
		moreMenu = new javax.swing.JPopupMenu();
		jSplitPane1 = new JSplitPane();
		navPanel = new javax.swing.JPanel();
		jPanel2 = new javax.swing.JPanel();
		toolBar = new javax.swing.JToolBar();
		execSearchB = new ToolBarButton();
		jLabel2 = new javax.swing.JLabel();
		newSearchB = new ToolBarButton();
		editSearchB = new ToolBarButton();
		deleteSearchB = new ToolBarButton();
		jScrollPane1 = new javax.swing.JScrollPane();
		savedList = new JList();
		jPanel1 = new javax.swing.JPanel();
		jLabel1 = new javax.swing.JLabel();
		advSearchB = new javax.swing.JButton();
		moreB = new ToolBarButton();
		searchFieldPanel = new com.obsarex.scan.ui.SearchFieldPanel();
		documentsPanel = new DocumentsPanel();

		// moreMenu is shown through setLocation and setVisible rather than show, so its invoker is
		// set here once.
		moreMenu.setInvoker(moreB);

		setLayout(new java.awt.BorderLayout());

		jSplitPane1.setBorder(null);
		jSplitPane1.setDividerLocation(300);
		jSplitPane1.setDividerSize(5);
		navPanel.setLayout(new BorderLayout());

		jPanel2.setLayout(new BorderLayout());

		toolBar.setFloatable(false);
		execSearchB.setAction(execSavedSearchAction);
		toolBar.add(execSearchB);

		jLabel2.setText("   ");
		toolBar.add(jLabel2);

		newSearchB.setAction(newAdvSearchAction);
		toolBar.add(newSearchB);

		editSearchB.setAction(editSavedSearchAction);
		toolBar.add(editSearchB);

		deleteSearchB.setAction(deleteSavedSearchAction);
		toolBar.add(deleteSearchB);

		jPanel2.add(toolBar, BorderLayout.NORTH);

		savedList.setComponentPopupMenu(listPopupMenu);
		savedList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
		savedList.setSelectedIndex(0);
		savedList
			.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
				public void valueChanged(
					javax.swing.event.ListSelectionEvent evt) {
					savedListValueChanged(evt);
				}
			});
		savedList.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseClicked(java.awt.event.MouseEvent evt) {
				savedListMouseClicked(evt);
			}
		});
		jScrollPane1.setViewportView(savedList);

		jPanel2.add(jScrollPane1, BorderLayout.CENTER);

		navPanel.add(jPanel2, BorderLayout.CENTER);

		jLabel1.setText("Quick search:");

		advSearchB.setText("Advanced search");
		advSearchB.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				advSearchBActionPerformed(evt);
			}
		});

		moreB.setIcon(new javax.swing.ImageIcon(getClass().getResource(
			"/com/obsarex/scan/ui/resources/icons/more.png"))); // NOI18N
		// More starts disabled; only updateSeeAlso enables it, once results exist.
		moreB.setEnabled(false);
		moreB.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
		moreB.setHorizontalTextPosition(javax.swing.SwingConstants.LEADING);
		moreB.setLabel("More");
		moreB.setMargin(new java.awt.Insets(2, 0, 2, 0));
		moreB.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				moreBActionPerformed(evt);
			}
		});

		GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout.setHorizontalGroup(jPanel1Layout
			.createParallelGroup(GroupLayout.LEADING)
			.add(
				jPanel1Layout
					.createSequentialGroup()
					.addContainerGap()
					.add(
						jPanel1Layout
							.createParallelGroup(GroupLayout.LEADING)
							.add(searchFieldPanel,
								GroupLayout.DEFAULT_SIZE, 276,
								Short.MAX_VALUE)
							.add(jLabel1)
							.add(
								jPanel1Layout
									.createSequentialGroup()
									.add(advSearchB)
									.addPreferredGap(
										LayoutStyle.RELATED,
										84, Short.MAX_VALUE)
									.add(moreB,
										GroupLayout.PREFERRED_SIZE, 57,
										GroupLayout.PREFERRED_SIZE)))
					.addContainerGap()));
		jPanel1Layout.setVerticalGroup(jPanel1Layout
			.createParallelGroup(GroupLayout.LEADING)
			.add(
				jPanel1Layout
					.createSequentialGroup()
					.addContainerGap()
					.add(jLabel1, GroupLayout.PREFERRED_SIZE, 15,
						GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(LayoutStyle.RELATED)
					.add(searchFieldPanel,
						GroupLayout.PREFERRED_SIZE,
						GroupLayout.DEFAULT_SIZE,
						GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(LayoutStyle.RELATED)
					.add(
						jPanel1Layout
							.createParallelGroup(GroupLayout.BASELINE)
							.add(advSearchB)
							.add(moreB,
								GroupLayout.PREFERRED_SIZE,
								GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE))
					.addContainerGap()));

		navPanel.add(jPanel1, BorderLayout.NORTH);

		jSplitPane1.setLeftComponent(navPanel);

		jSplitPane1.setRightComponent(documentsPanel);

		add(jSplitPane1, BorderLayout.CENTER);
	}// </editor-fold>//GEN-END:initComponents

	private void moreBActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_moreBActionPerformed
		showSeeAlso();
	}// GEN-LAST:event_moreBActionPerformed

	private void advSearchBActionPerformed(ActionEvent evt) {// GEN-FIRST:event_advSearchBActionPerformed
		// The dialog's result is read right after setVisible returns. If CANCELLED is set, nothing
		// is searched or saved.
		final QueryDialog dlg = new QueryDialog(App.getInstance());
		dlg.setLocation(advSearchB.getLocationOnScreen().x + 20,
			advSearchB.getLocationOnScreen().y + 20);
		dlg.setVisible(true);
		if (dlg.CANCELLED)
			return;

		new App.PleaseWaitThread("Searching...") {
			public void todo() {
				documentsPanel.setDocuments(App.getRepository().query(
					dlg.getQuery()));
				updateSeeAlso();
			}
		};
		// Saving does not use the search result. A null name means the query is run but not kept.
		if (dlg.getQueryName() != null) {
			savedQueries.put(dlg.getQueryName(), dlg.getQuery());
			updateSavedList();
		}
	}// GEN-LAST:event_advSearchBActionPerformed

	public javax.swing.Action newAdvSearchAction = new App.AppAction(
		"New advanced search...",
		new javax.swing.ImageIcon(
			getClass()
				.getResource(
					"/com/obsarex/scan/ui/resources/icons/newsearch.png")),
		true) {

		private static final long serialVersionUID = 8774668473559967435L;

		public void actionPerformed(ActionEvent e) {
			advSearchBActionPerformed(e);
		};
	};

	public javax.swing.Action execSavedSearchAction = new App.AppAction(
		"Execute search", new javax.swing.ImageIcon(getClass()
			.getResource(
				"/com/obsarex/scan/ui/resources/icons/dosearch.png")),
		false) {

		private static final long serialVersionUID = -2239046156944905463L;

		public void actionPerformed(ActionEvent e) {
			// Nothing happens without a selection, or when the selected name has no stored query.
			if (savedList.getSelectedValue() == null)
				return;

			final Query q = savedQueries.get(savedList.getSelectedValue());
			if (q == null)
				return;

			new App.PleaseWaitThread("Searching...") {
				public void todo() {
					// The Iterator returned by query(Query) is copied into a Vector because
					// setDocuments is given a collection here.
					Vector<Document> docs = new Vector<Document>();
					Iterator<Document> i = App.getRepository().query(q);
					while (i.hasNext())
						docs.add(i.next());
					documentsPanel.setDocuments(docs);
					updateSeeAlso();
				}
			};
		};
	};

	public javax.swing.Action editSavedSearchAction = new App.AppAction(
		"Edit search query...",
		new javax.swing.ImageIcon(
			getClass()
				.getResource(
					"/com/obsarex/scan/ui/resources/icons/editsearch.png")),
		false) {

		private static final long serialVersionUID = 1342036286986913898L;

		public void actionPerformed(ActionEvent e) {
			if (savedList.getSelectedValue() == null)
				return;

			// The dialog opens with the selected query and its name filled in. The edited query is
			// run and, if it has a name, stored under the name the dialog returns. A new name adds
			// an entry and leaves the old one in place.
			Query q = savedQueries.get(savedList.getSelectedValue());
			final QueryDialog dlg = new QueryDialog(App.getInstance(), q,
				(String) savedList.getSelectedValue());
			dlg.setLocation(advSearchB.getLocationOnScreen().x + 20, advSearchB
				.getLocationOnScreen().y + 20);
			dlg.setVisible(true);
			if (dlg.CANCELLED)
				return;

			new App.PleaseWaitThread("Searching...") {
				public void todo() {
					Vector<Document> docs = new Vector<Document>();
					Iterator<Document> i = App.getRepository().query(
						dlg.getQuery());
					while (i.hasNext())
						docs.add(i.next());
					documentsPanel.setDocuments(docs);
					updateSeeAlso();
				}
			};
			if (dlg.getQueryName() != null) {
				savedQueries.put(dlg.getQueryName(), dlg.getQuery());
				updateSavedList();
			}
		};
	};

	public javax.swing.Action deleteSavedSearchAction = new App.AppAction(
		"Delete search",
		new javax.swing.ImageIcon(
			getClass()
				.getResource(
					"/com/obsarex/scan/ui/resources/icons/deletesearch.png")),
		false) {

		private static final long serialVersionUID = -6019674448948237147L;

		public void actionPerformed(ActionEvent e) {
			if (savedList.getSelectedValue() == null)
				return;

			// The entry is removed by its name, and the list is then rebuilt from the remaining
			// keys.
			savedQueries.remove(savedList.getSelectedValue());
			updateSavedList();
		};
	};

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.JButton advSearchB;
	private ToolBarButton deleteSearchB;
	public DocumentsPanel documentsPanel;
	private ToolBarButton editSearchB;
	private ToolBarButton execSearchB;
	private javax.swing.JLabel jLabel1;
	private javax.swing.JLabel jLabel2;
	private javax.swing.JPanel jPanel1;
	private javax.swing.JPanel jPanel2;
	private javax.swing.JScrollPane jScrollPane1;
	private JSplitPane jSplitPane1;
	private JPopupMenu listPopupMenu;
	private ToolBarButton moreB;
	private javax.swing.JPopupMenu moreMenu;
	private javax.swing.JPanel navPanel;
	private ToolBarButton newSearchB;
	public javax.swing.JList savedList;
	private com.obsarex.scan.ui.SearchFieldPanel searchFieldPanel;
	private javax.swing.JToolBar toolBar;
	// End of variables declaration//GEN-END:variables

	private void updateSavedList() {
		// The raw Vector holds the query names in the map's key order.
		savedList.setListData(new Vector(savedQueries.keySet()));
	}

	private void savedListMouseClicked(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_savedListMouseClicked
		// A double click runs the selected saved query; the null event is not used by that action.
		if (evt.getClickCount() > 1)
			execSavedSearchAction.actionPerformed(null);
	}// GEN-LAST:event_savedListMouseClicked

	private void savedListValueChanged(javax.swing.event.ListSelectionEvent evt) {// GEN-FIRST:event_savedListValueChanged
		// The execute, edit and delete actions are enabled exactly when a name is selected.
		boolean ok = (savedList.getSelectedValue() != null);
		execSavedSearchAction.setEnabled(ok);
		editSavedSearchAction.setEnabled(ok);
		deleteSavedSearchAction.setEnabled(ok);

	}// GEN-LAST:event_savedListValueChanged

	/**
	 * This and the selection and menu methods below pass straight through to documentsPanel, so
	 * the panel serves as DocumentSelector for the results table.
	 */
	public Document[] getSelectedDocuments() {
		return documentsPanel.getSelectedDocuments();
	}

	public boolean isMultipleDocumentsSelected() {
		return documentsPanel.isMultipleDocumentsSelected();
	}

	public JMenu getDocumentMenu() {
		return documentsPanel.getDocumentMenu();
	}

	/**
	 * @return Returns the selectMenu.
	 */
	public JMenu getSelectMenu() {
		return documentsPanel.getSelectMenu();
	}

	public JMenu getViewMenu() {
		return documentsPanel.getViewMenu();
	}

	public String getContextId() {
		return "savedsearches";
	}

	public void contextUpdated() {
	}

	/**
	 * Writes a SavedSearches root carrying the context id, then one item element per saved query.
	 * Each item has a name attribute and holds whatever Query.toXML appends; for example, two
	 * saved queries give two item children.
	 */
	public org.w3c.dom.Document saveState() throws Exception {
		org.w3c.dom.Document doc = DocumentBuilderFactory.newInstance()
			.newDocumentBuilder().newDocument();
		Element root = doc.createElement("SavedSearches");
		root.setAttribute("id", getContextId());
		doc.appendChild(root);

		for (Iterator<String> i = savedQueries.keySet().iterator(); i.hasNext();) {
			Element el = doc.createElement("item");
			String name = i.next();
			el.setAttribute("name", name);
			savedQueries.get(name).toXML(el);
			root.appendChild(el);
		}
		return doc;
	}

	public void restoreState(org.w3c.dom.Document d) throws Exception {
		// The map is replaced rather than merged, so queries that existed before a restore are
		// dropped.
		savedQueries = new HashMap<String, Query>();
		NodeList nl = d.getElementsByTagName("item");
		for (int i = 0; i < nl.getLength(); i++) {
			Element qel;
			Element el = (Element) nl.item(i);
			String name = el.getAttribute("name");
			// Only the first element child of an item is read as its query, and items without an
			// element child are skipped. When a name repeats, the later item's query wins.
			for (int j = 0; j < el.getChildNodes().getLength(); j++) {
				Node n = el.getChildNodes().item(j);
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					qel = (Element) n;
					savedQueries.put(name, new Query().fromXML(qel));
					break;
				}
			}
		}
		// The list is rebuilt so it shows the restored names.
		updateSavedList();
	}
}
