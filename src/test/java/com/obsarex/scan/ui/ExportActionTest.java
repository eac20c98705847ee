/*
 * Adds one folder with one file to the App's shared repository under a temporary home and builds a
 * DocumentsPanel. On the event thread it selects the first row, then clears the selection, and
 * records the export action's enabled state after each step. It then walks the panel's Document
 * menu and checks that the export action is one of its items.
 */
package com.obsarex.scan.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static com.obsarex.scan.Fixtures.directory;
import static com.obsarex.scan.Fixtures.write;

import com.obsarex.scan.Location;

import java.io.File;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Document > Export... is in the documents panel's Document menu and follows the selection.
 */
public class ExportActionTest {
	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void theDocumentMenuExportsTheSelectedDocument() throws Exception {
		// Set before the first App.getRepository call, so the repository lives under the temporary
		// home.
		System.setProperty("scan.user.home", home.getRoot().getPath());
		File docs = tmp.newFolder("docs");
		write(docs, "a.txt", "Apples\nApples ripen.");
		final Location l = directory(docs, null, "en");
		App.getRepository().addLocation(l);
		try {
			final DocumentsPanel p = new DocumentsPanel();
			final Vector<Boolean> enabled = new Vector<Boolean>();
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					p.setDocuments(App.getRepository().getDocuments(l));
					p.getDocumentsTable().getSelectionModel().setSelectionInterval(0, 0);
					// The enabled state is read on the event thread right after each selection
					// change and kept in a Vector for the assertions outside.
					enabled.add(p.exportAction.isEnabled());
					p.getDocumentsTable().getSelectionModel().clearSelection();
					enabled.add(p.exportAction.isEnabled());
				}
			});
			Vector<Action> items = new Vector<Action>();
			for (int i = 0; i < p.getDocumentMenu().getItemCount(); i++) {
				JMenuItem item = p.getDocumentMenu().getItem(i);
				// JMenu.getItem returns null for components that are not menu items, such as
				// separators.
				if (item != null)
					items.add(item.getAction());
			}
			assertTrue(items.contains(p.exportAction));
			assertTrue(enabled.get(0));
			assertFalse(enabled.get(1));
		} finally {
			// Closes the shared repository that the test added its location to.
			App.getRepository().close();
		}
	}
}
