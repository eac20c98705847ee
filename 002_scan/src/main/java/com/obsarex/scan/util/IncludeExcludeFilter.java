package com.obsarex.scan.util;

import com.obsarex.scan.index.URIFilter;

import java.util.Hashtable;
import java.util.regex.Pattern;

/**
 * Filters URLs using both include and exclude values. URL is accepted if it satisfies include criteria and does not satisfy exclude criteria. Patterns should be based on {@link java.util.regex.Pattern} 
 */
public class IncludeExcludeFilter implements URIFilter {

	Pattern _include = null;
	Pattern _exclude = null;	

	public IncludeExcludeFilter(String include, String exclude) {		
		if (include != null && include.length()>0) _include = Pattern.compile(include);
		if (exclude != null && exclude.length()>0) _exclude = Pattern.compile(exclude);
	}
	
	public IncludeExcludeFilter() {		
	}
	
	/**
	 * Patterns must match the whole URI. A null pattern means accept all for include and reject
	 * none for exclude.
	 */
	public boolean accept(String uri) {
		boolean inc = true;
		boolean exc = false;
		
		if (_include != null) {
			inc = _include.matcher(uri).matches();
		}
		
		if (_exclude != null) {
			exc = _exclude.matcher(uri).matches();
		}
		
		return inc && !exc;
	}

	/**
	 * 
	 * @return pattern for inclusion
	 */
	public Pattern getIncludePattern() {
		return _include;
	}
	
	/**
	 * 
	 * @return pattern for exclusion
	 */
	public Pattern getExcludePattern() {
		return _exclude;
	}
	
	public Hashtable<String,String> getProperties() {
		Hashtable<String,String> props = new Hashtable<String,String>();
		if (_include!=null) props.put("filter.include", _include.pattern());
		if (_exclude!=null) props.put("filter.exclude", _exclude.pattern());
		return props;
	}
	
	public void setProperties(Hashtable<String,String> props) {		
		String include = props.get("filter.include");
		String exclude = props.get("filter.exclude");
		
		// Empty or absent values leave the current patterns unchanged rather than clearing them.
		if (include!=null && include.length()>0) _include = Pattern.compile(include);
		if (exclude!=null && exclude.length()>0) _exclude = Pattern.compile(exclude);
	}
}
