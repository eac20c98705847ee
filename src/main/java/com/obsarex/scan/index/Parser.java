package com.obsarex.scan.index;

import com.obsarex.scan.Property;

import java.util.Hashtable;

/**
 * This interface encompasses methods used to read documents
 * from a file system.
 */
public interface Parser {
	
	/**
	 * Tells the parser to be ready to enumerate the next document.
	 * If there aren't any remaining, a RuntimeException is thrown
	 * @throws Exception 
	 */
	void nextURI(String uri) throws Exception;
	
	
	/** Returns URI of document enumerated by a call to <i>nextURI()</i> */
	String getCurrentURI();
	
	/** Return properties associated with document current enumerated. */
	Hashtable<Property, Object> getProperties();
	
	/**
	 * This flag indicates the parser to keep references to the documents returned
	 * by <i>getCurrentURI()</i>, thus increasing performance at the expense
	 * of memory usage.<br>
	 * If no value is specified, the default is to not use caching.
	 */
	void setUseCache(boolean b);
	
	/**
	 * Set a configuration parameter. If a null parameter name is supplied, it is ignored.
	 * @param name Name of parameter
	 * @param value Value of parameter
	 */
	void setParameter(String name, Object value);
	
	/**
	 * Returns a configuration parameter. If not found, a null reference is returned
	 * @param name Name of parameter
	 * @return Parameter value or null reference if not found
	 */
	Object getParameter(String name);
	
	/** Returns all parameters for this parser */
	Hashtable<String, Object> getParameters();
	
	/**
	 * Sets the MimeType identifier for this parser. This should only
	 * be used by parsers to classify themselves as Parsers for some MIME type, and 
	 * unless you know what it does, do not call this method manually.
	 */
	void setMimeTypeId(String id);
	/**
	 * Returns the MimeType identifier for this parser.
	 */
	String getMimeTypeId();
	
	
}
