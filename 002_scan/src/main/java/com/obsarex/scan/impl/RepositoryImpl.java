/*
 * Keeps a table of indexed locations, persists it as an XML file named "repository" under the base
 * directory, and hands search and tagging to an index and a tagger obtained through getInstance
 * calls. The constructor initialises the cache, loads the XML (restoring each location and its
 * custom timer), then obtains the index and tagger, and then applies the configured update
 * settings. Global and per-location timers only add locations to a shared synchronized set, and
 * one queue-handler timer, started lazily, drains that set every 5 s through updateLocation. Each
 * change to the locations rewrites the whole XML from the in-memory table. Long operations are
 * bracketed by paired started/finished events sent to registered listeners, and
 * breakCurrentOperation raises a flag that the tagging loops check.
 */
package com.obsarex.scan.impl;

import com.obsarex.scan.Location;
import com.obsarex.scan.Repository;
import com.obsarex.scan.index.IndexListener;
import com.obsarex.scan.providers.Provider;
import com.obsarex.scan.providers.ProvidersController;
import com.obsarex.scan.query.Query;
import com.obsarex.scan.util.AutoTagOptions;
import com.obsarex.scan.util.Cache;
import com.obsarex.scan.util.Config;
import com.obsarex.scan.util.RepositoryListener;
import com.obsarex.scan.util.TermVector;
import com.obsarex.scan.util.XMLSerializer;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RepositoryImpl implements Repository {

	/**
	 * Written as the root's "version" attribute and compared by checkVersion.
	 */
	public static final int VERSION = 1; 
	
	/**
	 * Root directory; it holds the "cache" subdirectory and the "repository" file.
	 */
	private String _baseDir = null;
	LuceneIndex _index = null;
	Tagger _tagger = null;
	Logger _logger = Config.getLogger();
	
	/**
	 * saveXML replaces _doc and _root with a new tree on every save; _f, set in loadXML, stays the
	 * target file.
	 */
	Document _doc = null;
	Element _root = null;
	File _f = null;
	
	/**
	 * Keyed by getLocationID; Hashtable iteration order is unspecified, so XML element order and
	 * update order follow hashing, not insertion.
	 */
	Hashtable<String, Location> locations = null;
	
	/**
	 * Global interval in minutes; 0 means the global auto-update is off.
	 */
	int autoUpdInterval = 0;
	boolean updOnStart = false;
	
	/**
	 * Set by breakCurrentOperation; cleared when populateAllTags or autoTag starts and when a loop
	 * stops because of it.
	 */
	boolean CANCELLED = false;
	
	/**
	 * loadXML runs before the index and tagger exist, so restoring a location must not need them;
	 * maybeUpdate comes last because updating uses _index. A non-numeric scan.update.interval
	 * throws NumberFormatException out of the constructor.
	 */
	public RepositoryImpl(String basedir)	throws RuntimeException {
		_baseDir = basedir;
		Cache.init(_baseDir+"/cache");
		
		loadXML();
		
		_index = LuceneIndex.getInstance(this);
		_tagger = Tagger.getInstance(this);
		
		// For example, "30" schedules the global task every 1,800,000 ms.
		String intv = Config.getProperty("scan.update.interval");
		if (intv != null)
		   setAutoUpdateInterval(Integer.parseInt(intv));
		String upd = Config.getProperty("scan.update.onstart");
		if (upd != null)
		   updOnStart = upd.equals("true"); 
		maybeUpdate();
	}
	
	protected String getBaseDir() {
		return _baseDir;
	}
	
	private void loadXML() {
		locations = new Hashtable<String, Location>();
		File dir = new File(_baseDir);
		_f = new File(dir, "repository");
		// If the directory is missing or not a directory, or the file is absent, a new repository
		// is created instead.
		if (dir.isDirectory() && _f.exists()) {
			try {
				_doc = XMLSerializer.getInstance().readDocument(_f);
			} catch (Exception e) {		
				Config.getLogger().severe("Error reading repository at "+dir.getPath());
				e.printStackTrace();
				// A read failure stops the construction, so the repository never runs empty and no
				// later save overwrites the file with no locations.
				throw new RuntimeException("Error reading repository at "+dir.getPath());
			}
			_root = _doc.getDocumentElement();
			// getElementsByTagName searches all descendants, not only direct children of the root.
			NodeList nl = _root.getElementsByTagName("location");
			for (int i=0; i<nl.getLength(); i++) {
				Element el = (Element) nl.item(i);
				// Each location has its own try, so one bad entry (unknown provider, non-numeric
				// attribute) is logged and skipped while the rest still load.
				try {
					Location l = restoreLocation(el);
					// No save here: the data has just been read from the file.
					initLocation(l, false);
					initLocationTimer(l);
				} catch (Exception e) {
					Config.getLogger().severe("Cannot retrieve location!\n"+e.getMessage());
					e.printStackTrace();
				}
			}
			_logger.info(_f.getPath()+ ": Repository loaded.");
		} else {
			dir.mkdirs(); // repository dir doesn't exist or empty: init directory
			try {
				_doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
				_root = _doc.createElement("repository");
				_root.setAttribute("version", Integer.toString(VERSION));
				_doc.appendChild(_root);
				_f = new File(dir, "repository");
				// Writing the empty tree at once makes the file exist for the next start.
				XMLSerializer.getInstance().writeDocument(_doc, _f);
				_logger.info(_f.getPath()+": New repository created.");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// _doc stays null only if building the new tree failed; construction continues anyway.
		if (_doc==null)
			_logger.severe("Error while initializing repository in "+_baseDir);
	}
	
	/**
	 * Missing attributes read as "", so a missing customUpdateInterval or lastindexed makes
	 * parseInt throw, which the caller's per-location catch handles. The "id" attribute is not
	 * read; the table key comes from the restored object's getLocationID.
	 */
	private Location restoreLocation(Element el) throws Exception {
		String providerId = el.getAttribute("provider"); 
		Provider pr = ProvidersController.getInstance().getProvider(providerId);
		if (pr == null)
			throw new Exception("Provider '"+providerId+"' is not found. Location skipped.");
		
		Location loc = pr.createLocation();
		loc.setBaseURI(el.getAttribute("baseurl"));
		loc.setLanguage(el.getAttribute("lang"));
		loc.setTitle(el.getAttribute("title"));
		loc.setCustomUpdateInterval(Integer.parseInt(el.getAttribute("customUpdateInterval")));
		loc.setLastIndexed(new Date(Long.parseLong(el.getAttribute("lastindexed"))));
		
		//retrieve autoTag
		if (el.getAttribute("autoTag.tags").length()>0) {
			AutoTagOptions aopts = 
					new AutoTagOptions(Integer.parseInt(el.getAttribute("autoTag.tags")),
							el.getAttribute("autoTag.preserve").equals("true"),
							el.getAttribute("autoTag.nonew").equals("true")
					);
			loc.setAutoTagOnUpdate(aopts);
		}

		// retrieve location properties and set them to location
		Hashtable<String, String> props = new Hashtable<String, String>();  
		// A repeated param name keeps the later value.
		NodeList nl = el.getElementsByTagName("param");
		for (int i=0; i<nl.getLength(); i++) {
			Element pe = (Element) nl.item(i);
			props.put(pe.getAttribute("name"), pe.getAttribute("value"));
		}
		loc.setProperties(props);
		return loc;
	}
	
	/**
	 * The tree is rebuilt from the locations table alone, so anything else in the old file is not
	 * carried over. Failures are printed and not rethrown.
	 */
	private void saveXML() {
		try {
			_doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			_root = _doc.createElement("repository");
			_root.setAttribute("version", Integer.toString(VERSION));
			_doc.appendChild(_root);
			for (Location l: locations.values())
				createLocationElement(l);
			XMLSerializer.getInstance().writeDocument(_doc, _f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (TransformerFactoryConfigurationError e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Must run after _root is set, since the element is appended there. lastindexed is epoch
	 * milliseconds: a Date of 1000 ms is written as "1000".
	 */
	private Element createLocationElement(Location l) {
		Element el = _doc.createElement("location");
		el.setAttribute("id", l.getLocationID());
		el.setAttribute("title", l.getTitle());
		el.setAttribute("baseurl", l.getBaseURI());
		el.setAttribute("lang", l.getLanguage());
		el.setAttribute("provider", l.getProvider().getId());
		el.setAttribute("lastindexed", Long.valueOf(l.getLastIndexed().getTime()).toString());
		el.setAttribute("customUpdateInterval", Integer.valueOf(l.getCustomUpdateInterval()).toString());
		
		AutoTagOptions aopts = l.getAutoTagOnUpdate();
		if (aopts != null) {
			el.setAttribute("autoTag.tags", Integer.valueOf(aopts.getNumOfTags()).toString());
			el.setAttribute("autoTag.preserve", Boolean.valueOf(aopts.isExistingTagsPreserved()).toString());
			el.setAttribute("autoTag.nonew", Boolean.valueOf(aopts.isDoNotCreateNew()).toString());
		}
		
		Hashtable<String, String> props = l.getProperties();
		for (Map.Entry<String,String> me: props.entrySet()) {
			Element pe = _doc.createElement("param");
			pe.setAttribute("name", me.getKey());
			pe.setAttribute("value", me.getValue());
			el.appendChild(pe);
		}
		_root.appendChild(el);
		return el;
	}
	
	/**
	 * The handler timer is created at most once, the first time any interval, global or custom,
	 * turns on.
	 */
	Timer autoUpdateTimer = null;
	Timer updateQueueHandlerTimer = null;
	// autoupdating queue is a set where svd locations are placed to be autoupdated; the timer
	// threads and the queue handler share it
	Set<Location> updateQueue = Collections.synchronizedSet(new HashSet<Location>());
	
	/**
	 * One Timer, with its own thread, per location whose custom interval is positive.
	 */
	Hashtable<String, Timer> customTimers = new Hashtable<String, Timer>();
	
	/**
	 *  adds location to list of locations & saves XML if requested
	 */
	void initLocation(Location l, boolean save) {
		// A location with an existing ID replaces the earlier entry.
		locations.put(l.getLocationID(), l);
		if (save)
			saveXML();
		_logger.info(l.getLocationID()+": initialized");
	}
	
	/**
	 * Nothing happens for an interval of 0 or less. For 15 minutes, the first run is after 900,000
	 * ms and then every 900,000 ms; the 60000L long keeps large intervals from overflowing int. An
	 * existing timer for the ID is not cancelled here; updateLocationInfo purges first.
	 */
	void initLocationTimer(Location l) {
		// initialize _timer_ for autoupdating operation if necessary
		int customIntv = l.getCustomUpdateInterval();
		if (customIntv > 0) {
			Timer updateTimer = new Timer();
			// lets set delay to interval 
			updateTimer.schedule(new CustomUpdateTimerTask(l), 
					customIntv*60000L, customIntv*60000L);
			customTimers.put(l.getLocationID(), updateTimer);
			_logger.info(l.getLocationID()+": custom update timer is set to "+customIntv+" min");
			if (updateQueueHandlerTimer == null)
				initUpdateQueueHandler();
		}
		
		
	}
	
	/**
	 *  removes location from list of locations & saves XML if requested
	 */
	void purgeLocation(Location l, boolean save) {
		// The XML is saved before the queue entry and timer are cleared; removing the queue entry
		// drops a pending timed update.
		locations.remove(l.getLocationID());
		if (save)
			saveXML();
		updateQueue.remove(l);
		
		//remove custom timer (if any)
		Timer updateTimer = customTimers.get(l.getLocationID());
		if (updateTimer != null) {
			updateTimer.cancel();
			customTimers.remove(l.getLocationID());
		}
	}

	// Custom Update Timer (for locations with customUpdateInterval)
	class CustomUpdateTimerTask extends TimerTask {
		/**
		 * The task only enqueues, so the update itself runs on the handler's thread; enqueuing
		 * twice before a handler pass still yields one update, because the queue is a set.
		 */
		Location _loc = null;
		public CustomUpdateTimerTask(Location l) {
			_loc = l;
		}
		public void run() {
			updateQueue.add(_loc);
		}
	}
	
	// Autoupdating Timer handler (for default timer)
	class AutoUpdateTimerTask extends TimerTask {
		/**
		 * Only locations with interval exactly 0 are added. Positive ones have their own timers,
		 * so a negative custom interval gets neither a timer nor global updates.
		 */
		public void run() {
			for (Location l: getLocations()) {
				if (l.getCustomUpdateInterval()==0) // exclude customed locations
					updateQueue.add(l);
			}
		}
	}
	
	// Autoupdated updating queue handler
	class UpdateQueueHandlerTimerTask extends TimerTask {
		/**
		 * All timed updates run one after another on this one timer thread; Timer.schedule uses
		 * fixed delay, so a long pass pushes the next one back.
		 */
		public void run() {
			if (!updateQueue.isEmpty()) {
				int d = 0;
				// The handler works on a snapshot, taken under the set's lock, so that timer tasks
				// can keep adding to updateQueue while locations are being updated; those
				// additions land in the live set, not in the copy being iterated.
				Set<Location> queue;
				synchronized (updateQueue) {
					queue = new HashSet<Location>(updateQueue);
				}
				for (Location l: queue) {
					_logger.info("Timer: autoupdate location "+l.getLocationID());
					d+= updateLocation(l);
				}
				// only the handled locations leave the queue; those added meanwhile stay for the
				// next pass
				updateQueue.removeAll(queue);
			}
		}
	}
	

	//initialize queue monitoring and updating timer 
	private void initUpdateQueueHandler() {
		// Delay 0 starts the first pass at once; it finds an empty queue unless a timer has
		// already fired.
		updateQueueHandlerTimer = new Timer();
		// let us set the delay to 0 (handle the queue *as soon as possible*) 
		// and then check the queue every 5 sec.
		updateQueueHandlerTimer.schedule(new UpdateQueueHandlerTimerTask(), 0, 5000);
	}

	/**
	 * If the scan.update.onstart property is set 
	 * to true, update all locations right upon creating Repository object.
	 */
	private void maybeUpdate() {
		// Runs updateLocations on the constructing thread, so construction lasts until all
		// locations are updated.
		if (updOnStart)
			updateLocations();
	}
	
	/**
	 * A live view backed by the table, not a copy.
	 */
	public Collection<Location> getLocations() {
		return locations.values();
	}

	/**
	 * A duplicate ID returns 0 before any event fires. The location is saved to XML before
	 * indexing, so it is kept even when indexing finds 0 documents; auto-tagging follows
	 * fireAddingFinished and sends its own tag-change pair.
	 */
	public int addLocation(Location l) {
		if (locations.containsKey(l.getLocationID())) {
			_logger.severe("Location "+l.getBaseURI()+" already exists!");
			return 0;
		} 
		
		// progress reporting
		fireAddingStarted();

		l.setLastIndexed(new Date());
		initLocation(l, true);
		int n = getIndex().addLocation(l);
		if (n == 0) {
			_logger.severe("No documents found in the location!");
		}
		// maybe we need to set timers for location
		initLocationTimer(l);
		// end of progress reporting
		fireAddingFinished(n);
		
		AutoTagOptions aopts = l.getAutoTagOnUpdate(); 
		if (aopts != null) {
			autoTag(l, aopts);
		}
		return n;
	}

	/**
	 * An unknown ID returns 0 with no events; XML, queue and timer are cleared before the index
	 * drops the documents.
	 */
	public int removeLocation(Location l) {
		if (!locations.containsKey(l.getLocationID()))
			return 0;
		purgeLocation(l, true);
		fireTagsChangingStarted();
		
		int i = getIndex().removeLocation(l.getLocationID());
		// end of tagging progress reporting
		fireTagsChangingFinished();

		return i;
	}

	public Location getLocation(String locationId) {
		return locations.get(locationId);
	}

	/**
	 * With auto-tag options, a listener is registered only for the duration of this update and
	 * collects every document the index reports as updated; removals are ignored. It is removed
	 * before tagging, so tagging itself adds nothing to the list. For example, an update reporting
	 * 4 updated documents tags those 4 and returns the index's count.
	 */
	public int updateLocation(Location l) {
		// progress reporting
		fireUpdatingStarted();
		AutoTagOptions aopts = l.getAutoTagOnUpdate();
		
		final ArrayList<com.obsarex.scan.Document> toTag = new ArrayList<com.obsarex.scan.Document>();
		IndexListener lstnr = null;
		// if autotag must be performed, add an indexlistener to get 
		// all new/updated documents
		if (aopts != null) {
			lstnr = new IndexListener() {
				public void documentRemoved(String url) {
				}
				public void documentUpdated(com.obsarex.scan.Document d) {
					toTag.add(d);
				}
			};
			_index.addIndexListener(lstnr);
		}
		
		int d = _index.updateLocation(l);
		// end of progress reporting
		fireUpdatingFinished(d);
		
		if (aopts != null) {
			_index.removeIndexListener(lstnr);
			autoTag(toTag.iterator(), aopts);
		}
		return d;
	}

	/**
	 * Runs on the caller's thread, one location after another, and sums the counts.
	 */
	public int updateLocations() {
		int d = 0;
		for (Location l: getLocations()) {
			d+=updateLocation(l);
		}
		return d;
	}

	public int getDocumentsNumber() {
		return _index.getDocumentsNumber();
	}

	public com.obsarex.scan.Document getDocument(String url) {
		return _index.getDocument(url);
	}

	/**
	 * The Query supplies its own language; the String forms use the configured default unless a
	 * language is given.
	 */
	public Iterator<com.obsarex.scan.Document> query(Query q) {
		return _index.query(q.getLuceneQuery(), q.getLanguage());
	}

	public Iterator<com.obsarex.scan.Document> query(String q) {
		return _index.query(q, Config.getDefaultLanguage());
	}

	public Iterator<com.obsarex.scan.Document> query(String q, String lang) {
		return _index.query(q, lang);
	}

	public LuceneIndex getIndex() {
		return this._index;
	}

	/**
	 * saveXML runs last, after every timer is cancelled and the tagger closed.
	 */
	public void close() {
		// The timers are no daemon threads: unless cancelled they would keep the process alive.
		if (autoUpdateTimer != null)
			autoUpdateTimer.cancel();
		if (updateQueueHandlerTimer != null)
			updateQueueHandlerTimer.cancel();
		for (Timer t: customTimers.values())
			t.cancel();
		_tagger.close();
		saveXML();
	}

	public Map<String, Number> getTags() {
		return _tagger.getTags();
	}
	
	public Map<String, Number> getTagGroup(String tag) {
		return _tagger.getTagGroup(tag);
	}

	/**
	 * The threshold defaults to 0, so any positive score counts; the test is strict, so with 0.5 a
	 * score of 0.5 is skipped and 0.6 tagged. count includes only documents for which addTag
	 * reports a new assignment.
	 */
	public void populateTag(String tag) {
		fireTagsChangingStarted();
		
		float AUTOPOPULATE_THRESHOLD = 0;
		String apt = Config.getProperty("scan.populatetag.threshold");
		if (apt!=null)
			AUTOPOPULATE_THRESHOLD = Float.parseFloat(apt);
		
		int count = 0;
		Iterator<com.obsarex.scan.Document> i = getIndex().query(tag, Config.getDefaultLanguage());
		while (i.hasNext()) {
			com.obsarex.scan.Document d = i.next();
			if (d.getScore() > AUTOPOPULATE_THRESHOLD)
				if (_tagger.addTag(d.getURI(), tag)) // if assigned by this call 
					count++;
		}
		_logger.info("Tag '"+tag+"' assigned to "+count+" documents");
		
		fireTagsChangingFinished();
	}

	/**
	 * The flag is checked between tags, not inside populateTag; each populateTag sends its own
	 * tag-change pair.
	 */
	public void populateAllTags() {
		long t = System.currentTimeMillis();
		CANCELLED = false;
		int tags = 0;
		for (String tag : _tagger.getTags().keySet()) {
			if (CANCELLED) {
				_logger.warning("Tags populating is cancelled by user.");
				CANCELLED = false;
				break;
			}
			populateTag(tag);
			tags++;
		}
		_logger.info(tags+" tags populated ["+(System.currentTimeMillis()-t)+" ms]");
	}

	// autotags all documents of a location with given options
	void autoTag(Location loc, AutoTagOptions options) {
		// Tags every document the index lists for the location.
		autoTag(getDocuments(loc), options);
	}
	
	// autotags a collection of documents with a given options
	public void autoTag(Iterator<com.obsarex.scan.Document> documents, AutoTagOptions options) {
		long t = System.currentTimeMillis();
		// Clearing here means a break issued before this loop starts does not stop it.
		CANCELLED = false;
		// tagging progress reporting
		fireTagsChangingStarted();

		int docsCount = 0;
		Iterator<com.obsarex.scan.Document> i = documents; 
		while (i.hasNext()) {
			if (CANCELLED) {
				_logger.warning("Autotagging is cancelled by user.");
				CANCELLED = false;
				break;
			}
			// Counts only documents that had a term vector.
			if (autoTag(i.next(), options))
				docsCount++;
		}

		// end of tagging progress reporting
		fireTagsChangingFinished();
		_logger.info("Autotagged "+docsCount+" documents ["+(System.currentTimeMillis()-t)+"ms]");
	}
	
	// autotages a document with a given options
	public boolean autoTag(com.obsarex.scan.Document d, AutoTagOptions options) {
		// Takes terms in the term vector's order until getNumOfTags are accepted or terms run out.
		// With 3 tags, terms a, b, c, d and doNotCreateNew where b is not a tag, the result is a,
		// c, d; with preserve, existing tags are merged in and the set drops duplicates. setTags
		// then replaces the document's tags, so 0 tags without preserve leaves it with none.
		TermVector tv = getTagsTermVector(d);
		if (tv==null) // no terms (e.g there's no text documents)
			return false;
		
		// gets all terms sorted by weight
		Iterator<String> terms = 
			tv.getSortedTermVectorMap(false).keySet().iterator();
		
		Set<String> tags = new HashSet<String>();
		int n=0;
		// get n terms to tag
		while (n<options.getNumOfTags() && terms.hasNext()) {
			String term = terms.next();
			// если новых ключей создавать не разрешено, то пропускаем 
			// не существующие в базе 'ключи'
			if (options.isDoNotCreateNew() && !isTag(term))
				continue;
			else {
				tags.add(term);
				n++;
			}
		}
		// если опция existingTagsPreserved, то предыдущие ключи сохраняются
		// ключи, назначаемые автоматически добавляются (если существуют) к уже существубщим
		if (options.isExistingTagsPreserved())
			tags.addAll(d.getTags());

		_tagger.setTags(d.getURI(), tags);
		return true;
	}

	public Collection<com.obsarex.scan.Document> getDocumentsForTag(String tag) {
		return _tagger.getDocumentsForTag(tag);
	}

	public Collection<com.obsarex.scan.Document> getDocumentsForTags(Collection<String> tags) {
		return _tagger.getDocumentsForTags(tags);
	}
	
	/**
	 * The fire methods call listeners in registration order.
	 */
	Vector<RepositoryListener> listeners = new Vector<RepositoryListener>();
	
	public void addRepositoryListener(RepositoryListener listener) {
		listeners.add(listener);
	}

	public void removeRepositoryListener(RepositoryListener listener) {
		listeners.remove(listener);
	}
	
	public RepositoryListener[] getRepositoryListeners() {
		// A copied array, so callers cannot change the list through it.
		return listeners.toArray(new RepositoryListener[0]);
	}
	
	void fireUpdatingStarted() {
		for (RepositoryListener rl: listeners) {
			rl.updatingStarted();
		}
	}
	
	void fireUpdatingFinished(int docs) {
		for (RepositoryListener rl: listeners) {
			rl.updatingFinished(docs);
		}
	}
	
	void fireAddingStarted() {
		for (RepositoryListener rl: listeners) {
			rl.addingStarted();
		}
	}
	
	void fireAddingFinished(int docs) {
		for (RepositoryListener rl: listeners) {
			rl.addingFinished(docs);
		}
	}

	void fireTagsChangingStarted() {
		for (RepositoryListener rl: listeners) {
			rl.tagsChangingStarted();
		}
	}

	void fireTagsChangingFinished() {
		for (RepositoryListener rl: listeners) {
			rl.tagsChangingFinished();
		}
	}

	public void deleteTag(String tag) {
		fireTagsChangingStarted();
		_tagger.deleteTag(tag);
		fireTagsChangingFinished();
	}

	public Iterator<com.obsarex.scan.Document> getDocuments(Location l) {
		return getIndex().getDocuments(l);
	}

	public int getAutoUpdateInterval() {
		return autoUpdInterval;
	}

	/**
	 * The old timer is cancelled first. 0 stops only the global task; the handler and custom
	 * timers keep running. For 60 the period is 3,600,000 ms. A negative value makes
	 * Timer.schedule throw IllegalArgumentException after the old timer is already gone.
	 */
	public void setAutoUpdateInterval(int minutes) {
		autoUpdInterval = minutes;
		if (autoUpdateTimer != null)
			autoUpdateTimer.cancel();
		if (minutes == 0) {
			_logger.info("Autoupdate is off");
			return;
		}
		autoUpdateTimer = new Timer();
		autoUpdateTimer.schedule(new AutoUpdateTimerTask(), 
				minutes*60000L, minutes*60000L);
		
		if (updateQueueHandlerTimer == null)
			initUpdateQueueHandler();

		_logger.info("Autoupdate interval set to "+minutes+" min");
	}
	
	public Logger getLogger() {
		return _logger;
	}

	/**
	 * Purging without a save and then initialising with one writes the XML once; the timer is
	 * rebuilt from the new interval, a pending queue entry is dropped, and nothing is reindexed.
	 */
	public void updateLocationInfo(Location l) {
		purgeLocation(l, false);
		initLocation(l, true);
		// maybe we need to set timers for location
		initLocationTimer(l);
	}

	public void addTag(com.obsarex.scan.Document d, String tag) {
		fireTagsChangingStarted();
		_tagger.addTag(d.getURI(), tag);
		fireTagsChangingFinished();
	}

	public void deleteTag(com.obsarex.scan.Document d, String tag) {
		fireTagsChangingStarted();
		_tagger.deleteTag(d.getURI(), tag);
		fireTagsChangingFinished();
	}

	public Set<String> getTags(com.obsarex.scan.Document d) {
		return _tagger.getTags(d.getURI());
	}

	public boolean isTag(String s) {
		return _tagger.isTag(s);
	}

	public void setTags(com.obsarex.scan.Document d,
			Collection<String> tags) {
		fireTagsChangingStarted();
		_tagger.setTags(d.getURI(), tags);
		fireTagsChangingFinished();
	}

	/**
	 * One event pair covers all documents, and every document gets the same tag collection.
	 */
	public void setTags(Collection<com.obsarex.scan.Document> docs, Collection<String> tags) {
		fireTagsChangingStarted();
		for (com.obsarex.scan.Document doc: docs) {
			_tagger.setTags(doc.getURI(), tags);
		}
		fireTagsChangingFinished();
	}

	/**
	 * Stops the index's running operation and sets the flag for tagging loops; only a loop that is
	 * already running sees it, since starting a loop clears it.
	 */
	public void breakCurrentOperation() {
		_index.breakCurrentOperation();
		CANCELLED = true;
	}

	public TermVector getGroupTermVector(com.obsarex.scan.Document[] docs) {
		return _index.getGroupTermVector(docs);
	}

	public TermVector getTagsTermVector(com.obsarex.scan.Document doc) {
		return _index.getTagsTermVector(doc);
	}
	
	public Iterator<com.obsarex.scan.Document> getDocumentsForDate(int year, int month, int day) {
		return _index.getDocumentsForDate(year, month, day);
	}

	public int getFirstYear() {
		return _index.getFirstYear();
	}

	public Iterator<com.obsarex.scan.Document> getSimilarDocuments(
			com.obsarex.scan.Document doc, int termsLen) {
		return _index.getSimilarDocuments(doc, termsLen);
	}

	public int checkRepository() {
		// Sum of the index errors fixed and the orphaned tags found by the tagger.
		return _index.fixIndexErrors() + _tagger.checkOrphanedTags();
	}
	
	/**
	 * A missing attribute counts as 1; "2" gives false, and non-numeric text makes parseInt throw.
	 * After any saveXML the root is rebuilt with VERSION, so this then returns true.
	 */
	public boolean checkVersion() {
		String attr = _root.getAttribute("version");
		int v = 1;
		
		if (attr.length() == 0) { // no version attr: the repository is v1
			_logger.info("No repository version attribute found: v1 is assumed");
		} else {
			v = Integer.parseInt(attr);
		}
		return (v==VERSION);
	}
	
}
