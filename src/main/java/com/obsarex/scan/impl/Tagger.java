/*
 * Keeps tag-to-URL associations for a repository in an embedded HSQLDB file database under the
 * repository's base directory. The constructor loads the driver, opens the one connection, creates
 * the table on a first run, prepares the fixed statements and registers an index listener so that
 * removing a document from the index deletes its tags. Public methods bind parameters to shared
 * prepared statements, run them, and log SQL errors rather than throw them. A tag-frequency map is
 * cached and cleared by writes that change rows, and close() shuts the database down, after which
 * no other call can use the connection.
 */
package com.obsarex.scan.impl;

import com.obsarex.scan.Document;
import com.obsarex.scan.index.IndexListener;
import com.obsarex.scan.util.Config;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manage tags database for repository
 *
 */
public class Tagger {
    /**
     * Path ending in "/db/"; whether it exists as a directory decides the first run, and it is
     * also the file location in the JDBC URL.
     */
    private String dbDir = null;
    private RepositoryImpl _rep = null;

    private Logger _logger = null;
    /**
     * The single connection behind every statement; it stays null when the driver cannot be
     * loaded, because the constructor returns early.
     */
    private Connection c = null;

    protected Tagger(RepositoryImpl r) {
        _rep =r;
        dbDir = _rep.getBaseDir()+"/db/";
    
        _logger = Config.getLogger();
    
    
        String user = "sa";
        String pass = "";
    
        try {
            // Loading the driver class lets DriverManager resolve the hsqldb URL; on failure the
            // constructor returns before connecting, preparing statements or registering the
            // listener.
            Class.forName("org.hsqldb.jdbcDriver");
        }
        catch (Exception e) {
            _logger.log(Level.SEVERE, "Failed to load HSQLDB JDBC driver.", e);
            e.printStackTrace();
            return;
        }
    
        try {
            // Checked before mkdirs so that initDB runs only on the run that creates the
            // directory.
            boolean create = !(new File(dbDir).isDirectory());
            if (create) {
                (new File(dbDir)).mkdirs();
            }
            this.c = DriverManager.getConnection("jdbc:hsqldb:file:" + dbDir, user, pass);
            if (create) {
                initDB();
            }
            // The statements name the tags table, so they are prepared only after initDB may have
            // created it.
            createPreparedStatements();
    
            _logger.info("Tags database initialized.");
        }
        catch (SQLException e) {
            _logger.log(Level.SEVERE, "Tagger:Cannot connect to database at\n" + dbDir, e);
            e.printStackTrace();
            // Turned into an unchecked exception, so building a Tagger fails outright when the
            // database cannot be opened; the message points at another running instance holding
            // it.
            throw new RuntimeException("Cannot connect to database. Check if SCAN is not already started.");
    
        }
        
        // Only removal acts here, deleting every row for that URI; update, add and edit events
        // leave tags untouched, so a document keeps its tags across re-indexing.
        _rep.getIndex().addIndexListener(new IndexListener() {

            @Override
            public void documentRemoved(String documentURI, String locationId) {
                deleteTags(documentURI);
            }

            @Override
            public void documentUpdated(Document doc) {
                
            }

            @Override
            public void documentAdded(Document doc) {
                
            }

            @Override
            public void documentEdited(Document doc) {
                
            }
            
        });
    }

    private void initDB() {
        try {
            Statement stmt = c.createStatement();
            // A CACHED table keeps its rows on disk rather than all in memory; UNIQUE(tag, url)
            // makes a repeated association fail, which addTag treats as a duplicate, and the two
            // indexes serve lookups by tag and by url.
            stmt.execute("CREATE CACHED TABLE tags (tag VARCHAR(255), url VARCHAR(255), UNIQUE(tag, url))");
            stmt.execute("CREATE INDEX tag_ndx ON tags(tag)");
            stmt.execute("CREATE INDEX url_ndx ON tags(url)");
            // written to the files at once, so the table outlives a process that ends without close()
            stmt.execute("CHECKPOINT");
            stmt.close();
            _logger.info("New tags database created.");
        }
        catch (SQLException e) {
            _logger.log(Level.SEVERE, "Tagger:Cannot create database table at " + dbDir, e);
            e.printStackTrace();
        }
    }

