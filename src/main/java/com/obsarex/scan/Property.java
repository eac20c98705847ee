package com.obsarex.scan;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;

import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.Term;

/**
 * <p>
 * The purpose of this class is to define the properties that are associated
 * with documents.
 * </p>
 * <p>
 * Properties with type {@link Property#TYPE_TERMVECTOR} are indexed with a
 * term vector but their value is not stored.
 * </p>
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
   * Registry keyed by name; creating a second property with the same name replaces the earlier
   * entry, and every constant below registers itself at class load.
   */
  static Hashtable<String, Property> _props = new Hashtable<String, Property>();

  /**
   * Millisecond resolution yields 17-digit strings such as "20240101123045123", which sort
   * lexically in time order.
   */
  private static DateTools.Resolution DEFAULT_DATE_RESOLUTION = DateTools.Resolution.MILLISECOND;
  
  public static final int TYPE_TERMVECTOR = 0;
  public static final int TYPE_TEXT = 1;
  public static final int TYPE_DATE = 2;
  public static final int TYPE_INT = 3;

  
  public static final Property TITLE = createProperty("title", true, true, true, false);
  public static final Property DESCRIPTION = createProperty("description", true, true, true, false);
  public static final Property DATE_CREATED = createProperty("date", TYPE_DATE, true, false, false, false);
  public static final Property DATE_MODIFIED = createProperty("date_modified", TYPE_DATE, false, false, false, false);
  public static final Property URI = createProperty("uri", false, false, false, false);
  public static final Property FILE = createProperty("file", false, false, false, false);
  public static final Property PATH = createProperty("path", false, false, false, true);
  public static final Property FILESIZE = createProperty("size", TYPE_INT, false, false, false, false);
  public static final Property MIMETYPE = createProperty("_mimetype", false, false, false, true);
  public static final Property LANGUAGE = createProperty("language", false, false, false, true);
  public static final Property UID = createProperty("_uid", false, false, false, false);
  public static final Property LOCATION_ID = createProperty("_locationid", false, false, false, true);
  /**
   * Text is term-vector typed: always tokenized, never stored and never editable regardless of the
   * flags passed here.
   */
  public static final Property TEXT = createProperty("text", TYPE_TERMVECTOR, false, true, true, false);
  public static final Property TAG = createProperty("tag", true, false, false, false);
  public static final Property AUTHOR = createProperty("author", true, false, true, true);
  public static final Property NOTES = createProperty("notes", true, true, true, false);

  /**
   * @param name - property name
   * @param type - can be a TERMVECTOR, TEXT, DATE or INT
   * @param editable - if property value is editable (does not apply for TERMVECTOR)
   * @param tokenizable - if value must be tokenized to create terms
   * @param searchable - if property is searchable
   * @param itemizable - if property can be used to create a filter set from the
   * indexed values (e.g. show a list of available choices)
   * @return Property instance
   */
  public static Property createProperty(String name, int type, boolean editable, boolean tokenizable, boolean searchable, boolean itemizable) {
    Property p = new Property(name, type, editable, tokenizable, searchable, itemizable);
    _props.put(name, p);
    return p;
  }

  public static Property createProperty(String name, boolean editable, boolean tokenizable, boolean searchable, boolean itemizable) {
    return createProperty(name, TYPE_TEXT, editable, tokenizable, searchable, itemizable);
  }

  /**
   * Short form defaults to a searchable and itemizable TEXT property.
   */
  public static Property createProperty(String name, boolean editable, boolean tokenizable) {
    return createProperty(name, TYPE_TEXT, editable, tokenizable, true, true);
  }

  public static Property getPropertyByName(String name) {
    return _props.get(name);
  }

  public static Collection<Property> getAllProperties() {
    // Live view of the shared table, so later createProperty calls show up in it.
    return _props.values();
  }
  
  private Property(String name, int type, boolean editable, boolean tokenizable, boolean searchable, boolean itemizable) {
    _name = name;
    _label = makeLabel(_name);
    this._type = type;
    this._editable = editable;
    this._tokenizable = tokenizable;
    this._searchable = searchable;
    this._itemizable = itemizable;
  }
  
  private String makeLabel(String s) {
    s = s.replaceAll("_", " ");
    // Capitalizes the first letter after underscores become spaces, e.g. "date_modified" gives
    // "Date modified" and "_uid" gives " uid"; an empty name throws here.
    s = s.substring(0,1).toUpperCase() + s.substring(1);
    return s;
  }

  /**
   * Equality and hash use only the name, matching the registry key, so two instances with one name
   * are interchangeable as map keys.
   */
  public boolean equals(Object o) {
    if (o instanceof Property)
      return this.getName().equals(((Property) o).getName());
    return false;
  }

  public int hashCode() {
    return _name.hashCode();
  }
  
  public String toString() {
    return getLabel();
  }
  
  public String getName() {
    return _name;
  }

  public String getLabel() {
    return _label;
  }

  public int getType() {
    return _type;
  }

  public boolean isEditable() {
    return _editable && _type != TYPE_TERMVECTOR;
  }

  public boolean isTokenizable() {
    return _tokenizable || _type == TYPE_TERMVECTOR;
  }

  public boolean isItemizable() {
    return _itemizable;
  }

  public boolean isSearchable() {
    return _searchable;
  }

  public Field getLuceneField(Object value) {
    String s = null;
    // A date-typed property given a non-Date value falls through and is indexed by its toString
    // form.
    if (getType() == TYPE_DATE && value instanceof Date) {
      s = DateTools.dateToString((Date)value, DEFAULT_DATE_RESOLUTION);
    } else if(getType() == TYPE_TERMVECTOR) {
      return new Field(getName(), value.toString(), Field.Store.NO, Field.Index.TOKENIZED, Field.TermVector.YES);
    } else {
      s = value.toString();
    }
    // TODO: should we consider using padding for int fields?
    return new Field(getName(), s, Field.Store.YES, _tokenizable ? Field.Index.TOKENIZED : Field.Index.UN_TOKENIZED);
  }

  public Term getLuceneTerm(Object value) {
    String s = null;
    // Must format dates exactly as getLuceneField does, or lookups by term would miss stored
    // values.
    if (getType() == TYPE_DATE && value instanceof Date) {
      s = DateTools.dateToString((Date)value, DEFAULT_DATE_RESOLUTION);
    } else {
      s = value.toString();
    }
    return new Term(getName(), s);
  }

}
