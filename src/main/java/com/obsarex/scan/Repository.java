package com.obsarex.scan;

import com.obsarex.scan.query.Query;
import com.obsarex.scan.util.AutoTagOptions;
import com.obsarex.scan.util.DocumentListener;
import com.obsarex.scan.util.RepositoryListener;
import com.obsarex.scan.util.TermVector;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * <p>
 * Defines the public interface that all implementations of a SCAN Repository should 
 * follow.
 * </p>
 */
public interface Repository {

  /**
   * Initializes repository and sets it up for use.
   */
  public abstract void init();

  /**
   * @param uri
   * @return document associated with this uri or null if no document is found
   */
  public abstract Document getDocument(String uri);

  public abstract Iterator<Document> getDocuments(Location loc);

  public abstract int getDocumentsNumber();

  /**
   * Each entry pairs an indexed value of the property with an integer count.
   */
  public abstract Iterator<Map.Entry<Object, Integer>> getTerms(Property p);

  /**
   * @param loc -
   * @return locationId of location added or -1 for negative
   */
  public abstract int addLocation(Location loc);

  public abstract Location getLocation(String locationId);

  public abstract Collection<Location> getLocations();

  /**
   * @param location
   * @return int
   */
  public abstract int removeLocation(Location location);

  /**
   * @param loc
   * @return int -1 if location already updated, 1 if updated successfully, 0 if error
   */
  public abstract int updateLocation(Location loc);
  /**
   * With rescan set, every document of the location is parsed again; the single-argument form's
   * return codes apply here too.
   */
  public abstract int updateLocation(Location loc, boolean rescan);

  public abstract void updateLocationInfo(Location loc);

  /**
   * @return int -1 if location already updated, 1 if updated successfully, 0 if error
   */
  public abstract int updateLocations();

  /**
   * Set the auto update interval
   * 
   * @param interval in minutes
   */
  public abstract void setAutoUpdateInterval(int interval);

  /**
   * Get the current auto update interval
   * 
   * @return interval in minutes
   */
  public abstract int getAutoUpdateInterval();

  public abstract void addTag(Document doc, String tag);

  public abstract void addTags(Document doc, Collection<String> tags);

  public abstract void addTags(Collection<Document> docs, Collection<String> tags);

  /**
   * The iterator form returns nothing, while the single-document form reports a boolean result per
   * document.
   */
  public abstract void autoTag(Iterator<Document> itdocs, AutoTagOptions atoptions);

  public abstract boolean autoTag(Document doc, AutoTagOptions atoptions);

  public abstract void deleteTag(Document doc, String tag);

  public abstract void deleteTag(String tag);

  public abstract Collection<Document> getDocumentsForTag(String tag);

  /**
   * Takes several tags at once; whether documents must carry all or any of them is set by the
   * implementation.
   */
  public abstract Collection<Document> getDocumentsForTags(Collection<String> tags);

  /**
   * @return all tags used sorted by tag name
   */
  public abstract Map<String, Number> getTags();

  /**
   * @param doc -
   * @return tags assigned to document or empty set if no tags are set
   */
  public abstract Set<String> getTags(Document doc);

  /**
   * Returns tag names mapped to numbers for the group related to the given tag, in the same shape
   * as getTags.
   */
  public abstract Map<String, Number> getTagGroup(String tag);

  public abstract boolean isTag(String tag);

  public abstract void populateTag(String tagname);

  public abstract void populateAllTags();

  public abstract void setTags(Collection<Document> documents, Collection<String> tags);

  /**
   * Set the tags on the specified document. Any previous tags assigned to the
   * document are overwritten.
   * 
   * @param doc -
   * @param tags -
   */
  public abstract void setTags(Document doc, Collection<String> tags);

  /**
   * Runs a query on the repository and returns matching documents.
   * 
   * @param q -
   * @return Iterator of documents or null if there are no matches
   */
  @Deprecated
  public abstract Iterator<Document> query(Query q);

  /**
   * Matches the string as one term of the single given property, or with prefix set, every term
   * that starts with it.
   */
  public abstract Iterator<Document> query(Property p, String q, boolean prefix);

  /**
   * Parses the query string and dispatches the query to the appropriate fields.
   * 
   * @param q query string
   */
  public abstract Iterator<Document> query(String q);

  /**
   * Parses the query string with the analyzer of the given language, unlike query(String), which
   * takes the default language.
   */
  public abstract Iterator<Document> query(String q, String lang);

  /**
   * Month and day numbering follow the implementation; callers should use the same convention as
   * getFirstYear's year values.
   */
  public abstract Iterator<Document> getDocumentsForDate(int year, int month, int day);

  public abstract int getFirstYear();

  /**
   * Given a document, it will return a number of similar documents
   * 
   * @param doc
   * @param termsLen number of the document's terms that the similarity query is made of
   * @return an iterator of similar documents or null if no similar documents
   * are found
   */
  public abstract Iterator<Document> getSimilarDocuments(Document doc, int termsLen);

  /**
   * This method will take a group of documents and build a term vector analysis.
   * 
   * @param docs
   */
  public abstract TermVector getGroupTermVector(Document[] docs);

  /**
   * This method will take a document's tags and build a term vector
   * analysis.
   * 
   * @param doc
   */
  public abstract TermVector getTagsTermVector(Document doc);

  public abstract void addRepositoryListener(RepositoryListener l);

  /**
   * Returns an array so callers can walk listeners while others are added or removed.
   */
  public abstract RepositoryListener[] getRepositoryListeners();

  public abstract void removeRepositoryListener(RepositoryListener l);

  public abstract void addDocumentListener(DocumentListener l);

  public abstract DocumentListener[] getDocumentListeners();

  public abstract void removeDocumentListener(DocumentListener l);

  public abstract Logger getLogger();

  /**
   * Use this method to break any ongoing process in the repository
   */
  public abstract void breakCurrentOperation();

  /**
   * Returns an integer status whose meaning is defined by the implementation.
   */
  public abstract int checkRepository();

  /**
   * After close the repository should not be used until init is called again.
   */
  public abstract void close();

}
