/*
 * Checks the repository queries behind browsing by date, by property terms and by folder. Files
 * with fixed modification dates are written into two folders and indexed as two locations in
 * different languages. The titles and term counts that come back are compared as sorted strings,
 * so result order does not matter. A last test shows that a repository with no location added
 * answers lookups with null and an empty iterator instead of failing.
 */
package com.obsarex.scan.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import static com.obsarex.scan.Fixtures.directory;
import static com.obsarex.scan.Fixtures.repository;
import static com.obsarex.scan.Fixtures.write;

import com.obsarex.scan.Document;
import com.obsarex.scan.Property;
import com.obsarex.scan.util.Util;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The repository calls the Browse tab's viewers make, on two added folders.
 */
public class BrowseTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Sets the file's time to noon GMT of the given day, with m counted from 1; clear() drops the
	 * current time's fields, and noon keeps the same calendar day in any zone less than twelve
	 * hours from GMT.
	 */
	private static File dated(File f, int y, int m, int d) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		c.clear();
		c.set(y, m - 1, d, 12, 0);
		f.setLastModified(c.getTimeInMillis());
		return f;
	}

	private static String titles(Iterator<Document> it) {
		TreeSet<String> s = new TreeSet<String>();
		while (it.hasNext())
			s.add(it.next().getTitle());
		return s.toString();
	}

	/**
	 * Prints each entry as key=value, where the checks below expect the number of documents per
	 * term.
	 */
	private static String terms(Iterator<Map.Entry<Object, Integer>> it) {
		TreeSet<String> s = new TreeSet<String>();
		while (it.hasNext()) {
			Map.Entry<Object, Integer> e = it.next();
			s.add(e.getKey() + "=" + e.getValue());
		}
		return s.toString();
	}

	@Test
	public void listsYearsMonthsDaysPropertiesAndFoldersAsTheViewersAsk() throws Exception {
		File a = tmp.newFolder("a");
		dated(write(a, "notes/garden.txt", "Garden\nTulips and roses."), 2019, 3, 14);
		dated(write(a, "notes/kitchen.txt", "Kitchen\nBread and soup."), 2020, 3, 20);
		dated(write(a, "web/index.html", "<html><head><title>Harbour</title></head><body>Boats.</body></html>"), 2022, 7, 5);
		File b = tmp.newFolder("b");
		dated(write(b, "letters/alice.xml", "<doc><title>Alice letter</title><author>Alice Smith</author><body>Snow.</body></doc>"), 2024, 11, 2);
		dated(write(b, "letters/bob.xml", "<doc><title>Bob letter</title><author>Bob Jones</author><body>Sea.</body></doc>"), 2024, 11, 28);
		dated(write(b, "reports/annual.xml", "<doc><title>Annual</title><author>Alice Smith</author><body>Club.</body></doc>"), 2024, 2, 9);

		RepositoryImpl rep = repository(tmp.newFolder("repository"));
		try {
			// Only folder a is added at first, so the author terms are asked of a collection whose
			// files have no author.
			rep.addLocation(directory(a, "", "en"));
			// the Author list of a collection without authors
			assertEquals("[]", terms(rep.getTerms(Property.AUTHOR)));
			// Folder b is indexed as German, so three en and three de documents give the language
			// counts below.
			rep.addLocation(directory(b, "", "de"));

			// 2019 is the earliest of the years set above.
			assertEquals(2019, rep.getFirstYear());
			// Passing -1 for month and day covers the whole year, and -1 for the day alone covers
			// the whole month: in 2024, Annual is from February and both letters from November.
			assertEquals("[Garden]", titles(rep.getDocumentsForDate(2019, -1, -1)));
			assertEquals("[Alice letter, Annual, Bob letter]", titles(rep.getDocumentsForDate(2024, -1, -1)));
			assertEquals("[Alice letter, Bob letter]", titles(rep.getDocumentsForDate(2024, 11, -1)));
			assertEquals("[Bob letter]", titles(rep.getDocumentsForDate(2024, 11, 28)));
			// No file dates from 15 November 2024, so the day's list is empty.
			assertEquals("[]", titles(rep.getDocumentsForDate(2024, 11, 15)));

			// The authors come from the XML author elements; Alice Smith wrote two documents.
			assertEquals("[Alice Smith=2, Bob Jones=1]", terms(rep.getTerms(Property.AUTHOR)));
			assertEquals("[de=3, en=3]", terms(rep.getTerms(Property.LANGUAGE)));
			// For PATH with true, a folder URI also matches documents in folders below it, as the
			// query on folder b shows.
			assertEquals("[Alice letter, Annual]", titles(rep.query(Property.AUTHOR, "Alice Smith", false)));

			String letters = Util.file2uri(new File(b, "letters"));
			// PATH terms are the folders that directly hold each file, not the location roots:
			// notes and letters hold two files each, web and reports one.
			assertEquals("[" + Util.file2uri(new File(a, "notes")) + "=2, " + Util.file2uri(new File(a, "web")) + "=1, "
					+ letters + "=2, " + Util.file2uri(new File(b, "reports")) + "=1]", terms(rep.getTerms(Property.PATH)));
			assertEquals("[Alice letter, Bob letter]", titles(rep.query(Property.PATH, letters, true)));
			assertEquals("[Alice letter, Annual, Bob letter]", titles(rep.query(Property.PATH, Util.file2uri(b), true)));
		} finally {
			rep.close();
		}
	}

	@Test
	public void aDayGivenAsADateListsThatDaysDocuments() throws Exception {
		File a = tmp.newFolder("a");
		File bob = dated(write(a, "bob.txt", "Bob letter\nSea."), 2024, 11, 28);
		dated(write(a, "alice.txt", "Alice letter\nSnow."), 2024, 10, 28);
		RepositoryImpl rep = repository(tmp.newFolder("repository"));
		try {
			rep.addLocation(directory(a, "", "en"));
			// Bob's noon timestamp finds only the 28 November file, not alice's from 28 October,
			// which falls on the same day of another month.
			assertEquals("[Bob letter]", titles(rep.getIndex().getDocumentsForDate(new Date(bob.lastModified()))));
		} finally {
			rep.close();
		}
	}

	/**
	 * What the Browse tab asks of a repository that has no index yet, as while its first folder is
	 * still being added.
	 */
	@Test
	public void aRepositoryWithoutAnIndexFindsNoDocument() throws Exception {
		File a = tmp.newFolder("a");
		File garden = write(a, "garden.txt", "Garden\nTulips and roses.");
		RepositoryImpl rep = repository(tmp.newFolder("repository"));
		try {
			// No location was added, so the repository has no index yet; the location passed below
			// was never added either.
			assertNull(rep.getDocument(Util.file2uri(garden)));
			assertFalse(rep.getDocuments(directory(a, "", "en")).hasNext());
		} finally {
			rep.close();
		}
	}
}
