/*
 * Builds a repository in a temporary folder through the Fixtures helpers, adds directory locations
 * and reads documents back by file URI. One test edits a DocumentDialog, copies its fields into
 * the Document as the panel's edit action does, commits and reopens the repository to check that
 * the values were stored. Another indexes two XML files one after the other and checks that
 * neither document takes the other's text or description. A third commits notes while a second
 * IndexWriter holds the index and checks that the next save is kept. The last compares term
 * weights and then swaps the frequency vector a DocumentTermVector holds.
 */
package com.obsarex.scan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static com.obsarex.scan.Fixtures.directory;
import static com.obsarex.scan.Fixtures.repository;
import static com.obsarex.scan.Fixtures.write;

import com.obsarex.scan.Document;
import com.obsarex.scan.Property;
import com.obsarex.scan.impl.DocumentTermVector;
import com.obsarex.scan.impl.RepositoryImpl;
import com.obsarex.scan.util.TermVector;
import com.obsarex.scan.util.Util;

import java.io.File;
import java.util.Iterator;
import java.util.TreeSet;

import javax.swing.JFrame;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.TermDocs;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A document's properties and notes edited in DocumentDialog, and what the index keeps of XML
 * documents.
 */
public class DocumentPropertiesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Titles go into a TreeSet, so the result is sorted and free of duplicates whatever order the
	 * query returns them in.
	 */
	private static String titles(Iterator<Document> it) {
		TreeSet<String> s = new TreeSet<String>();
		while (it.hasNext())
			s.add(it.next().getTitle());
		return s.toString();
	}

	@Test
	public void keepsEditedPropertiesAndNotesAfterTheRepositoryIsReopened() throws Exception {
		File docs = tmp.newFolder("docs");
		File txt = write(docs, "fruit.txt", "Fruit\nApples and pears ripen in autumn.");
		File repDir = tmp.newFolder("repository");
		RepositoryImpl rep = repository(repDir);
		rep.addLocation(directory(docs, null, "en"));
		Document d = rep.getDocument(Util.file2uri(txt));

		JFrame owner = new JFrame();
		DocumentDialog dlg = new DocumentDialog(owner, d);
		// The title comes from the text file's first line, and a new document has no notes.
		assertEquals("Fruit", dlg.titleField.getText());
		assertEquals("", dlg.notesTextArea.getText());
		// The trailing space is dropped by the trim before setTitle, so the reopened title is
		// "Fresh fruit".
		dlg.titleField.setText("Fresh fruit ");
		dlg.notesTextArea.setText("Buy more pears");
		dlg.authorCB.setSelectedItem("Ann");
		dlg.tagsField.setText("food");
		// The dialog is disposed before its fields are read; the components keep their values
		// after dispose.
		dlg.dispose();
		// what DocumentsPanel's edit action does for one document after OK
		d.setTitle(dlg.titleField.getText().trim());
		// The description field was not edited, so it carries the value the dialog was given:
		// after reopening it holds the text below the title line.
		d.setDescription(dlg.descArea.getText().trim());
		d.set(Property.NOTES, dlg.notesTextArea.getText().trim());
		d.set(Property.AUTHOR, dlg.authorCB.getSelectedItem().toString().trim());
		d.set(Property.TAG, dlg.tagsField.getText().trim());
		// commit writes the changes before close; reopening the repository then shows what was
		// actually stored.
		d.commit();
		rep.close();

		rep = repository(repDir);
		try {
			dlg = new DocumentDialog(owner, rep.getDocument(Util.file2uri(txt)));
			assertEquals("Fresh fruit", dlg.titleField.getText());
			assertEquals("Apples and pears ripen in autumn.", dlg.descArea.getText());
			assertEquals("Buy more pears", dlg.notesTextArea.getText());
			assertEquals("Ann", dlg.authorCB.getSelectedItem());
			assertEquals("food", dlg.tagsField.getText());
			dlg.dispose();
		} finally {
			rep.close();
			owner.dispose();
		}
	}

	@Test
	public void eachXmlDocumentKeepsItsOwnTextAndDescription() throws Exception {
		// Two locations added one after the other, so the XML parser meets the files in this order.
		File first = tmp.newFolder("first");
		// This file has no title element; the test does not predict its title and uses whatever
		// title the repository reports.
		File untitled = write(first, "untitled.xml", "<note><p>Apple trees stand in long rows at the end of the garden,"
				+ " behind the old stone wall.</p></note>");
		File second = tmp.newFolder("second");
		File titled = write(second, "engine.xml", "<report><title>Engine</title><body>Diesel pistons.</body></report>");
		RepositoryImpl rep = repository(tmp.newFolder("repository"));
		try {
			// addLocation returns the number of documents it added, one for each folder.
			assertEquals(1, rep.addLocation(directory(first, null, "en")));
			assertEquals(1, rep.addLocation(directory(second, null, "en")));
			String untitledTitle = rep.getDocument(Util.file2uri(untitled)).getTitle();
			// Only the first file contains trees, so a single hit with its own title shows that
			// the second document did not take its text.
			assertEquals("[" + untitledTitle + "]", titles(rep.query("trees")));
			assertEquals("[Engine]", titles(rep.query("pistons")));
			// The titled report's description is its body text, not text taken from the file
			// parsed before it.
			assertEquals("Diesel pistons.", rep.getDocument(Util.file2uri(titled)).getDescription());
		} finally {
			rep.close();
		}
	}

	/**
	 * Notes saved while another writer holds the index are not kept, and the save fails without an
	 * exception; once that writer is closed, the next save is kept.
	 */
	@Test(timeout = 60000)
	public void notesSavedWhileTheIndexIsHeldElsewhereDoNotBlockTheNextSave() throws Exception {
		File docs = tmp.newFolder("docs");
		File txt = write(docs, "fruit.txt", "Fruit\nApples and pears ripen in autumn.");
		File dir = tmp.newFolder("repository");
		RepositoryImpl rep = repository(dir);
		try {
			rep.addLocation(directory(docs, null, "en"));
			// The 100 ms lock timeout makes the commit made under the other writer's lock give up
			// quickly; the 60 second test timeout catches a save that hangs.
			IndexWriter.setDefaultWriteLockTimeout(100);
			// A second writer on the index directory takes Lucene's write lock while it is open.
			IndexWriter other = new IndexWriter(new File(dir, "index").getPath(), new StandardAnalyzer());
			Document d = rep.getDocument(Util.file2uri(txt));
			d.set(Property.NOTES, "Buy more pears");
			d.commit();
			// Closing the other writer releases the lock, so this second commit can be kept.
			other.close();
			d.set(Property.NOTES, "Buy more apples");
			d.commit();
			// The notes are read through a fresh getDocument, so they come from the repository and
			// not from the object that was edited.
			assertEquals("Buy more apples", rep.getDocument(Util.file2uri(txt)).get(Property.NOTES));
		} finally {
			rep.close();
		}
	}

	@Test
	public void termVectorsWeighTheDocumentTheyHoldNow() throws Exception {
		File docs = tmp.newFolder("docs");
		File pears = write(docs, "pears.txt", "Pears\nPears and more pears from the garden.");
		File plums = write(docs, "plums.txt", "Plums\nPlums and pears from the orchard.");
		// An empty file gives a document with no text and so no stored term vector.
		File empty = write(docs, "empty.txt", "");
		File repDir = tmp.newFolder("repository");
		RepositoryImpl rep = repository(repDir);
		IndexReader r = null;
		try {
			// Three documents, the empty file included.
			assertEquals(3, rep.addLocation(directory(docs, null, "en")));
			DocumentTermVector v = (DocumentTermVector) rep.getDocument(Util.file2uri(pears)).getTermVector();
			TermVector plumsVector = rep.getDocument(Util.file2uri(plums)).getTermVector();
			// a document without text has no stored vector: it weighs nothing and resembles nothing
			TermVector emptyVector = rep.getDocument(Util.file2uri(empty)).getTermVector();
			// A delta of 0 demands exactly zero.
			assertEquals(0, emptyVector.getTermWeight("pear"), 0);
			assertEquals(0, v.getSimilarity(emptyVector), 0);

			// pears.txt names pears more often than plums.txt does, so its weight for the stem
			// pear is higher.
			assertTrue(v.getTermWeight("pear") > plumsVector.getTermWeight("pear"));
			// The index is opened directly to fetch the plums document's stored vector for the
			// TEXT field.
			r = IndexReader.open(new File(repDir, "index").getPath());
			// The URI term matches a single document, and next moves to it so doc() can give its
			// number.
			TermDocs td = r.termDocs(Property.URI.getLuceneTerm(Util.file2uri(plums)));
			td.next();
			// After v is given plums' vector, its weight must equal plumsVector's, so the weight
			// is computed from the vector v holds now.
			v.setTermFreqVector(r.getTermFreqVector(td.doc(), Property.TEXT.getName()));
			assertEquals(plumsVector.getTermWeight("pear"), v.getTermWeight("pear"), 0);
		} finally {
			// The extra reader is closed before the repository.
			if (r != null)
				r.close();
			rep.close();
		}
	}
}
