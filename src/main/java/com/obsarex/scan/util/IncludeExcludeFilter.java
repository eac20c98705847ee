/*
 * URI filter that accepts a URI when it wholly matches the include pattern, or there is none, and
 * does not wholly match the exclude pattern. Both patterns are saved to and restored from a
 * Hashtable under filter.include and filter.exclude.
 */
package com.obsarex.scan.util;

import com.obsarex.scan.index.URIFilter;

import java.util.Hashtable;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class IncludeExcludeFilter implements URIFilter {
	Pattern _include = null, _exclude = null;

	public IncludeExcludeFilter(String include, String exclude) {
		setPatterns(include, exclude);
	}

	public IncludeExcludeFilter() {
	}

	/**
	 * Null or empty strings leave the existing pattern unchanged rather than clearing it; an
	 * invalid expression throws PatternSyntaxException, also out of the constructor.
	 */
	void setPatterns(String include, String exclude)
			throws PatternSyntaxException {
		if (include != null && include.length() > 0) {
			_include = Pattern.compile(include);
		}

		if (exclude != null && exclude.length() > 0) {
			_exclude = Pattern.compile(exclude);
		}
	}

	public boolean accept(String uri) {
		boolean inc = true, exc = false;

		if (_include != null) {
			inc = _include.matcher(uri).matches();
		}

		if (_exclude != null) {
			exc = _exclude.matcher(uri).matches();
		}

		return inc && !exc;
	}

	public Pattern getIncludePattern() {
		return _include;
	}

	public Pattern getExcludePattern() {
		return _exclude;
	}

	public Hashtable<String, String> getProperties() {
		Hashtable<String, String> props = new Hashtable<String, String>();
		if (_include != null)
			props.put("filter.include", _include.pattern());
		if (_exclude != null)
			props.put("filter.exclude", _exclude.pattern());
		return props;
	}

	public void setProperties(Hashtable<String, String> props) {
		String include = props.get("filter.include");
		String exclude = props.get("filter.exclude");
		setPatterns(include, exclude);
	}
}
