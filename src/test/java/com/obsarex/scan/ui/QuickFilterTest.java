/*
 * Class setup adds two folders of two text files each to the App's repository, builds a
 * DocumentsPanel on the event thread and walks its component tree for the SearchFieldPanel. show
 * optionally loads one location's documents into the panel, types text into the filter field and
 * fires its action, then collects the titles the panel holds. The first test checks that the
 * filter works on the list given last. The second picks the Title sort in a fresh panel before it
 * has any documents, then checks the order of the list loaded after it.
 */
package com.obsarex.scan.ui;

import static org.junit.Assert.assertEquals;

import static com.obsarex.scan.Fixtures.directory;
import static com.obsarex.scan.Fixtures.write;

import com.obsarex.scan.Document;
import com.obsarex.scan.Location;
import com.obsarex.scan.Repository;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The documents table's quick filter field and sort menu, as the Browse tab's viewers feed the
 * table.
 */
public class QuickFilterTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static Repository rep;
	static Location a, b;
	static DocumentsPanel panel;
	static SearchFieldPanel filter;

	@BeforeClass
	public static void addTwoFolders() throws Exception {
		// Set before App.getRepository, so the repository is created under this temporary home.
		System.setProperty("scan.user.home", tmp.newFolder("home").getPath());
		File da = tmp.newFolder("a"), db = tmp.newFolder("b");
		write(da, "garden.txt", "Garden\nTulips and roses in the garden.");
		write(da, "kitchen.txt", "Kitchen\nBread and soup.");
		write(db, "boat.txt", "Boat\nSailing on the sea.");
		write(db, "budget.txt", "Budget\nRent for the hall.");
		rep = App.getRepository();
		rep.addLocation(a = directory(da, "", "en"));
		rep.addLocation(b = directory(db, "", "en"));
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				panel = new DocumentsPanel();
				filter = find(panel);
			}
		});
	}

	/**
	 * Depth first, keeping the first match: once f is set, the remaining children are not
	 * searched.
	 */
	static SearchFieldPanel find(Component c) {
		if (c instanceof SearchFieldPanel)
			return (SearchFieldPanel) c;
		SearchFieldPanel f = null;
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				if (f == null)
					f = find(child);
		return f;
	}

	/**
	 * All panel work runs on the event thread, and the titles go into a TreeSet, so the result is
	 * sorted whatever order the table has.
	 */
	static String show(final Location l, final String text) throws Exception {
		final TreeSet<String> s = new TreeSet<String>();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				if (l != null)
					panel.setDocuments(rep.getDocuments(l));
				filter.searchField.setText(text);
				// postActionEvent fires the field's action listeners as pressing Enter would.
				filter.searchField.postActionEvent();
				for (Document d : panel.getDocuments())
					s.add(d.getTitle());
			}
		});
		return s.toString();
	}

	@Test
	public void filtersTheListAViewerShowedLast() throws Exception {
		assertEquals("[Boat]", show(b, "sailing"));
		assertEquals("[Garden]", show(a, "garden"));
		// With null no new list is set, so the filter runs over the documents the panel already
		// holds from the previous call.
		assertEquals("[]", show(null, "nothingmatches"));
	}

	@Test
	public void aSortPickedBeforeAnyListSortsTheNextList() throws Exception {
		final Vector<String> titles = new Vector<String>();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				DocumentsPanel p = new DocumentsPanel();
				// Clicks the sort menu's Title radio item before the panel has any documents.
				for (Component c : p.getDocumentsTable().sortMenu.getMenuComponents())
					if (c instanceof JRadioButtonMenuItem && "Title".equals(((JRadioButtonMenuItem) c).getText()))
						((JRadioButtonMenuItem) c).doClick();
				p.setDocuments(rep.getDocuments(a));
				for (Document d : p.getDocuments())
					titles.add(d.getTitle());
			}
		});
		// The chosen sort puts Kitchen before Garden.
		assertEquals("[Kitchen, Garden]", titles.toString());
	}
}