    // Prepared statements
    PreparedStatement ADD_TAG = null;
    /**
     * Shared by all calls; each call rebinds parameters before executing, so two calls running at
     * once would overwrite each other's parameters.
     */
    PreparedStatement DELETE_TAG = null;
    PreparedStatement DELETE_TAGS = null;
    PreparedStatement DELETE_TAG_EVERYWHERE = null;
    PreparedStatement GET_TAGS = null;
    PreparedStatement GET_ALL_TAGS = null;
    PreparedStatement GET_URLS = null;
    PreparedStatement GET_TAGGROUP = null;

    private void createPreparedStatements() {
        try {
            ADD_TAG = c.prepareStatement("INSERT INTO tags VALUES(?,?)");
            DELETE_TAG = c.prepareStatement("DELETE FROM tags WHERE tag=? AND url=?");
            DELETE_TAGS = c.prepareStatement("DELETE FROM tags WHERE url=?");
            DELETE_TAG_EVERYWHERE = c.prepareStatement("DELETE FROM tags WHERE tag=?");
            GET_TAGS = c.prepareStatement("SELECT tag FROM tags WHERE url=?");
            // One row per tag with its row count, which is the number of URLs carrying it since
            // the unique constraint forbids repeated pairs.
            GET_ALL_TAGS = c.prepareStatement("SELECT DISTINCT tag,COUNT(tag) FROM tags GROUP BY tag");
            GET_URLS = c.prepareStatement("SELECT DISTINCT url FROM tags WHERE tag=?");
            // Counts tags over the URLs that carry the given tag: if a.txt has {x, y} and b.txt
            // has {x}, binding x gives x=2 and y=1.
            GET_TAGGROUP = c.prepareStatement("SELECT tag,COUNT(tag) FROM tags WHERE url IN" +
                    " (SELECT url FROM tags WHERE tag=?) GROUP BY tag");
        }
        catch (SQLException e) {
            _logger.log(Level.SEVERE, "Tagger:Cannot create prepared statements", e);
            e.printStackTrace();
            throw new RuntimeException("Tagger:Cannot create prepared statements");
        }
    }

    /**
     * call it to close the database
     */
    public void close() {
        try {
            Statement st = c.createStatement();

            // db writes out to files and performs clean shuts down
            // otherwise there will be an unclean shutdown
            // when program ends
            st.execute("SHUTDOWN");
            st.close();
            // After SHUTDOWN the database is closed, so every prepared statement is unusable from
            // here on.
            c.close();
            _logger.info("Database connection closed.");
        }
        catch (SQLException e) {
            _logger.log(Level.SEVERE, "Tagger:Cannot shutdown database", e);
            e.printStackTrace();
        }
    }

    /**
     * associates a tag to a url (file path)
     * @param url
     * @param tag
     * @return true if the association was added
     */
    public boolean addTag(String url, String tag) {
        int i = 0;
        try {
            // Tag is parameter 1 and url parameter 2 to match the table's column order, the
            // reverse of this method's arguments.
            ADD_TAG.setString(1, tag);
            ADD_TAG.setString(2, url);
            i = ADD_TAG.executeUpdate();
            if (i>0) tagsCache=null; // invalidate cache
        }
        catch (SQLException e) {
            // A duplicate is recognised by the text of the exception message; it returns false
            // quietly and leaves the cache as it was, while other errors are logged as severe.
            if (e.getMessage().contains("Violation of unique constraint")) {
                _logger.info("'"+tag+"' tag duplication ignored (" + url + ")");
                return false;
            } else {
                _logger.log(Level.SEVERE, "Tagger:Cannot execute SQL statement", e);
            }
            e.printStackTrace();
            return false;
        }
        return (i > 0);
    }

    /**
     * removes association between tag and url
     * @param url
     * @param tag
     * @return true if the association was removed
     */
    public boolean deleteTag(String url, String tag) {
        int i = 0;
        try {
            DELETE_TAG.setString(1, tag);
            DELETE_TAG.setString(2, url);
            i = DELETE_TAG.executeUpdate();
            if (i>0) tagsCache=null; // invalidate cache
        }
        catch (SQLException e) {
            _logger.log(Level.SEVERE, "Tagger:Cannot execute SQL statement", e);
            e.printStackTrace();
            return false;
        }
        return (i > 0);
    }

