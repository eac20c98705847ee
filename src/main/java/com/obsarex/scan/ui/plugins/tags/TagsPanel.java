/*
 * A tag browser panel: a split pane with a toolbar and tag list on the left and a DocumentsPanel
 * on the right that shows the documents carrying the selected tags. Each selection change in the
 * tag list reloads the right-hand documents and re-enables the per-tag actions. When the
 * repository reports that a tag change has finished, update rebuilds the tag model and fires a
 * selection change, so the same path refreshes everything. The toolbar buttons and the list popup
 * share three actions, each of which runs its repository work through App's BackgroundThread.
 * Document selection and menu queries are passed straight through to documentsPanel.
 */
package com.obsarex.scan.ui.plugins.tags;

import com.obsarex.scan.Document;
import com.obsarex.scan.ui.App;
import com.obsarex.scan.ui.CloudsList;
import com.obsarex.scan.ui.DocumentSelector;
import com.obsarex.scan.ui.DocumentsPanel;
import com.obsarex.scan.ui.DocumentsTableContext;
import com.obsarex.scan.ui.TagList;
import com.obsarex.scan.ui.TextFieldContext;
import com.obsarex.scan.ui.ToolBarButton;
import com.obsarex.scan.util.RepositoryListener;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Set;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;

public class TagsPanel extends javax.swing.JPanel implements DocumentSelector {

	private static final long serialVersionUID = 1127145607601897892L;

	/** Creates new form TagsPanel */
	public TagsPanel() {
		// initComponents has to run first, because initPopup and initDocumentsPanel use
		// listPopupMenu and documentsPanel, which it creates.
		initComponents();
		initPopup();
		initDocumentsPanel();

		tagList.setModel(App.getRepository().getTags());
		// The key argument is ignored; the handler always reads the full current selection, so
		// update can fire with an empty key.
		tagList.addCloudsListSelectionListener(new CloudsList.CloudsListSelectionListener() {
			public void selectionChanged(String key) {
				documentsPanel.setDocuments(getDocumentsListModel());
				enableTagActions(!tagList.isSelectionEmpty());
			}
		});

		// Only the end of a tag change triggers a refresh; adding and updating documents leave
		// this panel unchanged.
		App.getRepository().addRepositoryListener(new RepositoryListener() {
			public void addingFinished(int docsAdded) {
			}

			public void addingStarted() {
			}

			public void updatingFinished(int docsUpdated) {
			}

			public void updatingStarted() {
			}

			public void tagsChangingFinished() {
				update();
			}

			public void tagsChangingStarted() {
			}
		});
	}

	/**
	 * Asks the repository for the documents matching every currently selected tag and narrows the
	 * result to a List for documentsPanel.setDocuments.
	 */
	List<Document> getDocumentsListModel() {
		return (List<Document>) App.getRepository().getDocumentsForTags(tagList.getSelectedItems());
	}

	/**
	 * Replaces the whole tag model with a fresh one from the repository, drops selected tags that
	 * are gone and fires a selection change, which reloads the documents and tag actions.
	 */
	public void update() {
		tagList.setModel(App.getRepository().getTags());
		tagList.getSelectedItems().retainAll(tagList.getModel().keySet());
		// Goes through the same listener as a user click, so the documents list and action states
		// follow the pruned selection.
		tagList.fireSelectionChanged("");
	}

	public TagList getTagList() {
		return tagList;
	}

	void initPopup() {
		listPopupMenu.add(populateTagAction);
		listPopupMenu.add(populateAllTagsAction);
		listPopupMenu.add(deleteTagAction);
	}

	void initDocumentsPanel() {
		new DocumentsTableContext(documentsPanel.getDocumentsTable(), "tags.table");
		new TextFieldContext(documentsPanel.getSearchFieldHistoryPopup(), "tags.filter.textfield");
	}
	
