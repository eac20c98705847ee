package com.obsarex.scan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static com.obsarex.scan.Fixtures.directory;
import static com.obsarex.scan.Fixtures.repository;
import static com.obsarex.scan.Fixtures.write;

import com.obsarex.scan.Document;
import com.obsarex.scan.impl.RepositoryImpl;
import com.obsarex.scan.index.mimetypes.html.HTMLMimeTypeUI;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Documents open in the program kept for their type, HTML in the browser program.
 */
public class OpenDocumentTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Polls up to 100 times, 100 ms apart (about 10 s), since the script runs in its own process
	 * and appends later. Each pass rereads the whole file, so a timeout returns fewer than n
	 * lines.
	 */
	private static Vector<String> waitForLines(File f, int n) throws Exception {
		Vector<String> lines = new Vector<String>();
		for (int i = 0; i < 100 && lines.size() < n; i++) {
			Thread.sleep(100);
			lines.clear();
			if (f.isFile()) {
				BufferedReader r = new BufferedReader(new FileReader(f));
				for (String l = r.readLine(); l != null; l = r.readLine())
					lines.add(l);
				r.close();
			}
		}
		return lines;
	}

	@BeforeClass
	public static void userHomeAndBrowser() {
		// Set once for the class so that the home and the browser point into the temporary folder.
		System.setProperty("scan.user.home", new File(tmp.getRoot(), "home").getPath());
		System.setProperty("scan.browser.path", new File(tmp.getRoot(), "open.sh").getPath());
	}

	@Test
	public void opensEachTypeInItsProgramAlsoAfterTheProgramsFileIsReadAgain() throws Exception {
		File log = new File(tmp.getRoot(), "opened");
		// The script appends its own path and arguments, one line per run, so each opening can be
		// checked in order.
		File program = write(tmp.getRoot(), "open.sh", "#!/bin/sh\necho \"$0 $*\" >> " + log.getPath() + "\n");
		program.setExecutable(true);
		File repDir = tmp.newFolder("home", ".scan", "repository"); // the default place under the user home

		File docs = tmp.newFolder("docs");
		File txt = write(docs, "fruit.txt", "Fruit\nApples and pears.");
		File html = write(docs, "garden.html", "<html><head><title>Garden</title></head><body>Roses.</body></html>");
		RepositoryImpl rep = repository(repDir);
		try {
			rep.addLocation(directory(docs, null, "en"));
			Document t = rep.getDocument(Util.file2uri(txt));
			Document h = rep.getDocument(Util.file2uri(html));
			// no program for text yet: the caller asks for one
			assertFalse(ProgramManager.getInstance().run(t));

			// "$$" stands for the document path, as the assertion below shows: "--view $$ -q"
			// gives "--view <fruit.txt path> -q".
			ProgramManager.getInstance().addRunner("text/plain", new NativeRunner(program.getPath(), "--view $$ -q"), true);
			ProgramManager.getInstance().save();
			ProgramManager._instance = null; // the next start reads the programs file again
			assertTrue(ProgramManager.getInstance().run(t));
			assertEquals("[" + program.getPath() + " --view " + txt.getPath() + " -q]", waitForLines(log, 1).toString());
			h.getMimeType().getMimeTypeUI(); // as the documents table does for the icon: HTML gets the browser
			assertTrue(ProgramManager.getInstance().run(h));
			// The browser path is this same script, so the HTML opening is the second log line,
			// with only the file path as argument.
			assertEquals(program.getPath() + " " + html.getPath(), waitForLines(log, 2).get(1));
		} finally {
			rep.close();
		}
	}

	@Test
	public void htmlHasNoProgramWhenNoBrowserIsFound() {
		// Restored in finally, with the singletons cleared again, so other tests see the original
		// browser.
		String found = BrowserRunner._browserExec;
		BrowserRunner._browserExec = null; // as on a machine with none of the browsers
		BrowserRunner._instance = null;
		ProgramManager._instance = null;
		try {
			new HTMLMimeTypeUI();
			// so Open document asks for a program, as for a type with none
			assertNull(ProgramManager.getInstance().getDefaultRunner("text/html"));
		} finally {
			BrowserRunner._browserExec = found;
			BrowserRunner._instance = null;
			ProgramManager._instance = null;
		}
	}
}
