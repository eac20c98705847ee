/*
 * Exercises adding a directory location to a repository: which files get indexed and found by a
 * query, and that an add which meets a held index write lock returns 0 without blocking later
 * adds. It also checks that no file under the document folder, nor the repository file, stays open
 * afterwards. Finally, the file iterator and the filtered iterator must get past very long runs of
 * rejected entries. Each test builds its own files in a fresh temporary folder and closes the
 * repository in finally.
 */
package com.obsarex.scan.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import static com.obsarex.scan.Fixtures.directory;
import static com.obsarex.scan.Fixtures.repository;
import static com.obsarex.scan.Fixtures.write;

import com.obsarex.scan.Document;
import com.obsarex.scan.Location;
import com.obsarex.scan.providers.directory.FileIterator;
import com.obsarex.scan.util.DefaultURLFilter;
import com.obsarex.scan.util.FilteredIterator;
import com.obsarex.scan.util.Util;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.IndexWriter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A folder added as DirProviderUI's add action adds it after DirLocationEditor.
 */
public class AddFolderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void indexesTheKnownTypesOfAFolderAndItsSubfolders() throws Exception {
		File docs = tmp.newFolder("docs");
		File txt = write(docs, "fruit.txt", "Fruit\nApples and pears ripen in autumn.");
		write(docs, "page.html", "<html><head><title>Garden</title></head><body>Roses and pears.</body></html>");
		write(docs, "report.xml", "<report><title>Harvest report</title><body>Pears sold well.</body></report>");
		write(docs, "sub/deep.txt", "Deep\nA pear tree in the subfolder.");
		// The .log file is expected to be left out by the default filter and draft-skip.txt by the
		// '.*skip.*' pattern, so four of the six files remain, though both rejected ones mention
		// pears.
		write(docs, "server.log", "pears in a log file");
		write(docs, "draft-skip.txt", "Draft\npears not to be indexed");

		Location l = directory(docs, ".*skip.*", "en");
		RepositoryImpl rep = repository(tmp.newFolder("repository"));
		try {
			// addLocation returns the number indexed: fruit.txt, page.html, report.xml and
			// sub/deep.txt make 4, the subfolder's file included because Fixtures.directory sets
			// recursive.
			assertEquals(4, rep.addLocation(l));
			assertEquals(4, rep.getDocumentsNumber());
			Document d = rep.getDocument(Util.file2uri(txt));
			// The title comes from the first line of the text file.
			assertEquals("Fruit", d.getTitle());
			assertNull(rep.getDocument(Util.file2uri(new File(docs, "server.log"))));

			TreeSet<String> found = new TreeSet<String>();
			// Titles are collected so that the HTML title and the XML title element are checked as
			// well; neither rejected file may appear.
			for (Iterator<Document> it = rep.query("pears"); it.hasNext();)
				found.add(it.next().getTitle());
			assertEquals("[Deep, Fruit, Garden, Harvest report]", found.toString());
			assertTrue(rep.getLocations().contains(l));
		} finally {
			rep.close();
		}
	}

	/**
	 * While another writer holds the index, as a second SCAN on the same repository would, a folder
	 * cannot be added; once that writer is closed, the next folder is added instead of waiting.
	 */
	@Test(timeout = 60000)
	public void aFolderAddedWhileTheIndexIsHeldElsewhereDoesNotBlockTheNextOne() throws Exception {
		File docs = tmp.newFolder("docs");
		write(docs, "fruit.txt", "Fruit\nApples and pears ripen in autumn.");
		File more = tmp.newFolder("more");
		write(more, "garden.txt", "Garden\nRoses and pears.");
		File dir = tmp.newFolder("repository");
		RepositoryImpl rep = repository(dir);
		try {
			// Makes the add below give up after 100 ms of waiting for the lock, well inside the
			// test's 60-second limit.
			IndexWriter.setDefaultWriteLockTimeout(100);
			// A second writer on the repository's index folder takes the write lock, as another
			// running process would.
			IndexWriter other = new IndexWriter(new File(dir, "index").getPath(), new StandardAnalyzer());
			// With the lock held elsewhere the add indexes nothing and returns 0 rather than
			// throwing.
			assertEquals(0, rep.addLocation(directory(docs, null, "en")));
			other.close();
			// Once the other writer has released the lock, the next add must index its one file;
			// if the repository stayed stuck on the failed add, this call would run into the
			// timeout.
			assertEquals(1, rep.addLocation(directory(more, null, "en")));
		} finally {
			rep.close();
		}
	}

	/**
	 * The files under path that this process holds open.
	 */
	private static TreeSet<String> openFiles(File path) throws Exception {
		// Each entry under /proc/self/fd links to a file this process holds open; getCanonicalPath
		// resolves the link so the prefix test compares real paths.
		TreeSet<String> open = new TreeSet<String>();
		for (File fd : new File("/proc/self/fd").listFiles())
			if (fd.getCanonicalPath().startsWith(path.getCanonicalPath()))
				open.add(fd.getCanonicalPath());
		return open;
	}

	@Test
	public void leavesNoDocumentNorTheRepositoryFileOpen() throws Exception {
		// Skips the test, rather than failing it, where /proc/self/fd does not exist.
		assumeTrue(new File("/proc/self/fd").isDirectory());
		File docs = tmp.newFolder("docs");
		write(docs, "fruit.txt", "Fruit\nApples and pears ripen in autumn.");
		write(docs, "page.html", "<html><head><title>Garden</title></head><body>Roses and pears.</body></html>");
		File repDir = tmp.newFolder("repository");
		RepositoryImpl rep = repository(repDir);
		try {
			assertEquals(2, rep.addLocation(directory(docs, null, "en")));
			// Both documents must be closed once indexing returns; an empty set prints as '[]'.
			assertEquals("[]", openFiles(docs).toString());
			// Only the file named repository inside the repository folder is checked, not the
			// folder as a whole.
			assertEquals("[]", openFiles(new File(repDir, "repository")).toString());
		} finally {
			rep.close();
		}
	}

	@Test
	public void walksPastLongRunsOfRejectedFiles() throws Exception {
		File docs = tmp.newFolder("docs");
		// Twenty thousand .log files, all rejected by the default filter, surround the single .txt
		// file the iterator must return.
		for (int i = 0; i < 20000; i++)
			new File(docs, "server" + i + ".log").createNewFile();
		File txt = write(docs, "zz-fruit.txt", "Fruit\nApples and pears.");
		Vector<File> found = new Vector<File>();
		for (Iterator<File> it = new FileIterator(docs, new DefaultURLFilter(), false); it.hasNext();)
			found.add(it.next());
		assertEquals("[" + txt + "]", found.toString());

		// 200000 copies of one rejected URI come ahead of a single accepted URI, and the first
		// next() must skip the whole run to return it.
		Vector<String> uris = new Vector<String>(Collections.nCopies(200000, Util.file2uri(new File(docs, "server.log"))));
		uris.add(Util.file2uri(txt));
		Iterator<String> it = new FilteredIterator(uris.iterator(), new DefaultURLFilter());
		assertEquals(Util.file2uri(txt), it.next());
		// After the accepted URI the source is exhausted, so hasNext is false.
		assertTrue(!it.hasNext());
	}
}