	/**
	 * Overrides Component.getName with a fixed key, so setName has no effect on what this returns.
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

	private void initComponents() {
		listPopupMenu = new JPopupMenu();
		jSplitPane1 = new JSplitPane();
		navPanel = new JPanel();
		toolBar = new JToolBar();
		toolBarButton1 = new ToolBarButton();
		toolBarButton2 = new ToolBarButton();
		jLabel1 = new JLabel();
		toolBarButton3 = new ToolBarButton();
		tagList = new TagList();
		documentsPanel = new DocumentsPanel();

		setLayout(new BorderLayout());

		jSplitPane1.setBorder(null);
		jSplitPane1.setDividerLocation(300);
		jSplitPane1.setDividerSize(5);

		navPanel.setLayout(new BorderLayout());

		toolBar.setFloatable(false);

		toolBarButton1.setAction(populateTagAction);
		toolBar.add(toolBarButton1);

		toolBarButton2.setAction(populateAllTagsAction);
		toolBar.add(toolBarButton2);

		jLabel1.setText("  ");
		toolBar.add(jLabel1);

		toolBarButton3.setAction(deleteTagAction);
		toolBar.add(toolBarButton3);

		navPanel.add(toolBar, BorderLayout.NORTH);

		tagList.setComponentPopupMenu(listPopupMenu);
		navPanel.add(tagList, BorderLayout.CENTER);

		jSplitPane1.setLeftComponent(navPanel);

		jSplitPane1.setRightComponent(documentsPanel);

		add(jSplitPane1, BorderLayout.CENTER);
	}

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
	 * Even when called with true, populate and delete stay disabled while no tag is selected;
	 * populateAllTagsAction is never touched here.
	 */
	public void enableTagActions(boolean enabled) {
		populateTagAction.setEnabled(enabled && !tagList.isSelectionEmpty());
		deleteTagAction.setEnabled(enabled && !tagList.isSelectionEmpty());
	}
	
	// Variables declaration - do not modify
	public DocumentsPanel documentsPanel;
	private JPopupMenu listPopupMenu;
	private TagList tagList;
	private JLabel jLabel1;
	private JSplitPane jSplitPane1;
	private JToolBar toolBar;
	private JPanel navPanel;

	private ToolBarButton toolBarButton1;
	private ToolBarButton toolBarButton2;
	private ToolBarButton toolBarButton3;

	/**
	 * Field initializers run before the constructor body, so this action and the two below already
	 * exist when initComponents binds them to the toolbar buttons.
	 */
	public Action populateTagAction = new App.AppAction("Populate tag", new ImageIcon(this.getClass().getResource("icons/tag_populate.png")), false) { //$NON-NLS-1$
		private static final long serialVersionUID = 8399888191260794013L;

		public void actionPerformed(ActionEvent e) {
			final Set<String> tags = getSelectedTags();
			// With no tags selected the action does nothing and starts no thread.
			if (tags.size() == 0)
				return;

			App.getInstance().new BackgroundThread("Populating tag(s)...") { //$NON-NLS-1$
				public void todo() {
					for (String tag : tags)
						App.getRepository().populateTag(tag);
				}
			};
		}
	};

	public Action populateAllTagsAction = new App.AppAction("Populate all tags", new ImageIcon(this.getClass().getResource("icons/tag_populateall.png")), true) { //$NON-NLS-1$
		private static final long serialVersionUID = -6436514159933130541L;

		public void actionPerformed(ActionEvent e) {
			App.getInstance().new BackgroundThread("Populating all tags...") { //$NON-NLS-1$
				public void todo() {
					App.getRepository().populateAllTags();
				}
			};
		}
	};

	/**
	 * Deleting tags ends with the repository's tag-change notification, which calls update and
	 * drops the deleted tags from the selection.
	 */
	public Action deleteTagAction = new App.AppAction("Delete tag", new ImageIcon(this.getClass().getResource("icons/tag_blue_delete.png")), false) { //$NON-NLS-1$
		private static final long serialVersionUID = 3643868893876613726L;

		public void actionPerformed(ActionEvent e) {
			final Set<String> tags = getSelectedTags();
			if (tags.size() == 0)
				return;

			App.getInstance().new BackgroundThread("Delete tag(s)...") { //$NON-NLS-1$
				public void todo() {
					for (String tag : tags)
						App.getRepository().deleteTag(tag);
				}
			};
		}
	};
}
