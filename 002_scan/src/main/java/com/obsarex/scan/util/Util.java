/*
 * Static helpers that convert between files, URI strings and URLs, stem a single word with a
 * language's analyzer, and generate short ids. generateId keeps its last timestamp in a shared
 * field guarded by the class lock.
 */
package com.obsarex.scan.util;

import com.obsarex.scan.index.analysis.AnalyzerController;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Date;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Token;

public class Util {
	static char dirSep = System.getProperty("file.separator").charAt(0);

	public static String file2uri(File f) {
		return f.toURI().toString();
	}

	/**
	 * Takes only the first token the analyzer produces. It returns an empty string when the
	 * analyzer emits no token at all, for example when the word is filtered out.
	 */
	public static String stemWord(String word, String lang)
			throws IOException
	{
		Analyzer a = AnalyzerController.getInstance().getAnalyzer(lang);
		Token tk = a.tokenStream(null, new StringReader(word)).next();
		if (tk == null) return "";
		return tk.termText();
	}

	public static File uri2file(String uri) throws URISyntaxException {
		return new File(new URI(uri));
	}

	public static URL uri2url(String uri) throws MalformedURLException,
			URISyntaxException
	{
		return new URI(uri).toURL();
	}

	public static boolean isFileURI(String uri) {
		return uri.startsWith("file:");
	}

	static long lastId = 0;

	// each id is taken at least one millisecond after the last one, so two ids asked for in the
	// same millisecond still differ
	public static synchronized String generateId() {
		lastId = Math.max(lastId + 1, new Date().getTime());
		// The id is the hex form of Date.hashCode, which folds the 64-bit millisecond value into
		// 32 bits.
		return Integer.toHexString(new Date(lastId).hashCode());
	}
}
