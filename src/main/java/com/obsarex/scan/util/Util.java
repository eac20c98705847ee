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

/**
 * Utility methods.
 */
public class Util {

    /**
     * Only the first character of the platform's file separator is kept: '/' on Unix-like systems
     * and '\\' on Windows.
     */
    static char dirSep = System.getProperty("file.separator").charAt(0);

    /**
     * Convert local path to URI.
     * @param f Input file to convert
     * @return URI of the file
     */
    public static String file2uri(File f) {
        // toURI gives an absolute URI. It ends in "/" when f is an existing directory, and the
        // tests rely on that for folder URIs.
        return f.toURI().toString();
    }

    /**
     * Stem term word string.
     * @param word word to be stemmed.
     * @param lang Language code
     * @return the first token's text, or an empty string if there is none
     * @throws java.io.IOException if tokenizing fails
     */
    public static String stemWord(String word, String lang) throws IOException {
        Analyzer a = AnalyzerController.getInstance().getAnalyzer(lang);
        // Only the first token is read. A word the analyzer splits yields just its first part. A
        // word it drops entirely yields no token, so the result is "".
        Token tk = a.tokenStream(null, new StringReader(word)).next();

        if (tk == null) {
            return "";
        } else {
            return tk.termText();
        }
    }

    /**
     * Convert URI to File object.
     * @param uri URI string
     * @return File object
     * @throws java.net.URISyntaxException if uri not suitable
     */
    public static File uri2file(String uri) throws URISyntaxException {
        return new File(new URI(uri));
    }

    /**
     * Convert URI string to URL.
     * @param uri Input URI
     * @return URL object
     * @throws java.net.MalformedURLException if uri not suitable
     * @throws java.net.URISyntaxException if url not suitable
     */
    public static URL uri2url(String uri) throws MalformedURLException, URISyntaxException {
        return new URI(uri).toURL();
    }

    /**
     * Check if input uri is file.
     * @param uri Input URI
     * @return true is input uri is a file, otherwise return false
     */
    public static boolean isFileURI(String uri) {
        // The scheme prefix is tested case-sensitively, so "FILE:/x" gives false.
        return uri.startsWith("file:");
    }

    static long lastId = 0;

    /**
     * Generate an id from the current time, taken at least one millisecond after the last id, so
     * two ids asked for in the same millisecond still differ.
     * @return ID string
     */
    public static synchronized String generateId() {
        // Example: two calls while the clock reads 1000 give lastId 1000, then 1001. If the clock
        // goes back, ids keep rising from lastId.
        lastId = Math.max(lastId + 1, new java.util.Date().getTime());
        // Date.hashCode folds the 64-bit millisecond value into 32 bits (high XOR low), so the id
        // is at most 8 hex digits.
        return Integer.toHexString(new java.util.Date(lastId).hashCode());
    }

    /**
     * Get the directory part of a URI (the URI resolved against ".").
     *@param uriString the original uri path
     *@return the resolved uri 
     *@throws java.net.URISyntaxException if uriString not suitable
     */
    public static String getURIPath(String uriString) throws URISyntaxException {
        URI uri = new URI(uriString);
        // Resolving "." drops the last path segment: "file:/a/b/c.txt" gives "file:/a/b/", while
        // "file:/a/b/" stays as it is.
        return uri.resolve(".").toString();
    }
}
