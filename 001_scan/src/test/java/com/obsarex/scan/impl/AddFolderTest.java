package com.obsarex.scan.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obsarex.scan.Document;
import com.obsarex.scan.Location;
import com.obsarex.scan.providers.ProvidersController;
import com.obsarex.scan.util.DefaultURLFilter;
import com.obsarex.scan.util.Util;

import java.io.File;
import java.io.FileWriter;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J2: a folder added as DirProviderUI's add action adds it after DirLocationEditor.
 */
public class AddFolderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static File write(File dir, String name, String content) throws Exception {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		FileWriter w = new FileWriter(f);
		w.write(content);
		w.close();
		return f;
	}

	@Test
	public void indexesTheKnownTypesOfAFolderAndItsSubfolders() throws Exception {
		File docs = tmp.newFolder("docs");
		File txt = write(docs, "fruit.txt", "Fruit\nApples and pears ripen in autumn.");
		write(docs, "page.html", "<html><head><title>Garden</title></head><body>Roses and pears.</body></html>");
		write(docs, "report.xml", "<report><title>Harvest report</title><body>Pears sold well.</body></report>");
		write(docs, "sub/deep.txt", "Deep\nA pear tree in the subfolder.");
		write(docs, "server.log", "pears in a log file");
		write(docs, "draft-skip.txt", "Draft\npears not to be indexed");

		// DirLocationEditor.getLocationInfo, with the default filter and an exclude pattern
		Location l = ProvidersController.getInstance().getProvider("directory").createLocation();
		l.setBaseURI(Util.file2uri(docs));
		l.setTitle("My documents");
		l.setURIFilter(new DefaultURLFilter(".*skip.*"));
		Hashtable<String, String> props = new Hashtable<String, String>();
		props.put("recursive", "true");
		l.setProperties(props);
		l.setLanguage("en");

		RepositoryImpl<Object> rep = new RepositoryImpl<Object>(tmp.newFolder("repository").getPath());
		rep.init();
		try {
			assertEquals(4, rep.addLocation(l));
			assertEquals(4, rep.getDocumentsNumber());
			Document d = rep.getDocument(Util.file2uri(txt));
			assertEquals("Fruit", d.getTitle());
			assertNull(rep.getDocument(Util.file2uri(new File(docs, "server.log"))));

			TreeSet<String> found = new TreeSet<String>();
			for (Iterator<Document> it = rep.query("pears"); it.hasNext();)
				found.add(it.next().getTitle());
			assertEquals("[Deep, Fruit, Garden, Harvest report]", found.toString());
			assertTrue(rep.getLocations().contains(l));
		} finally {
			rep.close();
		}
	}
}
