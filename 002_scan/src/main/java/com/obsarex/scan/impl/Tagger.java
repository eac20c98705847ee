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

/**
 * Holds information about all tags (keywords) and which document it is bound to.
 */
public class Tagger {
	// Singleton setup begin
	private static Tagger _instance = null;
	/**
	 * Lazily builds the single instance; the repository argument is only used on the first call
	 * and ignored afterwards, until close() resets the instance.
	 */
	public static Tagger getInstance(RepositoryImpl r) {
		if( _instance == null ) {
			_instance = new Tagger(r);
		}
		return _instance;
	}
	// Singleton setup end
	
	
	private String dbDir  = null;
	
	private RepositoryImpl _rep = null;
	private java.util.logging.Logger _logger = null;

	private Tagger(RepositoryImpl r) {
		_rep = r;
		dbDir = _rep.getBaseDir()+"/db/";
		_logger = Config.getLogger();

		// initialize connection
		try {
			Class.forName("org.hsqldb.jdbcDriver");
		} catch (Exception e) {
			_logger.log(java.util.logging.Level.SEVERE, "Failed to load HSQLDB JDBC driver.", e);
			e.printStackTrace();
			// Returning here leaves the connection null, so every later method call on this
			// instance fails.
			return;
		}

		// do we need to create the table?
		try {
			// A missing db directory is taken as a fresh install; the table is only created when
			// the directory had to be made, so an existing directory is assumed to already hold
			// the tags table.
			boolean create = !(new File(dbDir)).isDirectory();
			if( create ) {
				new File(dbDir).mkdirs();
			}

			// HSQLDB file URL: dbDir is the path prefix for the database files, so they live
			// inside the db directory under the repository base dir.
			c = DriverManager.getConnection("jdbc:hsqldb:file:"+ dbDir,    // filenames
					"sa",                      // username
					"");                        // password   

			// initDB must run before createPreparedStatements, since preparing statements against
			// a missing table fails.
			if( create ) {
				initDB();
			}
			createPreparedStatements();
			_logger.info("Tags database initialized.");
		} catch( SQLException e ) {
			_logger.log(java.util.logging.Level.SEVERE, "Tagger:Cannot connect to database at\n"+ dbDir, e);
			e.printStackTrace();
			// A connection failure aborts construction, so getInstance rethrows and _instance
			// stays null; a later call tries again.
			throw new RuntimeException("Cannot connect to database. Check if SCAN is not already started.");
		}
		
		// Add an index listener to keep database up to date
		r.getIndex().addIndexListener(new IndexListener() {
			public void documentUpdated(Document document) { }
			public void documentRemoved(String url) {
				deleteTags(url);
			}
		});
	}
	
	private Connection c = null;
	
	private void initDB() {
		try {
			Statement stmt = c.createStatement();
			// The UNIQUE(tag, url) pair makes a second identical binding fail on insert, which
			// addTag reports as false instead of storing a duplicate.
			stmt.execute("CREATE CACHED TABLE tags (tag VARCHAR(255), url VARCHAR(255), UNIQUE(tag, url))");
			stmt.execute("CREATE INDEX tag_ndx ON tags(tag)");
			stmt.execute("CREATE INDEX url_ndx ON tags(url)");
			// written to the files at once, so the table outlives a process that ends without close()
			stmt.execute("CHECKPOINT");
			stmt.close();
			_logger.info("New tags database created.");
		} catch( SQLException e ) {
			_logger.log(java.util.logging.Level.SEVERE, "Tagger:Cannot create database table at "+ dbDir, e);
			e.printStackTrace();
		}
	}
	
