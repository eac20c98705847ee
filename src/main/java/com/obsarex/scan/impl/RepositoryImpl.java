/*
 * Keeps a set of indexed locations in an XML file named "repository" under a base directory and
 * serves index, query and tagging calls through a LuceneIndex and a Tagger. The constructor only
 * parses or creates the XML, and init() must run before any index, tag or timer method, because it
 * builds _index and _tagger and turns location elements into Location objects. Location changes
 * are saved by rebuilding the whole XML from the locations table. Background updates work through
 * a shared set: global and per-location timers add locations to it, and a queue-handler timer
 * empties it every 5 seconds by calling updateLocation. Index events are passed on to
 * DocumentListeners, and bulk operations are wrapped in RepositoryListener started/finished calls.
 */
package com.obsarex.scan.impl;

import com.obsarex.scan.Location;
import com.obsarex.scan.Property;
import com.obsarex.scan.Repository;
import com.obsarex.scan.index.IndexListener;
import com.obsarex.scan.providers.Provider;
import com.obsarex.scan.providers.ProvidersController;
import com.obsarex.scan.query.Query;
import com.obsarex.scan.util.AutoTagOptions;
import com.obsarex.scan.util.Cache;
import com.obsarex.scan.util.Config;
import com.obsarex.scan.util.DocumentListener;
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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 *  ScAN repository implementation class.
 */
public class RepositoryImpl implements Repository {
    /**
     * Repository version
     */
    public static final int VERSION = 2;
    
    /**
     * Directory that holds the "repository" XML file; init() also places the cache in its "cache"
     * subdirectory.
     */
    private String _baseDir = null;

    /**
     * Stays null until init(), so every index-backed method needs init() to have run first.
     */
    LuceneIndex _index = null;

    /**
     * Stays null until init(); close() and every tag operation dereference it.
     */
    Tagger _tagger = null;

    Logger _logger = Config.getLogger();

    /**
     * DOM of the repository file. saveXML replaces it with a new document on each save, so
     * checkVersion and checkLocationProviders read whichever tree was built or parsed last.
     */
    Document _doc = null;

    /**
     * Root "repository" element; it carries the version attribute and contains the location
     * elements.
     */
    Element _root = null;

    /**
     * The "repository" file inside _baseDir; saveXML overwrites it in full.
     */
    File _f = null;

    /**
     * Table of repository locations: id->Location
     */
    Hashtable<String, Location> locations = null;

    /**
     * if set, locations are auto-updated at this interval (mins)
     */
    int autoUpdInterval = 0; // no autoupdate

    /**
     * Only reads the XML. loadXML logs and swallows its own failures, so a file that can't be read
     * leaves _doc and _root null instead of throwing here.
     */
    public RepositoryImpl(String basedir) throws RuntimeException {
        _baseDir = basedir;

        loadXML(); // parse repository
    }

    /**
     * Initialize repository
     */
    public void init() {
        // The cache is set up in the "cache" subdirectory of the base directory before the index
        // is built.
        Cache.init(_baseDir + "/cache");

        _index = new LuceneIndex(this);
        // Passes every index event on to the repository's DocumentListeners. The anonymous class
        // reads the locations field on each call, so it sees the table that loadLocations puts in
        // place later in init().
        _index.addIndexListener(new IndexListener() {
            public void documentAdded(com.obsarex.scan.Document d) {
                fireDocumentAdded(d);
            }

            public void documentRemoved(String uri, String locationId) {
                // The index reports only a location id, which is looked up in the table; an id
                // that is not there yields null, and listeners then receive a null Location.
                fireDocumentRemoved(uri, locations.get(locationId));
            }

            public void documentUpdated(com.obsarex.scan.Document d) {
                fireDocumentUpdated(d);
            }

            public void documentEdited(com.obsarex.scan.Document d) {
                fireDocumentEdited(d);
            }
        });

        _tagger = new Tagger(this);

        // Must come after _index is built, because restoreLocation calls getIndex().removeLocation
        // for locations whose provider is gone.
        loadLocations();

        // The value is in minutes, e.g. "30" starts a 30-minute global timer and "0" leaves
        // auto-update off; a non-numeric value makes Integer.parseInt throw, which ends init()
        // before the log line.
        String intv = Config.getProperty("scan.update.interval");

        if (intv != null) { // set auto-update interval in case in properties
            setAutoUpdateInterval(Integer.parseInt(intv));
        }

        _logger.info("Repository initialized: " + _baseDir);
    }


    protected String getBaseDir() {
        return _baseDir;
    }


