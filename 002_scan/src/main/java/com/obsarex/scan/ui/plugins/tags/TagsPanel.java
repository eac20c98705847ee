/*
 * Shows a tag browser: a tag list with a toolbar on the left and a documents panel on the right,
 * inside a split pane. Changing the tag selection reloads the documents panel with the
 * repository's documents for the selected tags and re-evaluates which tag actions are enabled. A
 * repository listener rebuilds the tag list once a tag change finishes. Three actions (populate
 * selected, populate all, delete selected) are shared by the toolbar, the list's popup menu and
 * the plugin's menu, and each hands its repository work to an App BackgroundThread.
 */
package com.obsarex.scan.ui.plugins.tags;

import com.obsarex.scan.Document;
import com.obsarex.scan.ui.App;
import com.obsarex.scan.ui.CloudsList;
import com.obsarex.scan.ui.DocumentSelector;
import com.obsarex.scan.ui.DocumentsTableContext;
import com.obsarex.scan.ui.TextFieldContext;
import com.obsarex.scan.util.RepositoryListener;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Set;

import javax.swing.Action;
import javax.swing.ImageIcon;

public class TagsPanel extends javax.swing.JPanel implements DocumentSelector {

	private static final long serialVersionUID = 1127145607601897892L;
	/**
	 * Creates new form TagsPanel
	 */
	public TagsPanel() {
		// initComponents creates listPopupMenu, tagList and documentsPanel; the calls and listener
		// registrations below dereference them, so it must run first.
		initComponents();
		initPopup();
		initDocumentsPanel();
		// On every selection change the document list is replaced wholesale and the action state
		// recomputed.
		tagList.addCloudsListSelectionListener( new CloudsList.CloudsListSelectionListener() {
			public void selectionChanged(String key) {
				documentsPanel.setDocuments(getDocumentsListModel());
				enableTagActions(!tagList.isSelectionEmpty());
			}

		});
		// Only tagsChangingFinished reacts; the update and add callbacks are deliberately no-ops
		// for this panel.
		App.getRepository().addRepositoryListener( new RepositoryListener() {
			public void updatingFinished(int docsUpdated) {}
			public void updatingStarted() {}
			public void addingFinished(int docsAdded) {}
			public void addingStarted() {}
			public void tagsChangingFinished() { update();	}
			public void tagsChangingStarted() {}
		});
	}
	
	List<Document> getDocumentsListModel() {
		// The unchecked cast assumes the repository hands back a List for the set of selected tag
		// keys.
		return (List<Document>) App.getRepository().getDocumentsForTags(tagList.getSelectedItems());
	}

	public void update() {
		// Replaces the whole list model with the repository's current tags rather than patching
		// it.
		tagList.setModel(App.getRepository().getTags());
	}

	public TagList getTagList() {
		return tagList;
	}
	
	/**
	 * The same Action objects back the toolbar buttons, so enabling or disabling an action changes
	 * the button and the popup item together.
	 */
	void initPopup() {

		listPopupMenu.add(populateTagAction);
		listPopupMenu.add(populateAllTagsAction);
		listPopupMenu.add(deleteTagAction);
	}

	void initDocumentsPanel() {

		// Neither context object is kept; whatever they set up happens in their constructors,
		// keyed by these strings.
		new DocumentsTableContext(documentsPanel.getDocumentsTable(), "tags.table");
		
		new TextFieldContext(documentsPanel.getSearchFieldHistoryPopup(), "tags.filter.textfield");

	}

	/**
	 * Returns a fixed name instead of the Component name property.
	 */
	public String getName() {
		return "TAGS";
	}

	public Set<String> getSelectedTags() {
		return tagList.getSelectedItems();
	}

	public Document getSelectedDocument() {
		return documentsPanel.getSelectedDocument();
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed"
	// desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		listPopupMenu = new javax.swing.JPopupMenu();
		jSplitPane1 = new javax.swing.JSplitPane();
		navPanel = new javax.swing.JPanel();
		toolBar = new javax.swing.JToolBar();
		toolBarButton1 = new com.obsarex.scan.ui.ToolBarButton();
		toolBarButton2 = new com.obsarex.scan.ui.ToolBarButton();
		jLabel1 = new javax.swing.JLabel();
		toolBarButton3 = new com.obsarex.scan.ui.ToolBarButton();
		tagList = new com.obsarex.scan.ui.TagList();
		documentsPanel = new com.obsarex.scan.ui.DocumentsPanel();

		setLayout(new java.awt.BorderLayout());

		jSplitPane1.setBorder(null);
		// Gives the tag side an initial width of 300 pixels.
		jSplitPane1.setDividerLocation(300);
		jSplitPane1.setDividerSize(5);

		navPanel.setLayout(new java.awt.BorderLayout());

		toolBar.setFloatable(false);

		// The action fields are already set here because Java runs field initializers before the
		// constructor body.
		toolBarButton1.setAction(populateTagAction);
		toolBar.add(toolBarButton1);

		toolBarButton2.setAction(populateAllTagsAction);
		toolBar.add(toolBarButton2);

		// A two-space label acts as a spacer between the populate buttons and the delete button.
		jLabel1.setText("  ");
		toolBar.add(jLabel1);

		toolBarButton3.setAction(deleteTagAction);
		toolBar.add(toolBarButton3);

		navPanel.add(toolBar, java.awt.BorderLayout.NORTH);

		tagList.setComponentPopupMenu(listPopupMenu);
		navPanel.add(tagList, java.awt.BorderLayout.CENTER);

		jSplitPane1.setLeftComponent(navPanel);
		jSplitPane1.setRightComponent(documentsPanel);

		add(jSplitPane1, java.awt.BorderLayout.CENTER);
	}// </editor-fold>//GEN-END:initComponents

