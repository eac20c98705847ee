/*
 * URI filter whose include pattern is the alternation of the URL patterns of all known mime types,
 * with an optional exclude pattern that alone is saved and restored through properties.
 */
package com.obsarex.scan.util;

import com.obsarex.scan.index.mimetypes.MimeType;
import com.obsarex.scan.index.mimetypes.MimeTypeController;

import java.util.Hashtable;
import java.util.regex.Pattern;

public class DefaultURLFilter extends IncludeExcludeFilter {

	// builds a regular expression joining the URL patterns of all known mime
	// types
	public static String getIncludes() {
		// With no mime types the result stays empty, which the base class treats as no include
		// pattern, so every URI not excluded passes.
		String regexp = "";

		// iterate all configured mime types
		for (MimeType mt : MimeTypeController.getInstance().getMimeTypes()) {
			if (regexp.length() == 0) {
				regexp = mt.getURLPattern().toString();
			} else {
				regexp += "|" + mt.getURLPattern().toString();
			}
		}

		return regexp;
	}

	public DefaultURLFilter() {
		super(getIncludes(), null);
	}

	public DefaultURLFilter(String exclude) {
		super(getIncludes(), exclude);
	}

	@Override
	public Hashtable<String, String> getProperties() {
		Hashtable<String, String> props = new Hashtable<String, String>();
		if (_exclude != null)
			props.put("filter.exclude", _exclude.pattern());
		return props;
	}

	/**
	 * Only a non-empty exclude replaces the current one; the include pattern is left as built from
	 * the mime types.
	 */
	public void setProperties(Hashtable<String,String> props) {
		String exclude = props.get("filter.exclude");
		
		if (exclude!=null && exclude.length()>0) _exclude = Pattern.compile(exclude);
	}	

}