    /**
     * associates each element of tags to url
     * @param url
     * @param tags
     * @return result of the last addition
     */
    public boolean addTags(String url, Collection<String> tags) {
        // Only the last addition decides the result: adding ["a", "b"] when b already exists
        // returns false although a was added.
        boolean ok = false;
        for (String tag : tags) {
            ok = addTag(url, tag);
        }
        if (ok) tagsCache=null; // invalidate cache
        return ok;
    }

    /**
     * Associate tags in param as the only ones matching passed url 
     * @param url
     * @param tags
     * @return result of adding the new tags
     */
    public boolean setTags(String url, Collection<String> tags) {
        // Old rows are cleared before the new ones are added; if the delete fails it is only
        // logged and the new tags join the old ones. An empty collection deletes everything yet
        // returns false.
        try {
            DELETE_TAGS.setString(1, url);
            DELETE_TAGS.execute();
            tagsCache=null; // invalidate cache
        }
        catch (SQLException e) {
            _logger.log(Level.SEVERE, "Tagger:Cannot execute SQL statement", e);
            e.printStackTrace();
        }
        return addTags(url, tags);
    }
    
    /**
     * removes all tags matching a url
     * @param url
     * @return true if any tag was removed
     */
    public boolean deleteTags(String url) {
        int i = 0;
        try {
            DELETE_TAGS.setString(1, url);
            i = DELETE_TAGS.executeUpdate();
            if (i>0) tagsCache=null; // invalidate cache
        }
        catch (SQLException e) {
            _logger.log(Level.SEVERE, "Tagger:Cannot execute SQL statement", e);
            e.printStackTrace();
            return false;
        }
        return (i > 0);
    }

    /**
     * returns set of tags associated with a url
     * @param url
     * @return
     */
    public Set<String> getTags(String url) {
        // A TreeSet returns the tags sorted; after an SQL error it holds whatever was read before
        // the failure.
        TreeSet<String> tt = new TreeSet<String>();
        try {
            GET_TAGS.setString(1, url);
            ResultSet rs = GET_TAGS.executeQuery();
            while (rs.next()) {
                tt.add(rs.getString(1));
            }
            rs.close();
        }
        catch (SQLException e) {
            _logger.log(Level.SEVERE, "Tagger:Cannot execute SQL statement", e);
            e.printStackTrace();
        }
        return tt;
    }

    /**
     * Null means stale; callers of getTags() receive this same map object, not a copy.
     */
    TreeMap<String,Number> tagsCache=null;
    
    /**
     * Returns a map of each tag and frequency associated with
     * @return
     */
    public Map<String,Number> getTags() {
        if (tagsCache!=null)
            return tagsCache;
        
        // Assigned before the query runs, so after a failed query an empty or partial map stays
        // cached until the next write clears it.
        tagsCache = new TreeMap<String,Number>();
        try {
            ResultSet rs = GET_ALL_TAGS.executeQuery();
            while (rs.next()) {
                tagsCache.put(rs.getString(1), Integer.valueOf(rs.getInt(2)));
            }
            rs.close();
        }
        catch (SQLException e) {
            _logger.log(Level.SEVERE, "Tagger:Cannot execute SQL statement", e);
            e.printStackTrace();
        }
        return tagsCache;
    }

    /**
     * Returns tags of the urls carrying the given tag, with their frequency
     * @param tag
     * @return
     */
    public Map<String,Number> getTagGroup(String tag) {
        // Not cached; the co-occurrence query runs on every call.
        TreeMap<String,Number> group = new TreeMap<String,Number>();
        try {
            GET_TAGGROUP.setString(1, tag);
            ResultSet rs = GET_TAGGROUP.executeQuery();
            while (rs.next()) {
                group.put(rs.getString(1), Integer.valueOf(rs.getInt(2)));
            }
            rs.close();
        }
        catch (SQLException e) {
            _logger.log(Level.SEVERE, "Tagger:Cannot execute SQL statement", e);
            e.printStackTrace();
        }
        return group;
    }