    /**
     * Reads repository from xml file
     */
    private void loadXML() {
        File dir = new File(_baseDir);
        _f = new File(dir, "repository");

        // A missing directory or a missing file both start a new, empty repository; mkdirs does
        // nothing when the directory already exists.
        if (!dir.isDirectory() || !_f.exists()) { // not repo
            dir.mkdirs();

            try {
                // Only this branch gives locations an empty table; after a parse it stays null
                // until loadLocations runs in init().
                locations = new Hashtable<String, Location>();

                _doc = DocumentBuilderFactory.newInstance()
                                             .newDocumentBuilder()
                                             .newDocument();

                _root = _doc.createElement("repository");
                // checkVersion later compares this attribute with VERSION.
                _root.setAttribute("version", Integer.toString(VERSION));
                _doc.appendChild(_root);

                _f = new File(dir, "repository");
                // Written at once, so the next construction on the same directory takes the parse
                // branch.
                XMLSerializer.getInstance().writeDocument(_doc, _f);

                _logger.info(_f.getPath() + ": New repository created.");
            } catch (Exception e) {
                // can't create xml
                e.printStackTrace();
            }
        } else {
            try {
                _doc = XMLSerializer.getInstance().readDocument(_f);
            } catch (Exception ex) {
                Config.getLogger()
                      .severe("Error reading repository at " + dir.getPath());
                ex.printStackTrace();

                // On a read failure the method returns here, so _doc and _root stay null and the
                // null check below is skipped.
                return;
            }

            _root = _doc.getDocumentElement();
        }

        // Reached with a null _doc only when creating the new document failed in the first branch.
        if (_doc == null) {
            _logger.severe(
                "Error while initializing repository in " + _baseDir);
        }
    }

    /**
     * Loads locations info from repo xml
     */
    private void loadLocations() {
        // Rebuilt from scratch, with entries only for locations whose provider exists and whose
        // attributes parse.
        locations = new Hashtable<String, Location>();

        // getElementsByTagName finds location elements at any depth below the root, in document
        // order.
        NodeList nl = _root.getElementsByTagName("location");

        for (int i = 0; i < nl.getLength(); i++) {
            Element el = (Element) nl.item(i);

            // Each element has its own try, so one bad location (e.g. a non-numeric lastindexed)
            // is logged and skipped while the rest still load.
            try {
                Location l = restoreLocation(el);

                if (l != null) {
                    // Passing false avoids rewriting the file during load. Because saveXML writes
                    // from this table, any location skipped here is dropped from the file at the
                    // next save.
                    initLocation(l, false);
                    initLocationTimer(l);
                }
            } catch (Exception e) {
                Config.getLogger()
                      .severe("Cannot retrieve location!\n" + e.getMessage());
                e.printStackTrace();
            }
        }

        _logger.info(_f.getPath() + ": Repository loaded.");
    }

    /**
     * Creates the Location object from the xml element
     * @param el
     *            location element
     * @return created Location object, or null if its provider is removed
     * @throws Exception
     *             if the location can't be created from the element
     */
    private Location restoreLocation(Element el) throws Exception {
        Location loc;
        
        String providerId = el.getAttribute("provider");

        Provider pr = ProvidersController.getInstance().getProvider(providerId);

        // A location whose provider is gone has its index entries removed by id, and no Location
        // is returned for it.
        if (pr == null) { // provider removed
            getIndex().removeLocation(el.getAttribute("id"));
            Config.getLogger()
                  .warning(
                "Location '" + el.getAttribute("title")
                + "' is removed (no provider: " + providerId + ")");

            return null;
        }

        loc = pr.createLocation();

        loc.setBaseURI(el.getAttribute("baseurl"));
        loc.setLanguage(el.getAttribute("lang"));
        loc.setTitle(el.getAttribute("title"));
        // DOM getAttribute returns "" for an absent attribute, and Integer.parseInt("") throws
        // NumberFormatException, which loadLocations catches for this element.
        loc.setCustomUpdateInterval(Integer.parseInt(el.getAttribute(
                    "customUpdateInterval")));
        // Read back as epoch milliseconds, the form createLocationElement writes.
        loc.setLastIndexed(
            new Date(Long.parseLong(el.getAttribute("lastindexed"))));

        // createLocationElement writes the three autoTag attributes only when the options exist,
        // so no attribute reads back as no options. Any flag value other than exactly "true" reads
        // as false.
        if (el.getAttribute("autoTag.tags").length() > 0) {
            AutoTagOptions aopts =
                new AutoTagOptions(Integer.parseInt(
                        el.getAttribute("autoTag.tags")),
                    el.getAttribute("autoTag.preserve").equals("true"),
                    el.getAttribute("autoTag.nonew").equals("true"));

            loc.setAutoTagOnUpdate(aopts);
        }

        Hashtable<String, String> props = new Hashtable<String, String>();

        // Each param child becomes one property; if two params share a name, the later one wins in
        // the Hashtable.
        NodeList nl = el.getElementsByTagName("param");

        for (int i = 0; i < nl.getLength(); i++) {
            Element pe = (Element) nl.item(i);
            props.put(pe.getAttribute("name"), pe.getAttribute("value"));
        }

        loc.setProperties(props);

        return loc;
    }

