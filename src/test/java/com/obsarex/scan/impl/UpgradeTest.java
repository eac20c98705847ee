package com.obsarex.scan.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static com.obsarex.scan.Fixtures.directory;
import static com.obsarex.scan.Fixtures.repository;
import static com.obsarex.scan.Fixtures.write;

import com.obsarex.scan.Location;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A repository file of an older version, checked and upgraded as App.initRepository does.
 */
public class UpgradeTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * An old version number makes checkVersion fail. Only a rescan during upgrade finds the new
	 * text, and the file is then marked current.
	 */
	@Test
	public void upgradeRescansAnOldRepositoryAndMarksItCurrent() throws Exception {
		File docs = tmp.newFolder("docs");
		File f = write(docs, "fruit.txt", "Fruit\nApples ripen in autumn.");
		File dir = tmp.newFolder("repository");
		RepositoryImpl rep = repository(dir);
		rep.addLocation(directory(docs, null, "en"));
		rep.close();

		// New text under the old modification time: only a rescan sees it.
		long m = f.lastModified();
		write(docs, "fruit.txt", "Fruit\nPears ripen in autumn.");
		// Restoring the old time makes a plain update skip the file as unchanged.
		f.setLastModified(m);
		File xml = new File(dir, "repository");
		// The version attribute of the repository file is set back to 1, as an older repository
		// would have it.
		Files.write(xml.toPath(), new String(Files.readAllBytes(xml.toPath()), "UTF-8")
				.replace("version=\"2\"", "version=\"1\"").getBytes("UTF-8"));

		rep = repository(dir);
		try {
			assertFalse(rep.checkVersion());
			// Before the upgrade the index still holds the old text.
			assertFalse(rep.query("pears").hasNext());
			rep.upgrade();
			assertEquals("Fruit", rep.query("pears").next().getTitle());
		} finally {
			rep.close();
		}
		// A fresh instance reads the version that upgrade wrote back to the file.
		assertTrue(new RepositoryImpl(dir.getPath()).checkVersion());
	}

	/**
	 * A location's own timer fires while the upgrade rescans it: the queue handler leaves it to
	 * the upgrade, and the timer is set again afterwards.
	 */
	@Test
	public void noTimerUpdatesALocationWhileTheUpgradeRescansIt() throws Exception {
		File docs = tmp.newFolder("docs");
		write(docs, "fruit.txt", "Fruit\nApples ripen in autumn.");
		Location l = directory(docs, null, "en");
		l.setCustomUpdateInterval(5);
		final Vector<String> timerUpdates = new Vector<String>();
		RepositoryImpl rep = new RepositoryImpl(tmp.newFolder("repository").getPath()) {
			@Override
			public int updateLocation(Location loc, boolean rescan) {
				// Timer-driven updates come without a rescan; the upgrade's come with one.
				if (!rescan) {
					timerUpdates.add(loc.getTitle());
				} else {
					// The queue handler polls every five seconds.
					new CustomUpdateTimerTask(loc).run();
					try {
						Thread.sleep(6000);
					} catch (InterruptedException e) {
					}
					// No timer update of the location ran during the rescan.
					assertEquals("[]", timerUpdates.toString());
				}
				return super.updateLocation(loc, rescan);
			}
		};
		rep.init();
		try {
			rep.addLocation(l);
			rep.upgrade();
			// Exactly one custom timer, set again after the upgrade.
			assertEquals(1, rep.customTimers.size());
		} finally {
			rep.close();
		}
	}
}
