/*
 * Wraps one Lucene document as a repository Document and reads and writes its metadata through
 * Property objects. On read, values are converted by property type: DateTools strings become
 * Dates, int fields are parsed, and missing fields get defaults. Writes replace the field in the
 * in-memory Lucene document and reach the index only when commit hands this object to the
 * repository's index. Tags are kept apart from the Lucene fields. They are loaded lazily from the
 * repository into _tags, and each change is applied to both that cache and the repository.
 * Identity rests on the URI field read at construction.
 */
package com.obsarex.scan.impl;

import com.obsarex.scan.Document;
import com.obsarex.scan.Location;
import com.obsarex.scan.Property;
import com.obsarex.scan.Repository;
import com.obsarex.scan.index.mimetypes.MimeType;
import com.obsarex.scan.index.mimetypes.MimeTypeController;
import com.obsarex.scan.util.TermVector;

import java.text.ParseException;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.Field;

public class DocumentImpl implements Document {
  RepositoryImpl _rep=null;
  String _uri=null;
  
  org.apache.lucene.document.Document _ldoc=null;
  
  float _score=0;
  
  /**
   * The URI is read once here. equals, hashCode and toString all depend on it, and set cannot
   * change it because URI is not editable.
   */
  public DocumentImpl(RepositoryImpl r,org.apache.lucene.document.Document ldoc,float score){
    _rep=r;
    _ldoc=ldoc;
    _score=score;
    _uri=_ldoc.get(Property.URI.getName());
  }
  
  public DocumentImpl(RepositoryImpl r,org.apache.lucene.document.Document ldoc){
    this(r, ldoc, 0);
  }
  
  protected org.apache.lucene.document.Document getLuceneDoc(){
    return _ldoc;
  }
  
  public String getURI() {
    return _uri;
  }

  /**
   * Missing values get defaults: epoch Date for dates, 0 for ints, "" otherwise. An unparsable
   * date prints the error and gives the epoch Date too.
   */
  @SuppressWarnings("deprecation")
public Object get(Property p) {
    // TAG never reads a Lucene field; its value comes from the tag set via getTagsLine.
    if(p.equals(Property.TAG))
      return getTagsLine();
    else{
      Object v=_ldoc.get(p.getName());
      if(p.getType()==Property.TYPE_DATE){
        try {
          if(v==null)
            return new Date(0);
          else
            return DateTools.stringToDate(v.toString());
        } catch (ParseException e) {
          e.printStackTrace();
          return new Date(0);
        }
      }
      else if(p.getType()==Property.TYPE_INT){
        // A stored "42" parses to 42. A non-numeric stored value makes Integer.valueOf throw
        // NumberFormatException.
        if(v==null)
          return 0;
        else 
        	return Integer.valueOf(v.toString());
      }
      // Callers such as getTitle and getMimeTypeId cast the result or call toString on it without
      // a null check, which the default here allows.
      if(v==null)
    	  return "";
      else
    	  return v;
    }
  }
  
  /**
   * Tags are joined with single spaces in the set's iteration order, so {a, b} may give "a b".
   */
  private String getTagsLine(){
    String tagline="";
    for(String tag : getTags()){
      tagline+=tag+" ";
    }
    return tagline.trim();
  }
  
  /**
   * Handles only single-valued properties.
   * Please note, this will modify only the Lucene document in memory. 
   * To save all changes you must call commit();
   */
  public void set(Property p, Object value) throws UnsupportedOperationException {
    // Splitting on single spaces means "a  b" (two spaces) yields an empty tag besides a and b,
    // and duplicate tags collapse in the set. Unlike other properties, tags go straight to the
    // repository without waiting for commit.
    if(p.equals(Property.TAG)){
      Set<String> s=new HashSet<String>();
      String[] tt=value.toString().split(" ");
      for(int i=0;i<tt.length;i++){
        s.add(tt[i]);
      }
      setTags(s);
    }
    else{
      // Removing before adding keeps the property single-valued. Term-vector properties fail
      // isEditable and are rejected here.
      if(p.isEditable()){
        _ldoc.removeFields(p.getName());
        _ldoc.add(p.getLuceneField(value));
      }
      else
        throw new UnsupportedOperationException(p.getName()+" is not editable!");
    }
  }

