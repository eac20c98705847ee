/*
 * A URL filter whose include pattern accepts any URL matching one of the registered mime types'
 * URL patterns, with an optional exclude pattern.
 */
package com.obsarex.scan.util;

import com.obsarex.scan.index.mimetypes.MimeType;
import com.obsarex.scan.index.mimetypes.MimeTypeController;

import java.util.Hashtable;

public class DefaultURLFilter extends IncludeExcludeFilter {
	public static String getIncludes() {
		String regexp = "";
		
		for (MimeType mt:MimeTypeController.getInstance().getMimeTypes()) {
			// Joins the patterns with "|", so patterns A and B give "A|B"; with no mime types the
			// string stays empty and every URL is included.
			if (regexp.length()==0) regexp = mt.getURLPattern().toString();
			else regexp += "|" + mt.getURLPattern().toString();
		}
		
		return regexp;
	}
	
	public DefaultURLFilter() {
		super(getIncludes(), null);
	}
	
	public DefaultURLFilter(String exclude) {
		super(getIncludes(), exclude);
	}

	public Hashtable<String,String> getProperties() {
		Hashtable<String,String> props = new Hashtable<String,String>();
		
		if (_exclude!=null) props.put("filter.exclude", _exclude.pattern());
		return props;
	}

}
