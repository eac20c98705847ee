/*
 * Keeps a Lucene index under the repository's base directory in "index". It turns the documents of
 * a Location into Lucene Documents, then adds, replaces and deletes them. It answers term, prefix,
 * parsed-text and date queries, and builds term vectors for similarity and tag suggestion. Writes
 * go through getIndexWriter and closeIndexWriter, which claim and release an in-process LOCKED
 * flag so only one writer is open at a time. Reads share one cached IndexReader, which
 * maybeOpenReader reopens when the index on disk has changed; deletions made through that reader
 * are written when closeReader runs, before a writer is opened. Long loops poll the CANCELLED flag
 * that breakCurrentOperation sets, and registered IndexListeners hear of each added, updated,
 * edited or removed document.
 */
package com.obsarex.scan.impl;

import com.obsarex.scan.Location;
import com.obsarex.scan.Property;
import com.obsarex.scan.index.IndexListener;
import com.obsarex.scan.index.Parser;
import com.obsarex.scan.index.analysis.AnalyzerController;
import com.obsarex.scan.index.analysis.LanguageDetector;
import com.obsarex.scan.index.mimetypes.MimeType;
import com.obsarex.scan.index.mimetypes.MimeTypeController;
import com.obsarex.scan.util.Config;
import com.obsarex.scan.util.TermVector;
import com.obsarex.scan.util.Util;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.Document;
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
import org.apache.lucene.search.TermQuery;

/**
 * This class manages low level indexing and performs search tasks.
 */
public class LuceneIndex {
	

	private Logger _logger = null;
	/**
	 * Shared reader kept across calls; it is null until first opened and after a successful
	 * closeReader, and maybeReopenReader replaces it when it is stale.
	 */
	private IndexReader _reader = null;
	/**
	 * Always the base directory plus "/index", set once in the constructor; every reader and
	 * writer opens this path.
	 */
	private String _indexDir = null;
	/**
	 * Searcher cached only by maybeOpenSearcher; the query methods in this class build their own
	 * IndexSearcher instead of using it.
	 */
	private Searcher _searcher = null;
	RepositoryImpl _rep = null;
	/**
	 * Writer flag guarded by this object's monitor through lock and unlock; it is true while a
	 * writer from getIndexWriter is open or while fixIndexErrors scans.
	 */
	boolean LOCKED = false;
	
	protected LuceneIndex(RepositoryImpl rep) {			
		_rep = rep;
		_indexDir = rep.getBaseDir() + "/index";		
		_logger = Config.getLogger();
		// A write.lock file left in the index directory at construction means an earlier writer
		// never closed; it is logged and deleted so the first getIndexWriter is not blocked by it.
		File lck = new File(_indexDir + "/write.lock");		
		if(lck.isFile()){
			_logger.severe("Index write lock is found!\n" +
					"Most likely, previous index operation was not finished normally.\n" +
					"It is recommended to run index maintenance for fixing possible index errors.");
			if(lck.delete()){
            	_logger.warning("Forced index unlocking: " + lck.getPath());
            }
		}
		// This static setting makes every IndexWriter in the JVM wait up to 60000 ms (one minute)
		// for the directory lock before construction fails with an IOException, which
		// getIndexWriter turns into null.
		IndexWriter.setDefaultWriteLockTimeout(60000);
	}
	
