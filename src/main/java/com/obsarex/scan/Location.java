/*
 * Describes a source of documents to index: its ID, language and title, the URIs it holds, and how
 * each URI is parsed, optionally with a given MIME type. It also holds the URI filter and
 * provider. Indexing bookkeeping is kept here as well: the last indexing time, a per-location
 * update interval in minutes, and auto-tag options used on update.
 */
package com.obsarex.scan;

import com.obsarex.scan.index.Parser;
import com.obsarex.scan.index.URIFilter;
import com.obsarex.scan.index.mimetypes.MimeType;
import com.obsarex.scan.providers.Provider;
import com.obsarex.scan.util.AutoTagOptions;

import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

public interface Location {
  /**
   * DocumentImpl.getLocation resolves a document's location by passing its LOCATION_ID field value
   * to the repository.
   */
  public String getLocationID();
  public String getLanguage();
  public void setLanguage(String language);
  public String getTitle();
  public void setTitle(String txt);
  public Iterator<String> documentURIs();
  public Parser parse(String uri) throws Exception;
  public Parser parse(String uri,MimeType mt) throws Exception;
  public String getDocumentVersion(String uri);
  public String getBaseURI();
  public void setBaseURI(String uri) throws Exception;
  public boolean exists(String uri);
  public URIFilter getURIFilter();
  public void setURIFilter(URIFilter uf);
  public Hashtable<String,String> getProperties();
  public void setProperties(Hashtable<String,String> p);
  public Provider getProvider();
  public Date getLastIndexed();
  public void setLastIndexed(Date d);
  public void setCustomUpdateInterval(int minutes);
  public int getCustomUpdateInterval();
  public void setAutoTagOnUpdate(AutoTagOptions ato);
  public AutoTagOptions getAutoTagOnUpdate();
}
