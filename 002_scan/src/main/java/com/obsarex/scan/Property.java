/*
 * Defines the metadata fields a document can carry and turns their values into Lucene fields and
 * search terms. Each constant below is built through createProperty, which also records it in a
 * shared registry keyed by name. getPropertyByName and getAllProperties can therefore find every
 * property created so far, including ones created later at run time. A property combines a type
 * code with flags for editing, tokenizing, searching and itemizing. getLuceneField and
 * getLuceneTerm use the type to decide how a value is written, and both render dates with
 * DateTools at millisecond resolution.
 */
package com.obsarex.scan;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;

import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.Term;

/**
 * Property describes a metadata field used for storing information on documents.
 */
public class Property implements Serializable {

  private static final long serialVersionUID = -5196406380176672400L;
  
  String _name = null;
  int _type = 0;
  String _label = null;
  boolean _editable = true;
  boolean _tokenizable = true;
  boolean _searchable = true;
  boolean _itemizable = true;

  /**
   * This map must be declared before the constants below. Static fields initialise in textual
   * order, so declared later it would still be null when createProperty runs for TITLE.
   */
  static Hashtable<String,Property> _props = new Hashtable<String,Property>();
  /**
   * getLuceneField and getLuceneTerm share this resolution, so a Date in a query term renders to
   * the same string as the stored field.
   */
  private static DateTools.Resolution DEFAULT_DATE_RESOLUTION = DateTools.Resolution.MILLISECOND;
  /**
   * These are the type codes for _type. A TYPE_TERMVECTOR property is never editable and always
   * tokenizable, whatever flags it was given, because isEditable and isTokenizable override them.
   */
  public final static int TYPE_TERMVECTOR = 0;
  public final static int TYPE_TEXT = 1;
  public final static int TYPE_DATE = 2;
  public final static int TYPE_INT = 3;
  /**
   * The five-argument createProperty takes editable, tokenizable, searchable and itemizable in
   * that order and uses the text type. For example, AUTHOR is editable, not tokenized, searchable
   * and itemizable.
   */
  public final static Property TITLE = createProperty("title",true,true,true,false);
  public final static Property DESCRIPTION = createProperty("description",true,true,true,false);
  public final static Property DATE_CREATED = createProperty("date",TYPE_DATE,true,false,false,false);
  public final static Property DATE_MODIFIED = createProperty("date_modified",TYPE_DATE,false,false,false,false);
  public final static Property URI = createProperty("uri",false,false,false,false);
  public final static Property FILE = createProperty("file",false,false,false,false);
  public final static Property PATH = createProperty("path",false,false,false,true);
  public final static Property FILESIZE = createProperty("size",TYPE_INT,false,false,false,false);
  public final static Property MIMETYPE = createProperty("_mimetype", false, false ,false,true);
  public final static Property LANGUAGE = createProperty("language", false, false ,false,true);
  public final static Property UID = createProperty("_uid",false,false,false,false);
  public final static Property LOCATION_ID = createProperty("_locationid", false, false, false, true);
  public final static Property TEXT = createProperty("text",TYPE_TERMVECTOR,false,true,true,false);
  public final static Property TAG = createProperty("tag",true,false,false,false);
  public final static Property AUTHOR = createProperty("author",true,false,true,true);

  /**
   * The registry is keyed by name, so creating a property with a name already in use replaces the
   * registry entry. Existing references keep the older object, and equals and hashCode still treat
   * the two as the same property.
   */
  public static Property createProperty(String name,int type,boolean editable,boolean tokenizable,boolean searchable,boolean itemizable){
	  Property p= new Property(name,type,editable,tokenizable,searchable,itemizable);
	  _props.put(name, p);
	  return p;
  }
  
  public static Property createProperty(String name,boolean editable,boolean tokenizable,boolean searchable,boolean itemizable){
	  return createProperty(name,Property.TYPE_TEXT, editable, tokenizable, searchable, itemizable);
  }
  
  /**
   * The short form gives a text property that is searchable and itemizable.
   */
  public static Property createProperty(String name,boolean editable,boolean tokenizable){
	  return createProperty(name,Property.TYPE_TEXT, editable, tokenizable, true, true);
  }
  

  /**
   * Unknown names return null, and DocumentImpl.getProperties relies on this to skip Lucene fields
   * that are not registered properties.
   */
  public static Property getPropertyByName(String name){
    return _props.get(name);
  }
  
  /**
   * This is the Hashtable's live values view, so properties created afterwards show up in it.
   */
  public static Collection<Property> getAllProperties(){
    return _props.values();
  }

  private Property(String name,int type,boolean editable,boolean tokenizable,boolean searchable,boolean itemizable) {
    _name=name;
    _label=makeLabel(_name);
    _type=type;
    _editable=editable;
    _tokenizable=tokenizable;
    _searchable=searchable;
    _itemizable=itemizable;
  }
  
  /**
   * Underscores become spaces and the first character is upper-cased, so "date_modified" becomes
   * "Date modified" and "_uid" becomes " uid" with the space left in front. An empty name makes
   * substring throw.
   */
  private String makeLabel(String s){
    s=s.replaceAll("_", " ");
    s=s.substring(0, 1).toUpperCase()+s.substring(1);
    return s;
  }

  /**
   * Equality and hashCode both use only the name, so two properties with the same name are
   * interchangeable as Hashtable keys.
   */
  public boolean equals(Object o){
    if(o instanceof Property)return getName().equals(((Property)o).getName());
    else return false;
  }
  
  public int hashCode(){
    return _name.hashCode();
  }
  
  public String toString(){
    return getLabel();
  }
  
  public String getName(){
    return _name;
  }
  
  public String getLabel(){
    return _label;
  }

  public int getType(){
    return _type;
  }

  public boolean isEditable(){
    return _editable && _type != TYPE_TERMVECTOR;
  }
  
  public boolean isTokenizable(){
    return _tokenizable || _type == TYPE_TERMVECTOR;
  }

  public boolean isItemizable(){
    return _itemizable;
  }

  public boolean isSearchable(){
    return _searchable;
  }

  /**
   * Only a value that is a Date is converted with DateTools; anything else, including a date
   * already in string form, is used through toString. Term-vector properties are indexed tokenized
   * with term vectors but not stored, so their text cannot be read back from the document. Other
   * properties are stored, and tokenized according to _tokenizable.
   */
  public Field getLuceneField(Object value){
    String s=null;
    if(getType()==TYPE_DATE && value instanceof Date)
    	s=DateTools.dateToString((Date)value, DEFAULT_DATE_RESOLUTION);
    else if(getType()==TYPE_TERMVECTOR){
    	return new Field(getName(), value.toString(),Field.Store.NO,Field.Index.TOKENIZED,Field.TermVector.YES);
    }
    else
      s=value.toString();
    return new Field(getName(),s,Field.Store.YES , _tokenizable ? Field.Index.TOKENIZED : Field.Index.UN_TOKENIZED);	  
  }
  
  /**
   * The term is built from the raw value, without analysis, so a tokenized field only matches if
   * the value equals a single indexed token.
   */
  public Term getLuceneTerm(Object value){
    String s=null;
    if(getType()==TYPE_DATE && value instanceof Date)
    	s=DateTools.dateToString((Date)value, DEFAULT_DATE_RESOLUTION);
    else
      s= value.toString();
    return new Term(getName(), s);
  }
  
}
