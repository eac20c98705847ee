/*
 * Combines a quick-search field, an advanced query dialog and a list of named saved searches with
 * a results table, and offers a See-also menu of terms drawn from the current results. Typing in
 * the field, the dialog and running a saved entry all lead to doSearch, which sets the documents
 * and then resets the See-also menu on the event thread. showSeeAlso fills that menu lazily from
 * the results' group term vector and keeps it until the next search. Saved searches live in
 * savedQueries, appear by name in savedList, and are written to and read from XML through
 * saveState and restoreState.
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
import com.obsarex.scan.ui.SearchFieldPanel;
import com.obsarex.scan.ui.TextFieldContext;
import com.obsarex.scan.ui.ToolBarButton;
import com.obsarex.scan.ui.query.QueryDialog;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SearchPanel extends JPanel implements DocumentSelector, Context {

	private static final long serialVersionUID = -7933989352487095249L;

/**
 * Saved queries keyed by name; savedList shows these keys, so a name added again replaces the
 * earlier query, and list order follows HashMap iteration, not insertion.
 */
HashMap<String, Query> savedQueries = new HashMap<String, Query>();
	/**
	 * Caps the See-also menu; the term matching the current search text is skipped and does not
	 * use up a slot.
	 */
	public static final int SEE_ALSO_LIMIT = 10;

	/**
	 * The Action fields are instance initializers and run before this body, so initComponents can
	 * already bind them to buttons; each context id is set before the matching initContext call.
	 */
	public SearchPanel() {
		initComponents();
		initPopup();
		initDocumentsPanel();
		searchFieldPanel.setTextFieldContext("search.textfield");
		ContextManager.getInstance().initContext(this);
		searchFieldPanel.setContextId("search.properties");
		ContextManager.getInstance().initContext(searchFieldPanel);
		searchFieldPanel.addPropertyChangeListener("querystring", new PropertyChangeListener() {

			public void propertyChange(PropertyChangeEvent evt) {
				String s = evt.getNewValue().toString();
				// An empty query string, such as after clearing the field, starts no search.
				if (s.length() > 0) {
					doSearch(s, searchFieldPanel.getLanguage());
				}
			}

		});
	}