    /**
     * Removes tag from all urls
     * @param tag
     * @return true if anything was removed
     */
    public boolean deleteTag(String tag) {
        int i = 0;
        try {
            DELETE_TAG_EVERYWHERE.setString(1, tag);
            i = DELETE_TAG_EVERYWHERE.executeUpdate();
            if (i>0) tagsCache=null; // invalidate cache
        }
        catch (SQLException e) {
            _logger.log(Level.SEVERE, "Tagger:Cannot execute SQL statement", e);
            e.printStackTrace();
            return false;
        }
        return (i > 0);
    }

    /**
     * Each URL carrying the tag is resolved through the repository, in the order the database
     * returns them.
     */
    public List<Document> getDocumentsForTag(String tag) {
        ArrayList<Document> v = new ArrayList<Document>();
        try {
            GET_URLS.setString(1, tag);
            ResultSet rs = GET_URLS.executeQuery();
            while (rs.next()) {
                String url = rs.getString(1);
                v.add(_rep.getDocument(url));
            }
            rs.close();
        }
        catch (SQLException e) {
            _logger.log(Level.SEVERE, "Tagger:Cannot execute SQL statement", e);
            e.printStackTrace();
        }
        return v;
    }

    /**
     * Builds one placeholder per tag joined by OR, e.g. {a, b} gives "SELECT DISTINCT url FROM
     * tags WHERE (tag=? OR tag=?)", so a document matches if it carries any of the tags. The
     * statement is prepared and closed per call because its placeholder count varies; an empty
     * collection returns an empty list without querying.
     */
    public List<Document> getDocumentsForTags(Collection<String> tags) {
        ArrayList<Document> v = new ArrayList<Document>();
        Iterator<String> i = tags.iterator();
        if (!i.hasNext()) return v;
        StringBuilder q = new StringBuilder("SELECT DISTINCT url FROM tags WHERE (tag=");
        List<String> params = new ArrayList<String>();
        while (i.hasNext()) {
            q.append('?');
            params.add(i.next());
            if (i.hasNext())
                q.append(" OR tag=");
        }
        q.append(')');
        try {
            PreparedStatement st = c.prepareStatement(q.toString());
            for (int n = 0; n < params.size(); n++) {
                st.setString(n + 1, params.get(n));
            }
            ResultSet rs = st.executeQuery();
            while (rs.next()) {
                String url = rs.getString(1);
                v.add(_rep.getDocument(url));
            }
            rs.close();
            st.close();
        }
        catch (SQLException e) {
            _logger.log(Level.SEVERE, "Tagger:Cannot execute SQL statement", e);
            e.printStackTrace();
        }
        return v;
    }

    /**
     * return true if tag exists
     * @param tag
     * @return
     */
    public boolean isTag(String tag) {
        boolean yes = false;
        try {
            GET_URLS.setString(1, tag);
            ResultSet rs = GET_URLS.executeQuery();
            // A tag exists when at least one URL row carries it.
            yes = rs.next();
            rs.close();
        }
        catch (SQLException e) {
            _logger.log(Level.SEVERE, "Tagger:Cannot execute SQL statement", e);
            e.printStackTrace();
        }
        return yes;
    }

    /**
     * For each tag: For each url: check if the document exists in the
     * repository. If it does not, delete its tags from the tags db
     * 
     * @return number of removed urls
     */
    protected int checkOrphanedTags() {
        // Tags come from getTags(), so a cached map may be used. URLs go into a set and are
        // deleted after the scan, so a URL found under several tags is removed and counted once.
        Map<String,Number> tags = getTags();
        Set<String> urls = new HashSet<String>();
        for (String tag : tags.keySet()) {
            try {
                _logger.info("Check tag "+tag);
                this.GET_URLS.setString(1, tag);
                ResultSet rs = this.GET_URLS.executeQuery();
                while (rs.next()) {
                    String url = rs.getString(1);
                        // A URL is orphaned when the repository returns null for it.
                        if (_rep.getDocument(url) == null) {
                            urls.add(url);
                            _logger.info("Found orphaned tag entry: " + tag + "=>" + url + " (document doesn't exist)");
                        }
                }
                rs.close();
            }
            catch (SQLException e) {
                _logger.log(Level.SEVERE, "Tagger:Cannot execute SQL statement", e);
                e.printStackTrace();
            }
        }
        for (String url : urls) {
            deleteTags(url);
        }
        return urls.size();
    }

}
