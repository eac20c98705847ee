/*
 * Indexes a few English and German files once into a temporary RepositoryImpl, then runs query
 * strings and compares the sorted titles of the hits. Advanced rules first pass through
 * QueryDialog, which gives their Lucene string and language. One test switches the default
 * language to auto. The last test builds a SearchPanel on App's repository, clicks More twice and
 * reads the popup menu that shows.
 */
package com.obsarex.scan.ui.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static com.obsarex.scan.Fixtures.directory;
import static com.obsarex.scan.Fixtures.find;
import static com.obsarex.scan.Fixtures.repository;
import static com.obsarex.scan.Fixtures.write;

import com.obsarex.scan.Document;
import com.obsarex.scan.Property;
import com.obsarex.scan.Repository;
import com.obsarex.scan.impl.RepositoryImpl;
import com.obsarex.scan.query.Query;
import com.obsarex.scan.query.Query.Condition;
import com.obsarex.scan.ui.App;
import com.obsarex.scan.ui.plugins.search.SearchPanel;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeSet;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The searches of the Search tab, run as SearchPanel.doSearch runs them: RepositoryImpl.query
 * with the text and language that SearchFieldPanel or QueryDialog hand over.
 */
public class SearchTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Shared by all tests of the class; built in index and closed in close.
	 */
	static RepositoryImpl rep;

	@BeforeClass
	public static void index() throws Exception {
		// Dates are days of DateTools, which counts in GMT.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		// Home and default language are set before the repository is built.
		System.setProperty("scan.user.home", tmp.newFolder("home").getPath());
		System.setProperty("scan.language.default", "en");
		File docs = tmp.newFolder("docs");
		Calendar c = Calendar.getInstance();
		// Sets orchard.txt's modification time to 2005-03-15 12:00; the seconds carry over from
		// the current time.
		c.set(2005, Calendar.MARCH, 15, 12, 0);
		write(docs, "orchard.txt", "Orchard\nApples grow in the orchard near the river.").setLastModified(c.getTimeInMillis());
		// Only year, month and day change, so pears.txt is dated 2008-07-20 12:00. car.txt and
		// haus.txt keep the time they are written.
		c.set(2008, Calendar.JULY, 20);
		write(docs, "pears.txt", "Fruit basket\nPears and apples are fruit that grow on trees. The red car is near the orchard.").setLastModified(c.getTimeInMillis());
		write(docs, "car.txt", "Cars\nThe red car is fast.");
		// memo.xml carries its own title, author and creation date of 2010-06-01.
		write(docs, "memo.xml", "<memo><title>Garden memo</title><author>Bob Jones</author>"
				+ "<created>2010-06-01T09:00:00</created><body>Roses bloom.</body></memo>");
		File de = tmp.newFolder("de");
		// German text in a location indexed with language "de".
		write(de, "haus.txt", "Die Häuser am Fluss\nDie alten Häuser stehen am Fluss. Die Kinder spielen im Garten.");
		rep = repository(tmp.newFolder("repository"));
		rep.addLocation(directory(docs, null, "en"));
		rep.addLocation(directory(de, null, "de"));
	}

	@AfterClass
	public static void close() {
		rep.close();
	}

	/**
	 * Titles are gathered in a TreeSet, so the result is sorted and free of duplicates, for
	 * example "[Cars, Orchard]".
	 */
	private static String titles(String query, String lang) {
		TreeSet<String> found = new TreeSet<String>();
		for (Iterator<Document> it = rep.query(query, lang); it.hasNext();)
			found.add(it.next().getTitle());
		return found.toString();
	}

	/** The rules go through QueryPanel.setQuery and getQuery, and get their language, in QueryDialog. */
	private static Query dialog(Query rules) {
		return new QueryDialog(null, rules, null).getQuery();
	}

	@Test
	public void listsTheDocumentsOfQuickAndAdvancedSearches() throws Exception {
		// SearchFieldPanel.getQueryString: every "Search in" property, then Title only
		assertEquals("[Fruit basket, Orchard]", titles("author:(orchard) notes:(orchard) title:(orchard) description:(orchard) text:(orchard) ", "en"));
		assertEquals("[Orchard]", titles("title:(orchard) ", "en"));
		// Only orchard.txt has "apples grow" as adjacent words; pears.txt has "apples are fruit
		// that grow".
		assertEquals("[Orchard]", titles("text:(\"apples grow\") ", "en"));
		// a URL is passed as typed and names a field the index does not know
		assertEquals("[]", titles("http://example.com/page", "en"));

		Query rules = new Query(Property.DATE_CREATED, Condition.EQUALS_TO, "2005-03-15");
		rules.and(new Query(Property.TEXT, Condition.CONTAINS, "apples"));
		rules.or(new Query(Property.TITLE, Condition.CONTAINS, "cars"));
		Query q = dialog(rules);
		assertEquals("en", q.getLanguage());
		// Orchard matches the date and "apples", Cars matches the title rule; Fruit basket has
		// "apples" but is dated 2008, so it drops out.
		assertEquals("[Cars, Orchard]", titles(q.getLuceneQuery(), q.getLanguage()));

		q = dialog(new Query(Property.AUTHOR, Condition.EQUALS_TO, "Bob Jones"));
		assertEquals("[Garden memo]", titles(q.getLuceneQuery(), q.getLanguage()));

		rules = new Query(Property.DATE_CREATED, Condition.BEFORE, "2009-01-01");
		rules.and(new Query(Property.TEXT, Condition.DOES_NOT_CONTAIN_PHRASE, "apples grow"));
		q = dialog(rules);
		// Both texts before 2009 contain "apples", but only orchard.txt has the phrase, so Fruit
		// basket alone remains.
		assertEquals("[Fruit basket]", titles(q.getLuceneQuery(), q.getLanguage()));

		q = dialog(new Query(Property.DATE_CREATED, Condition.AFTER, "2009-01-01"));
		// car.txt and haus.txt are dated at the time of writing and memo.xml at 2010, all after
		// 2009.
		assertEquals("[Cars, Die Häuser am Fluss, Garden memo]", titles(q.getLuceneQuery(), q.getLanguage()));
	}

	@Test
	public void autoLanguageSearchesAGermanQueryAsGerman() {
		// With "auto", the dialog takes the language from the query text; the finally block
		// restores "en" for the other tests.
		System.setProperty("scan.language.default", "auto");
		try {
			Query q = dialog(new Query(Property.TEXT, Condition.CONTAINS, "die alten Häuser am Fluss"));
			assertEquals("de", q.getLanguage());
			// The same word finds the German document under "de" but nothing under "en".
			assertEquals("[Die Häuser am Fluss]", titles("text:(Häuser)", q.getLanguage()));
			assertEquals("[]", titles("text:(Häuser)", "en"));
		} finally {
			System.setProperty("scan.language.default", "en");
		}
	}

	/** The items of the popup menu that shows, read on the event thread. */
	private static List<String> shownMenuItems() throws Exception {
		final List<String> items = new ArrayList<String>();
		// Swing components are read on the event thread; in each window only a JPopupMenu that is
		// showing counts, and each of its components is read as a JMenuItem.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				for (Window w : Window.getWindows()) {
					JPopupMenu menu = (JPopupMenu) find(w, JPopupMenu.class, null);
					if (menu != null && menu.isShowing())
						for (Component c : menu.getComponents())
							items.add(((JMenuItem) c).getText());
				}
			}
		});
		return items;
	}

	/** The More button of the Search tab clicked twice before its related terms are ready. */
	@Test
	public void aSecondClickOnMoreListsEachRelatedTermOnce() throws Exception {
		File docs = tmp.newFolder("more");
		// The two garden texts share "bloom", "garden" and "water"; car.txt does not contain
		// "garden".
		write(docs, "roses.txt", "Rose garden\nRoses bloom in the garden. Water the roses and water the garden, and the roses bloom and bloom.");
		write(docs, "tulips.txt", "Tulip garden\nTulips bloom in the garden. Water the tulips and water the bulbs, and the tulips bloom and bloom.");
		write(docs, "car.txt", "Cars\nThe red car is fast.");
		// App's shared repository, closed in the finally block along with the frame.
		final Repository app = App.getRepository();
		final JFrame frame = new JFrame();
		try {
			app.addLocation(directory(docs, null, "en"));
			final AbstractButton[] more = new AbstractButton[1];
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					SearchPanel p = new SearchPanel();
					frame.add(p);
					frame.setSize(900, 600);
					frame.setVisible(true);
					// the state a search for "garden" leaves
					p.documentsPanel.setDocuments(app.query("garden"));
					more[0] = (AbstractButton) find(p, AbstractButton.class, "More");
					// Enabled by hand; both clicks run in one event-thread task, so the second
					// comes before the related terms of the first are ready.
					more[0].setEnabled(true);
					more[0].doClick(0);
					more[0].doClick(0);
				}
			});
			// Waits up to ten seconds for the menu to show.
			for (int i = 0; i < 100 && shownMenuItems().isEmpty(); i++)
				Thread.sleep(100);
			// a second computation, if one was started, has then added its terms as well
			Thread.sleep(1000);
			// Each term appears once, and the button no longer shows the wait icon.
			assertEquals("[bloom, garden, water]", shownMenuItems().toString());
			assertTrue(more[0].getIcon() != App.WAIT_ICON);
		} finally {
			frame.dispose();
			app.close();
		}
	}
}