    /**
     * Saves repository to xml file
     */
    private void saveXML() {
        // The document is rebuilt from the locations table rather than edited, so the file mirrors
        // the table. Element order follows Hashtable iteration, not the order in which locations
        // were added.
        try {
            // create new document
            _doc = DocumentBuilderFactory.newInstance()
                                         .newDocumentBuilder()
                                         .newDocument();

            _root = _doc.createElement("repository");
            _root.setAttribute("version", Integer.toString(VERSION));
            _doc.appendChild(_root);

            for (Location l : locations.values()) {
                createLocationElement(l);
            }

            // write the document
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
     * Creates locatin element in xml
     * @param l Location
     * @return created element
     */
    private Element createLocationElement(Location l) {
        // These attribute names must match the ones restoreLocation reads; renaming one here
        // breaks loading of saved locations.
        Element el = _doc.createElement("location");

        el.setAttribute("id", l.getLocationID());
        el.setAttribute("title", l.getTitle());
        el.setAttribute("baseurl", l.getBaseURI());
        el.setAttribute("lang", l.getLanguage());
        el.setAttribute("provider", l.getProvider().getId());
        // The Date is stored as epoch milliseconds in decimal, e.g. a time of 1000 ms is written
        // as "1000".
        el.setAttribute("lastindexed",
            Long.valueOf(l.getLastIndexed().getTime()).toString());
        el.setAttribute("customUpdateInterval",
            Integer.valueOf(l.getCustomUpdateInterval()).toString());

        AutoTagOptions aopts = l.getAutoTagOnUpdate();

        if (aopts != null) {
            el.setAttribute("autoTag.tags",
                Integer.valueOf(aopts.getNumOfTags()).toString());
            // Boolean.toString yields "true" or "false", which matches the equals("true") checks
            // in restoreLocation.
            el.setAttribute("autoTag.preserve",
                Boolean.valueOf(aopts.isExistingTagsPreserved()).toString());
            el.setAttribute("autoTag.nonew",
                Boolean.valueOf(aopts.isDoNotCreateNew()).toString());
        }

        Hashtable<String, String> props = l.getProperties();

        // Each property is written as a param child with name and value attributes, the form
        // restoreLocation reads back.
        for (Map.Entry<String, String> me : props.entrySet()) {
            Element pe = _doc.createElement("param");
            pe.setAttribute("name", me.getKey());
            pe.setAttribute("value", me.getValue());
            el.appendChild(pe);
        }

        // Appends to the current _root, so the caller must have just set _doc and _root, as
        // saveXML does.
        _root.appendChild(el);

        return el;
    }

    /**
     * Timers to autoupdate locations asynchronously in background
     * default auto-update timer
     */
    Timer autoUpdateTimer = null;
    /**
     * timer to run the update queue handler
     */
    Timer updateQueueHandlerTimer = null;
    /**
     * set of locations to update; the timer threads and the queue handler share it
     */
    Set<Location> updateQueue = Collections.synchronizedSet(new HashSet<Location>());
    /**
     * list of timers for each location with custom update interval
     */
    Hashtable<String, Timer> customTimers = new Hashtable<String, Timer>();

    /**
     * Adds location to the table
     * @param l Location instance
     * @param save saves xml if true
     */
    void initLocation(Location l, boolean save) {
        // put replaces any entry with the same id; addLocation checks for duplicates before it
        // gets here.
        locations.put(l.getLocationID(), l);

        if (save) {
            saveXML();
        }

        _logger.info(l.getLocationID() + ": initialized");
    }

    /**
     * Initializes the update timer for location
     */
    void initLocationTimer(Location l) {
        // A positive custom interval gets the location its own timer. At 0 the global
        // AutoUpdateTimerTask queues it. A negative value gets it no timed updates at all, since
        // the global task checks for exactly 0.
        int customIntv = l.getCustomUpdateInterval();

        if (customIntv > 0) {
            // Daemon timer, so it does not keep the JVM running.
            Timer updateTimer = new Timer(true);

            // The first run comes one interval after scheduling, then one per interval; 60000L
            // keeps the product in long, e.g. 15 min gives 900000 ms.
            updateTimer.schedule(new CustomUpdateTimerTask(l), customIntv * 60000L,
                customIntv * 60000L);
            // Stored by location id so purgeLocation and cancelUpdateTimers can cancel it.
            customTimers.put(l.getLocationID(), updateTimer);
            _logger.info(l.getLocationID() + ": custom update timer is set to " +
                customIntv + " min");

            // Timer tasks only add to the queue; the handler timer does the updates, and it is
            // started the first time any timer needs it.
            if (updateQueueHandlerTimer == null) {
                initUpdateQueueHandler();
            }
        }
    }

    /**
     * Removes location
     * @param l Location instance
     * @param save saves xml if true
     */
    void purgeLocation(Location l, boolean save) {
        locations.remove(l.getLocationID());

        if (save) {
            saveXML();
        }

        // Drops any pending queued update, so the handler won't update a location that has been
        // removed from the table.
        updateQueue.remove(l);

        // Cancelling stops future runs of the location's own timer; the map entry is removed so a
        // later initLocationTimer starts fresh.
        Timer updateTimer = customTimers.get(l.getLocationID());

        if (updateTimer != null) {
            updateTimer.cancel();
            customTimers.remove(l.getLocationID());
        }
    }

    /**
     * Runs on the location's own timer thread and only adds the location to the queue. Since the
     * queue is a set, several ticks before the handler runs merge into a single update.
     */
    class CustomUpdateTimerTask extends TimerTask {
        Location _loc = null;

        public CustomUpdateTimerTask(Location l) {
            _loc = l;
        }

        @Override
        public void run() {
            updateQueue.add(_loc);
        }
    }

    /**
     * Global task: queues each location whose custom interval is exactly 0, leaving the others to
     * their own timers.
     */
    class AutoUpdateTimerTask extends TimerTask {
        @Override
        public void run() {
            for (Location l : getLocations()) {
                if (l.getCustomUpdateInterval() == 0) {
                    updateQueue.add(l);
                }
            }
        }
    }

    /**
     * Runs every 5 seconds on the handler timer's single thread and updates queued locations one
     * at a time, so timed updates never overlap with each other.
     */
    class UpdateQueueHandlerTimerTask extends TimerTask {
        @Override
        public void run() {
            if (!updateQueue.isEmpty()) {
            	int d=0;

                // The queue is walked through a copy, taken under the set's lock, so tasks that
                // add to updateQueue meanwhile do not disturb the loop.
                Set<Location> queue;
                synchronized (updateQueue) {
                    queue = new HashSet<Location>(updateQueue);
                }
                for (Location l : queue) {
                    _logger.info("Timer: autoupdate location " +
                        l.getLocationID());
                    // updateLocation fires listener events and may autotag, all on this timer
                    // thread.
                    d+=updateLocation(l);
                }

                // Only the handled locations leave the queue after the pass. Locations added while
                // the pass was running stay for the next one.
                updateQueue.removeAll(queue);
            }
        }
    }

    /**
     * Cancels the global, custom and queue-handler timers. init() starts them again, and so does
     * the end of upgrade().
     */
    private void cancelUpdateTimers() {
        if (autoUpdateTimer != null) {
            autoUpdateTimer.cancel();
        }

        if (updateQueueHandlerTimer != null) {
            updateQueueHandlerTimer.cancel();
            // Set to null so that initUpdateQueueHandler, which checks for null, starts a new
            // handler when a timer next needs one.
            updateQueueHandlerTimer = null;
        }

        for (Timer t : customTimers.values()) {
            t.cancel();
        }

        // Cleared so that initLocationTimer can add fresh timers, as upgrade() does after its
        // rescan.
        customTimers.clear();
    }

    private void initUpdateQueueHandler() {
        // Daemon timer; the first run is immediate (delay 0), then one every 5000 ms.
        updateQueueHandlerTimer = new Timer(true);
        updateQueueHandlerTimer.schedule(new UpdateQueueHandlerTimerTask(), 0, 5000);
    }

    /**
     * Returns the Hashtable's live values view, not a copy, so later table changes show through
     * it.
     */
    public Collection<Location> getLocations() {
        return locations.values();
    }

    /**
     * Returns the document count reported by the index, or 0 for a location id that is already in
     * the table. The location is time-stamped and saved, then indexed; its timer is set up, the
     * finished event fires, and finally autotagging runs over all its documents if options are
     * set.
     */
    public int addLocation(Location l) {
        int n;

        // if already exists
        if (locations.containsKey(l.getLocationID())) {
            _logger.severe("Location " + l.getBaseURI() + " already exists!");

            return 0;
        }

        fireAddingStarted();

        // Stamped before saving, so the file records when the location was added.
        l.setLastIndexed(new Date());
        // Registered and saved before indexing, so the location is kept even when the index finds
        // no documents in it.
        initLocation(l, true);
        n = getIndex().addLocation(l);

        if (n == 0) {
            _logger.severe("No documents found in the location!");
        }

        initLocationTimer(l);

        fireAddingFinished(n);

        AutoTagOptions aopts = l.getAutoTagOnUpdate();

        if (aopts != null) { // autotag
            autoTag(l, aopts);
        }

        return n;
    }

    /**
     * Returns 0 for an id that is not in the table; otherwise returns what the index's removal
     * returns.
     */
    public int removeLocation(Location l) {
        // if doesn't exist
        if (!locations.containsKey(l.getLocationID())) {
            return 0;
        }

        // Removed from the table, the file, the update queue and the timers before the index
        // removes its documents.
        purgeLocation(l, true);

        // To RepositoryListeners the index removal is reported as a tag change.
        fireTagsChangingStarted();
        int i=getIndex().removeLocation(l.getLocationID());
        fireTagsChangingFinished();
        
        return i;
    }

    public Location getLocation(String locationId) {
        return locations.get(locationId);
    }

    public int updateLocation(Location l) {
    	return updateLocation(l, false);
    }

    /**
     * rescan is passed to the index as is; the one-argument form passes false, and upgrade()
     * passes true.
     */
    public int updateLocation(Location l, boolean rescan) {
        fireUpdatingStarted();

        AutoTagOptions aopts = l.getAutoTagOnUpdate();
        // Collects the documents the index reports as added or updated; removals and edits are
        // ignored.
        ArrayList<com.obsarex.scan.Document> toTag = new ArrayList<com.obsarex.scan.Document>();
        IndexListener lstnr = null;
        
        if (aopts != null) { // autotag
            // Added just before _index.updateLocation and removed just after it, so it only
            // gathers events raised while it is registered.
            lstnr = new IndexListener() {
                public void documentRemoved(String url, String locationId) {
                }

                public void documentUpdated(com.obsarex.scan.Document d) {
                    toTag.add(d);
                }

                public void documentAdded(com.obsarex.scan.Document d) {
                    toTag.add(d);
                }

                public void documentEdited(com.obsarex.scan.Document d) {
                }
            };

            _index.addIndexListener(lstnr);
        }

        // The count from the index is both reported to listeners and returned.
        int d=_index.updateLocation(l, rescan);

        fireUpdatingFinished(d);

        if (aopts != null) { // autotag
            _index.removeIndexListener(lstnr);
            // Only the collected documents are autotagged, unlike addLocation, which autotags
            // every document of the location.
            autoTag(toTag.iterator(), aopts);
        }
        
        return d;
    }

    /**
     * Sums the counts of every location; each location gets its own started/finished event pair.
     */
    public int updateLocations() {
    	int d=0;
    	
        for (Location l : getLocations()) {
            d+=updateLocation(l);
        }
        
        return d;
    }

    public int getDocumentsNumber() {
        return _index.getDocumentsNumber();
    }

    public com.obsarex.scan.Document getDocument(String uri) {
        return _index.getDocument(uri);
    }

    @Deprecated
    public Iterator<com.obsarex.scan.Document> query(Query q) {
        return _index.query(q.getLuceneQuery(), q.getLanguage());
    }

    public Iterator<com.obsarex.scan.Document> query(Property p, String val, boolean prefix) {
        return _index.query(p, val, prefix);
    }

    /**
     * Uses the language from Config.getDefaultLanguage().
     */
    public Iterator<com.obsarex.scan.Document> query(String q) {
        return _index.query(q, Config.getDefaultLanguage());
    }

    public Iterator<com.obsarex.scan.Document> query(String q, String lang) {
        return _index.query(q, lang);
    }

    public LuceneIndex getIndex() {
        return _index;
    }

    public void close() {
        // No timer updates the repository once it is closed.
        cancelUpdateTimers();
        // After the timers stop, the tagger is closed, and the locations table is written by
        // saveXML as the last step.
        _tagger.close();

        // saving repo xml.
        saveXML();
    }

    public Map<String, Number> getTags() {
        return _tagger.getTags();
    }

    public Map<String, Number> getTagGroup(String tag) {
        return _tagger.getTagGroup(tag);
    }

    /**
     * Runs the tag text as a query in the default language and gives the tag to each hit whose
     * score is strictly above the threshold. With threshold 0.5, a hit scoring 0.5 is skipped and
     * one scoring 0.6 is tagged. The count only includes hits for which addTag returned true.
     */
    public void populateTag(String tag) {
        fireTagsChangingStarted();

        // Defaults to 0, so any hit with a positive score qualifies; a non-numeric property value
        // makes Float.parseFloat throw.
        float AUTOPOPULATE_THRESHOLD = 0f;
        String apt = Config.getProperty("scan.populatetag.threshold");

        if (apt != null) {
            AUTOPOPULATE_THRESHOLD = Float.parseFloat(apt);
        }

        int count = 0;

        // execute the query..
        Iterator<com.obsarex.scan.Document> i = getIndex()
                                                    .query(tag,
                Config.getDefaultLanguage());

        while (i.hasNext()) {
            com.obsarex.scan.Document d = i.next();

            // Thanks to &&, addTag is only called for hits that pass the threshold.
            if ((d.getScore() > AUTOPOPULATE_THRESHOLD) &&
                    _tagger.addTag(d.getURI(), tag)) {
                count++;
            }
        }

        _logger.info("Tag '" + tag + "' assigned to " + count + " documents");

        fireTagsChangingFinished();
    }

    public void populateAllTags() {
        long t = System.currentTimeMillis();
        // Reset at the start, so a break request made before this call does not stop it. The flag
        // is checked between tags, so a tag already being populated runs to the end.
        CANCELLED = false;

        int tags = 0;

        for (String tag : _tagger.getTags().keySet()) {
            if (CANCELLED) {
                _logger.warning("Tags populating is cancelled by user.");
                // Cleared when it is acted on, so the next operation starts without a pending
                // break.
                CANCELLED = false;

                break;
            }

            populateTag(tag);
            ++tags;
        }

        _logger.info(tags + " tags populated [" +
            (System.currentTimeMillis() - t) + " ms]");
    }

    void autoTag(Location loc, AutoTagOptions options) {
        // Autotags every document of the location as the index lists them.
        autoTag(getDocuments(loc), options);
    }

    /**
     * Wraps the batch in a single started/finished pair. The count only includes documents for
     * which the one-document autoTag returned true, that is, those with a term vector.
     */
    public void autoTag(Iterator<com.obsarex.scan.Document> documents, AutoTagOptions options) {
        long t = System.currentTimeMillis();
        CANCELLED = false;

        fireTagsChangingStarted();

        int docsCount = 0;

        for (Iterator<com.obsarex.scan.Document> i = documents; i.hasNext();) {
            if (CANCELLED) {
                _logger.warning("Autotagging is cancelled by user.");
                CANCELLED = false;

                break;
            }

            if (autoTag(i.next(), options)) {
                ++docsCount;
            }
        }

        fireTagsChangingFinished();

        _logger.info("Autotagged " + docsCount + " documents [" +
            (System.currentTimeMillis() - t) + "ms]");
    }

    /**
     * Chooses up to getNumOfTags() terms from the document's term vector, in the map's key order.
     * With doNotCreateNew, terms that are not already tags are skipped and don't count. Example: a
     * limit of 3 and terms a, b, c, d where only b is not a tag gives a, c, d. This form fires
     * only documentTagsChanged, with no started/finished pair.
     */
    public boolean autoTag(com.obsarex.scan.Document d, AutoTagOptions options) {
        TermVector tv = getTagsTermVector(d);

        if (tv == null) {
            // no text in the document
            return false;
        }

        Iterator<String> terms = tv.getSortedTermVectorMap(false).keySet().iterator();
        Set<String> tags = new HashSet<String>();
        String tagline = "";

        // n only counts accepted terms. The loop ends at the limit or when terms run out, so a
        // short vector yields fewer tags, and a limit of 0 yields none.
        for (int n=0;
                (n < options.getNumOfTags()) && (terms.hasNext());) {
            String term = terms.next();

            if (options.isDoNotCreateNew() && !isTag(term)) {
                continue;
            }

            tags.add(term);
            tagline += term;
            ++n;
        }

        // When existing tags are not preserved, setTags replaces the document's tags with just the
        // chosen terms, which may be an empty set.
        if (options.isExistingTagsPreserved()) {

            // add existing tags
            tags.addAll(d.getTags());
        }

        _tagger.setTags(d.getURI(), tags);
        fireDocumentTagsChanged(d);

        _logger.info(d.getURI() + ": Set tags: '" + tagline + "'");

        // Returns true whenever a term vector exists, even if no term was chosen.
        return true;
    }

    public Collection<com.obsarex.scan.Document> getDocumentsForTag(String tag) {
        return _tagger.getDocumentsForTag(tag);
    }

    public Collection<com.obsarex.scan.Document> getDocumentsForTags(Collection<String> tags) {
        return _tagger.getDocumentsForTags(tags);
    }

    /**
     * List of repo listeners
     */
    Vector<RepositoryListener> listeners = new Vector<RepositoryListener>();

    public void addRepositoryListener(RepositoryListener listener) {
        listeners.add(listener);
    }

    public void removeRepositoryListener(RepositoryListener listener) {
        listeners.remove(listener);
    }

    /**
     * Gets repo listeners
     * @return - array of listeners
     */
    public RepositoryListener[] getRepositoryListeners() {
        // toArray returns a new array, so callers cannot change the Vector through it.
        return listeners.toArray(new RepositoryListener[] {
            });
    }

    void fireUpdatingStarted() {
        // A for-each over a Vector uses a fail-fast iterator, so a listener that adds or removes
        // listeners inside its callback causes a ConcurrentModificationException.
        for (RepositoryListener rl : listeners) {
            rl.updatingStarted();
        }
    }

    void fireUpdatingFinished(int docs) {
        for (RepositoryListener rl : listeners) {
            rl.updatingFinished(docs);
        }
    }

    void fireAddingStarted() {
        for (RepositoryListener rl : listeners) {
            rl.addingStarted();
        }
    }

    void fireAddingFinished(int docs) {
        for (RepositoryListener rl : listeners) {
            rl.addingFinished(docs);
        }
    }

    void fireTagsChangingStarted() {
        for (RepositoryListener rl : listeners) {
            rl.tagsChangingStarted();
        }
    }

    void fireTagsChangingFinished() {
        for (RepositoryListener rl : listeners) {
            rl.tagsChangingFinished();
        }
    }

    /**
     * List of document listeners
     */
    Vector<DocumentListener> dlisteners = new Vector<DocumentListener>();

    public void addDocumentListener(DocumentListener listener) {
        dlisteners.add(listener);
    }

    public void removeDocumentListener(DocumentListener listener) {
        dlisteners.remove(listener);
    }

    public DocumentListener[] getDocumentListeners() {
        return dlisteners.toArray(new DocumentListener[] {
            });
    }

    void fireDocumentAdded(com.obsarex.scan.Document d) {
        for (DocumentListener dl : dlisteners) {
            dl.documentAdded(d);
        }
    }

    void fireDocumentUpdated(com.obsarex.scan.Document d) {
        for (DocumentListener dl : dlisteners) {
            dl.documentUpdated(d);
        }
    }

    void fireDocumentEdited(com.obsarex.scan.Document d) {
        for (DocumentListener dl : dlisteners) {
            dl.documentEdited(d);
        }
    }

    void fireDocumentTagsChanged(com.obsarex.scan.Document d) {
        for (DocumentListener dl : dlisteners) {
            dl.documentTagsChanged(d);
        }
    }

    /**
     * l can be null when the removed id had no entry in the locations table.
     */
    void fireDocumentRemoved(String uri, Location l) {
        for (DocumentListener dl : dlisteners) {
            dl.documentRemoved(uri, l);
        }
    }

    public void deleteTag(String tag) {
        fireTagsChangingStarted();

        // The documents are gathered before the tag is deleted, since afterwards they can no
        // longer be found by the tag; each one then gets a change event.
        List<com.obsarex.scan.Document> docs = _tagger.getDocumentsForTag(tag);

        _tagger.deleteTag(tag);

        for (com.obsarex.scan.Document d : docs) {
            fireDocumentTagsChanged(d);
        }

        fireTagsChangingFinished();
    }

    public Iterator<com.obsarex.scan.Document> getDocuments(Location l) {
        return getIndex().getDocuments(l);
    }

    public Iterator<Map.Entry<Object, Integer>> getTerms(Property p) {
        return getIndex().getTerms(p);
    }

    /**
     * In minutes; 0 means auto-update is off.
     */
    public int getAutoUpdateInterval() {
        return autoUpdInterval;
    }

    /**
     * Always cancels the current global timer first. A value of 0 returns early and leaves the
     * queue handler running. Per java.util.Timer, a negative value gives a negative delay and
     * period, and schedule throws IllegalArgumentException.
     */
    public void setAutoUpdateInterval(int minutes) {
        autoUpdInterval = minutes;

        if (autoUpdateTimer != null) {
            autoUpdateTimer.cancel();
        }

        if (minutes == 0) {
            _logger.info("Autoupdate is off");
            return;
        }

        autoUpdateTimer = new Timer(true); //reset timer
        // Delay and period are equal, e.g. 10 minutes gives a first run after 600000 ms and one
        // every 600000 ms after that.
        autoUpdateTimer.schedule(new AutoUpdateTimerTask(), minutes * 60000L,
            minutes * 60000L);

        // Started only if it is not running; it keeps running if auto-update is later turned off.
        if (updateQueueHandlerTimer == null) {
            initUpdateQueueHandler();
        }

        _logger.info("Autoupdate interval set to " + minutes + " min");
    }

    public Logger getLogger() {
        return _logger;
    }

    /**
     * Re-registers a changed location: purging without saving and then initializing with save
     * means one file write, and any pending queue entry is dropped. The timer is rebuilt from the
     * current custom interval.
     */
    public void updateLocationInfo(Location l) {
        purgeLocation(l, false);
        initLocation(l, true);
        initLocationTimer(l);
    }

    /**
     * Single-document tag changes follow one pattern: started event, tagger change, a
     * documentTagsChanged event for the document, finished event.
     */
    public void addTag(com.obsarex.scan.Document d, String tag) {
        fireTagsChangingStarted();
        _tagger.addTag(d.getURI(), tag);
        fireDocumentTagsChanged(d);
        fireTagsChangingFinished();
    }

    public void deleteTag(com.obsarex.scan.Document d, String tag) {
        fireTagsChangingStarted();
        _tagger.deleteTag(d.getURI(), tag);
        fireDocumentTagsChanged(d);
        fireTagsChangingFinished();
    }

    public Set<String> getTags(com.obsarex.scan.Document d) {
        return _tagger.getTags(d.getURI());
    }

    public boolean isTag(String s) {
        return _tagger.isTag(s);
    }

    public void setTags(com.obsarex.scan.Document d, Collection<String> tags) {
        fireTagsChangingStarted();
        _tagger.setTags(d.getURI(), tags);
        fireDocumentTagsChanged(d);
        fireTagsChangingFinished();
    }

    /**
     * Gives every document the same tag set, with one started/finished pair around the batch and
     * one change event per document.
     */
    public void setTags(Collection<com.obsarex.scan.Document> docs,
        Collection<String> tags) {
        fireTagsChangingStarted();

        for (com.obsarex.scan.Document doc : docs) {
            _tagger.setTags(doc.getURI(), tags);
            fireDocumentTagsChanged(doc);
        }

        fireTagsChangingFinished();
    }

    public void addTags(com.obsarex.scan.Document d, Collection<String> tags) {
        fireTagsChangingStarted();
        _tagger.addTags(d.getURI(), tags);
        fireDocumentTagsChanged(d);
        fireTagsChangingFinished();
    }

    public void addTags(Collection<com.obsarex.scan.Document> docs,
        Collection<String> tags) {
        fireTagsChangingStarted();

        for (com.obsarex.scan.Document doc : docs) {
            _tagger.addTags(doc.getURI(), tags);
            fireDocumentTagsChanged(doc);
        }

        fireTagsChangingFinished();
    }

    /**
     * Breaks current operation (indexing, updating, autopopulating..)
     */
    public void breakCurrentOperation() {
        // The index is told to break its own work, and the flag stops the populateAllTags and
        // autoTag loops between items. Each of those loops clears the flag when it starts.
        _index.breakCurrentOperation();
        CANCELLED = true;
    }

    /**
     * Cancel flag used to break heavy operations (index, populateall)
     */
    boolean CANCELLED = false;

    public TermVector getGroupTermVector(com.obsarex.scan.Document[] docs) {
        return _index.getGroupTermVector(docs);
    }

    public TermVector getTagsTermVector(com.obsarex.scan.Document doc) {
        return _index.getTagsTermVector(doc);
    }

    public Iterator<com.obsarex.scan.Document> getDocumentsForDate(int year, int month,
        int day) {
        return _index.getDocumentsForDate(year, month, day);
    }

    public int getFirstYear() {
        return _index.getFirstYear();
    }

    public Iterator<com.obsarex.scan.Document> getSimilarDocuments(com.obsarex.scan.Document doc, int termsLen) {
        return _index.getSimilarDocuments(doc, termsLen);
    }

    public int checkRepository() {
        // Adds up the counts returned by the index repair and by the tagger's orphaned-tag check.
        return _index.fixIndexErrors() + _tagger.checkOrphanedTags();
    }

    public boolean checkVersion() {
        // An absent attribute reads as "" and is taken as version 1. For example, "2" gives true
        // and an absent attribute gives false; a non-numeric value makes Integer.parseInt throw.
        String attr = _root.getAttribute("version");
        int v = 1; // v.1.x doesn't have repo version attribute

        if (attr.length() == 0) {
            _logger.info("No repository version attribute found: v1 is assumed");
        } else {
            v = Integer.parseInt(attr);
        }

        return (v == VERSION);
    }

    public void upgrade() {
        // Auto-update is turned off and the custom and queue-handler timers are stopped, so that no
        // timer updates a location while every location is rescanned.
        setAutoUpdateInterval(0); // turn autoupdate off
        cancelUpdateTimers();
        long t = System.currentTimeMillis();
        Config.getLogger().log(Level.INFO, "Repository upgrading is started");

        // Cleared before the rescan, so all locations are read again without cached data.
        Cache.getInstance().clear(); // clear cache

        for (Location l : getLocations()) { // update all locations
            // rescan is true, so the index is asked to rescan each location rather than only
            // update it.
            updateLocation(l, true);
        }

        Config.getLogger()
              .log(Level.INFO,
            "Repository upgrading finished [" +
            (System.currentTimeMillis() - t) + " ms].");

        // turn auto update on
        for (Location l : getLocations()) {
            // Rebuilds each location's custom timer from its custom interval; cancelUpdateTimers
            // emptied customTimers before the rescan.
            initLocationTimer(l);
        }

        // The global interval is taken from the property again, not from its value before the
        // upgrade; if the property is absent, auto-update stays off afterwards.
        String intv = Config.getProperty("scan.update.interval");

        if (intv != null) { // set auto-update interval in case in properties
            setAutoUpdateInterval(Integer.parseInt(intv));
        }
    }

    /**
     * Reads the XML instead of the locations table, so it also reports locations dropped during
     * load. It returns each missing provider id once, since the result is a set.
     */
    public Set<String> checkLocationProviders() {
        Set<String> result = new HashSet<String>();
        NodeList nl = _root.getElementsByTagName("location");

        for (int i = 0; i < nl.getLength(); i++) {
            Element el = (Element) nl.item(i);

            String providerId = el.getAttribute("provider");

            Provider pr =
                ProvidersController.getInstance().getProvider(providerId);

            if (pr == null) { // provider removed
                Config.getLogger()
                      .warning(
                    "Provider '" + providerId +
                    "' is not found for location " + el.getAttribute("id"));
                result.add(providerId);
            }
        }

        return result;
    }
}
