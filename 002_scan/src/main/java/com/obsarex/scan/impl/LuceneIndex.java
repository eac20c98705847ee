/*
 * Maintains one Lucene index per repository base directory: it builds index documents from parsed
 * location content, adds, refreshes and removes them, and answers term, query, date and similarity
 * lookups. Writes go through getIndexWriter and closeIndexWriter, or through an IndexModifier in
 * updateDocument, and are guarded by the instance flag LOCKED with wait/notifyAll. Deletions go
 * through one cached IndexReader, which maybeOpenReader opens or reopens when it is no longer
 * current. Update paths delete stale copies with that reader, call closeReader to commit them,
 * then re-add the rebuilt documents through addMultipleDocs. Registered IndexListeners hear of
 * added documents and of removals, and breakCurrentOperation sets CANCELLED to stop the long loops
 * between items.
 */
package com.obsarex.scan.impl;

import com.obsarex.scan.Location;
import com.obsarex.scan.Property;
import com.obsarex.scan.index.IndexListener;
import com.obsarex.scan.index.Parser;
import com.obsarex.scan.index.analysis.AnalyzerController;
import com.obsarex.scan.index.mimetypes.MimeType;
import com.obsarex.scan.index.mimetypes.MimeTypeController;
import com.obsarex.scan.util.Config;
import com.obsarex.scan.util.TermVector;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexModifier;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.index.TermEnum;
import org.apache.lucene.index.TermFreqVector;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Hit;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Searcher;

public class LuceneIndex {
	private Logger _logger = null;
	private IndexReader _reader = null;
	private String _indexDir = null;
	/**
	 * Keyed by the "<baseDir>/index" path, so repositories with the same base directory share one
	 * instance and its lock.
	 */
	private static Hashtable<String, LuceneIndex> _indices = new Hashtable<String, LuceneIndex>();
	/**
	 * Only maybeOpenSearcher fills this; the query methods each build their own IndexSearcher.
	 */
	private Searcher _searcher = null;
	RepositoryImpl _rep = null;

	/**
	 * Guarded by this instance's monitor in lock and unlock; it stays true while a writer, a
	 * modifier or fixIndexErrors owns the index.
	 */
	boolean LOCKED = false;

	//we have only one index per repository
	@SuppressWarnings("deprecation")
	public static LuceneIndex getInstance(RepositoryImpl rep) {
		// The key is built the same way as _indexDir in the constructor, so lookups match the
		// directory the instance uses.
		String baseDir = rep.getBaseDir() + "/index";
		LuceneIndex instance = _indices.get(baseDir);
		if (instance == null) {
			instance = new LuceneIndex(rep);
			_indices.put(baseDir, instance);
		}
		return instance;
	}

	private LuceneIndex(RepositoryImpl rep) {
		_rep = rep;
		_indexDir = rep.getBaseDir() + "/index";
		_logger = Config.getLogger();

		// A leftover write.lock means an earlier writer was never closed; deleting it lets the
		// next IndexWriter open instead of timing out.
		File lck = new File(_indexDir + "/write.lock");

		if (lck.isFile()) {
			_logger.severe("Index write lock is found!\nMost likely, previous index operation was not finished normally.\n"
					+ "It is recommended to run index maintenance for fixing possible index errors.");
			if (lck.delete())
				_logger.warning("Forced index unlocking: " + lck.getPath());
		}

		// The setter is static, so every IndexWriter in the JVM waits up to 60000 ms (one minute)
		// for the directory lock before failing.
		IndexWriter.setDefaultWriteLockTimeout(60000);
	}