	/**
	 * Returns the cached reader, opening it on first use and reopening it when a writer has
	 * committed since it was opened. Returns null when the index directory does not exist yet or
	 * opening fails, so callers that use the result must check for null.
	 */
	IndexReader maybeOpenReader() {
		if (_reader == null) {
			try {
				if(new File(_indexDir).isDirectory()){
					_reader = IndexReader.open(_indexDir);
				}else{
					return null;
				}				
			} catch (IOException e) {
				_logger.log(Level.WARNING, "Index doesn't exist: " + _indexDir, e);				
				return null;
			}
		}
		try {			
			// isCurrent compares the reader's version with the latest one on disk. A stale reader
			// is closed and replaced in _reader, so any caller still holding the old reference now
			// has a closed reader.
			if(_reader.isCurrent()) return _reader;
			maybeReopenReader();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return _reader;
	}	
	
	/**
	 * Closing the reader also writes any deletions made through it and frees the directory lock it
	 * took for them. _reader is reset only when close succeeds.
	 */
	void closeReader(){
		if(_reader!=null){
			try {
				_reader.close();
				_reader = null;
			} catch (IOException e) {
				_logger.log(Level.WARNING, "Index reader closing error: " + _indexDir, e);
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Does nothing when no reader is cached, or when the cached one is still current. Write
	 * methods call it after closing their writer so that later searches see the new documents.
	 */
	void maybeReopenReader() {		
		if(_reader==null) return;
		try {
			if(_reader.isCurrent()) return;
			_reader.close();
			_reader = IndexReader.open(_indexDir);
		} catch (IOException e) {
			_logger.log(Level.WARNING, "Index reader reopening error: " + _indexDir, e);
			e.printStackTrace();
		}		
	}

	/**
	 * Builds a new IndexSearcher when none is cached or the shared reader has been closed,
	 * wrapping whatever maybeOpenReader returns; otherwise the cached searcher is returned.
	 */
	Searcher maybeOpenSearcher(){
		if(_searcher == null || _reader == null){
			IndexReader r = maybeOpenReader();
			_searcher = new IndexSearcher(r);			
		}		
		return _searcher;
	}	
	
	/**
	 * Creates the index directory, including missing parents, before the first write; the
	 * IndexWriter constructor then creates the index files inside it.
	 */
	private void maybeCreateIndex(){
		if(!new File(_indexDir).isDirectory()){
			if(new File(_indexDir).mkdirs())
		        _logger.info("New index is created in " + _indexDir);
		}
	}
	
	/**
	 * Blocks the calling thread on this object's monitor until LOCKED is false, then claims it. An
	 * interrupt is swallowed and the wait resumes, so only unlock can end the wait.
	 */
	private synchronized void lock(){
		while(LOCKED){
			_logger.warning("Index is locked. Waiting...");
			try{
				wait();
			}catch(InterruptedException ex){}
		}
		LOCKED = true;
	}
	
	/**
	 * Clears the flag and wakes every waiting thread; only one of them claims the lock, and the
	 * others loop and wait again.
	 */
	private synchronized void unlock(){
		LOCKED=false;
		notifyAll();
	}
	
	/**
	 * Acquires the in-process lock before opening the writer; every successful call must be paired
	 * with closeIndexWriter, which releases it. A failed call releases it itself and returns null.
	 */
	private IndexWriter getIndexWriter(){
		// The in-process lock is taken before the directory is touched, so two threads of this
		// object never construct writers at the same time.
		lock();
		maybeCreateIndex();		
		try {
			return new IndexWriter(_indexDir, new StandardAnalyzer());
		} catch (IOException e) {
			_logger.log(Level.SEVERE, "Index writer initiaization error: " + _indexDir, e);
			e.printStackTrace();
			unlock();
			return null;
		}
	}
	
	/**
	 * unlock() runs even when flush, optimize or close throw, so a failed close does not block
	 * later writers; after a failed flush or optimize close() is still tried, since an open writer
	 * keeps the directory's write lock. A null writer, from a failed getIndexWriter, has nothing to
	 * close and its lock is already released.
	 */
	private void closeIndexWriter(IndexWriter _indexWriter, boolean optimize){
		if(_indexWriter==null) return;
		try {
			_indexWriter.flush();
			// optimize merges all segments into one, which rewrites the whole index;
			// updateDocuments passes false for that reason, while addLocation passes it only when
			// something was added.
			if(optimize)_indexWriter.optimize();
			_indexWriter.close();
		} catch (IOException e) {
			_logger.log(Level.SEVERE, "Index writer closing error: " + _indexDir, e);
			e.printStackTrace();
			try {
				_indexWriter.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		unlock();
	}
	
	/**
	 * Adds multiple documents into index with automatic or user-defined language settings 
	 * @param docsToAdd Parsed documents
	 * @param loc Location
	 * @param update If true, sends update notifications instead of add notifications
	 * @return Number of added documents
	 */
	public int addMultipleDocs(Iterator<Document> docsToAdd, Location loc, boolean update){
		
		long t = System.currentTimeMillis();
		_logger.info("Add documents...");
		
		IndexWriter _indexWriter = getIndexWriter();
		Analyzer a = null;
		// A Location language of "auto" picks an analyzer for each document from its LANGUAGE
		// field; any other value fixes one analyzer for the whole batch.
		boolean LANG_AUTODETECT = loc.getLanguage().equals("auto");
		if(!LANG_AUTODETECT){
			a = AnalyzerController.getInstance().getAnalyzer(loc.getLanguage());
		}
		// getIndexWriter has already released its lock when it returns null.
		if(_indexWriter==null) return 0;	
		int count=0;
		int skipped=0;	
		// Resetting CANCELLED here discards any cancel request made before the batch started, so
		// breakCurrentOperation only affects a loop that is already running.
		CANCELLED = false;
		
		Iterator<Document> docs  =  docsToAdd;
		while(docs.hasNext()){
			// Cancellation is checked before each document. Documents added before the cancel stay
			// in the index, because the writer is still closed and optimized afterwards.
			if(!CANCELLED){
				Document doc = docs.next();
				try {
					if(LANG_AUTODETECT)
						a = AnalyzerController.getInstance().getAnalyzer(doc.get(Property.LANGUAGE.getName()));
					// The analyzer given here tokenizes this document in place of the
					// StandardAnalyzer the writer was created with.
					_indexWriter.addDocument(doc, a);					
					// The update flag only chooses the listener event; updateLocation passes true
					// for the refreshed documents whose old copies it deleted.
					if(update)	fireDocUpdated(new DocumentImpl(_rep,doc));
					else		fireDocAdded(new DocumentImpl(_rep,doc));
					count++;			
				} catch (IOException e) {
					_logger.log(Level.WARNING, "Cannot add document: " + doc + " (skipped)", e);
					e.printStackTrace();
					// A failed document is logged and counted in skipped, but not in the returned
					// count.
					skipped++;
				}
			}else{
				_logger.warning("Adding is cancelled by user.");
				CANCELLED=false;
				break;
			}
			
		}
		// The writer always optimizes here, even after an empty batch; the shared reader is then
		// refreshed so that searches see the new documents.
		closeIndexWriter(_indexWriter, true);		
		maybeReopenReader();
		_logger.info("Addition completed (added=" + count + " failures=" + skipped + ") ["	+ (System.currentTimeMillis() - t) + "ms]");
		return count;
		
	}
	
	public static String RECORD_META = "RECORD_META";
	public static String RECORD_TEXT = "RECORD_TEXT";
	
	/**
	 * Builds a Lucene Document from a parser's property table plus location metadata. TAG values
	 * go to the repository tagger instead of the index, PATH is recomputed from the URI, and URI,
	 * LOCATION_ID, UID and MIMETYPE are added for every document.
	 */
	private Document createLuceneDoc(Parser p, Location loc){
		Document doc = new Document();	
        Hashtable<Property, Object> props = p.getProperties();
		for(Map.Entry<Property, Object> me : props.entrySet()){
			Property pr = me.getKey();
			if(pr.equals(Property.TAG)) {
				// Tags are space-separated in one string, so "a b" registers two tags for the
				// current URI.
				String[] tags = ((String)me.getValue()).split(" ");
				for(String tag : tags){ 
					_rep._tagger.addTag(p.getCurrentURI(), tag);
				}				
			}else if(!pr.equals(Property.PATH)) doc.add(pr.getLuceneField(me.getValue()));
		}
        doc.add(Property.URI.getLuceneField(p.getCurrentURI()));
        try {
			doc.add(Property.PATH.getLuceneField(Util.getURIPath(p.getCurrentURI())));
		} catch (URISyntaxException ex) {			
			Config.getLogger().warning("Cannot set PATH property. Wrong URI syntax: " + p.getCurrentURI());
			ex.printStackTrace();
		} 
		doc.add(Property.LOCATION_ID.getLuceneField(loc.getLocationID()));
		// UID holds the location's version string for this URI; updateLocation looks that term up
		// to tell whether the source changed since it was indexed.
		doc.add(Property.UID.getLuceneField(loc.getDocumentVersion(p.getCurrentURI())));
		doc.add(Property.MIMETYPE.getLuceneField(p.getMimeTypeId()));
		
		String lang = loc.getLanguage();
		
		// With automatic language, detection runs on a sample of TEXT. Text longer than 1100
		// characters is cut to characters 99 through 1098: a 5000-character text gives a
		// 1000-character sample that skips its first 99 characters. Shorter text is used whole.
		if(lang.equals("auto")){
						
			String txt = p.getProperties().get(Property.TEXT).toString();
			if(txt.length()>1100) txt = txt.substring(99, 1099);
			lang = LanguageDetector.detectLanguage(txt);
		}
		
		// When detection returns null, LANGUAGE stays unset, so later analyzer lookups by LANGUAGE
		// receive null for this document.
		if (lang != null)
			doc.add(Property.LANGUAGE.getLuceneField(lang));
		
		return doc;
	}
	
	/**
	 * Adds new location to index without any checking for overwriting
	 * @param loc Location to add
	 * @return Count of documents that have been added to index
	 */

	public int addLocation(Location loc){		
		long t = System.currentTimeMillis();
		_logger.info("Add location: " + loc.getBaseURI());
		maybeCreateIndex();
		Analyzer a = null;
		boolean LANG_AUTODETECT = loc.getLanguage().equals("auto");
		if(!LANG_AUTODETECT)
			a = AnalyzerController.getInstance().getAnalyzer(loc.getLanguage());			
		IndexWriter _indexWriter = getIndexWriter();
		if(_indexWriter==null) return 0;		
		int count=0;
		int skipped=0;	
		CANCELLED = false;
		// Each URI is parsed, converted and added at once, unlike updateLocation, which collects
		// documents first. Any exception from parsing, converting or adding skips only that URI.
		Iterator<String> uris = loc.documentURIs();
		while(uris.hasNext()){
			if(!CANCELLED){
				long t1 = System.currentTimeMillis();                
				String uri = uris.next();
				try {
					Parser parser = loc.parse(uri);											
					Document doc = createLuceneDoc(parser, loc);
					if(LANG_AUTODETECT)
						a = AnalyzerController.getInstance().getAnalyzer(doc.get(Property.LANGUAGE.getName()));							
					_indexWriter.addDocument(doc, a);				
					// Listeners receive documentUpdated, not documentAdded, for documents added by
					// this method.
					fireDocUpdated(new DocumentImpl(_rep,doc));
					
					_logger.info(uri + ": Added ("
									+ parser.getMimeTypeId() + "; language="
									+ doc.get(Property.LANGUAGE.getName())
									+ ") [" + (System.currentTimeMillis() - t1)	+ "ms]");
					count++;
					
				}
				catch(Exception e){
					_logger.log(Level.WARNING, uri + " skipped.", e);
					e.printStackTrace();
					skipped++;					
				}
			}else{
				_logger.warning("Adding is cancelled by user.");
				CANCELLED=false;
				break;
			}
			
		}
		// The index is optimized only if at least one document was added; a location where every
		// file fails to parse closes the writer without rewriting the index.
		closeIndexWriter(_indexWriter, count>0);		
		maybeReopenReader();
		_logger.info("Addition completed: " + loc.getBaseURI() + "(added=" + count + " failures=" + skipped + ") ["	+ (System.currentTimeMillis() - t) + "ms]");		
		// The last-indexed date is set even when the loop was cancelled or every document failed.
		loc.setLastIndexed(new Date());		
		return count;
	}

	/**
	 * Updates already existing document: its text is parsed again and the document is
	 * replaced in the index.
	 * @param d Document
	 */	
	public void updateDocument(com.obsarex.scan.Document d){
		// Wraps the single document in a set so that the writer is opened and closed only once.
		Set<com.obsarex.scan.Document> docs = new HashSet<com.obsarex.scan.Document>();
		docs.add(d);
		updateDocuments(docs);
	}
	
	/**
	 * The same as previous but for multiple documents.
	 * This method should be used instead of updateDocument() if you want to update more than 1 documents
	 * @param docs Collection of Documents
	 */
	public void updateDocuments(Collection<com.obsarex.scan.Document> docs){
		long t = System.currentTimeMillis();
		int count=0;				
		IndexWriter iw = getIndexWriter();			
		if(iw==null) return;
		// Only TEXT is read again from the source; every other stored field, including edited
		// ones, is kept from the indexed copy.
		for(com.obsarex.scan.Document dd : docs){			
			Location loc = dd.getLocation();
			// This cast requires every element of docs to be a DocumentImpl.
			Document d = ((DocumentImpl)dd).getLuceneDoc();			
			// The analyzer and MIME type come from the stored fields, so the source is parsed
			// again with the same MIME type, and the text is analyzed for the stored language.
			Analyzer analyzer = AnalyzerController.getInstance().getAnalyzer(d.get(Property.LANGUAGE.getName()));
			String uri = d.get(Property.URI.getName());
			MimeType mt = MimeTypeController.getInstance().getMimeType(d.get(Property.MIMETYPE.getName()));			 
			try {
				Parser parser = loc.parse(uri, mt);
				String text = (String) parser.getProperties().get(Property.TEXT);
				d.removeField(Property.TEXT.getName());
				d.add(Property.TEXT.getLuceneField(text));
				// The old copy is deleted by its URI term before the new one is added, so the
				// index keeps one copy per URI; the delete applies only to documents added before
				// it, so the new copy survives.
				iw.deleteDocuments(Property.URI.getLuceneTerm(uri));
				iw.addDocument(d, analyzer);
				fireDocEdited(new DocumentImpl(_rep,d));
				count++;
			} catch (Exception e) {
				_logger.log(Level.SEVERE, "Cannot update document: " + uri + " (skipped)", e);
				e.printStackTrace();
			}		
			
		}
		// In-place edits skip optimize, and the shared reader is not refreshed here; the next
		// maybeOpenReader call sees that it is stale and reopens it.
		closeIndexWriter(iw,false);
		_logger.info("Updated " + count + " documents from " + docs.size() + " (failures=" + (docs.size()-count) + ") [" + (System.currentTimeMillis() - t) + "ms]");
	}
	
	/**
	 * Refreshes an indexed document with a new parse. Each property that is not editable is
	 * replaced by the parser's value, editable properties keep their indexed values, and UID is
	 * set to the location's current version.
	 */
	private Document updateDynamicProps(Parser p, Document doc, Location loc){		
        Hashtable<Property, Object> props = p.getProperties();
		for(Map.Entry<Property, Object> me : props.entrySet()){
			Property pr = me.getKey();			
			if(!pr.isEditable()){				
				doc.removeField(pr.getName());
				doc.add(pr.getLuceneField(me.getValue()));					
			}
		}
		doc.removeField(Property.UID.getName());
		doc.add(Property.UID.getLuceneField(loc.getDocumentVersion(p.getCurrentURI())));
		
		return doc;
	}
	
	/**
	 * Brings the index in line with a location in three phases. First it walks the location's
	 * URIs, queuing new or changed documents and deleting their old copies through the shared
	 * reader. Then it deletes indexed documents whose URI no longer exists, and finally it closes
	 * the reader and adds the queued documents through addMultipleDocs. With rescan true, every
	 * existing document is refreshed whatever its version.
	 */
	public int updateLocation(Location loc, boolean rescan){		
		long t = System.currentTimeMillis();
		
		_logger.info("Update location: " + loc.getBaseURI());
		int updated=0; int added=0; int deleted=0; int skipped=0;					
		IndexReader reader = maybeOpenReader();
		// Without an index directory there is nothing to compare against, so 0 is returned and the
		// location is not marked as indexed.
		if(reader == null) return 0;
		Set<Document> toAdd = new HashSet<Document>();
		Set<Document> toUpdate = new HashSet<Document>();
		
		CANCELLED = false;
		Iterator<String> uris = loc.documentURIs();
		while(uris.hasNext()){
			if(!CANCELLED){
				String uri = uris.next();
				String uid = loc.getDocumentVersion(uri);
				try{					
					// A document counts as unchanged when its current version string is already a
					// UID term. If a file's version changes, docFreq is 0 and the document is
					// processed again.
					if(rescan || reader.docFreq(Property.UID.getLuceneTerm(uid))==0){
						
						// The URI term finds the existing copy; only the first match is handled.
						TermDocs td = reader.termDocs(Property.URI.getLuceneTerm(uri));
																			
						if(td.next()){
							Document d =  reader.document(td.doc());
							Parser parser = loc.parse(uri);
							// The stored document is reused so that its editable fields survive.
							// Its old copy is deleted through the reader, and the refreshed
							// Document is queued to be added again.
							toUpdate.add(updateDynamicProps(parser, d, loc));
							reader.deleteDocument(td.doc());
							if(!rescan)
								_logger.info(uri + ": has newer version. Marked for update.");
							updated++;
							
						}else{						
							Parser parser = loc.parse(uri);
							toAdd.add(createLuceneDoc(parser,loc));
							_logger.info(uri + ": new document ("+ parser.getMimeTypeId() + "). Marked for addition.");
							added++;						
						}
					}
				}catch(Exception e){	            						
					_logger.log(Level.WARNING, uri + " skipped.", e);
					e.printStackTrace();
					skipped++;
				}
			}else{
				_logger.warning("Updating is cancelled by user.");
				CANCELLED=false;
				break;
			}		
			
		}
		try{
			// Documents of this location whose URI no longer exists there are deleted, and
			// listeners are told the URI and location id.
			TermDocs docs = reader.termDocs(Property.LOCATION_ID.getLuceneTerm(loc.getLocationID()));
			while(docs.next()){
				Document d = reader.document(docs.doc());
				String uri = d.get(Property.URI.getName());
				if(!loc.exists(uri)){
					reader.deleteDocument(docs.doc());
					_logger.info(uri + ": doesn't exist. Deleted.");
					fireDocRemoved(uri, loc.getLocationID());
					deleted++;
				}
			}
			docs.close();
		}catch(Exception e){
			_logger.log(Level.SEVERE, "Error removing document",e);
			e.printStackTrace();
		}
		
		// Closing the reader writes its deletions and frees the directory lock before
		// addMultipleDocs opens a writer; the queued Documents were already read and stay usable.
		closeReader();
		
		// New documents fire documentAdded and refreshed ones fire documentUpdated. When deleted >
		// 0, both calls run even with empty sets, so a pass that only deletes opens and optimizes
		// the index twice.
		if(toAdd.iterator().hasNext() || deleted>0) addMultipleDocs(toAdd.iterator(), loc, false);
		if(toUpdate.iterator().hasNext() || deleted>0) addMultipleDocs(toUpdate.iterator(), loc, true);
		
		_logger.info("Updating completed:" + loc.getBaseURI() + " (updated=" + updated + " new=" + added + " deleted=" + deleted + " failures=" + skipped + ") ["	+ (System.currentTimeMillis() - t) + "ms]");
		
		loc.setLastIndexed(new Date());
		return updated+added+deleted;
		
	}
	
	/**
	 * Removes documents from index but doesn't delete any files from HD
	 * @param locationId To forget
	 * @return Count of removed documents or -1 if failure is occured
	 */
	public int removeLocation(String locationId){		
		long t = System.currentTimeMillis();
		IndexReader reader = maybeOpenReader();
		try{
			// Deletes through the shared reader. Listeners hear of each URI as it is deleted,
			// before closeReader writes the deletions.
			TermDocs docs = reader.termDocs(Property.LOCATION_ID.getLuceneTerm(locationId));
			int i=0;
			while(docs.next()){
				Document d = reader.document(docs.doc());
				String uri = d.get(Property.URI.getName());
				reader.deleteDocument(docs.doc());
				fireDocRemoved(uri, locationId);			
				i++;
			}
			docs.close();
			closeReader();
			// Opening a writer and closing it at once with optimize true merges the segments, so
			// the deleted documents no longer take space; closeIndexWriter releases the lock that
			// getIndexWriter took.
			closeIndexWriter(getIndexWriter(), true);
			_logger.info(i + " documents deleted from index [" + (System.currentTimeMillis() - t) + " ms]");
			return i;
		}catch(Exception e){
			_logger.log(Level.SEVERE, "Error while removing location " + locationId, e);
			e.printStackTrace();
			return -1;
		}				
	}
	
	/**
	 * Scans index and removes orphaned documents that don't belong to any Location
	 * Also optimizes index.
	 * @return count of documents removed
	 */
	public int fixIndexErrors(){		
		// The in-process lock is held during the scan, so no writer from this object can open
		// while the reader deletes documents.
		lock();
		long t = System.currentTimeMillis();		
		int total=0;
		int deleted=0;				
		IndexReader reader = maybeOpenReader();
		try{			
						
			CANCELLED = false;
			// Walks every document number below maxDoc and skips deleted slots. A document is
			// orphaned when the repository has no location for its LOCATION_ID.
			for(int i = 0; i < reader.maxDoc(); i++) {
				if(!CANCELLED){
					if(!reader.isDeleted(i)) {
						Document d = reader.document(i);
						if(d != null){
							String locationId = d.get(Property.LOCATION_ID.getName());
							String uri  = d.get(Property.URI.getName());
							_logger.info("Check document " + uri + " : ok");
							if(_rep.getLocation(locationId)==null){
								reader.deleteDocument(i);
								_logger.info("Found orphaned item "+ uri + " : deleted");
								deleted++;
							}
							total++;
						}
					}
					
				}else{
					_logger.warning("Operation is cancelled by user.");					
					CANCELLED=false;
					break;
				}
			}
			// The lock is released before getIndexWriter takes it again; lock() is not reentrant,
			// so keeping it would make that call wait forever.
			closeReader();
			unlock();
				
			IndexWriter _indexWriter = getIndexWriter();
			closeIndexWriter(_indexWriter,true);			
			_logger.info(deleted + " documents deleted from index, " + total + " total [" + (System.currentTimeMillis() - t) + " ms]");
			return deleted;
		
		}catch(Exception e){
			_logger.log(Level.SEVERE, "Error cleaning index!", e); 
			e.printStackTrace();
			// On failure the lock is released, and the number of deletions made so far is
			// returned.
			unlock();
		}
		return deleted;				

	}
	
	public int getDocumentsNumber(){
		IndexReader r= maybeOpenReader();
		// numDocs leaves out deleted documents; the result is 0 when no index directory exists.
		if(r!=null) return r.numDocs();
		return 0;
	}
	
	/**
	 * Listeners are called in registration order, on the thread that runs the index operation.
	 * Adding the same listener twice makes it receive each event twice, and removal drops one
	 * occurrence.
	 */
	Vector<IndexListener> _listeners = new Vector<IndexListener>();
	
	private void fireDocAdded(com.obsarex.scan.Document d){
		for(IndexListener il : _listeners){			
			il.documentAdded(d);			
		}
	}
	
	private void fireDocRemoved(String uri, String l){
		for(IndexListener il : _listeners){			
			il.documentRemoved(uri, l);			
		}
	}
	
	private void fireDocUpdated(com.obsarex.scan.Document d){
		for(IndexListener il : _listeners){			
			il.documentUpdated(d);			
		}
	}
	
	private void fireDocEdited(com.obsarex.scan.Document d){
		for(IndexListener il : _listeners){			
			il.documentEdited(d);			
		}
	}
	
	public void addIndexListener(IndexListener listener){
		_listeners.add(listener);
	}
	
	public void removeIndexListener(IndexListener listener){
		_listeners.remove(listener);
	}

	public IndexListener[] getIndexListeners() {		
		// Returns a snapshot array; changing the array does not change the registered listeners.
		return _listeners.toArray(new IndexListener[0]);	
	}

	/**
	 * Looks a document up by its exact URI term. It returns null when there is no index, no match
	 * or a read error; if several copies share the URI, the lowest-numbered one is returned.
	 */
	public com.obsarex.scan.Document getDocument(String url){		
		IndexReader r = maybeOpenReader();
		if(r==null) return null;
		try {
			TermDocs td = r.termDocs(Property.URI.getLuceneTerm(url));
			if(!td.next()){
				return null;
			}else{
				return new DocumentImpl(_rep, r.document(td.doc()));
			}
		} catch (IOException e) {			
			e.printStackTrace();
		}		
		return null;		
	}
	
	/**
	 * Queries index
	 * @param p Property to search in
	 * @param value Query value
	 * @param prefix If true, prefix query will be created instead of normal term query. 
	 * Prefix query is slower but more flexible
	 * @return Collection of Documents
	 */
	public Iterator<com.obsarex.scan.Document> query(Property p, String value, boolean prefix){
		// The value is not analyzed: it must equal an indexed term exactly, or be a prefix of one
		// when prefix is true.
		Term t = p.getLuceneTerm(value);
		Query o; 
		if(prefix) o = new PrefixQuery(t);
		else o = new TermQuery(t);
		return query(o);
	}
	public Iterator<com.obsarex.scan.Document> query(String query, String lang){		
		// A language without an analyzer falls back to the configured default, or to the fallback
		// language when the default is "auto". The query is parsed against TEXT with that
		// language's analyzer, and a syntax error gives an empty iterator.
		if(!AnalyzerController.getInstance().getLanguages().contains(lang)) {
			if(!Config.getDefaultLanguage().equals("auto"))
				lang = Config.getDefaultLanguage();
			else
				lang = Config.getFallBackLanguage();
		}
		Analyzer an = AnalyzerController.getInstance().getAnalyzer(lang);
		try {
			return query(new QueryParser(Property.TEXT.getName(),an).parse(query));
		} catch (org.apache.lucene.queryParser.ParseException e) {
			e.printStackTrace();
		}
		return new HashSet<com.obsarex.scan.Document>().iterator();
	}
		
	/**
	 * Queries index
	 * @param q Query
	 * @return Document collection
	 */
	public Iterator<com.obsarex.scan.Document> query(Query q) {		
		IndexReader r = maybeOpenReader();
		Searcher s = new IndexSearcher(r);
		try {			
			// Results come lazily from Hits in descending score order, each wrapped with its
			// score; next returns null if a hit's document cannot be loaded, and remove does
			// nothing.
			final Iterator hi = s.search(q).iterator();
			return new Iterator<com.obsarex.scan.Document>() { 
				public boolean hasNext() {
					return hi.hasNext();
				}

				public com.obsarex.scan.Document next() {
					Hit h = (Hit)hi.next();
					try {
						return new DocumentImpl(_rep,h.getDocument(), h.getScore());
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
		}catch(NullPointerException e){
			_logger.severe("Please check the index is not empty!");
			e.printStackTrace();			
		}
		return new HashSet<com.obsarex.scan.Document>().iterator();			
	}		
		
	/**
	 * Queries index with low level non-filtered request
	 * @param t Term to query
	 * @return Documents containing the term
	 */
	private Iterator<com.obsarex.scan.Document> queryTerm(Term t){
		// Iterates the matches in document-number order, with no score attached; an index that
		// does not exist gives an empty iterator.
		IndexReader r = maybeOpenReader();
		if(r==null) return new HashSet<com.obsarex.scan.Document>().iterator();
		try {
			final TermDocs td = r.termDocs(t);				
			return new Iterator<com.obsarex.scan.Document>() {
				// One-step lookahead: hasNext holds the result of the last td.next(), and the
				// TermDocs is closed once hasNext reports false.
				boolean hasNext = td.next();
				public boolean hasNext() {					
					if(!hasNext) {
						try {
							td.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					return hasNext;
				}

				public com.obsarex.scan.Document next() {
					DocumentImpl d = null;
					try {
						d = new DocumentImpl(_rep,r.document(td.doc()));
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
		}
		return new HashSet<com.obsarex.scan.Document>().iterator();
	}

	/**
	 * Gets all documents, belonging to some location.
	 * @param loc Location
	 * @return Documents of the location
	 */
	public Iterator<com.obsarex.scan.Document> getDocuments(Location loc) {
		return queryTerm(Property.LOCATION_ID.getLuceneTerm(loc.getLocationID()));
	}
	
	/**
	 * Collects each document's TEXT term vector, found through its URI, weighted by its search
	 * score, or by 1 when the score is not positive: scores 0.8 and 0 give weights 0.8 and 1. A
	 * URI that is not indexed throws IllegalStateException, which is not caught here. A document
	 * without a stored vector leaves a null slot with weight 0.
	 */
	public TermVector getGroupTermVector(com.obsarex.scan.Document[] docs){		
		TermFreqVector[] tfvs = new TermFreqVector[docs.length];
		IndexReader r = maybeOpenReader();
		float[] norm = new float[docs.length];
		for(int i=0;i<docs.length;i++){
			try {
				int docn = 0;
				TermDocs td = r.termDocs(Property.URI.getLuceneTerm(docs[i].getURI()));
				if(td.next()){
					docn = td.doc();				
				}else
					throw new IllegalStateException();
				td.close();
				TermFreqVector tfv = r.getTermFreqVector(docn, Property.TEXT.getName());
				
				if(tfv!=null){					
					tfvs[i] = (tfv);
					if(docs[i].getScore()>0)
						norm[i] = docs[i].getScore();
					else norm[i] = 1;
				}
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return new GroupTermVector(tfvs, r, norm);
	}
	
	/**
	 * Finds documents similar to d and merges their TEXT term vectors for tag suggestion. Three
	 * settings steer it: the query length (default 10 terms), the score threshold (default 0.01)
	 * and the tag boost (default 0). The repository's tag names are passed on only when the boost
	 * is greater than 1.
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
		if (tgboost != null){
			TAG_BOOST = Float.parseFloat(tgboost);
			if(TAG_BOOST>1)
				tagSet = _rep.getTags().keySet();
		}
		
		String q = getSimilarDocsQuery(d, SIMILARITY_QUERY_LENGTH);
		IndexReader r = maybeOpenReader();
		Analyzer an = AnalyzerController.getInstance().getAnalyzer((String)d.get(Property.LANGUAGE));
		Searcher s = new IndexSearcher(r);
		try {			
			Hits hits = s.search(new QueryParser(Property.TEXT.getName(), an).parse(q));
			TermFreqVector[] tfvs = new TermFreqVector[hits.length()];
			float[] norm = new float[hits.length()];
			int i=0;
			for(Iterator hi = hits.iterator(); hi.hasNext(); ){
				Hit h = (Hit) hi.next();
				// Hits come in descending score order, so the first one below the threshold ends
				// the loop, unless no vector has been stored yet. With threshold 0.01, hits
				// scoring 0.5, 0.02 and 0.005 keep the first two.
				if(h.getScore()<SIMILARITY_CLUSTER_THRESHOLD && i>0) break;
				TermFreqVector tfv = r.getTermFreqVector(h.getId(), Property.TEXT.getName());
				if(tfv!=null){
					tfvs[i] = (tfv);
					// Weights are scores times 10, so a score of 0.35 weighs 3.5. Slots left
					// unused at the end of the arrays stay null with weight 0.
					norm[i] = h.getScore()*10;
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
		// null is returned on an I/O error or a query parse error.
		return null;
	}
	
	/**
	 * Builds a boosted query string of "term^weight" items separated by spaces, in the order of
	 * getSortedTermVectorMap(false). The check comes after appending, so termsLen + 1 terms are
	 * written: termsLen 2 over terms a, b, c, d gives a, b and c.
	 */
	private String getSimilarDocsQuery(com.obsarex.scan.Document doc, int termsLen){
		Map<String, Number> terms = getTermVector(doc).getSortedTermVectorMap(false);
		if(terms.size()==0) return toString();
		int n = 0;
		String q = "";
		for(Map.Entry me : terms.entrySet()){
			String term = (String)me.getKey();
			double w = ((Number)me.getValue()).doubleValue();			
			n++;
			q+=term+"^"+w;			
			if(n>termsLen) break;
			q+=" ";
		}
		return q.trim(); 
	}
	
	/**
	 * Parses the boosted query with the document's own language; the results include the document
	 * itself when it matches its own terms.
	 */
	public Iterator<com.obsarex.scan.Document> getSimilarDocuments(com.obsarex.scan.Document doc, int termsLen){
		String q = getSimilarDocsQuery(doc, termsLen);
		return query(q, (String)doc.get(Property.LANGUAGE));
	}
	
	/**
	 * Throws IllegalStateException when the document's URI is not in the index. It returns null on
	 * an I/O error or when no TEXT term vector was stored.
	 */
	TermFreqVector getTermFreqVector(com.obsarex.scan.Document doc){
		IndexReader r = maybeOpenReader();
		try {
			int docn = 0;
			TermDocs td = r.termDocs(Property.URI.getLuceneTerm(doc.get(Property.URI)));
			if(td.next()){
				docn = td.doc();				
			}else
				throw new IllegalStateException();
			td.close();
			return r.getTermFreqVector(docn, Property.TEXT.getName());
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public TermVector getTermVector(com.obsarex.scan.Document doc){
		TermVector _tv = null;
		String url = doc.get(Property.URI).toString();
		IndexReader r = maybeOpenReader();
		try {			
			int docn = 0;
			TermDocs td = r.termDocs(Property.URI.getLuceneTerm(url));
			// Unlike getTermFreqVector, a missing URI is not an error here: docn stays 0, so the
			// vector of document number 0 is read. A null vector is logged but still wrapped in
			// DocumentTermVector.
			if(td.next()){
				docn = td.doc();				
			}
			td.close();
			TermFreqVector tfv = r.getTermFreqVector(docn, Property.TEXT.getName());
			if(tfv==null) {
				_rep._logger.warning("Empty document: " + url);
			}

			_tv = new DocumentTermVector(tfv,r);
		} catch (IOException e) {

			e.printStackTrace();
		}						
		return _tv;
	}
	
	/**
	 * Gets all indexed documents for a specified date.
	 * @param y Year
	 * @param m Month. If set to -1, all months are counted
	 * @param d Day of month. If set to -1, all days are counted
	 * @return Collection of Documents
	 */
	public Iterator<com.obsarex.scan.Document> getDocumentsForDate(int y, int m, int d){
		// Builds a DATE_CREATED prefix from the year, a two-digit month and a two-digit day,
		// leaving out negative parts. (y, 3, 7) appends "03" and "07" to the year, and (y, -1, -1)
		// leaves the year alone.
		String dd = Integer.valueOf(d).toString();
		if(d<0) dd = "";
		else if(d<10) dd = "0"+d;
		
		String mm = Integer.valueOf(m).toString();
		if(m<0) mm = "";
		else if(m<10) mm = "0"+m;				
		
		// a prefix query over many dates expands into many clauses
		BooleanQuery.setMaxClauseCount(Integer.MAX_VALUE-1);
		// setMaxClauseCount is static, so the raised limit stays in force for every later
		// BooleanQuery in the JVM.
		return query(new PrefixQuery(Property.DATE_CREATED.getLuceneTerm(y+mm+dd)));
	}
	
	/**
	 * Gets all indexed documents for a specified date.
	 * @param d Date
	 * @return Collection of Documents
	 */
	public Iterator<com.obsarex.scan.Document> getDocumentsForDate(Date d){
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		// Calendar.MONTH is zero-based, while the prefix counts months from 1, so January is "01".
		return getDocumentsForDate(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH)+1, cal.get(Calendar.DAY_OF_MONTH));
	}
	
	/**
	 * Gets date of first indexed document 
	 * @return Year of first date.
	 * If no documents are indexed, returns -1.
	 */
	public int getFirstYear(){
		IndexReader r = maybeOpenReader();
		if(r==null) return -1;		 
		try {
			// The TermEnum starts at the first DATE_CREATED term, which in sorted term order is
			// the earliest date string. The method returns -1 when there is no such term, or when
			// the enum has already moved to another field.
			TermEnum te = r.terms(Property.DATE_CREATED.getLuceneTerm(""));
			if(te.term()==null || !te.term().field().equals(Property.DATE_CREATED.getName())) return -1;
			String date = te.term().text();
			te.close();
			Calendar cal = Calendar.getInstance();
			cal.setTime(DateTools.stringToDate(date));
			int y = cal.get(Calendar.YEAR);
			// Years outside 1971 up to the current year are reported as 1970, so a term that
			// decodes to a future year, or to 1970 itself, returns 1970.
			if(y>1970 && y <= Calendar.getInstance().get(Calendar.YEAR))
				return y;
			else return 1970;			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (java.text.ParseException ex) {
			ex.printStackTrace();
		}
		return -1;		
	}	
	
	/**
	 * Lazily lists each distinct indexed term of property p, with the number of documents that
	 * contain it, in term order; when there is no index or the terms cannot be read, the iterator
	 * is empty.
	 */
	public Iterator<Map.Entry<Object,Integer>> getTerms(Property p){
		IndexReader r = maybeOpenReader();		
		if(r!=null){
			try {
				final String f = p.getLuceneField("").name();
				final TermEnum te = r.terms(p.getLuceneTerm(""));
				return new Iterator<Map.Entry<Object,Integer>>(){
					// te is already positioned on its first term by terms(Term); the field is
					// checked here and in next(), so iteration stops when the enum leaves this property.
					boolean hasnext = te.term()!=null && te.term().field().equals(f);
						public boolean hasNext() {
							return hasnext;
						}

						public java.util.Map.Entry<Object, Integer> next() {
							// Calling next past the end throws ArrayIndexOutOfBoundsException.
							if(!hasnext) throw new ArrayIndexOutOfBoundsException();
							Map.Entry<Object, Integer> e = new Map.Entry<Object,Integer>(){
								// Text and docFreq are copied when the entry is created, before
								// the enum advances, so entries stay valid later. setValue changes
								// nothing, and equals compares the key with the other object's
								// toString.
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
									
									public String toString(){
										return key;
									}
									public int hashCode(){
										return key.hashCode();
									}
									public boolean equals(Object o){
										return key.equals(o.toString());
									}
								};							
								try {									
									hasnext = te.next();	
									// stop at the first term of another field
									hasnext = hasnext && te.term()!=null && te.term().field().equals(f);
									if(!hasnext) te.close();
									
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
		return new HashMap<Object,Integer>().entrySet().iterator();
	}
	
	/**
	 * Set by breakCurrentOperation, possibly from another thread, and read by the add, update and
	 * fix loops. Each loop clears it when it starts and again when it stops on a cancel.
	 */
	boolean CANCELLED = false;
	
	/**
	 * Breaks the current adding, updating or index fixing operation.
	 * Changes already made by the operation are not reverted.
	 */
	public void breakCurrentOperation(){
		CANCELLED=true;
		
	}	
}
