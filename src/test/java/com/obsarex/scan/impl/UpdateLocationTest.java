/*
 * Checks how RepositoryImpl keeps locations current. It covers updating after files change, appear
 * or are deleted, and removing a location together with its documents, tags and index terms. It
 * also covers a changed URI filter kept across a restart, update timers that run as daemon threads
 * and end on close, and a location queued while an update pass runs. Repositories are made in
 * fresh temporary folders and closed in finally, or closed and reopened on the same folder to see
 * what was kept.
 */
package com.obsarex.scan.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static com.obsarex.scan.Fixtures.directory;
import static com.obsarex.scan.Fixtures.repository;
import static com.obsarex.scan.Fixtures.write;

import com.obsarex.scan.Location;
import com.obsarex.scan.Property;
import com.obsarex.scan.index.URIFilter;
import com.obsarex.scan.util.DefaultURLFilter;
import com.obsarex.scan.util.IncludeExcludeFilter;
import com.obsarex.scan.util.Util;

import java.io.File;
import java.util.Vector;

import org.apache.lucene.index.IndexReader;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Locations kept up to date through RepositoryImpl, as the Collection menu and the update
 * settings drive it.
 */
public class UpdateLocationTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void reflectsChangedNewAndDeletedFilesAndForgetsARemovedLocation() throws Exception {
		File docs = tmp.newFolder("docs");
		File changed = write(docs, "apples.txt", "Apples\nApples ripen in September.");
		File deleted = write(docs, "pears.txt", "Pears\nPears ripen in August.");
		// Three files in l, one in a subfolder, plus one file in a second, German location that
		// must outlive the removal of l.
		write(docs, "sub/plums.txt", "Plums\nPlums ripen in July.");
		Location l = directory(docs, null, "en");
		File otherDocs = tmp.newFolder("other");
		write(otherDocs, "kiwis.txt", "Kiwis\nKiwis reifen im Winter.");
		Location other = directory(otherDocs, null, "de");
		RepositoryImpl rep = repository(tmp.newFolder("repository"));
		try {
			rep.addLocation(l);
			rep.addLocation(other);
			rep.addTag(rep.getDocument(Util.file2uri(changed)), "orchard");
			// Both files about to change are tagged, so the deleted one must take its tag along.
			rep.addTag(rep.getDocument(Util.file2uri(deleted)), "orchard");

			write(docs, "apples.txt", "Apples\nApples ripen in October.");
			// Moving the time two seconds ahead makes the rewrite show as a change even where the
			// file system stores times coarsely.
			changed.setLastModified(changed.lastModified() + 2000);
			deleted.delete();
			File added = write(docs, "sub/quinces.txt", "Quinces\nQuinces ripen in November.");
			// After the update l holds apples, plums and quinces, and other holds kiwis: four
			// documents in all.
			assertEquals(3, rep.updateLocation(l));
			assertEquals(4, rep.getDocumentsNumber());
			assertNull(rep.getDocument(Util.file2uri(deleted)));
			assertEquals("Quinces", rep.getDocument(Util.file2uri(added)).getTitle());
			// October is only in the rewritten text and September only in the old one, so the
			// index must hold the new content.
			assertTrue(rep.query("october").hasNext());
			assertFalse(rep.query("september").hasNext());
			// The tag of the deleted pears file is gone, while apples keeps its own.
			assertEquals("{orchard=1}", rep.getTags().toString());

			// Removing l returns 3, its three documents, leaving only kiwis.
			assertEquals(3, rep.removeLocation(l));
			assertEquals(1, rep.getDocumentsNumber());
			assertTrue(rep.getTags().isEmpty());
			// Read straight from the Lucene index: no document is left with language en or with
			// the text term octob, while de still has its one.
			IndexReader r = rep.getIndex().maybeOpenReader();
			assertEquals(0, r.docFreq(Property.LANGUAGE.getLuceneTerm("en")));
			assertEquals(0, r.docFreq(Property.TEXT.getLuceneTerm("octob")));
			assertEquals(1, r.docFreq(Property.LANGUAGE.getLuceneTerm("de")));
		} finally {
			rep.close();
		}
	}

	/**
	 * An include-only filter takes a file of unknown type as plain text; the location is then
	 * switched back to the default filter, whose include pattern after a restart is the configured
	 * types', not the earlier custom one still among the location's properties.
	 */
	@Test
	public void filtersIncludeAndExcludeAlsoAfterARestart() throws Exception {
		File docs = tmp.newFolder("docs");
		File dat = write(docs, "kiwi.dat", "Kiwis\nKiwis ripen in winter.");
		File txt = write(docs, "apples.txt", "Apples\nApples ripen in autumn.");
		File skip = write(docs, "draft-skip.txt", "Draft\nNot to be indexed.");
		File dir = tmp.newFolder("repository");
		Location l = directory(docs, null, "en");
		// An include pattern of .dat and no exclude: kiwi.dat is indexed as plain text while the
		// .txt and skip files are not, which gives 1.
		l.setURIFilter(new IncludeExcludeFilter(".*\\.dat", null));
		RepositoryImpl rep = repository(dir);
		assertEquals(1, rep.addLocation(l));
		assertEquals("Kiwis", rep.getDocument(Util.file2uri(dat)).getTitle());
		l.setURIFilter(new DefaultURLFilter(".*skip.*"));
		// Records the new default filter with its skip pattern before close saves the repository.
		rep.updateLocationInfo(l);
		rep.close();

		rep = repository(dir);
		try {
			// The reopened filter accepts the .txt file, rejects the .dat file now that the
			// configured types give the include pattern, and rejects the skip file by its exclude
			// pattern.
			URIFilter f = rep.getLocation(l.getLocationID()).getURIFilter();
			assertTrue(f.accept(Util.file2uri(txt)));
			assertFalse(f.accept(Util.file2uri(dat)));
			assertFalse(f.accept(Util.file2uri(skip)));
		} finally {
			rep.close();
		}
	}

	@Test
	public void scheduledUpdatesDoNotKeepTheProgramAliveAfterQuit() throws Exception {
		Location l = directory(tmp.newFolder("docs"), null, "en");
		// A custom interval of 5 gives this location a timer of its own, besides the global one
		// set below.
		l.setCustomUpdateInterval(5);
		RepositoryImpl rep = repository(tmp.newFolder("repository"));
		Vector<Thread> timers = new Vector<Thread>();
		try {
			rep.addLocation(l);
			rep.setAutoUpdateInterval(5);
			Vector<Boolean> daemon = new Vector<Boolean>();
			// java.util.Timer names its threads Timer- followed by a number; the three expected
			// are the global, custom and queue-handler timers, and as daemon threads they cannot
			// keep the JVM running.
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t.getName().startsWith("Timer-")) {
					daemon.add(t.isDaemon());
					timers.add(t);
				}
			assertEquals("[true, true, true]", daemon.toString());
		} finally {
			rep.close();
		}
		// Closing the repository ends its global, custom and queue-handler timers.
		for (Thread t : timers) {
			// Each must end within five seconds of close.
			t.join(5000);
			assertFalse(t.isAlive());
		}
	}

	/**
	 * A location's timer fires while the queue handler updates another location: the handler's
	 * next pass updates it.
	 */
	@Test
	public void aLocationQueuedDuringAnUpdatePassIsUpdatedByTheNextPass() throws Exception {
		Location l = directory(tmp.newFolder("docs"), null, "en");
		File otherDocs = tmp.newFolder("other");
		final Location other = directory(otherDocs, null, "en");
		// At the start of every update the override runs the other location's timer task, so other
		// gets queued while the handler is busy.
		RepositoryImpl rep = new RepositoryImpl(tmp.newFolder("repository").getPath()) {
			@Override
			public int updateLocation(Location loc, boolean rescan) {
				new CustomUpdateTimerTask(other).run();
				return super.updateLocation(loc, rescan);
			}
		};
		rep.init();
		try {
			rep.addLocation(l);
			rep.addLocation(other);
			// kiwis.txt appears only after other was added, so only an update of other can index
			// it.
			File added = write(otherDocs, "kiwis.txt", "Kiwis\nKiwis ripen in winter.");
			// l is queued by hand, and the handler task is run directly, twice, on this thread:
			// the first pass updates l, queueing other meanwhile, and the second pass updates
			// other.
			rep.updateQueue.add(l);
			rep.new UpdateQueueHandlerTimerTask().run();
			rep.new UpdateQueueHandlerTimerTask().run();
			assertNotNull(rep.getDocument(Util.file2uri(added)));
		} finally {
			rep.close();
		}
	}
}
