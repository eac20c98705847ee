package com.obsarex.scan.export.rdf;

import com.obsarex.scan.Property;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * This class provides mappings between scan properties and rdf qnames. To
 * personalize the mappings, clients can retrieve this object from the
 * associated rdf serializer.
 */
public class RDFPropertyMapper {

  public static final String SCAN_NS = "http://scan.sf.net/metadata/rdf/1.0";
  public static final String SCAN_PREFIX = "scan";

  public static final String DC_NS = "http://purl.org/dc/elements/1.1/";
  public static final String DC_PREFIX = "dc";

  public static final String DCTERMS_NS = "http://purl.org/dc/terms/";
  public static final String DCTERMS_PREFIX = "dcterms";

  Map<String, String> namespaces = new HashMap<String, String>();
  /**
   * Keys use Property.equals, so mappings apply to any instance with the same name; a null value
   * makes the serializer skip that property.
   */
  Map<Property, String> map = new HashMap<Property, String>();

  public RDFPropertyMapper() {
    setNamespacePrefix(SCAN_PREFIX, SCAN_NS);
    setNamespacePrefix(DC_PREFIX, DC_NS);
    setNamespacePrefix(DCTERMS_PREFIX, DCTERMS_NS);
    setPropertyMapping(Property.TITLE, "dc:title");
    setPropertyMapping(Property.DESCRIPTION, "dc:description");
    setPropertyMapping(Property.AUTHOR, "dc:creator"); // what about; contributor in dcterms?
    setPropertyMapping(Property.LANGUAGE, "dc:language");
    setPropertyMapping(Property.TAG, "dc:subject");
    setPropertyMapping(Property.DATE_CREATED, "dc:date"); // what about created in dc?
    setPropertyMapping(Property.DATE_MODIFIED, "dcterms:modified");
    setPropertyMapping(Property.MIMETYPE, "dc:format");
    setPropertyMapping(Property.NOTES, SCAN_PREFIX + ":notes");
    setPropertyMapping(Property.PATH, SCAN_PREFIX + ":path");
    setPropertyMapping(Property.FILE, SCAN_PREFIX + ":file");
    setPropertyMapping(Property.FILESIZE, SCAN_PREFIX + ":filesize");
  }

  public Map<String, String> getNamespaces() {
    return namespaces;
  }

  public void setNamespacePrefix(String prefix, String ns) {
    namespaces.put(prefix, ns);
  }

  /**
   * You can set the property to null if you do not want to include the property
   * in the RDF serialization.
   * 
   * @param p -
   * @param rdfqname - property mapping, i.e. dc:title or put null to skip the
   * property
   */
  public void setPropertyMapping(Property p, String rdfqname) {
    map.put(p, rdfqname);
  }

  public String getPropertyMapping(Property p) {
    return map.get(p);
  }

  public String formatValue(Property p, Object value) {
    if (p.equals(Property.TAG)) {
      // Tags are serialized comma-separated, e.g. "work urgent" becomes "work,urgent".
      return (value.toString()).replace(' ', ',');
    } else if (p.getType() == Property.TYPE_DATE) {
      // Assumes a date-typed value is a Date; any other type throws ClassCastException.
      return getISO8601DateFormat().format((Date) value);
    }
    return value.toString();
  }

  public static DateFormat getISO8601DateFormat() {
    // A fresh formatter each call, since SimpleDateFormat is not thread-safe. The cast relies on
    // the default locale returning a SimpleDateFormat.
    SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateTimeInstance();
    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
    sdf.applyPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    return sdf;
  }
  
}