	/**
	 * Returns the cached reader, opening it only when the index directory exists, and null when
	 * there is no directory or opening fails. A reader left stale by later commits is swapped for
	 * a fresh one through maybeReopenReader, so callers see the latest state.
	 */
	IndexReader maybeOpenReader() {
		if (_reader == null) {
			try {
				if (!new File(_indexDir).isDirectory())
					return null;
				_reader = IndexReader.open(_indexDir);
			} catch (IOException e) {
				_logger.log(Level.WARNING, "Index doesn't exist: " + _indexDir,
						e);
				return null;
			}
		}

		try {
			if (_reader.isCurrent())
				return _reader;
			maybeReopenReader();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		return _reader;
	}

	/**
	 * Closing the reader commits the deletions made through it. _reader is cleared only when close
	 * succeeds, so a failed close leaves the old reference cached.
	 */
	void closeReader() {
		if (_reader != null) {
			try {
				_reader.close();
				_reader = null;
			} catch (IOException e) {
				_logger.log(Level.WARNING, "Index reader closing error: "
						+ _indexDir, e);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Does nothing when no reader is cached; a current reader is kept, and a stale one is closed
	 * and reopened on the same directory.
	 */
	void maybeReopenReader() {
		if (_reader == null)
			return;

		try {
			if (_reader.isCurrent())
				return;
			_reader.close();
			_reader = IndexReader.open(_indexDir);
		} catch (IOException e) {
			_logger.log(Level.WARNING, "Index reader reopening error: "
					+ _indexDir, e);
			e.printStackTrace();
		}
	}

	/**
	 * A new searcher is built when none exists or closeReader has dropped the reader;
	 * maybeReopenReader replaces _reader without touching the cached searcher.
	 */
	Searcher maybeOpenSearcher() {
		if (_searcher == null || _reader == null) {
			IndexReader r = maybeOpenReader();
			_searcher = new IndexSearcher(r);
		}
		return _searcher;

	}

	/**
	 * Creates the index directory when missing; the info message is logged only when mkdirs
	 * reports success.
	 */
	private void maybeCreateIndex() {
		if (!(new File(_indexDir)).isDirectory())
			if ((new File(_indexDir)).mkdirs()) {
				_logger.info("New index is created in " + _indexDir);
			}
	}

	/**
	 * Not reentrant: the flag is not tied to a thread, so a thread that already holds it and calls
	 * lock again waits until another thread unlocks. Interrupts are swallowed and the wait
	 * resumes.
	 */
	private synchronized void lock() {
		while (LOCKED) {
			_logger.warning("Index is locked. Waiting...");
			try {
				wait();
			} catch (InterruptedException ex) {
			}
		}
		this.LOCKED = true;
	}

	/**
	 * notifyAll wakes every waiter; each rechecks LOCKED in its loop, so only one proceeds.
	 */
	private synchronized void unlock() {
		this.LOCKED = false;
		this.notifyAll();
	}

	/**
	 * Takes the instance lock before opening the writer. closeIndexWriter is the matching release.
	 * A failed open releases the lock here and returns null.
	 */
	private IndexWriter getIndexWriter(Analyzer analyzer) {
		lock();
		maybeCreateIndex();
		IndexWriter iw;
		try {
			// The analyzer is null when addMultipleDocs gets no location; each document then
			// passes its own analyzer to addDocument.
			iw = new IndexWriter(_indexDir, analyzer);
		} catch (IOException e) {
			_logger.log(Level.SEVERE, "Index writer initiaization error: "
					+ _indexDir, e);
			e.printStackTrace();
			unlock();
			return null;
		}
		return iw;
	}

	private void closeIndexWriter(IndexWriter _indexWriter) {
		// A null writer comes from a failed getIndexWriter, which has already released the lock.
		if (_indexWriter == null)
			return;
		try {
			// flush writes buffered documents, optimize merges the segments, and close releases
			// the directory's write.lock. Optimize runs on every close, so each write batch ends
			// with a full merge.
			_indexWriter.flush();
			_indexWriter.optimize();
			_indexWriter.close();

		} catch (IOException e) {
			_logger.log(Level.SEVERE, "Index writer closing error: "
					+ _indexDir, e);
			e.printStackTrace();
			// An open writer keeps the directory's write lock, so close() is still tried.
			try {
				_indexWriter.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		// Reached whether or not the close succeeded, so the instance lock is always handed back.
		unlock();
	}

	/**
	 * With a null loc each document is analyzed in the language stored in its LANGUAGE field.
	 * Returns only the number of documents actually added. Failed documents are logged and
	 * skipped.
	 */
	public int addMultipleDocs(Iterator<Document> docsToAdd, Location loc) {
		long t = System.currentTimeMillis();
		_logger.info("Add documents...");
		Analyzer analyzer = null;
		if (loc != null)
			analyzer = AnalyzerController.getInstance().getAnalyzer(
					loc.getLanguage());
		IndexWriter _indexWriter = getIndexWriter(analyzer);
		if (_indexWriter == null)
			return 0;

		int count = 0, skipped = 0;
		// Reset at the start so a cancel request left from an earlier operation does not abort
		// this one.
		CANCELLED = false;

		Iterator<Document> docs = docsToAdd;

		while (docs.hasNext()) {
			// Cancellation is checked before each document, and the flag is cleared when honored
			// so the next operation starts fresh.
			if (!CANCELLED) {
				Document doc = docs.next();

				try {
					// With a null loc the analyzer comes from the language stored in the document,
					// e.g. a batch of documents from different locations.
					_indexWriter.addDocument(doc, loc != null ? analyzer : AnalyzerController
							.getInstance().getAnalyzer(doc.get(Property.LANGUAGE.getName())));
					fireDocUpdated(new DocumentImpl(_rep, doc));
					count++;
				} catch (IOException e) {
					_logger.log(Level.WARNING,
							"Cannot add document: " + doc + " (skipped)", e);
					e.printStackTrace();
					skipped++;
				}
			} else {
				_logger.warning("Adding is cancelled by user.");
				CANCELLED = false;
				break;
			}
		}
		// The writer is closed before the reader is refreshed, so the reopened reader sees the
		// added documents; with no cached reader the refresh does nothing.
		closeIndexWriter(_indexWriter);
		maybeReopenReader();
		_logger.info("Addition completed (added=" + count + " failures="
				+ skipped + ") [" + (System.currentTimeMillis() - t) + "ms]");
		return count;
	}

	public static String RECORD_META = "RECORD_META";
	public static String RECORD_TEXT = "RECORD_TEXT";

	/**
	 * Every parser property becomes a field except TAG, which is split on single spaces and passed
	 * to the repository tagger per piece. For example "a b" gives addTag(uri, "a") and addTag(uri,
	 * "b"), while two spaces in a row yield an empty piece. System fields follow, including UID,
	 * the version string updateLocation later compares.
	 */
	private Document createLuceneDoc(Parser p, Location loc) {
		Document doc = new Document();
		Hashtable<Property, Object> props = p.getProperties();
		for (Map.Entry<Property, Object> me : props.entrySet()) {
			Property pr = me.getKey();
			if (pr.equals(Property.TAG)) {
				String[] tags = ((String) me.getValue()).split(" ");
				for (String tag : tags)
					_rep._tagger.addTag(p.getCurrentURI(), tag);
			} else
				doc.add(pr.getLuceneField(me.getValue()));
		}
		// add system fields
		doc.add(Property.URI.getLuceneField(p.getCurrentURI()));
		doc.add(Property.LOCATION_ID.getLuceneField(loc.getLocationID()));
		doc.add(Property.LANGUAGE.getLuceneField(loc.getLanguage()));
		doc.add(Property.UID.getLuceneField(loc.getDocumentVersion(p
				.getCurrentURI())));
		doc.add(Property.MIMETYPE.getLuceneField(p.getMimeTypeId()));

		return doc;
	}

	/**
	 * Parses every URI of the location with one analyzer for the location's language and adds each
	 * result. Any exception skips only that URI. No existing entry for a URI is deleted first, so
	 * replacing stale copies is left to updateLocation.
	 */
	public int addLocation(Location loc) {

		long t = System.currentTimeMillis();

		_logger.info("Add location: " + loc.getBaseURI() + "("
				+ loc.getLanguage() + ")");
		maybeCreateIndex();
		Analyzer analyzer = AnalyzerController.getInstance().getAnalyzer(
				loc.getLanguage());

		IndexWriter _indexWriter = getIndexWriter(analyzer);
		if (_indexWriter == null)
			return 0;

		int count = 0, skipped = 0;
		CANCELLED = false;

		Iterator<String> uris = loc.documentURIs();
		while (uris.hasNext()) {
			if (!CANCELLED) {
				long t1 = System.currentTimeMillis();
				String uri = uris.next();

				try {
					Parser parser = loc.parse(uri);
					Document doc = createLuceneDoc(parser, loc);
					// The single-argument addDocument uses the writer's analyzer, which was chosen
					// for the location's language.
					_indexWriter.addDocument(doc);
					fireDocUpdated(new DocumentImpl(_rep, doc));
					_logger.info(uri + ": Added (" + parser.getMimeTypeId()
							+ ") [" + (System.currentTimeMillis() - t1) + "ms]");
					count++;
				} catch (Exception e) {
					_logger.log(Level.WARNING, uri + " skipped.", e);
					e.printStackTrace();
					skipped++;
				}
			} else {
				_logger.warning("Adding is cancelled by user.");
				CANCELLED = false;
				break;
			}
		}
		closeIndexWriter(_indexWriter);
		maybeReopenReader();
		_logger.info("Addition completed: " + loc.getBaseURI() + "(added="
				+ count + " failures=" + skipped + ") ["
				+ (System.currentTimeMillis() - t) + "ms]");
		// Set even when the run was cancelled or documents were skipped.
		loc.setLastIndexed(new Date());
		return count;
	}

	/**
	 * Re-parses the content with the stored MIME type and replaces only the TEXT field, so the
	 * other stored fields of the document are written back as they are. The delete and add happen
	 * through one IndexModifier under the instance lock.
	 */
	public void updateDocument(com.obsarex.scan.Document dd) {
		long t = System.currentTimeMillis();
		Location loc = dd.getLocation();
		Document d = ((DocumentImpl) dd).getLuceneDoc();
		Analyzer analyzer = AnalyzerController.getInstance().getAnalyzer(
				d.get(Property.LANGUAGE.getName()));
		String uri = d.get(Property.URI.getName());
		MimeType mt = MimeTypeController.getInstance().getMimeType(
				d.get(Property.MIMETYPE.getName()));
		boolean locked = false;
		IndexModifier im = null;

		try {
			// Parsing happens before lock(), so slow parsing does not hold other writers back.
			Parser parser = loc.parse(uri, mt);

			String text = (String) parser.getProperties().get(Property.TEXT);
			d.removeField(Property.TEXT.getName());
			d.add(Property.TEXT.getLuceneField(text));

			lock();
			locked = true;
			// Opened with create=false, so it needs an existing index; a failure lands in the
			// catch below.
			im = new IndexModifier(_indexDir, analyzer, false);
			// Deleting by URI before the add means every earlier entry for this URI is replaced by
			// the single new one.
			im.deleteDocuments(Property.URI.getLuceneTerm(uri));
			im.addDocument(d);
			im.flush();
			im.close();
			// The cached reader is not reopened here; the next maybeOpenReader call sees that it
			// is stale and reopens it.
			fireDocUpdated(new DocumentImpl(_rep, d));
		} catch (Exception e) {
			_logger.log(Level.SEVERE, "Cannot update document: " + uri
					+ " (skipped)", e);
			e.printStackTrace();
			// A modifier left open keeps the directory's write lock.
			if (im != null)
				try {
					im.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
		}
		// Only a lock taken above is released; parsing fails before lock() is reached.
		if (locked)
			unlock();
		_logger.info(uri + ": Updated [" + (System.currentTimeMillis() - t)
				+ "ms]");
	}

	/**
	 * Batch form of updateDocument: the cached reader deletes old copies, closeReader commits
	 * those deletions, then addMultipleDocs re-adds the documents, each using its own stored
	 * language. The logged failure count is docs.size() minus the added count, so it covers both
	 * parse and add failures, e.g. 5 documents with one parse failure give failures=1.
	 */
	public void updateDocuments(Collection<com.obsarex.scan.Document> docs) {
		long t = System.currentTimeMillis();
		int count = 0;
		IndexReader reader = maybeOpenReader();
		if (reader == null)
			return;

		Set<Document> toAdd = new HashSet<Document>();
		for (com.obsarex.scan.Document dd : docs) {
			Document d = ((DocumentImpl) dd).getLuceneDoc();
			Location loc = dd.getLocation();
			String uri = null;
			MimeType mt = MimeTypeController.getInstance().getMimeType(
					d.get(Property.MIMETYPE.getName()));

			try {
				uri = d.get(Property.URI.getName());
				Parser parser = loc.parse(uri, mt);
				String text = (String) parser.getProperties().get(Property.TEXT);
				d.removeField(Property.TEXT.getName());
				d.add(Property.TEXT.getLuceneField(text));
				// The old copy is deleted only once parsing has succeeded, so a document that
				// cannot be parsed keeps its indexed copy.
				reader.deleteDocuments(Property.URI.getLuceneTerm(uri));
				toAdd.add(d);
			} catch (Exception e) {
				_logger.log(Level.WARNING, uri + " skipped.", e);
				e.printStackTrace();
			}
		}
		// The reader must be closed first, since addMultipleDocs opens a writer on the same
		// directory.
		closeReader();
		if (toAdd.iterator().hasNext())
			count = addMultipleDocs(toAdd.iterator(), null);
		_logger.info("Updated " + count + " documents from " + docs.size()
				+ " (failures=" + (docs.size() - count) + ") ["
				+ (System.currentTimeMillis() - t) + "ms]");
	}

	/**
	 * Overwrites each non-editable property field with the freshly parsed value and keeps editable
	 * fields as stored; UID is always refreshed so the next update pass finds the new version.
	 */
	private Document updateDynamicProps(Parser p, Document doc, Location loc) {
		Hashtable<Property, Object> props = p.getProperties();

		for (Map.Entry<Property, Object> me : props.entrySet()) {
			Property pr = me.getKey();

			if (!pr.isEditable()) {
				doc.removeField(pr.getName());
				doc.add(pr.getLuceneField(me.getValue()));
			}
		}
		doc.removeField(Property.UID.getName());
		doc.add(Property.UID.getLuceneField(loc.getDocumentVersion(p
				.getCurrentURI())));
		return doc;
	}

	/**
	 * Runs three phases: it marks changed or new URIs, deletes entries whose URI no longer exists,
	 * then commits and re-adds the marked documents. The return value counts marked updates,
	 * additions and deletions; skipped URIs are not included.
	 */
	public int updateLocation(Location loc) {
		long t = System.currentTimeMillis();
		_logger.info("Update location: " + loc.getBaseURI());
		int updated = 0, added = 0, deleted = 0, skipped = 0;
		IndexReader reader = maybeOpenReader();

		if (reader == null)
			return 0;

		Set<Document> toAdd = new HashSet<Document>();
		CANCELLED = false;

		Iterator<String> uris = loc.documentURIs();
		while (uris.hasNext()) {
			if (!CANCELLED) {
				String uri = uris.next();
				String uid = loc.getDocumentVersion(uri);

				try {
					// A docFreq of 0 means no entry carries the current version. The lookup covers
					// the whole index, so a URI counts as unchanged whenever any document holds
					// that UID.
					if (reader.docFreq(Property.UID.getLuceneTerm(uid)) == 0) {
						TermDocs td = reader.termDocs(Property.URI
								.getLuceneTerm(uri));

						// Only the first entry found for the URI is rebuilt and deleted.
						if (td.next()) {
							Document d = reader.document(td.doc());
							Parser parser = loc.parse(uri);
							toAdd.add(updateDynamicProps(parser, d, loc));
							reader.deleteDocument(td.doc());
							_logger.info(uri
									+ ": has newer version. Marked for update.");
							updated++;
						} else {
							Parser parser = loc.parse(uri);
							toAdd.add(createLuceneDoc(parser, loc));
							_logger.info(uri + ": new document ("
									+ parser.getMimeTypeId()
									+ "). Marked for addition.");
							added++;
						}
					}
				} catch (Exception e) {
					_logger.log(Level.WARNING, uri + " skipped.", e);
					e.printStackTrace();
					skipped++;
				}
			} else {
				_logger.warning("Updating is cancelled by user.");
				CANCELLED = false;
				break;
			}
		}

		// delete nonexistent docs
		try {
			// TermDocs skips documents already deleted above, so a URI marked for update is not
			// counted again here.
			TermDocs docs = reader.termDocs(Property.LOCATION_ID
					.getLuceneTerm(loc.getLocationID()));
			while (docs.next()) {
				Document d = reader.document(docs.doc());
				String uri = d.get(Property.URI.getName());

				if (!loc.exists(uri)) {
					reader.deleteDocument(docs.doc());
					_logger.info(uri + ": doesn't exist. Deleted.");
					fireDocRemoved(uri);
					deleted++;
				}
			}
			docs.close();
		} catch (Exception e) {
			_logger.log(Level.SEVERE, "Error removing document", e);
			e.printStackTrace();
		}

		closeReader();
		// Even with nothing to add, deletions still trigger a writer round, which flushes and
		// optimizes the index.
		if (toAdd.iterator().hasNext() || deleted > 0)
			addMultipleDocs(toAdd.iterator(), loc);

		_logger.info("Updating completed:" + loc.getBaseURI() + " (updated="
				+ updated + " new=" + added + " deleted=" + deleted
				+ " failures=" + skipped + ") ["
				+ (System.currentTimeMillis() - t) + "ms]");
		loc.setLastIndexed(new Date());
		return (updated + added + deleted);
	}

	/**
	 * Deletes every entry of the location through the cached reader, tells listeners of each URI,
	 * and commits with closeReader. It returns the count, or -1 on any exception; with no index
	 * directory the reader is null and the resulting NullPointerException ends in -1.
	 */
	public int removeLocation(String locationId) {
		long t = System.currentTimeMillis();
		IndexReader reader = maybeOpenReader();

		try {
			TermDocs docs = reader.termDocs(Property.LOCATION_ID
					.getLuceneTerm(locationId));
			int i = 0;
			while (docs.next()) {
				Document d = reader.document(docs.doc());
				String uri = d.get(Property.URI.getName());

				reader.deleteDocument(docs.doc());
				fireDocRemoved(uri);
				i++;
			}
			docs.close();
			closeReader();
			_logger.info(i + " documents deleted from index ["
					+ (System.currentTimeMillis() - t) + " ms]");
			return i;

		} catch (Exception e) {
			_logger.log(Level.SEVERE, "Error while removing location "
					+ locationId, e);
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Holds the instance lock while scanning every document slot, skipping deleted ones, and
	 * deletes entries whose location id the repository no longer knows. It returns the number
	 * deleted.
	 */
	public int fixIndexErrors() {
		lock();
		long t = System.currentTimeMillis();
		int total = 0, deleted = 0;
		IndexReader reader = maybeOpenReader();

		try {
			CANCELLED = false;
			for (int i = 0; i < reader.maxDoc(); i++) {
				if (CANCELLED) {
					_logger.warning("Operation is cancelled by user.");
					CANCELLED = false;
					break;
				}
				if (reader.isDeleted(i))
					continue;

				Document d = reader.document(i);

				if (d != null) {
					String locationId = d.get(Property.LOCATION_ID.getName());
					String uri = d.get(Property.URI.getName());
					_logger.info("Check document " + uri + " : ok");
					if (_rep.getLocation(locationId) == null) {
						reader.deleteDocument(i);
						_logger.info("Found orphaned item " + uri + " : deleted");
						deleted++;
					}

					total++;
				}
			}
			// The reader is closed to commit the deletions, and unlock must come before
			// getIndexWriter because lock() is not reentrant. The empty writer round then flushes
			// and optimizes the index.
			closeReader();
			unlock();
			IndexWriter _indexWriter = getIndexWriter(AnalyzerController
					.getInstance().getAnalyzer(Config.getDefaultLanguage()));
			closeIndexWriter(_indexWriter);
			_logger.info(deleted + " documents deleted from index, " + total
					+ " total [" + (System.currentTimeMillis() - t) + " ms]");
			return deleted;
		} catch (Exception e) {
			_logger.log(Level.SEVERE, "Error cleaning index!", e);
			e.printStackTrace();
			unlock();
		}
		return deleted;
	}

	/**
	 * numDocs leaves out deleted documents; 0 is returned when there is no index.
	 */
	public int getDocumentsNumber() {
		IndexReader r = maybeOpenReader();
		if (r != null)
			return r.numDocs();
		return 0;
	}

	/**
	 * Vector allows duplicates, so a listener added twice is notified twice, and remove drops only
	 * one occurrence.
	 */
	Vector<IndexListener> _listeners = new Vector<IndexListener>();

	private void fireDocRemoved(String uri) {
		for (IndexListener il : _listeners)
			il.documentRemoved(uri);
	}

	private void fireDocUpdated(com.obsarex.scan.Document d) {
		for (IndexListener il : _listeners)
			il.documentUpdated(d);
	}

	public void addIndexListener(IndexListener listener) {
		_listeners.add(listener);
	}

	public void removeIndexListener(IndexListener listener) {
		_listeners.remove(listener);
	}

	/**
	 * Returns a snapshot array, so later changes to the listener list do not affect it.
	 */
	public IndexListener[] getIndexListeners() {
		return _listeners.toArray(new IndexListener[0]);
	}

	/**
	 * Looks up the first entry whose URI term matches; returns null when there is no index, no
	 * match or a read error.
	 */
	public com.obsarex.scan.Document getDocument(String url) {
		IndexReader r = maybeOpenReader();
		if (r == null)
			return null;

		try {
			TermDocs td = r.termDocs(Property.URI.getLuceneTerm(url));

			if (!td.next())
				return null;

			return new DocumentImpl(_rep, r.document(td.doc()));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	// Query methods
	public Iterator<com.obsarex.scan.Document> query(String query, String lang) {
		Analyzer an = AnalyzerController.getInstance().getAnalyzer(lang);
		try {
			return query(new QueryParser(Property.TEXT.getName(), an)
					.parse(query));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return (new HashSet<com.obsarex.scan.Document>()).iterator();
	}

	/**
	 * The returned iterator calls getDocument on each hit as it advances, reading through the
	 * searcher built on the cached reader. Search failures, including a NullPointerException, end
	 * in an empty iterator, and remove does nothing.
	 */
	public Iterator<com.obsarex.scan.Document> query(Query q) {
		IndexReader r = maybeOpenReader();
		Searcher s = new IndexSearcher(r);
		try {
			final Iterator hi = s.search(q).iterator();
			return new Iterator<com.obsarex.scan.Document>() {
				public boolean hasNext() {
					return hi.hasNext();
				}

				public com.obsarex.scan.Document next() {
					Hit h = (Hit) hi.next();
					try {
						return new DocumentImpl(_rep, h.getDocument(), h
								.getScore());
					} catch (IOException e) {
						e.printStackTrace();
					}
					return null;
				}

				public void remove() {
				}

			};
		} catch (IOException e) {
			_logger.severe(e.getMessage());
			e.printStackTrace();
		} catch (NullPointerException e) {
			_logger.severe("Please check the index is not empty!");
			e.printStackTrace();
		}
		return new HashSet<com.obsarex.scan.Document>().iterator();
	}

	/**
	 * Lazy iterator over the documents matching one term. hasNext is computed ahead, next reads
	 * the current document and then advances, and the TermDocs is closed once hasNext finds no
	 * more. next does not check hasNext itself.
	 */
	private Iterator<com.obsarex.scan.Document> queryTerm(Term t) {
		IndexReader r = maybeOpenReader();
		if (r == null)
			return new HashSet<com.obsarex.scan.Document>().iterator();
		try {
			final TermDocs td = r.termDocs(t);

			return new Iterator<com.obsarex.scan.Document>() {
				boolean hasNext = td.next();

				public boolean hasNext() {
					if (!hasNext)
						try {
							td.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					return hasNext;
				}

				public com.obsarex.scan.Document next() {
					DocumentImpl d = null;
					try {
						d = new DocumentImpl(_rep, r.document(td.doc()));
						hasNext = td.next();
					} catch (IOException e) {
						e.printStackTrace();
					}
					return d;
				}

				public void remove() {
				}
			};
		} catch (IOException e) {
			e.printStackTrace();
			return new HashSet<com.obsarex.scan.Document>().iterator();
		}
	}

	public Iterator<com.obsarex.scan.Document> getDocuments(Location loc) {
		return queryTerm(Property.LOCATION_ID.getLuceneTerm(loc
				.getLocationID()));
	}

	/**
	 * Finds each document's number by URI and takes its TEXT term vector. A missing URI throws
	 * IllegalStateException out of the method. The weight is the document's score if positive,
	 * otherwise 1.0, e.g. scores 0.8 and 0 give 0.8 and 1.0; documents with no stored vector keep
	 * a null entry and weight 0.
	 */
	public TermVector getGroupTermVector(com.obsarex.scan.Document[] docs) {
		TermFreqVector[] tfvs = new TermFreqVector[docs.length];
		IndexReader r = maybeOpenReader();
		float[] norm = new float[docs.length];

		for (int i = 0; i < docs.length; i++)
			try {
				int docn = 0;
				TermDocs td = r.termDocs(Property.URI.getLuceneTerm(docs[i]
						.getURI()));
				if (!td.next()) // the document must be in the index
					throw new IllegalStateException();
				docn = td.doc();
				td.close();
				TermFreqVector tfv = r.getTermFreqVector(docn,
						Property.TEXT.getName());
				if (tfv != null) {
					tfvs[i] = tfv;
					if(docs[i].getScore() > 0)
						norm[i] = docs[i].getScore();
					else norm[i] = 1.0f;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		return new GroupTermVector(tfvs, r, norm);
	}

	/**
	 * Reads three settings with defaults 10, 0.01 and 0; a malformed value throws from the parse
	 * call. The repository's tag set is passed on only when the tag boost exceeds 1.
	 */
	public TermVector getTagsTermVector(com.obsarex.scan.Document d) {
		int SIMILARITY_QUERY_LENGTH = 10;
		String simql = Config.getProperty("scan.autotag.similarity.querylength");
		if (simql != null)
			SIMILARITY_QUERY_LENGTH = Integer.parseInt(simql);

		float SIMILARITY_CLUSTER_THRESHOLD = 0.01f;
		String simct = Config.getProperty("scan.autotag.similarity.threshold");
		if (simct != null)
			SIMILARITY_CLUSTER_THRESHOLD = Float.parseFloat(simct);
		float TAG_BOOST = 0;
		String tgboost = Config.getProperty("scan.autotag.tagboost");
		Set<String> tagSet = null;
		if (tgboost != null) {
			TAG_BOOST = Float.parseFloat(tgboost);
			if (TAG_BOOST > 1)
				tagSet = _rep.getTags().keySet();
		}
		String q = getSimilarDocsQuery(d, SIMILARITY_QUERY_LENGTH);
		IndexReader r = maybeOpenReader();
		Analyzer an = AnalyzerController.getInstance().getAnalyzer(
				(String) d.get(Property.LANGUAGE));
		Searcher s = new IndexSearcher(r);

		try {
			Hits hits = s.search(new QueryParser(Property.TEXT.getName(), an)
					.parse(q));
			TermFreqVector[] tfvs = new TermFreqVector[hits.length()];
			float[] norm = new float[hits.length()];
			int i = 0;
			Iterator hi = hits.iterator();
			while (hi.hasNext()) {
				Hit h = (Hit) hi.next();
				// Hits arrive in score order, so the loop stops at the first weak one but always
				// keeps one vector. With threshold 0.01 and scores 0.5, 0.2, 0.005, the first two
				// are kept with weights 5.0 and 2.0. Unused array slots stay null and 0.
				if (h.getScore() < SIMILARITY_CLUSTER_THRESHOLD && i > 0)
					break;
				TermFreqVector tfv = r.getTermFreqVector(h.getId(), Property.TEXT
						.getName());
				if (tfv != null) {
					tfvs[i] = tfv;
					norm[i] = h.getScore() * 10;
					i++;
				}

			}
			Config.getLogger().info(q);
			return new GroupTermVector(tfvs, r, norm, tagSet, TAG_BOOST);

		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Joins the document's terms, in the order of the sorted map, as "term^weight" boosts for
	 * QueryParser. The check comes after the append, so termsLen+1 terms are used: with termsLen 2
	 * and terms a, b, c, d the query holds a, b and c.
	 */
	private String getSimilarDocsQuery(com.obsarex.scan.Document doc, int termsLen) {
		// create query based on document terms
		Map<String, Number> terms = getTermVector(doc).getSortedTermVectorMap(
				false);
		if (terms.size() == 0)
			return toString();

		// build query

		int n = 0;
		String q = "";

		for (Map.Entry<String, Number> me : terms.entrySet()) {
			String term = me.getKey();
			double w = me.getValue().doubleValue();
			n++;
			q += term + "^" + w;
			if (n > termsLen)
				break;
			q += " ";
		}
		return q.trim();
	}
	
	/**
	 * The boosted query is parsed with the analyzer for the document's own language.
	 */
	public Iterator<com.obsarex.scan.Document> getSimilarDocuments(com.obsarex.scan.Document doc, int termsLen) {
		String q = getSimilarDocsQuery(doc, termsLen);
		return query(q, (String) doc.get(Property.LANGUAGE));
	}

	/**
	 * Throws IllegalStateException when the URI is not indexed; returns null on a read error or
	 * when no TEXT vector is stored.
	 */
	TermFreqVector getTermFreqVector(com.obsarex.scan.Document doc) {
		IndexReader r = maybeOpenReader();
		try {
			int docn = 0;
			TermDocs td = r.termDocs(Property.URI.getLuceneTerm(doc
					.get(Property.URI)));
			if (!td.next()) // the document must be in the index
				throw new IllegalStateException();
			docn = td.doc();

			td.close();
			return r
					.getTermFreqVector(docn, Property.TEXT.getName());

		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	

	/**
	 * When the document has no TEXT vector, a warning is logged and a DocumentTermVector is still
	 * built around the null vector; a read error returns null.
	 */
	public TermVector getTermVector(com.obsarex.scan.Document doc) {
		TermVector _tv = null;
		String url = doc.get(Property.URI).toString();
		IndexReader r = maybeOpenReader();
		try {
			int docn = 0;
			TermDocs td = r.termDocs(Property.URI.getLuceneTerm(url));
			if (td.next()) // the document is in the index
				docn = td.doc();
			td.close();
			TermFreqVector tfv = r.getTermFreqVector(docn,
					Property.TEXT.getName());
			if (tfv == null)
				_rep._logger.warning("Empty document: " + url);
			_tv = new DocumentTermVector(tfv, r);

		} catch (IOException e) {
			e.printStackTrace();
		}
		return _tv;

	}
	
	/**
	 * Builds a DATE_CREATED prefix of year, then month and day padded to two digits; a negative
	 * day leaves the day out, e.g. month 3 and day -1 give "<year>03", which matches a whole
	 * month.
	 */
	public Iterator<com.obsarex.scan.Document> getDocumentsForDate(int year, int month, int day) {
		String d = Integer.valueOf(day).toString();
		if (day < 0)
			d = "";
		else if (day < 10)
			d = "0" + day;

		String m = Integer.valueOf(month).toString();
		if (month < 0)
			m = "";
		else if (month < 10)
			m = "0" + month;

		// expand to considerably bigger value
		BooleanQuery.setMaxClauseCount(Integer.MAX_VALUE - 1);
		return query(new PrefixQuery(Property.DATE_CREATED.getLuceneTerm(year
				+ m + d)));
	}
	public Iterator<com.obsarex.scan.Document> getDocumentsForDate(Date d) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		// Calendar.MONTH is zero-based, while the prefix counts months from 1.
		return getDocumentsForDate(cal.get(Calendar.YEAR), cal
				.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * Returns -1 when there is no index, no DATE_CREATED term or a read error; a term whose first
	 * four characters are not digits throws NumberFormatException.
	 */
	public int getFirstYear() {
		IndexReader r = maybeOpenReader();
		if (r == null)
			return -1;
		try {
			// Terms are sorted lexicographically within a field, and the enumeration starts on the
			// first DATE_CREATED term. The first four characters of the term are read as the
			// year.
			TermEnum te = r.terms(Property.DATE_CREATED.getLuceneTerm(""));
			if (te.term() == null || !te.term().field().equals(Property.DATE_CREATED.getName()))
				return -1;
			String date = te.term().text();
			te.close();
			return Integer.parseInt(date.substring(0, 4));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return -1;

	}

	/**
	 * Walks the terms of one property's field in sorted order, pairing each term text with its
	 * document frequency. The enumeration runs on into later fields, so hasNext also checks the
	 * field name. setValue changes nothing and returns -1.
	 */
	public Iterator<Map.Entry<Object, Integer>> getTerms(Property p) {
		IndexReader r = maybeOpenReader();
		if (r != null) {
			try {
				// The field name is taken from a field built with an empty value.
				final String f = p.getLuceneField("").name();
				final TermEnum te = r.terms(p.getLuceneTerm(""));
				return new Iterator<Map.Entry<Object, Integer>>() {
					// terms(Term) has already positioned te on its first term.
					boolean hasnext = te.term() != null;

					public boolean hasNext() {
						return hasnext && te.term().field().equals(f);
					}

					public Map.Entry<Object, Integer> next() {
						if (!hasnext)
							throw new NoSuchElementException();
						Map.Entry<Object, Integer> e = new Map.Entry<Object, Integer>() {
							String key = te.term().text();
							Integer value = te.docFreq();

							public Object getKey() {
								return key;
							}

							public Integer getValue() {
								return value;
							}

							public Integer setValue(Integer arg0) {
								return -1;
							}

						};
						try {
							hasnext = te.next();
						} catch (IOException ex) {
							ex.printStackTrace();
						}
						return e;
					}

					public void remove() {
					}
				};
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return (new HashMap<Object, Integer>()).entrySet().iterator();

	}
	/**
	 * Checked between items by addMultipleDocs, addLocation, updateLocation and fixIndexErrors;
	 * each resets it at the start and again when it stops, so a request made while nothing runs is
	 * cleared by the next operation.
	 */
	boolean CANCELLED = false;
	public void breakCurrentOperation() {
		CANCELLED = true;
		
	}

}
