/*
 * Extracts basic properties from any URI: the plain text, a title and a summary taken from that
 * text, dates, size and file name. nextURI drives the work: it opens a connection, fills the
 * metadata fields from the file or the connection, then takes the property table from the cache or
 * calls load on the stream, and writes the table back when caching is on. load and loadFromCache
 * read those metadata fields, so nextURI has to run first. Parameters and the MIME type id are
 * only stored here for other code to read.
 */
package com.obsarex.scan.index.mimetypes;

import com.obsarex.scan.Property;
import com.obsarex.scan.index.Parser;
import com.obsarex.scan.util.Cache;
import com.obsarex.scan.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLConnection;
import java.util.Date;
import java.util.Hashtable;

/**
 * Default parser is used when no other parser is specified for certain file type.
 * It provides indexing of basic properties of any type of file.
 */
public class DefaultParser implements Parser {

    public String _uri = null;
    public Date _modified;
    public String _file;
    public String _path;
    public long _size;

    public static final int MAX_TITLE_LENGTH = 80;
    public static final int DEFAULT_SUMMARY_LENGTH = 200;

    /**
     * Set through setUseCache; when false, both the cache lookup and the cache write are skipped.
     */
    protected boolean usecache = false;


    /**
     * List of properties.
     */
    public Hashtable<Property, Object> props = new Hashtable<Property, Object>();

    /**
     * Hashtable rejects null keys and values, so setParameter throws when given either.
     */
    Hashtable<String, Object> params = new Hashtable<String, Object>();

    /**
     * Sets current URI and loads its properties
     */
    public void nextURI(String documentURI) throws Exception
    {
        _uri = documentURI;

        // The connection is made before the file check, so an unreachable URI throws before any
        // metadata field is set.
        URLConnection _connection = Util.uri2url(_uri).openConnection();
        _connection.connect();

        if (Util.isFileURI(_uri)) {
            File f = Util.uri2file(_uri);
            _modified = new Date(f.lastModified());
            _size = f.length();
            _file = f.getName();
            _path = Util.file2uri(f.getParentFile());
        }
        else {
            // URLConnection reports 0 for an unknown modification time and -1 for an unknown
            // length, which become the epoch date and a size of -1.
            _modified = new Date(_connection.getLastModified());
            _size = _connection.getContentLength();

            // getFile keeps any query string while getPath does not, and for these URIs _path is
            // the full path, not the parent directory.
            _file = _connection.getURL().getFile();
            _path = _connection.getURL().getPath();
        }

        // The cache is keyed by URI plus modification time, so a changed file misses and is parsed
        // again. connect already opens a file's stream, so it is closed on a cache hit as well.
        InputStream input = _connection.getInputStream();
        try {
            if (!loadFromCache())  {
                load(input);
            }
        } finally {
            input.close();
        }

        // store the extracted properties in the cache
        if (usecache)
            Cache.getInstance().put(_uri, _modified.getTime(), props);
    }

    public void load(InputStream input) throws Exception {
        // The description starts after the title.
        String _content = getText(input);
        String _title = getTitle(_content);
        String _description = getDescription(_title, _content);

    	// A new table replaces the previous document's properties instead of adding to them.
    	props = new Hashtable<Property, Object>();
        props.put(Property.TEXT, _content);
        props.put(Property.TITLE, _title);
        props.put(Property.DESCRIPTION, _description);
        // Both dates are the modification time, since no creation time is read.
        props.put(Property.DATE_CREATED, _modified);
        props.put(Property.DATE_MODIFIED, _modified);
        // The size is stored as decimal text, so 1024 becomes the string 1024.
        props.put(Property.FILESIZE, Long.valueOf(_size).toString());

        // Hashtable rejects null values, so the file name is stored only when known, and _modified
        // must already be set by nextURI.
        if (_file != null)
            props.put(Property.FILE, _file);
    }

    public boolean loadFromCache() {
        if (!usecache) return false;
        Object cached = null;
        try {
            // Read or deserialization errors only print a trace and count as a miss, so the
            // document is parsed again.
            cached = Cache.getInstance().get(_uri, _modified.getTime());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // A cached value that is not a Hashtable counts as a miss.
        if (cached != null && cached instanceof Hashtable) {
            props = (Hashtable<Property, Object>) cached;
            return true;
        }
        return false;
    }

    /**
     * Loads URI content into a string
     */
    public String getText(InputStream input) throws Exception
    {
        // Decodes with the platform default charset, ends every line with a newline and trims the
        // result, so leading and trailing blank lines are dropped.
        BufferedReader r = new BufferedReader(new InputStreamReader(input));
        StringBuffer sb = new StringBuffer();
        String line = r.readLine();
        while (line != null) {
            sb.append(line);
            sb.append('\n');
            line = r.readLine();
        }
        return sb.toString().trim();
    }

    public String getCurrentURI()
    {
        return _uri;
    }

    int pos = 0;


    public String getTitle(String text) {
        text = text.trim();
        pos = 0;
        String s;
        // The title is the first line when the text contains a newline, otherwise the first 80
        // characters of a long text or the whole text; for example, 120 characters with no newline
        // give the first 80.
        int index = text.indexOf("\n");
        if (index > 0)
            s = text.substring(0, index).trim();
        else if (text.length() >= MAX_TITLE_LENGTH)
            s = text.substring(0, MAX_TITLE_LENGTH).trim();
        else
            s = text;
        pos = s.length();
        return s;
    }

    public String getDescription(String title, String text) {
        // The summary starts at the title's length and runs for at most 200 characters; for
        // example, a 30-character title in a 500-character text gives characters 30 to 229 plus
        // "...", while a 100-character text gives characters 30 to the end with no ellipsis.
        int start = title.length();
        if (start + DEFAULT_SUMMARY_LENGTH > text.length()) {
            return text.substring(start).trim();
        } else {
            return text.substring(start, start + DEFAULT_SUMMARY_LENGTH).trim() + "...";
        }
    }

    public Hashtable<Property, Object> getProperties() {
        return this.props;
    }

    /**
     * Indicates whether the parsed properties should be cached.
     */
    @Override
    public void setUseCache(boolean yes) {
        this.usecache = yes;
    }

    @Override
    public void setParameter(String key, Object value) {
        params.put(key, value);
    }

    @Override
    public Object getParameter(String key) {
        return params.get(key);
    }

    public Hashtable<String, Object> getParameters() {
        return params;
    }

    String _mimeTypeId = null;

    public void setMimeTypeId(String id) {
        _mimeTypeId = id;
    }

    public String getMimeTypeId() {
        return _mimeTypeId;
    }

}
