package com.obsarex.scan.providers;

import com.obsarex.scan.Location;
import com.obsarex.scan.index.Parser;
import com.obsarex.scan.index.URIFilter;
import com.obsarex.scan.index.mimetypes.MimeType;
import com.obsarex.scan.index.mimetypes.MimeTypeController;
import com.obsarex.scan.util.AutoTagOptions;
import com.obsarex.scan.util.Config;
import com.obsarex.scan.util.DefaultURLFilter;

import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

/**
 * Base for Location implementations. Identity (equals, hashCode, getLocationID) depends only on
 * getBaseURI(), so subclasses must return a stable, non-null base URI.
 */
public abstract class AbstractLocation implements Location {

	protected Provider _p = null;
	protected URIFilter _flt = new DefaultURLFilter();
	protected Date _indexed = null;
	/**
	 * Interval in minutes. 0 is the initial value.
	 */
	protected int customUpdateInt = 0; //custom update interval, minutes
	protected String _title = null;
	protected String _lang = Config.getDefaultLanguage(); 
	protected AutoTagOptions autoTagOptions = null;
	private Hashtable<String, String> _props = new Hashtable<String, String>();

	public Parser parse(String uri) throws Exception {
		MimeType mt = MimeTypeController.getInstance().findMimeType(uri);
		return parse(uri, mt);
	}

	public Parser parse(String uri, MimeType mt) throws Exception {
		// The parser comes from the mime type and is moved to this URI with nextURI before it is
		// returned.
		Parser parser = mt.getParser();
		parser.nextURI(uri);
		return parser;
	}

	/**
	 * Generates a hex String of up to 8 symbols by hashing the 
	 * value of <code>getBaseURI()</code>. Can be used for constructing IDs.
	 * @return Determined (not random) hex String derived from
	 * the base URI of a given location object
	 */
	public String getLocationID(){
		// Negative hashes give 8 hex digits, e.g. -1 gives "ffffffff". Small ones give fewer, e.g.
		// 255 gives "ff".
		return Integer.toHexString(getBaseURI().hashCode());
	}

	/**
	 * Returns the hash of the value of <code>getBaseURI()</code> 
	 */
	public int hashCode() {
		// Kept consistent with equals: both use only the base URI.
		return getBaseURI().hashCode();
	}

	/**
	 * Returns true if UIDs (String returned by getBaseURI method)  
	 * of the two Location objects are equal. 
	 * Otherwise, returns false.
	 */
	public boolean equals(Object o) {
		// Accepts any Location, not only AbstractLocation, so locations of different classes with
		// the same base URI are equal.
		return ( (o instanceof Location) && 
				(((Location)o).getBaseURI().equals(this.getBaseURI())) );
	}

	/**
	 * @return The provider related to this Location
	 */
	public Provider getProvider() {
		return _p;
	}

	/**
	 * Gets the language associated with the location
	 */
	public String getLanguage(){
		return _lang;
	}

	/**
	 * Sets the language of the location
	 */
	public void setLanguage(String lang){
		_lang = lang;
	}

	/**
	 * @return The filter implementation responsible for this location.
	 */
	public URIFilter getURIFilter() {
		return _flt;
	}

	public void setURIFilter(URIFilter flt) {
		_flt = flt;
	}

	public Hashtable<String, String> getProperties() {
		// Filter properties are merged into the stored table on every call. Keys from an earlier
		// filter are not removed, and the live table is returned.
		if (_flt != null){
			Hashtable<String, String>flt_prop = _flt.getProperties();
			for (Map.Entry<String, String> me : flt_prop.entrySet()){
				_props.put(me.getKey(), me.getValue());
			}
			_props.put("filter.class", _flt.getClass().getName());
		}
		return _props;
	}

	public void setProperties(Hashtable<String, String> props) {
		// The given table is adopted as is. Later getProperties calls write filter keys into it.
		_props = props;
		if (props.get("filter.class") != null){
			String fltclassname = props.get("filter.class");
			URIFilter filter = null;
			try {
				Class<?> fltclass = Class.forName(fltclassname);
				// The filter class needs an accessible no-argument constructor.
				filter = (URIFilter) fltclass.newInstance();
				Hashtable<String, String> fltprops = new Hashtable<String, String>();
				for (Map.Entry<String, String> me : props.entrySet()){
					// Only keys starting with "filter" reach the filter, including "filter.class"
					// itself.
					if (me.getKey().startsWith("filter"))
						fltprops.put(me.getKey(), me.getValue());
				}
				filter.setProperties(fltprops);
				setURIFilter(filter);
			} catch (Exception ex) {
				Config.getLogger().severe("Cannot instantiate URL filter!\n" + ex.getMessage());
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Returns the date the location was last indexed
	 */
	public java.util.Date getLastIndexed() {
		return _indexed;
	}
	
	/**
	 * Sets the Location's last indexing date 
	 */
	public void setLastIndexed(Date date) {
		// A copy is stored so later changes to the caller's Date do not alter it. date must not be
		// null.
		this._indexed = (java.util.Date)date.clone();
	}	
	
	public int getCustomUpdateInterval() {
		return this.customUpdateInt;
	}

	public void setCustomUpdateInterval(int minutes) {
		this.customUpdateInt = minutes;
	}
	
	public void setTitle(String title) {
		this._title = title;
	}

	public String getTitle() {
		return _title;
	}
	
	public void setAutoTagOnUpdate(AutoTagOptions options) {
		this.autoTagOptions = options;
	}
	
	public AutoTagOptions getAutoTagOnUpdate() {
		return this.autoTagOptions;
	}
	
}
