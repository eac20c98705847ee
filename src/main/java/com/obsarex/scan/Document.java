/*
 * Declares the metadata view of one indexed document: accessors for common fields, generic get and
 * set keyed by Property, tag management, and links back to its repository and location.
 * DocumentImpl keeps set changes in memory until commit. Documents are Comparable to any object.
 */
package com.obsarex.scan;

import com.obsarex.scan.index.mimetypes.MimeType;
import com.obsarex.scan.util.TermVector;

import java.util.Date;
import java.util.Hashtable;
import java.util.Set;

/**
 * Document represents a container for the document meta information stored in the repository.
 */
public interface Document extends Comparable<Object>{
  public String getURI();
  public Repository getRepository();
  public Location getLocation();
  public String getTitle();
  public void setTitle(String title);
  public String getDescription();
  public void setDescription(String text);
  public Date getCreationDate();
  public void setCreationDate(Date date);
  public Date getModificationDate();
  public Object get(Property p);
  /**
   * Throws UnsupportedOperationException when the property may not be edited.
   */
  public void set(Property p,Object value) throws UnsupportedOperationException;
  public Hashtable<Property,Object> getProperties();
  public Set<String> getTags();
  public void setTags(Set<String> tags);
  public void addTag(String tag);
  public void addTags(Set<String> tags);
  public void deleteTag(String tag);
  public void commit();
  public String getMimeTypeId();
  public MimeType getMimeType();
  public TermVector getTermVector();
  public float getScore();
}