	public Document[] getSelectedDocuments() {
		return documentsPanel.getSelectedDocuments();
	}

	public boolean isMultipleDocumentsSelected() {
		return documentsPanel.isMultipleDocumentsSelected();
	}

	public javax.swing.JMenu getDocumentMenu() {
		return documentsPanel.getDocumentMenu();
	}

    public javax.swing.JMenu getSelectMenu() {
		return documentsPanel.getSelectMenu();
    }

	public javax.swing.JMenu getViewMenu() {
		return documentsPanel.getViewMenu();
	}
	
	/**
	 * An action is enabled only when the flag is true and at least one tag is selected: onSelect
	 * passes true, yet with an empty selection both stay disabled, while onUnselect passes false
	 * and disables them whatever is selected. populateAllTagsAction is not touched here.
	 */
	public void enableTagActions(boolean enable) {
		populateTagAction.setEnabled(enable && !tagList.isSelectionEmpty());
		deleteTagAction.setEnabled(enable && !tagList.isSelectionEmpty());
	}	
	
	// Variables declaration - do not modify//GEN-BEGIN:variables
	public com.obsarex.scan.ui.DocumentsPanel documentsPanel;
	private javax.swing.JLabel jLabel1;
	private javax.swing.JSplitPane jSplitPane1;
	private javax.swing.JPopupMenu listPopupMenu;
	private javax.swing.JPanel navPanel;
	private com.obsarex.scan.ui.TagList tagList;
	private javax.swing.JToolBar toolBar;
	private com.obsarex.scan.ui.ToolBarButton toolBarButton1;
	private com.obsarex.scan.ui.ToolBarButton toolBarButton2;
	private com.obsarex.scan.ui.ToolBarButton toolBarButton3;

	// End of variables declaration//GEN-END:variables

	public Action populateTagAction = new App.AppAction("Populate tag", new ImageIcon(
			getClass().getResource("icons/tag_populate.png")), false) {

		private static final long serialVersionUID = 8399888191260794013L;

		public void actionPerformed(ActionEvent e) {
			// Kept final so the anonymous BackgroundThread can read the set captured at click
			// time.
			final Set<String> tags = getSelectedTags();
			// With no selection no background work is created.
			if (tags.size() == 0) {
	     		return;
			}
			App app = App.getInstance();
			app.new BackgroundThread("Populating tag(s)...") {
				public void todo() {
					// Tags are populated one after another on the background thread, in the set's
					// iteration order.
					for (String tag : tags) {
						App.getRepository().populateTag(tag);
					}
				}
			};
		}
	};

	/**
	 * Passes true as the third constructor argument, where the two selection-based actions pass
	 * false, and enableTagActions never changes it.
	 */
	public Action populateAllTagsAction = new App.AppAction(
			"Populate all tags", new ImageIcon(getClass().getResource(
					"icons/tag_populateall.png")), true) {

		private static final long serialVersionUID = -6436514159933130541L;

		public void actionPerformed(ActionEvent e) {
			App app = App.getInstance();
			app.new BackgroundThread("Populating all tags...") {
				public void todo() {
					// Needs no selection; the repository processes every tag in one call.
					App.getRepository().populateAllTags();
				}
			};
		}
	};
	
	public Action deleteTagAction = new App.AppAction(
			"Delete tag", new ImageIcon(getClass().getResource(
					"icons/tag_blue_delete.png")), false) {

		private static final long serialVersionUID = 3643868893876613726L;

		public void actionPerformed(ActionEvent e) {
			final Set<String> tags = getSelectedTags();
			if (tags.size() == 0) {
	     		return;
			}
			App app = App.getInstance();
			app.new BackgroundThread("Delete tag(s)...") {
				public void todo() {
					// The tag list is not refreshed here; it is rebuilt only through update(),
					// which the repository listener calls on tagsChangingFinished.
					for (String tag : tags) {
						App.getRepository().deleteTag(tag);
					}
				}
			};
		}
	};

}