  /**
   * Values are the raw stored strings, not the converted objects that get returns, so a date
   * appears as its DateTools string. Fields whose names are not registered properties are skipped.
   */
  public Hashtable<Property, Object> getProperties() {
    Hashtable<Property,Object> data=new Hashtable<Property,Object>();
    for(Object f : _ldoc.getFields()){
      Property p=Property.getPropertyByName(((Field)f).name());
      if(p!=null)
        data.put(p,((Field)f).stringValue());
    }
    return data;
  }

  public String getTitle() {
    return (String)get(Property.TITLE);
  }

  public String getDescription(){
    return (String)get(Property.DESCRIPTION);
  }

  public Date getCreationDate() {
    return (Date)get(Property.DATE_CREATED);
  }
  
  public Date getModificationDate() {
    return (Date)get(Property.DATE_MODIFIED);
  }

  /**
   * A null value means the tags are not loaded yet. After the first getTags the cache is reused,
   * so tag changes made directly through the repository are not seen by this object.
   */
  Set<String> _tags=null;
  
  public Set<String> getTags() {
    if(_tags==null){
      _tags=_rep.getTags(this);
    }
    return _tags;
  }
  
  /**
   * Calling getTags first loads the cache, so the added tag is not lost when the set is fetched
   * later.
   */
  public void addTag(String tag) {
    getTags().add(tag);
    _rep.addTag(this, tag);
  }
  
  public void addTags(Set<String> tags) {
    for(String tag : tags)
      addTag(tag);
  }
  
  /**
   * The caller's set becomes the cache itself, so later changes the caller makes to it show up
   * here.
   */
  public void setTags(Set<String> tags){
    _tags=tags;
    _rep.setTags(this, _tags);
  }

  public void deleteTag(String tag) {
    getTags().remove(tag);
    _rep.deleteTag(this, tag);
  }

  public String getMimeTypeId() {
	return get(Property.MIMETYPE).toString();
  }
  
  public MimeType getMimeType(){
    return MimeTypeController.getInstance().getMimeType(getMimeTypeId());
  }

  /**
   * Documents are ordered case-insensitively by toString, which means by title, or by URI when the
   * title is empty.
   */
  public int compareTo(Object o) {
    return toString().compareToIgnoreCase(o.toString());
  }

  public boolean equals(Object o){
    return (o instanceof Document)?((Document)o).getURI().equals(_uri):false;
  }
  
  public String toString(){
    // getTitle returns "" rather than null for a missing title, so the length test is what sends
    // untitled documents to the URI.
    String title=getTitle();
    if(title!=null && title.length()>0)
      return title;
    else
      return _uri;
  }

  public int hashCode() {
    return _uri.hashCode();
  }

@Override
public void setTitle(String title) {
	set(Property.TITLE,title);
}


@Override
public void setDescription(String text) {
	set(Property.DESCRIPTION,text);	
}


@Override
public void setCreationDate(Date date) {
	set(Property.DATE_CREATED,date);
}


@Override
public void commit() {
	// Until this call, set and the setters change only _ldoc in memory.
	_rep.getIndex().updateDocument(this);
}


@Override
public TermVector getTermVector() {
	return _rep.getIndex().getTermVector(this);
}

@Override
public float getScore() {
	return _score;
}

@Override
public Location getLocation() {
	// A missing LOCATION_ID field gives "" as the ID passed to the repository.
	return _rep.getLocation(get(Property.LOCATION_ID).toString());
}

@Override
public Repository getRepository() {
	return _rep;
}

}