private void doSearch(final String query, final String lang) {
		// The query runs inside App.PleaseWaitThread under the "Searching..." label. The See-also
		// menu is reset on the event thread, only after the new documents have been set.
		new App.PleaseWaitThread("Searching...") {

			public void todo() {
				System.out.println(query + "  [" + lang + "]");
				documentsPanel.setDocuments(com.obsarex.scan.ui.App.getRepository().query(query, lang));
				SwingUtilities.invokeLater(new Runnable() {

					public void run() {
						updateSeeAlso();
					}

				});
			}

		};
	}

	void initPopup() {
		// The list's context menu reuses the same Action objects as the toolbar, so enabling or
		// disabling an action updates both places at once.
		listPopupMenu.add(execSavedSearchAction);
		listPopupMenu.addSeparator();
		listPopupMenu.add(newAdvSearchAction);
		listPopupMenu.add(editSavedSearchAction);
		listPopupMenu.add(deleteSavedSearchAction);
	}

	void initDocumentsPanel() {
		// These contexts are created only for their effect on the table and filter field; the
		// instances are not kept.
		new com.obsarex.scan.ui.DocumentsTableContext(documentsPanel.getDocumentsTable(), "search.table");
		new TextFieldContext(documentsPanel.getSearchFieldHistoryPopup(), "search.filter.textfield");
	}

	// Context
	public String getName() {
		// Also overrides Component.getName, so the panel's component name is fixed as well.
		return "SEARCH";
	}

	// DocumentSelector methods

	public com.obsarex.scan.Document getSelectedDocument() {
		return documentsPanel.getSelectedDocument();
	}

	/**
	 * Runs after each search: More is enabled only when there are results, and emptying the menu
	 * forces showSeeAlso to compute terms for the new documents.
	 */
	void updateSeeAlso() {
		moreB.setEnabled(documentsPanel.getDocuments().size() > 0);
		moreMenu.removeAll();
	}

	void showSeeAlso() {
		// The menu is placed at the button's right edge, top-aligned, before either branch below
		// shows it.
		moreMenu.setLocation(moreB.getLocationOnScreen().x + moreB.getWidth(), moreB.getLocationOnScreen().y);
		// While the wait icon shows, the terms are still being computed, so a second click starts
		// no second computation.
		if (moreB.getIcon() == App.WAIT_ICON)
			return;
		// The term list is computed only when the menu is empty. Later clicks reopen the cached
		// menu until a new search clears it.
		if (moreMenu.getComponents().length == 0) {
			// Kept so the real icon can be put back once the terms are ready.
			final Icon iconCopy = moreB.getIcon();
			moreB.setIcon(App.WAIT_ICON);
			// The group term vector is built on a separate thread, and the wait icon stands in for
			// the button icon until it finishes. The menu items, icon restore and display are done
			// on the event thread, and no items are added when a search has meanwhile set other
			// documents.
			Thread t = new Thread() {

				public void run() {
					// Captured by reference so the event-thread code can tell whether a newer
					// search has replaced the documents.
					final Collection<com.obsarex.scan.Document> docs = documentsPanel.getDocuments();
					// Only the map's keys are used, and the menu items follow their iteration
					// order.
					final Map m = App.getRepository().getGroupTermVector(docs.toArray(new com.obsarex.scan.Document[0])).getSortedTermVectorMap(false);
					SwingUtilities.invokeLater(new Runnable() {

						public void run() {
							moreB.setIcon(iconCopy);
							// If getDocuments now returns another collection object, a newer
							// search ran; the icon is still restored, but the menu stays empty so
							// the next click computes terms afresh.
							if (docs != documentsPanel.getDocuments())
								return;
							int i = 0;
							for (final Object term : m.keySet()) {
								// Compared ignoring case against the trimmed field text, so a
								// search for "Java " hides the term "java".
								if (((String) term).equalsIgnoreCase(searchFieldPanel.searchField.getText().trim()))
									continue;
								// Checked after the skip above, so up to ten other terms are still
								// listed.
								if (i >= SEE_ALSO_LIMIT)
									break;
								JMenuItem item = new JMenuItem((String) term);
								item.addActionListener(new ActionListener() {

									public void actionPerformed(java.awt.event.ActionEvent e) {
										String s = (String) term;
										// With the caret or selection past position 0 a leading
										// space separates the term from earlier text; with nothing
										// selected, replaceSelection inserts at the caret.
										if (searchFieldPanel.searchField.getSelectionStart() > 0)
											s = " " + term;
										searchFieldPanel.searchField.replaceSelection(s);

									}

								});
								moreMenu.add(item);
								i++;
							}
							// Packing after the items are added sizes the popup to fit them before
							// it is shown.
							moreMenu.pack();

							moreMenu.setVisible(true);
						}

					});
				}

			};
			t.start();
		} else {
			// Cached items from the earlier computation are shown again without querying the
			// repository.
			moreMenu.setVisible(true);
		}
	}

	/** Creates and lays out the panel's components. */
	private void initComponents() {
		listPopupMenu = new JPopupMenu();
		moreMenu = new JPopupMenu();
		jSplitPane1 = new JSplitPane();
		navPanel = new JPanel();
		jPanel2 = new JPanel();
		toolBar = new JToolBar();
		execSearchB = new ToolBarButton();
		jLabel2 = new JLabel();
		newSearchB = new ToolBarButton();
		editSearchB = new ToolBarButton();
		deleteSearchB = new ToolBarButton();
		jScrollPane1 = new JScrollPane();
		savedList = new JList();
		jPanel1 = new JPanel();
		jLabel1 = new JLabel();
		advSearchB = new JButton();
		moreB = new ToolBarButton();
		searchFieldPanel = new com.obsarex.scan.ui.SearchFieldPanel();
		documentsPanel = new com.obsarex.scan.ui.DocumentsPanel();

		// The menu is later shown by setLocation and setVisible rather than by show with a
		// component, so its invoker is set once here.
		moreMenu.setInvoker(moreB);

		setLayout(new BorderLayout());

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
		savedList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Runs while the list is still empty and before the selection listener is attached, so it
		// selects nothing and changes no action state.
		savedList.setSelectedIndex(0);
		savedList.addListSelectionListener(new ListSelectionListener() {

			public void valueChanged(ListSelectionEvent evt) {
				savedListValueChanged(evt);
			}

		});
		savedList.addMouseListener(new MouseAdapter() {

			public void mouseClicked(MouseEvent evt) {
				savedListMouseClicked(evt);
			}

		});
		jScrollPane1.setViewportView(savedList);

		jPanel2.add(jScrollPane1, BorderLayout.CENTER);

		navPanel.add(jPanel2, BorderLayout.CENTER);

		jLabel1.setText("Quick search:");

		advSearchB.setText("Advanced search");
		advSearchB.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent evt) {
				advSearchBActionPerformed(evt);
			}

		});

		moreB.setIcon(new ImageIcon(getClass().getResource("/com/obsarex/scan/ui/resources/icons/more.png"))); // NOI18N
		// More stays disabled until a search returns documents, when updateSeeAlso enables it.
		moreB.setEnabled(false);
		moreB.setHorizontalAlignment(SwingConstants.TRAILING);
		moreB.setHorizontalTextPosition(SwingConstants.LEADING);
		moreB.setLabel("More");
		moreB.setMargin(new Insets(2, 0, 2, 0));
		moreB.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent evt) {
				moreBActionPerformed(evt);
			}

		});

		GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout.setHorizontalGroup(
			jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
			.add(jPanel1Layout.createSequentialGroup()
				.addContainerGap()
				.add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
					.add(searchFieldPanel, GroupLayout.DEFAULT_SIZE, 276, Short.MAX_VALUE)
					.add(jLabel1)
					.add(jPanel1Layout.createSequentialGroup()
						.add(advSearchB)
						.addPreferredGap(LayoutStyle.RELATED, 84, Short.MAX_VALUE)
						.add(moreB, GroupLayout.PREFERRED_SIZE, 57, GroupLayout.PREFERRED_SIZE)))
				.addContainerGap())
		);
		jPanel1Layout.setVerticalGroup(
			jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
			.add(jPanel1Layout.createSequentialGroup()
				.addContainerGap()
				.add(jLabel1, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.RELATED)
				.add(searchFieldPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.RELATED)
				.add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE)
					.add(advSearchB)
					.add(moreB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addContainerGap())
		);

		navPanel.add(jPanel1, BorderLayout.NORTH);

		jSplitPane1.setLeftComponent(navPanel);
		jSplitPane1.setRightComponent(documentsPanel);

		add(jSplitPane1, BorderLayout.CENTER);
	}

	private void moreBActionPerformed(ActionEvent evt) {
		showSeeAlso();
	}

	private void advSearchBActionPerformed(ActionEvent evt) {
		QueryDialog dlg = new QueryDialog(App.getInstance());
		dlg.setLocation(advSearchB.getLocationOnScreen().x + 20, advSearchB.getLocationOnScreen().y + 20);
		dlg.setVisible(true);
		if (dlg.CANCELLED)
			return;
		// The query runs whether or not it is saved; a null name means run only, while a given
		// name adds an entry or replaces the one of the same name.
		Query q = dlg.getQuery();
		doSearch(q.getLuceneQuery(), q.getLanguage());
		if (dlg.getQueryName() != null) {
			savedQueries.put(dlg.getQueryName(), q);
			updateSavedList();
		}
	}

	/**
	 * These actions serve both the toolbar buttons and the list popup; the three that act on the
	 * selected saved search are switched on and off together by savedListValueChanged.
	 */
	public Action newAdvSearchAction = new App.AppAction("New advanced search...", new ImageIcon(getClass().getResource("/com/obsarex/scan/ui/resources/icons/newsearch.png")), true) {

		private static final long serialVersionUID = 8774668473559967435L;

public void actionPerformed(ActionEvent e) {
			advSearchBActionPerformed(e);
		}

	};
	public Action execSavedSearchAction = new App.AppAction("Execute search", new ImageIcon(getClass().getResource("/com/obsarex/scan/ui/resources/icons/dosearch.png")), false) {

		private static final long serialVersionUID = -2239046156944905463L;

public void actionPerformed(ActionEvent e) {
			if (savedList.getSelectedValue() == null)
				return;
			Query q = savedQueries.get(savedList.getSelectedValue());
			// A name with no stored query is ignored rather than searched.
			if (q != null)
				doSearch(q.getLuceneQuery(), q.getLanguage());
		}

	};
	public Action editSavedSearchAction = new App.AppAction("Edit search query...", new ImageIcon(getClass().getResource("/com/obsarex/scan/ui/resources/icons/editsearch.png")), false) {

		private static final long serialVersionUID = 1342036286986913898L;

public void actionPerformed(ActionEvent e) {
			if (savedList.getSelectedValue() == null)
				return;
			Query q = savedQueries.get(savedList.getSelectedValue());
			QueryDialog dlg = new QueryDialog(App.getInstance(), q, (String) savedList.getSelectedValue());
			dlg.setLocation(advSearchB.getLocationOnScreen().x + 20, advSearchB.getLocationOnScreen().y + 20);
			dlg.setVisible(true);
			if (dlg.CANCELLED)
				return;
			q = dlg.getQuery();
			doSearch(q.getLuceneQuery(), q.getLanguage());
			// A changed name is stored as a new entry; the entry under the old name is not removed
			// here.
			if (dlg.getQueryName() != null) {
				savedQueries.put(dlg.getQueryName(), q);
				updateSavedList();
			}
		}

	};
	public Action deleteSavedSearchAction = new App.AppAction("Delete search", new ImageIcon(getClass().getResource("/com/obsarex/scan/ui/resources/icons/deletesearch.png")), false) {

		private static final long serialVersionUID = -6019674448948237147L;

public void actionPerformed(ActionEvent e) {
			if (savedList.getSelectedValue() == null)
				return;
			savedQueries.remove(savedList.getSelectedValue());
			// setListData replaces the list's model, which clears the selection and so disables
			// the three item actions through savedListValueChanged.
			updateSavedList();
		}

	};

	private JButton advSearchB;
	private ToolBarButton deleteSearchB;
	public DocumentsPanel documentsPanel;
	private ToolBarButton editSearchB;
	private ToolBarButton execSearchB;
	private JLabel jLabel1;
	private JLabel jLabel2;
	private JPanel jPanel1;
	private JPanel jPanel2;
	private JScrollPane jScrollPane1;
	private JSplitPane jSplitPane1;
	private JPopupMenu listPopupMenu;
	private ToolBarButton moreB;
	private JPopupMenu moreMenu;
	private JPanel navPanel;
	private ToolBarButton newSearchB;
	public JList savedList;
	private SearchFieldPanel searchFieldPanel;
	private JToolBar toolBar;

	private void updateSavedList() {
		// The names are copied into a new Vector, so later changes to savedQueries show only after
		// the next call.
		savedList.setListData(new Vector(savedQueries.keySet()));
	}

	private void savedListMouseClicked(MouseEvent evt) {
		// A double click runs the selected saved search; the null event is never read by that
		// action's body.
		if (evt.getClickCount() > 1)
			execSavedSearchAction.actionPerformed(null);
	}

	private void savedListValueChanged(ListSelectionEvent evt) {
		// All three item actions depend only on whether some name is selected.
		boolean ok = savedList.getSelectedValue() != null;
		execSavedSearchAction.setEnabled(ok);
		editSavedSearchAction.setEnabled(ok);
		deleteSavedSearchAction.setEnabled(ok);
	}

	public com.obsarex.scan.Document[] getSelectedDocuments() {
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

	// Context interface
	public String getContextId() {
		// Also written as the id attribute of the root element in saveState.
		return "savedsearches";
	}

	public void contextUpdated() {
	}

	public org.w3c.dom.Document saveState() throws Exception {
		// Builds a SavedSearches root carrying this context id, with one item element per saved
		// query holding its name attribute and whatever Query.toXML writes inside it.
		org.w3c.dom.Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement("SavedSearches");
		root.setAttribute("id", getContextId());
		doc.appendChild(root);
		Iterator<String> i = savedQueries.keySet().iterator();
		while (i.hasNext()) {
			Element el = doc.createElement("item");
			String name = i.next();
			el.setAttribute("name", name);
			savedQueries.get(name).toXML(el);
			root.appendChild(el);
		}
		return doc;
	}

	public void restoreState(org.w3c.dom.Document d) throws Exception {
		// Replaces the whole map, so entries that exist only in memory are dropped; a repeated
		// name keeps the later item.
		savedQueries = new HashMap<String, Query>();
		// getElementsByTagName searches the whole document, so item elements at any depth are
		// read.
		NodeList nl = d.getElementsByTagName("item");
		for (int i = 0; i < nl.getLength(); i++) {
			Element el = (Element) nl.item(i);
			String name = el.getAttribute("name");
			for (int j = 0; j < el.getChildNodes().getLength(); j++) {
				Node n = el.getChildNodes().item(j);
				// Only the first element child of an item becomes its query; text nodes are
				// skipped, and an item with no element child adds nothing.
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					Element qel = (Element) n;
					savedQueries.put(name, new Query().fromXML(qel));
					break;
				}
			}
		}
		// Refreshes the list so it shows exactly the restored names.
		updateSavedList();
	}

}
