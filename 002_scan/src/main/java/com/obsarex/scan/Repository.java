/*
 * Declares what a document repository offers: reading documents, managing the locations they are
 * indexed from, tagging, querying by text, Query object or date, and term-vector analysis. It also
 * covers listener registration, interrupting work, checking and closing. DocumentImpl calls back
 * into it to load and change a document's tags and to resolve its location from the stored
 * location ID.
 */
package com.obsarex.scan;

import com.obsarex.scan.query.Query;
import com.obsarex.scan.util.AutoTagOptions;
import com.obsarex.scan.util.RepositoryListener;
import com.obsarex.scan.util.TermVector;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public interface Repository {
  public Document getDocument(String uri);
  public Iterator<Document> getDocuments(Location loc);
  public int getDocumentsNumber();
  public int addLocation(Location loc);
  public Location getLocation(String locationID);
  public Collection<Location> getLocations();
  public int removeLocation(Location loc);
  public int updateLocation(Location loc);
  public void updateLocationInfo(Location loc);
  public int updateLocations();
  /**
   * The interval is counted in minutes, matching setAutoUpdateInterval.
   */
  public int getAutoUpdateInterval();
  public void setAutoUpdateInterval(int minutes);
  public void addTag(Document doc,String tag);
  public void autoTag(Iterator<Document> dit, AutoTagOptions ato);
  public boolean autoTag(Document doc,AutoTagOptions ato);
  public void deleteTag(Document doc,String tag);
  public void deleteTag(String tag);
  public Collection<Document> getDocumentsForTag(String tg);
  public Collection<Document> getDocumentsForTags(Collection<String> tags);
  public Map<String,Number> getTags();
  public Set<String> getTags(Document doc);
  public Map<String,Number> getTagGroup(String tag);
  public boolean isTag(String tag);
  public void populateTag(String tag);
  public void populateAllTags();
  public void setTags(Collection<Document> dd,Collection<String> tags);
  /**
   * DocumentImpl.setTags calls this after replacing its cached tag set. DocumentImpl.addTag and
   * deleteTag call the single-tag methods after updating that cache.
   */
  public void setTags(Document doc,Collection<String> tags);
  public Iterator<Document> query(String query);
  public Iterator<Document> query(String query, String lang);
  public Iterator<Document> query(Query query);
  public Iterator<Document> getDocumentsForDate(int year,int month, int day);
  public int getFirstYear();
  public Iterator<Document> getSimilarDocuments(Document doc,int termsLen);
  public TermVector getGroupTermVector(Document[] dd);
  public TermVector getTagsTermVector(Document d);
  public void addRepositoryListener(RepositoryListener li);
  public RepositoryListener[] getRepositoryListeners();
  public void removeRepositoryListener(RepositoryListener li);
  public Logger getLogger();
  public void breakCurrentOperation();
  public int checkRepository();
  public void close();
}
