package com.obsarex.scan.export.rdf;

import com.obsarex.scan.Document;
import com.obsarex.scan.Property;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Map;

/**
 * This object is used to output RDF data for a collection of documents. It can
 * either be used from a script (e.g. bean shell) or in some other way by other
 * SCAN tools and components. One can either get back a string or use a written
 * stream to write the RDF output. It implements the singleton pattern for
 * easier usage.
 */
public class RDFXMLSerializer {

  static RDFXMLSerializer _instance = null;

  /**
   * Lazy creation without synchronization: concurrent first calls may create separate instances,
   * each with its own mapper.
   */
  public static RDFXMLSerializer getInstance() {
    if (_instance == null)
      _instance = new RDFXMLSerializer();
    return _instance;
  }

  RDFPropertyMapper mapper = null;

  private RDFXMLSerializer() {
    mapper = new RDFPropertyMapper();
  }

  /**
   * Outputs the RDF data for the specified document array in UTF-8 format on
   * the specified output stream.
   * 
   * @param docs
   * @param out
   * @throws IOException
   */
  public void write(Document[] docs, OutputStream out) throws IOException {
    // The whole document is built in memory before writing; the XML header declares UTF-8,
    // matching these bytes.
    out.write(getRDF(docs).toString().getBytes("UTF-8"));
  }

  /**
   * @param docs -
   * @return StringBuilder
   */
  StringBuilder getRDF(Document[] docs) {
    StringBuilder sb = new StringBuilder(getRDFHeader());
    for (Document d : docs) {
      sb.append("\n\n");
      sb.append(getRDFDescription(d));
    }
    sb.append(getRDFFooter());
    return sb;
  }

  /**
   * @param doc
   * @return StringBuilder
   */
  StringBuilder getRDFDescription(Document doc) {
    StringBuilder sb = new StringBuilder("<rdf:Description rdf:about=\"");
    // String.valueOf turns a null URI into the text "null" instead of throwing.
    sb.append(escapeXml(String.valueOf(doc.getURI())));
    sb.append("\">");
    Hashtable<Property, Object> props = doc.getProperties();
    if (doc.get(Property.TAG).toString().length() > 0) props.put(Property.TAG, doc.get(Property.TAG));
    for (Map.Entry<Property, Object> me : props.entrySet()) {
      Property p = me.getKey();
      String rdfp = mapper.getPropertyMapping(p);

      // Properties without a mapping, or mapped to null, are left out.
      if (rdfp == null)
        continue;

      sb.append("\n\t<");
      sb.append(rdfp);
      sb.append('>');
      // formatValue is applied before escaping so tag commas and date text are escaped along with
      // ordinary values.
      sb.append(escapeXml(mapper.formatValue(p, me.getValue())));
      sb.append("</");
      sb.append(rdfp);
      sb.append('>');
    }
    sb.append("\n</rdf:Description>");
    return sb;
  }

  /**
   * Escapes the characters that are special in XML text and attribute values.
   */
  static String escapeXml(String s) {
    if (s == null)
      return null;
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  /**
   * @return StringBuilder
   */
  StringBuilder getRDFHeader() {
    // The rdf prefix is always declared here; registering "rdf" in the mapper too would declare it
    // twice.
    StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rdf:RDF\n\txmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"");
    for (Map.Entry<String, String> me : mapper.getNamespaces().entrySet()) {
      sb.append("\n\txmlns:");
      sb.append(me.getKey());
      sb.append("=\"");
      // Namespace URIs are written unescaped, so they must not contain quotes or ampersands.
      sb.append(me.getValue());
      sb.append('"');
    }
    sb.append(">\n");
    return sb;
  }

  StringBuilder getRDFFooter() {
    return new StringBuilder("\n</rdf:RDF>");
  }

  public RDFPropertyMapper getRDFPropertyMapper() {
    return mapper;
  }

}
