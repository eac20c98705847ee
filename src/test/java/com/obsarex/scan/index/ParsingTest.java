/*
 * Checks that each file name is parsed by the parser its extension selects, and that the English
 * analyzer and the language detector give the expected results. The parse helper writes the
 * content to a temporary file, turns it into a URI and asks MimeTypeController for that URI's mime
 * type and its parser. It points the parser at the URI with nextURI, then reads the parser's
 * property table. The analyzer and detector are reached through static or singleton calls, and the
 * last test calls the detector from two threads at once.
 */
package com.obsarex.scan.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obsarex.scan.Property;
import com.obsarex.scan.index.analysis.AnalyzerController;
import com.obsarex.scan.index.analysis.LanguageDetector;
import com.obsarex.scan.index.mimetypes.MimeTypeController;
import com.obsarex.scan.util.Util;

import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Parsing and analysis through the classes that conf/config.xml registers.
 */
public class ParsingTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The extension in name decides which parser runs, because the mime type is looked up from the
	 * file's URI; nextURI must come before getProperties, since the properties are read from the
	 * parser after it has been pointed at the file.
	 */
	private Hashtable<Property, Object> parse(String name, String content) throws Exception {
		File f = tmp.newFile(name);
		FileWriter w = new FileWriter(f);
		w.write(content);
		w.close();
		String uri = Util.file2uri(f);
		Parser p = MimeTypeController.getInstance().findMimeType(uri).getParser();
		p.nextURI(uri);
		return p.getProperties();
	}

	@Test
	public void parsesTextHtmlAndXmlByFileName() throws Exception {
		// In a text file the first line is expected as the title and the remaining lines as the
		// text.
		Hashtable<Property, Object> txt = parse("notes.txt", "Shopping list\nApples and pears for the winter.\n");
		assertEquals("Shopping list", txt.get(Property.TITLE));
		assertTrue(txt.get(Property.TEXT).toString().contains("pears"));

		// One script sits in the head and one in the body, and the test checks that the body
		// script's code does not reach the text.
		Hashtable<Property, Object> html = parse("page.html", "<html><head><title>Garden diary</title>"
				+ "<script>var hidden = 1;</script></head><body><p>Roses bloom in June.</p>"
				+ "<script>secretcode()</script></body></html>");
		assertEquals("Garden diary", html.get(Property.TITLE));
		assertTrue(html.get(Property.TEXT).toString().contains("Roses bloom"));
		assertFalse(html.get(Property.TEXT).toString().contains("secretcode"));

		// The title, author and summary elements are expected as TITLE, AUTHOR and DESCRIPTION,
		// while the body's words end up in TEXT.
		Hashtable<Property, Object> xml = parse("report.xml", "<?xml version=\"1.0\"?><report>"
				+ "<title>Quarterly report</title><author>Ann Smith</author>"
				+ "<summary>Sales went up.</summary><body>Numbers and tables.</body></report>");
		assertEquals("Quarterly report", xml.get(Property.TITLE));
		assertEquals("Ann Smith", xml.get(Property.AUTHOR));
		assertEquals("Sales went up.", xml.get(Property.DESCRIPTION));
		assertTrue(xml.get(Property.TEXT).toString().contains("Numbers and tables"));
	}

	@Test
	public void englishAnalyzerDropsStopWordsAndStems() throws Exception {
		TokenStream ts = AnalyzerController.getInstance().getAnalyzer("en")
				.tokenStream(Property.TEXT.getName(), new StringReader("The runners were running with their dogs"));
		Vector<String> terms = new Vector<String>();
		for (Token t = ts.next(); t != null; t = ts.next())
			terms.add(t.termText());
		// Only content words survive: The, were, with and their are dropped, and runners, running
		// and dogs come out as runner, run and dog.
		assertEquals("[runner, run, dog]", terms.toString());
	}

	@Test
	public void detectsLanguageThroughNGramProfiles() {
		assertEquals("en", LanguageDetector.detectLanguage(
				"The weather was fine and the children played in the garden all afternoon."));
		assertEquals("de", LanguageDetector.detectLanguage(
				"Das Wetter war schön und die Kinder spielten den ganzen Nachmittag im Garten."));
	}

	@Test
	public void detectsTheLanguagesOfTwoThreadsApart() throws Exception {
		// as when a folder is indexed while a search detects its query's language
		final Vector<String> wrong = new Vector<String>();
		final String[][] texts = {
				{ "en", "The weather was fine and the children played in the garden all afternoon." },
				{ "de", "Das Wetter war schön und die Kinder spielten den ganzen Nachmittag im Garten." } };
		// Each row of texts pairs the expected language code with a sentence, and each thread
		// checks one row.
		Thread[] threads = new Thread[texts.length];
		for (int t = 0; t < texts.length; t++) {
			final String[] text = texts[t];
			threads[t] = new Thread() {
				public void run() {
					// 500 calls per thread make it likely that the two threads' calls overlap.
					for (int i = 0; i < 500; i++) {
						try {
							if (!text[0].equals(LanguageDetector.detectLanguage(text[1])))
								wrong.add(text[0]);
						} catch (RuntimeException e) {
							// An exception thrown in a thread does not fail a JUnit test by
							// itself, so it is recorded as text and reaches the final assertion.
							wrong.add(e.toString());
						}
					}
				}
			};
			threads[t].start();
		}
		// Both threads are joined before the check, so every result has been added; Vector's
		// methods are synchronized, so both threads can add to it.
		for (Thread t : threads)
			t.join();
		assertEquals("[]", wrong.toString());
	}
}
