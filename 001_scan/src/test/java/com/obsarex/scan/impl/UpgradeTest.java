package com.obsarex.scan.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static com.obsarex.scan.Fixtures.directory;
import static com.obsarex.scan.Fixtures.repository;
import static com.obsarex.scan.Fixtures.write;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J14: a repository file of an older version, checked and upgraded as App.initRepository does.
 */
public class UpgradeTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void upgradeRescansAnOldRepositoryAndMarksItCurrent() throws Exception {
		File docs = tmp.newFolder("docs");
		File f = write(docs, "fruit.txt", "Fruit\nApples ripen in autumn.");
		File dir = tmp.newFolder("repository");
		RepositoryImpl<Object> rep = repository(dir);
		rep.addLocation(directory(docs, null, "en"));
		rep.close();

		// New text under the old modification time: only a rescan sees it.
		long m = f.lastModified();
		write(docs, "fruit.txt", "Fruit\nPears ripen in autumn.");
		f.setLastModified(m);
		File xml = new File(dir, "repository");
		Files.write(xml.toPath(), new String(Files.readAllBytes(xml.toPath()), "UTF-8")
				.replace("version=\"2\"", "version=\"1\"").getBytes("UTF-8"));

		rep = repository(dir);
		try {
			assertFalse(rep.checkVersion());
			assertFalse(rep.query("pears").hasNext());
			rep.upgrade();
			assertEquals("Fruit", rep.query("pears").next().getTitle());
		} finally {
			rep.close();
		}
		assertTrue(new RepositoryImpl<Object>(dir.getPath()).checkVersion());
	}
}
