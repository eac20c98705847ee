/*
 * Shows the repository's path terms as a tree of URIs and, when built with a collection panel,
 * lists the documents under the path the user selects. update rebuilds the whole model from the
 * Property.PATH terms. createNode hangs each URI under its parent and builds any missing ancestors
 * through the shared nodes map. The inner renderer turns each URI into a short label and an icon.
 * Repository update and add events that report a positive count trigger a rebuild.
 */
package com.obsarex.scan.ui.plugins.collection.pathviewer;

import com.obsarex.scan.Property;
import com.obsarex.scan.ui.App;
import com.obsarex.scan.ui.plugins.collection.CollectionPanel;
import com.obsarex.scan.util.RepositoryListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

public class PathViewer extends JPanel {

	/**
	 * Chains to the no-argument constructor first so pathTree exists before the selection listener
	 * is attached; a cleared selection yields a null node and is ignored.
	 */
	public PathViewer(final CollectionPanel collectionPanel) {
		this();
		pathTree.addTreeSelectionListener(new TreeSelectionListener() {

			public void valueChanged(TreeSelectionEvent evt) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) pathTree.getLastSelectedPathComponent();
				if (node == null)
					return;
				System.out.println(node.getUserObject());
				collectionPanel.documentsPanel.setDocuments(App.getRepository().query(Property.PATH, node.getUserObject().toString(), true));
			}

		});
	}

	public PathViewer() {
		initComponents();
		pathTree.setCellRenderer(new PathTreeRenderer());
		App.getRepository().addRepositoryListener(new RepositoryListener() {

			public void updatingStarted() {
			}

			// A finished batch with a count of zero leaves the current tree untouched; only a
			// positive count rebuilds it.
			public void updatingFinished(int i) {
				if (i > 0)
					update();
			}

			public void addingStarted() {
			}

			public void addingFinished(int i) {
				if (i > 0)
					update();
			}

			public void tagsChangingStarted() {

			}

			public void tagsChangingFinished() {

			}

		});
		// Initial fill, done after the listener is registered so later repository changes are not
		// missed.
		update();
	}

	public void update() {
		TreeNode model = createModel();
		// Installing a fresh model also resets which nodes are expanded in the tree.
		pathTree.setModel(new DefaultTreeModel(model));
	}

	Iterator ipath = null;
	/**
	 * URI-to-node index for the build in progress; createModel replaces it each time so that a
	 * parent created once is reused by all of its later children.
	 */
	Map<URI, DefaultMutableTreeNode> nodes = null;

	private TreeNode createModel() {
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("");
		ipath = App.getRepository().getTerms(Property.PATH);
		nodes = new HashMap<URI, DefaultMutableTreeNode>();
		while (ipath.hasNext()) {
			Object item = ipath.next();
			try {
				createNode(item, root);
			} catch (URISyntaxException ex) {
				System.out.println(item);
				ex.printStackTrace();
			}
		}
		return root;
	}

	private DefaultMutableTreeNode createNode(Object item, DefaultMutableTreeNode model) throws URISyntaxException {
		URI uri = new URI(item.toString());
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(uri);
		// The parent is found by resolving "..", e.g. file:/a/b/ gives file:/a/, so b/ becomes a
		// child of a/; any ".." left in the result is removed, so a URI that cannot climb higher
		// comes back equal to itself.
		URI parentUri = new URI(uri.resolve("..").toString().replaceAll("\\.\\.", ""));
		DefaultMutableTreeNode parentNode;
		// A URI equal to its own parent is a top of the hierarchy and goes under the hidden root;
		// otherwise a parent not yet in nodes is built first by recursion, which also files it in
		// nodes.
		if (!parentUri.equals(uri)) {
			parentNode = nodes.get(parentUri);
			if (parentNode == null) {
				parentNode = createNode(parentUri.toString(), model);
			}
		} else {
			parentNode = model;
		}
		parentNode.add(node);
		nodes.put(uri, node);
		return node;
	}

	class PathTreeRenderer extends DefaultTreeCellRenderer {

		ImageIcon FOLDER_ICON = new ImageIcon(getClass().getResource("icons/folder.png"));
		ImageIcon DRIVE_ICON = new ImageIcon(getClass().getResource("icons/drive.png"));
		ImageIcon HTTP_ICON = new ImageIcon(getClass().getResource("icons/http.png"));
		ImageIcon MAIL_ICON = new ImageIcon(getClass().getResource("icons/mail.png"));

		public PathTreeRenderer() {
			super();
		}

		/**
		 * Shows only the last segment of each URI instead of the full string, with an icon chosen
		 * from that segment.
		 */
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {

			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

			URI uri;
			if (value instanceof URI) {
				uri = (URI) value;
			} else {
				try {
					uri = new URI(value.toString());
				} catch (URISyntaxException ex) {
					ex.printStackTrace();
					return this;
				}
			}
			// Strips the parent's text and then the last character, e.g. file:/a/b/ minus file:/a/
			// leaves "b/", shown as "b".
			String s = uri.toString().replace(uri.resolve("..").toString(), "");
			if (s.length() > 0)
				s = s.substring(0, s.length() - 1);
			// A label starting with http, file or mid gets its own icon; any other label, such as
			// a plain folder name, gets the folder icon.
			if (s.startsWith("http"))
				setIcon(HTTP_ICON);
			else if (s.startsWith("file"))
				setIcon(DRIVE_ICON);
			else if (s.startsWith("mid"))
				setIcon(MAIL_ICON);
			else
				setIcon(FOLDER_ICON);
			setText(s);
			return this;
		}
	}

	private void initComponents() {
		jScrollPane1 = new JScrollPane();
		pathTree = new JTree();

		setLayout(new BorderLayout());

		// The empty-string root stays hidden, and the root handles let its top-level URIs be
		// expanded.
		pathTree.setRootVisible(false);
		pathTree.setShowsRootHandles(true);
		jScrollPane1.setViewportView(pathTree);

		add(jScrollPane1, BorderLayout.CENTER);
	}

	private JScrollPane jScrollPane1;
	private JTree pathTree;

}