	PreparedStatement ADD_TAG = null;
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
			GET_ALL_TAGS = c.prepareStatement("SELECT DISTINCT tag,COUNT(tag) FROM tags GROUP BY tag");
			GET_URLS = c.prepareStatement("SELECT DISTINCT url FROM tags WHERE tag=?");
			GET_TAGGROUP = c.prepareStatement("SELECT tag,COUNT(tag) FROM tags WHERE url IN (SELECT url FROM tags WHERE tag=?) GROUP BY tag");
		} catch( SQLException e ) {
			_logger.log(java.util.logging.Level.SEVERE, "Tagger:Cannot create prepared statements", e);
			e.printStackTrace();
			throw new RuntimeException("Tagger:Cannot create prepared statements");
		}
	}
	
	/**
	 * Compress the database and close the connection.<br>
	 * Note that after calling this method, the Tagger instance <u>CANNOT</u> be 
	 * used anymore.
	 * @see Tagger#getInstance(RepositoryImpl)
	 */
	public void close() {
		try {
			// close and compact database
			_instance=null;
			Statement st = c.createStatement();
			// SHUTDOWN COMPACT closes the database and rewrites its files; the connection is
			// unusable after this.
			st.execute("SHUTDOWN COMPACT");
			st.close();
			// close connection
			c.close();
			_logger.info("Database connection closed.");
		} catch( SQLException e ) {
			_logger.log(java.util.logging.Level.SEVERE, "Tagger:Cannot shutdown database", e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Add a document/tag pairing to the database
	 * @param path The file path of the document
	 * @param tag The tag to bind to <i>path</i> document
	 * @return True for a successful insertion, false otherwise
	 */
	public boolean addTag(String path, String tag) {
		int i;
		try {
			ADD_TAG.setString(1, tag);
			ADD_TAG.setString(2, path);
			i = ADD_TAG.executeUpdate();
			// Any change to the table drops the cached tag counts so getTags() recomputes them on
			// next call.
			if( i>0 ) tagsCache=null;
		} catch( SQLException e ) {
			// A duplicate tag/url pair is expected and logged only at info level; any other
			// failure is logged as severe. Both return false.
			if( e.getMessage().contains("Violation of unique constraint") ) {
				_logger.info("'"+tag+"' tag duplication ignored ("+path+")");
			} else {
				_logger.log(java.util.logging.Level.SEVERE, "Tagger:Cannot execute SQL statement", e);
				e.printStackTrace();
			}
			return false;
		}
		return i>0;
	}
	
	/**
	 * Remove a document/tag pairing to the database
	 * @param path The file path of the document
	 * @param tag The tag to bind to <i>path</i> document
	 * @return True for a successful deletion, false otherwise
	 */
	public boolean deleteTag(String path, String tag) {
		int i;
		try {
			DELETE_TAG.setString(1, tag);
			DELETE_TAG.setString(2, path);
			i = DELETE_TAG.executeUpdate();
			if( i>0 ) tagsCache=null;
		} catch( SQLException e ) {
			_logger.log(java.util.logging.Level.SEVERE, "Tagger:Cannot execute SQL statement", e);
			e.printStackTrace();
			return false;
		}
		return i>0;
	}
	
	/**
	 * Bind a collection of tags to only one document url. If the document already has tags associated
	 * with it, they'll get overwritten.
	 * @param path Document url
	 * @param tags Collection of tags
	 * @return True if the last tag was added successfully
	 */
	public boolean setTags(String path, Collection<String> tags) {
		// deleting old tags for this document
		try {
			DELETE_TAGS.setString(1, path);
			DELETE_TAGS.execute();
		} catch( SQLException e ) {
			_logger.log(java.util.logging.Level.SEVERE, "Tagger:Cannot execute SQL statement", e);
			e.printStackTrace();
		}
		
		// add new tags for this document
		boolean ok=false;
		// ok reflects only the last tag: with tags a,b where b is already bound, the result is
		// false although a was added. An empty collection returns false.
		for( String t : tags ) {
			ok = addTag(path, t);
		}
		if( ok ) tagsCache = null;
		return ok;
	}
	
	/**
	 * Delete all tags associated with a document.
	 * @param path Document url
	 */
	public boolean deleteTags(String path) {
		int i;
		try {
			DELETE_TAGS.setString(1, path);
			i = DELETE_TAGS.executeUpdate();
			if( i>0 ) tagsCache=null;
		} catch( SQLException e ) {
			_logger.log(java.util.logging.Level.SEVERE, "Tagger:Cannot execute SQL statement", e);
			e.printStackTrace();
			return false;
		}
		return i>0;
	}
	
	/**
	 * Get all tags bound to the document specified by its file path.
	 * @param path The file path of the document
	 * @return The list of tags
	 */
	public Set<String> getTags(String path) {
		TreeSet<String> tt = new TreeSet<String>();
		try {
			GET_TAGS.setString(1, path);
			ResultSet rs = GET_TAGS.executeQuery();
			while( rs.next() ) {
				tt.add(rs.getString(1));
			}
			rs.close();
		} catch( SQLException e ) {
			_logger.log(java.util.logging.Level.SEVERE, "Tagger:Cannot execute SQL statement", e);
			e.printStackTrace();
		}
		return tt;
	}
	
	/**
	 * Cached result of getTags(); null means stale. Every mutating method resets it when rows
	 * change.
	 */
	TreeMap<String,Number> tagsCache=null;
	
	/**
	 * Get all tags found in the whole database.
	 * @return The map of tags and the number of documents bound
	 */
	public Map<String,Number> getTags() {
		// Returns the cached map itself, so callers that modify it change what later callers see.
		if( tagsCache!=null ) return tagsCache;
		// Assigned before the query runs, so if the query fails the empty map stays cached until
		// the next change.
		tagsCache = new TreeMap<String,Number>();
		try {
			ResultSet rs = GET_ALL_TAGS.executeQuery();
			while( rs.next() ) {
				tagsCache.put(rs.getString(1), rs.getInt(2));
			}
			rs.close();
		} catch( SQLException e ) {
			_logger.log(java.util.logging.Level.SEVERE, "Tagger:Cannot execute SQL statement", e);
			e.printStackTrace();
		}
		return tagsCache;
	}
	
	/**
	 * Look for all tags grouped to the one specified by <i>tag</i> parameter
	 * @param tag The source tag for which grouped tags are searched for
	 * @return The map of grouped tags and their occurrence counts
	 */
	public Map<String,Number> getTagGroup(String tag) {
		TreeMap<String,Number> group = new TreeMap<String,Number>();
		try {
			GET_TAGGROUP.setString(1, tag);
			ResultSet rs = GET_TAGGROUP.executeQuery();
			while( rs.next() ) {
				group.put(rs.getString(1), rs.getInt(2));
			}
			rs.close();
		} catch( SQLException e ) {
			_logger.log(java.util.logging.Level.SEVERE, "Tagger:Cannot execute SQL statement", e);
			e.printStackTrace();
		}
		return group;
	}
	
	/**
	 * Delete all document/tag occurrences for the given tag
	 * @param tag This tag will be removed from all documents
	 * @return True if at least one occurrence was deleted
	 */
	public boolean deleteTag(String tag) {
		int i;
		try {
			DELETE_TAG_EVERYWHERE.setString(1, tag);
			i = DELETE_TAG_EVERYWHERE.executeUpdate();
			if( i>0 ) tagsCache=null;
		} catch( SQLException e ) {
			_logger.log(java.util.logging.Level.SEVERE, "Tagger:Cannot execute SQL statement", e);
			e.printStackTrace();
			return false;
		}
		return i>0;
	}
		
	/**
	 * Retrieve all documents tagged with a certain tag
	 * @param tag The tag to look the associated documents for
	 * @return The list of documents associated with this tag
	 */
	public List<Document> getDocumentsForTag(String tag) {
		ArrayList<Document> v = new ArrayList<Document>();
		try {
			GET_URLS.setString(1, tag);
			ResultSet rs = GET_URLS.executeQuery();
			while( rs.next() ) {
				String url = rs.getString(1);
				// The repository may return null for a url no longer present; such nulls are added
				// to the list as is.
				v.add(_rep.getDocument(url));
			}
			rs.close();
		} catch( SQLException e ) {
			_logger.log(java.util.logging.Level.SEVERE, "Tagger:Cannot execute SQL statement", e);
			e.printStackTrace();
		}
		return v;
	}
	
	/**
	 * Retrieve all documents tagged with a certain set of tags.
	 * @param tags Collection of tags
	 * @return Collection of documents
	 */
	public List<Document> getDocumentsForTags(Collection<String> tags) {
		ArrayList<Document> v = new ArrayList<Document>();
		
		// generate query
		Iterator<String> i = tags.iterator();
		// An empty collection returns an empty list instead of building the invalid query "WHERE
		// (tag=)".
		if( !i.hasNext() ) return v;
		StringBuilder q = new StringBuilder("SELECT DISTINCT url FROM tags WHERE (tag=");
		List<String> params = new ArrayList<String>();
		// Builds one placeholder per tag, e.g. three tags give "(tag=? OR tag=? OR tag=?)",
		// matching a document carrying any of them.
		while( i.hasNext() ) {
			q.append('?');
			params.add(i.next());
			if( i.hasNext() ) q.append(" OR tag=");
		}
		// tags can be found OR at the same time (AND would link differents tags at the same time)
		q.append(')');
		// query construction complete. Let's add prepared stmt query
		
		// exec query
		try {
			// Prepared per call because the placeholder count depends on the number of tags.
			PreparedStatement st = c.prepareStatement(q.toString());
			for( int n=0; n<params.size(); n++ ) {
				st.setString(n+1, params.get(n));
			}
			ResultSet rs = st.executeQuery();
			while( rs.next() ) {
				String url = rs.getString(1);
				v.add(_rep.getDocument(url));
			}
			rs.close();
			st.close();
		} catch( SQLException e ) {
			_logger.log(java.util.logging.Level.SEVERE, "Tagger:Cannot execute SQL statement", e);
			e.printStackTrace();
		}
		return v;
	}	
	
	/**
	 * Returns true if a least one document has this tag bound to it
	 * @param tag The tag to validate
	 * @return True if <i>tag</i> is valid
	 */
	public boolean isTag(String tag) {
		boolean yes = false;
		try {
			GET_URLS.setString(1, tag);
			ResultSet rs = GET_URLS.executeQuery();
			yes = rs.next();
			rs.close();
		} catch( SQLException e ) {
			_logger.log(java.util.logging.Level.SEVERE, "Tagger:Cannot execute SQL statement", e);
			e.printStackTrace();
		}
		return yes;
	}
	
	/**
	 * Check if for every tag in the database, there still is an associated document.
	 * If not, delete the orphaned tags.
	 * @return The number of document urls whose tags were removed
	 */
	protected int checkOrphanedTags() {
		Map<String,Number> tags = getTags();
		Set<String> urls = new HashSet<String>();
		
		// for each tag, check if there still is at least on associated document
		for( String tag : tags.keySet() ) {
			try {
				_logger.info("Check tag "+tag);
				GET_URLS.setString(1, tag);
				ResultSet rs = GET_URLS.executeQuery();
				// A url is orphaned when the repository no longer returns a document for it; urls
				// are collected in a set so each is deleted once even if it has several tags.
				while( rs.next() ) {
					String url = rs.getString(1);
					if( _rep.getDocument(url)==null ) {
						urls.add(url);
						_logger.info("Found orphaned tag entry: "+ tag +"=>"+ url +" (document doesn't exist)");
					}
				}
				rs.close();
			} catch( SQLException e ) {
				_logger.log(java.util.logging.Level.SEVERE, "Tagger:Cannot execute SQL statement", e);
				e.printStackTrace();
			}
		}
		
		// cleanup
		for( String url : urls ) {
			deleteTags(url);
		}
		return urls.size();
	}
	
}
