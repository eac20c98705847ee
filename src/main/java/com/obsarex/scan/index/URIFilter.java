package com.obsarex.scan.index;

import java.util.Hashtable;

/**
 * URI identifier plugin
 */
public interface URIFilter {
	/**
	 * Determines if the given URI is a valid repository item
	 * for this filter. If the URI is accepted, a parser should
	 * be able to be attached to it.
	 * @param URI The URI to be analized
	 * @return <i>true</i> if valid item, <i>false</i> otherwise
	 */
	boolean accept(String URI);
	
	/**
	 * Returns the properties associated with this filter.
	 * @return Set of properties represented as a Hashtable
	 */
	Hashtable<String, String> getProperties();
	
	/**
	 * Set the properties associated with this filter.
	 * @param ht Set of properties to associate with this filter
	 */
	void setProperties(Hashtable<String,String> ht);
	
}
