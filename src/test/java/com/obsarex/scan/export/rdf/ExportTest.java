/*
 * Checks that RDFXMLSerializer writes each document with its URI, title, format, tags and
 * modification time. Three small text files are indexed into a fresh repository and two of them
 * are tagged. All three are serialized into memory and the XML is parsed back with a
 * namespace-aware DOM parser. The user home property points at a class-wide temporary folder,
 * while each test gets its own folders for documents and repository.
 */
package com.obsarex.scan.export.rdf;

import static org.junit.Assert.assertEquals;

import static com.obsarex.scan.Fixtures.directory;
import static com.obsarex.scan.Fixtures.repository;
import static com.obsarex.scan.Fixtures.write;

import com.obsarex.scan.Document;
import com.obsarex.scan.impl.RepositoryImpl;
import com.obsarex.scan.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.TreeSet;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Document > Export... writes the selected documents with RDFXMLSerializer.
 */
public class ExportTest {
	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void userHome() {
		// Set once, before any repository is made, so whatever reads this property sees the
		// temporary folder and not the real home.
		System.setProperty("scan.user.home", home.getRoot().getPath());
	}

	@Test
	public void writesEachDocumentWithItsPropertiesAndTagsAndReadsBack() throws Exception {
		File docs = tmp.newFolder("docs");
		File apples = write(docs, "apples.txt", "Apple harvest\nApples & pears ripen in the orchard.");
		File pears = write(docs, "pears.txt", "Pear orchard\nPears grow in the orchard.");
		File roses = write(docs, "roses.txt", "Rose garden\nRoses bloom in the garden.");
		// A millisecond part of 5 lets the round trip show that dcterms:modified keeps
		// milliseconds: 1234567890005 must come back exactly, not as 1234567890000.
		apples.setLastModified(1234567890005L);
		RepositoryImpl rep = repository(tmp.newFolder("repository"));
		try {
			// The location is indexed before getDocument is asked for its files, so each of the
			// three documents below can be found.
			rep.addLocation(directory(docs, null, "en"));
			Document apple = rep.getDocument(Util.file2uri(apples));
			Document pear = rep.getDocument(Util.file2uri(pears));
			Document rose = rep.getDocument(Util.file2uri(roses));
			// Roses get no tags, which is the case the '-' placeholder below covers.
			apple.setTags(new HashSet<String>(Arrays.asList("fruit", "orchard")));
			pear.setTags(new HashSet<String>(Arrays.asList("orchard")));

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			RDFXMLSerializer.getInstance().write(new Document[] { apple, pear, rose }, out);

			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			// Without namespace awareness the getElementsByTagNameNS lookups below would match
			// none of the RDF or Dublin Core elements.
			f.setNamespaceAware(true);
			NodeList ds = f.newDocumentBuilder().parse(new ByteArrayInputStream(out.toByteArray()))
					.getElementsByTagNameNS("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "Description");
			// A TreeSet sorts the lines, so the comparison does not depend on the order in which
			// the serializer writes documents.
			TreeSet<String> read = new TreeSet<String>();
			for (int i = 0; i < ds.getLength(); i++) {
				Element e = (Element) ds.item(i);
				NodeList subject = e.getElementsByTagNameNS(RDFPropertyMapper.DC_NS, "subject");
				// Each line is URI, title, format and the text of the first dc:subject, or '-'
				// when there is none; the apple's expected line shows that text as
				// 'fruit,orchard'.
				read.add(e.getAttributeNS("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "about") + " "
						+ e.getElementsByTagNameNS(RDFPropertyMapper.DC_NS, "title").item(0).getTextContent() + " "
						+ e.getElementsByTagNameNS(RDFPropertyMapper.DC_NS, "format").item(0).getTextContent() + " "
						+ (subject.getLength() == 0 ? "-" : subject.item(0).getTextContent()));
				// Only the apple file was given a fixed modification time, so only its date is
				// checked.
				if (e.getAttributeNS("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "about").equals(apple.getURI())) {
					String modified = e.getElementsByTagNameNS(RDFPropertyMapper.DCTERMS_NS, "modified").item(0).getTextContent();
					// The dateTime text is parsed back to milliseconds, so the check holds
					// whatever time zone the serializer writes.
					assertEquals(1234567890005L, DatatypeFactory.newInstance().newXMLGregorianCalendar(modified)
							.toGregorianCalendar().getTimeInMillis());
				}
			}
			// The set is sorted by URI, and since all three files share a folder, apples, pears
			// and roses come in that order.
			assertEquals("[" + apple.getURI() + " Apple harvest text/plain fruit,orchard, "
					+ pear.getURI() + " Pear orchard text/plain orchard, "
					+ rose.getURI() + " Rose garden text/plain -]", read.toString());
		} finally {
			// In finally, so the repository is closed even when an assertion fails.
			rep.close();
		}
	}
}
