/*
 * Checks tagging through the repository and through the tag dialog and the Tags tab. Each test
 * gets five fresh documents, four text files and an HTML page. Tags are then set, added, deleted,
 * populated or autotagged, and the tag counts and tagged titles are compared. The last two tests
 * use App's shared repository, and the user home property is pointed at a class-wide temporary
 * folder before any test runs. Swing components are built and driven on the event thread through
 * invokeAndWait.
 */
package com.obsarex.scan.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static com.obsarex.scan.Fixtures.directory;
import static com.obsarex.scan.Fixtures.find;
import static com.obsarex.scan.Fixtures.repository;
import static com.obsarex.scan.Fixtures.write;

import com.obsarex.scan.Document;
import com.obsarex.scan.Property;
import com.obsarex.scan.Repository;
import com.obsarex.scan.ui.App;
import com.obsarex.scan.ui.CloudsList;
import com.obsarex.scan.ui.DocumentTagsDialog;
import com.obsarex.scan.ui.TagList;
import com.obsarex.scan.ui.TermVectorPanel;
import com.obsarex.scan.ui.plugins.tags.TagsPanel;
import com.obsarex.scan.util.AutoTagOptions;
import com.obsarex.scan.util.Util;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * Tags set as DocumentsPanel's tag actions, TagsPanel's tag actions and the autotagging
 * actions set them through the repository.
 * The tests on App's repository run in name order, since the last of them closes it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TagDocumentsTest {
	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set again before each test by folder(); tulips sits in a subfolder, so it is indexed only
	 * because the location is recursive.
	 */
	File docs, apples, pears, roses, tulips;

	@BeforeClass
	public static void userHome() {
		// Set once, before any repository is made, so whatever reads this property sees the
		// temporary folder.
		System.setProperty("scan.user.home", home.getRoot().getPath());
	}

	@Before
	public void folder() throws Exception {
		docs = tmp.newFolder("docs");
		apples = write(docs, "apples.txt", "Apple harvest\nApples and pears ripen in the orchard. The apple harvest starts in autumn; orchard workers pick apples.");
		pears = write(docs, "pears.txt", "Pear orchard\nPears grow in the orchard next to the apples. Pear trees need pruning in winter.");
		roses = write(docs, "roses.txt", "Rose garden\nRoses bloom in the garden in summer. Garden roses need water and sun.");
		tulips = write(docs, "sub/tulips.txt", "Tulip garden\nTulips bloom in the garden in spring. Tulip bulbs are planted in autumn.");
		write(docs, "cars.html", "<html><head><title>Car engines</title></head><body>Engines of cars burn fuel. A car engine needs oil.</body></html>");
	}

	@Test
	public void tagsAreAddedReplacedPopulatedDeletedAndKeptAfterARestart() throws Exception {
		File dir = tmp.newFolder("repository");
		RepositoryImpl rep = repository(dir);
		try {
			// A program that ends without Quit right after its first start keeps its tags table.
			assertTrue(new String(Files.readAllBytes(new File(dir, "db/.script").toPath()), "UTF-8")
					.contains("CREATE CACHED TABLE TAGS"));
			rep.addLocation(directory(docs, null, "en"));
			Document apple = rep.getDocument(Util.file2uri(apples));
			Document pear = rep.getDocument(Util.file2uri(pears));
			Document rose = rep.getDocument(Util.file2uri(roses));
			// Edit document tags... on one document replaces its tags.
			apple.setTags(new HashSet<String>(Arrays.asList("fruit", "orchard")));
			// On several documents: with Preserve existing tags the tags are added, else set.
			rep.addTags(Arrays.asList(apple, pear), new HashSet<String>(Arrays.asList("harvest")));
			// Setting replaces each document's tags: pear loses harvest and, like rose, gets crop
			// and garden, while apple keeps fruit, orchard and harvest, which gives the counts
			// below.
			rep.setTags(Arrays.asList(pear, rose), new HashSet<String>(Arrays.asList("crop", "garden")));
			// Each tag is mapped to its number of documents, printed in name order.
			assertEquals("{crop=2, fruit=1, garden=2, harvest=1, orchard=1}", rep.getTags().toString());
			assertEquals("[fruit, harvest, orchard]", apple.getTags().toString());

			TreeSet<String> titles = new TreeSet<String>();
			// Documents with any listed tag: fruit finds apple, and crop finds pear and rose.
			for (Document d : rep.getDocumentsForTags(Arrays.asList("fruit", "crop")))
				titles.add(d.getTitle());
			assertEquals("[Apple harvest, Pear orchard, Rose garden]", titles.toString());

			// Tag > Delete tag, then Populate all tags: garden goes to the other garden, orchard to
			// the pear orchard.
			rep.deleteTag("crop");
			// Pear is left with no tags, so any tag it holds after populateAllTags comes from
			// populating alone.
			rep.setTags(pear, new HashSet<String>());
			rep.populateAllTags();
			titles.clear();
			for (Document d : rep.getDocumentsForTag("garden"))
				titles.add(d.getTitle());
			// Rose keeps garden and tulip gains it, while pear, cleared above, does not.
			assertEquals("[Rose garden, Tulip garden]", titles.toString());
		} finally {
			rep.close();
		}

		// Reopening the same folder shows the tags were kept: fruit and harvest on apple, orchard
		// on apple and pear, garden on rose and tulip.
		rep = repository(dir);
		try {
			assertEquals("{fruit=1, garden=2, harvest=1, orchard=2}", rep.getTags().toString());
		} finally {
			rep.close();
		}
	}

	/** The single-document properties dialog always sets the typed tags line. */
	@Test
	public void aTagsLineWithBlanksOrNothingMakesNoEmptyTag() throws Exception {
		RepositoryImpl rep = repository(tmp.newFolder("repository"));
		try {
			rep.addLocation(directory(docs, null, "en"));
			Document apple = rep.getDocument(Util.file2uri(apples));
			// The two blanks between the words must not make an empty tag between them.
			apple.set(Property.TAG, "fruit  orchard");
			assertEquals("[fruit, orchard]", apple.getTags().toString());
			// An empty line clears the document's tags.
			apple.set(Property.TAG, "");
			assertTrue(apple.getTags().isEmpty());
			// Nor may an empty string be left among the repository's tag counts.
			assertFalse(rep.getTags().containsKey(""));
		} finally {
			rep.close();
		}
	}

	@Test
	public void autoTagKeepsOrReplacesTheTagsAndCanUseOnlyExistingOnes() throws Exception {
		RepositoryImpl rep = repository(tmp.newFolder("repository"));
		try {
			rep.addLocation(directory(docs, null, "en"));
			Document tulip = rep.getDocument(Util.file2uri(tulips));
			// Pear carries winter and garden, so there are existing tags for the first autotag run
			// to choose from.
			rep.getDocument(Util.file2uri(pears)).setTags(new HashSet<String>(Arrays.asList("winter", "garden")));
			tulip.setTags(new HashSet<String>(Arrays.asList("mine")));

			// With these options the result is garden alone, an existing tag, and mine is dropped.
			rep.autoTag(Arrays.asList(tulip).iterator(), new AutoTagOptions(3, false, true));
			assertEquals("[garden]", tulip.getTags().toString());

			tulip.setTags(new HashSet<String>(Arrays.asList("mine")));
			// With these options mine is kept and one tag is added, two in all.
			rep.autoTag(Arrays.asList(tulip).iterator(), new AutoTagOptions(1, true, false));
			Set<String> tags = tulip.getTags();
			assertEquals(2, tags.size());
			assertTrue(tags.contains("mine"));

			// With these options the tags are replaced: three new ones, and mine is gone.
			rep.autoTag(Arrays.asList(tulip).iterator(), new AutoTagOptions(3, false, false));
			assertEquals(3, tulip.getTags().size());
			assertFalse(tulip.getTags().contains("mine"));
		} finally {
			rep.close();
		}
	}

	/** Edit document tags...: a tag deselected in either list leaves the tags that contain it. */
	@Test
	public void deselectingATagInTheTagsDialogLeavesTheTagsThatContainIt() throws Exception {
		File basket = write(tmp.newFolder("basket"), "basket.txt", "Fruit basket\nA basket of fruit stands on the table.");
		// App's shared repository is not closed here; the Tags tab test, which sorts after this
		// one, closes it.
		Repository rep = App.getRepository();
		rep.addLocation(directory(basket.getParentFile(), null, "en"));
		final Document d = rep.getDocument(Util.file2uri(basket));
		// fruit and fruits: deselecting fruit must remove only that word, not the longer tag that
		// contains it.
		rep.setTags(d, Arrays.asList("fruit", "fruits"));
		final Vector<String> lines = new Vector<String>();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				JFrame owner = new JFrame();
				DocumentTagsDialog dlg = new DocumentTagsDialog(owner, d);
				// a click on a selected tag of the existing tags, then on a suggested one, as
				// CloudsList's cell listener does it
				CloudsList tags = (TagList) find(dlg, TagList.class, null);
				// Clicking the selected fruit among the existing tags deselects it, and the line
				// keeps fruits alone.
				tags.selectItem("fruit", false);
				tags.fireSelectionChanged("fruit");
				lines.add(dlg.getSelectedTagLine());
				CloudsList terms = ((TermVectorPanel) find(dlg, TermVectorPanel.class, null)).getTermsList();
				// In the suggested terms the first click on fruit adds it after fruits, and the
				// second removes it again.
				terms.selectItem("fruit", false);
				terms.fireSelectionChanged("fruit");
				lines.add(dlg.getSelectedTagLine());
				terms.selectItem("fruit", false);
				terms.fireSelectionChanged("fruit");
				lines.add(dlg.getSelectedTagLine());
				dlg.dispose();
				owner.dispose();
			}
		});
		assertEquals("[fruits, fruits fruit, fruits]", lines.toString());
	}

	/** The Tags tab after Populate tag and Delete tag on its selected tag. */
	@Test
	public void theTagsTabFollowsAPopulatedAndADeletedTag() throws Exception {
		final Repository rep = App.getRepository();
		try {
			rep.addLocation(directory(docs, null, "en"));
			rep.addTag(rep.getDocument(Util.file2uri(apples)), "orchard");
			// A one-element array lets the anonymous Runnables share the panel that is built on
			// the event thread, since captured locals must be final.
			final TagsPanel[] p = new TagsPanel[1];
			final Vector<String> shown = new Vector<String>();
			Runnable show = new Runnable() {
				public void run() {
					TreeSet<String> titles = new TreeSet<String>();
					for (Document d : p[0].documentsPanel.getDocuments())
						titles.add(d.getTitle());
					shown.add(p[0].getSelectedTags() + " " + titles + " " + p[0].deleteTagAction.isEnabled());
				}
			};
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					// The panel is built and its orchard tag selected on the event thread, as
					// Swing components require.
					p[0] = new TagsPanel();
					p[0].getTagList().selectItem("orchard", true);
					p[0].getTagList().fireSelectionChanged("orchard");
				}
			});
			// Populating orchard tags pear as well, so the selected tag then lists both orchard
			// documents.
			rep.populateTag("orchard");
			SwingUtilities.invokeAndWait(show);
			// After deletion nothing is selected, the list is empty and the delete action is
			// disabled.
			rep.deleteTag("orchard");
			SwingUtilities.invokeAndWait(show);
			assertEquals("[[orchard] [Apple harvest, Pear orchard] true, [] [] false]", shown.toString());
		} finally {
			// This closes App's repository, which is why this test must sort last.
			rep.close();
		}
	}
}
