/*
 * Checks start-up with a location whose provider is unknown. A repository is saved with one
 * directory location, and its saved XML is then edited so the provider reads foo. A new
 * RepositoryImpl reports foo from checkLocationProviders before init. After init the location and
 * its documents are gone, and once the repository is closed the saved file no longer mentions foo.
 */
package com.obsarex.scan.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import static com.obsarex.scan.Fixtures.directory;
import static com.obsarex.scan.Fixtures.repository;
import static com.obsarex.scan.Fixtures.write;

import com.obsarex.scan.util.Util;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A location whose provider is not configured, as App.initRepository meets it at start.
 */
public class MissingProviderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void reportsTheProviderThenDropsTheLocationAndItsDocuments() throws Exception {
		File docs = tmp.newFolder("docs");
		File a = write(docs, "a.txt", "Apples\nripe apples");
		File dir = tmp.newFolder("repository");
		RepositoryImpl rep = repository(dir);
		rep.addLocation(directory(docs, "", "en"));
		rep.close();

		File f = new File(dir, "repository");
		String xml = new String(Files.readAllBytes(f.toPath()), "UTF-8");
		// Only the provider attribute changes, and write overwrites the saved file in place.
		write(dir, "repository", xml.replace("provider=\"directory\"", "provider=\"foo\""));

		rep = new RepositoryImpl(dir.getPath());
		// Called before init, as at start, it yields the set of provider names that are not
		// configured.
		assertEquals(Collections.singleton("foo"), rep.checkLocationProviders());
		rep.init();
		try {
			assertEquals(0, rep.getLocations().size());
			assertEquals(0, rep.getDocumentsNumber());
			assertEquals(null, rep.getDocument(Util.file2uri(a)));
		} finally {
			rep.close();
		}
		xml = new String(Files.readAllBytes(f.toPath()), "UTF-8");
		// The file is read again after close, which must have saved the repository without the
		// dropped location.
		assertFalse(xml.contains("foo"));
	}
}
