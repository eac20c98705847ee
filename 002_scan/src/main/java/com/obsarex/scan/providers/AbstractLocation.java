/*
 * Gives Location implementations shared behaviour: identity and ID come from the subclass's base
 * URI, and parsing finds the MIME type for a URI and returns that type's parser already pointed at
 * the URI. Settings live in a string property table. The URI filter is saved into that table as
 * its prefixed properties plus its class name, and setProperties rebuilds the filter from them by
 * reflection.
 */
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
import java.util.Iterator;
import java.util.Map;

public abstract class AbstractLocation implements Location
{
	protected Provider _p = null;
	protected URIFilter _flt = new DefaultURLFilter();
	protected Date _indexed = null;
	protected int customUpdateInt = 0;
	protected String _title = null;
	protected String _lang = Config.getDefaultLanguage();
	protected AutoTagOptions autoTagOptions = null;
	private Hashtable<String, String> _props =  new Hashtable<String, String>();

	public Parser parse(String uri) throws Exception
	{
		MimeType mt = MimeTypeController.getInstance().findMimeType(uri);
		return parse(uri, mt);
	}

	public Parser parse(String uri, MimeType mt) throws Exception
	{
		Parser parser = mt.getParser();
		parser.nextURI(uri);
		return parser;
	}

	public String getLocationID()
	{
		// The ID is the base URI's hash code in lowercase hex, e.g. a hash of 255 gives "ff" and
		// -1 gives "ffffffff", so locations with the same base URI share an ID.
		return Integer.toHexString(getBaseURI().hashCode());
	}

	public int hashCode()
	{
		return getBaseURI().hashCode();
	}

	public boolean equals(Object o)
	{
		// Any Location with an equal base URI counts as equal, whatever its class, which keeps
		// this consistent with hashCode.
		return (o instanceof Location && ((Location)o).getBaseURI().equals(getBaseURI()));
	}

	public Provider getProvider()
	{
		return _p;
	}

	public String getLanguage()
	{
		return _lang;
	}

	public void setLanguage(String lang)
	{
		_lang = lang;
	}

	public URIFilter getURIFilter()
	{
		return _flt;
	}
	
	public void setURIFilter(URIFilter flt)
	{
		_flt = flt;
	}

	/**
	 * Returns the location's properties storage. The URIFilter's properties are
	 * stored with the "filter." prefix, along with the filter's class name
	 * under "filter.class".
	 * @return The Properties storage for this location
	 */
	public Hashtable<String, String> getProperties()
	{
		if (_flt != null)
		{
			Hashtable<String, String> flt_prop = _flt.getProperties();
			Iterator<Map.Entry<String, String>> iterator =
				flt_prop.entrySet().iterator();
			while (iterator.hasNext())
			{
				Map.Entry<String, String> me = iterator.next();
				// Filter keys are copied in with the prefix, e.g. a filter key "mask" becomes
				// "filter.mask"; the returned table is the location's own storage, not a copy.
				_props.put("filter." + me.getKey(), me.getValue());
			}
			_props.put("filter.class", _flt.getClass().getName());
		}
		return _props;
	}

	public void setProperties(Hashtable<String, String> props)
	{
		this._props = props;
		if (props.get("filter.class") != null)
		{
			String fltclassname = props.get("filter.class");
			URIFilter filter = null;
			try
			{
				Class<?> fltclass = Class.forName(fltclassname);
				filter = (URIFilter)fltclass.newInstance();
				Hashtable<String, String> fltprops = new Hashtable<String, String>();
				Iterator<Map.Entry<String, String>> iterator =
					props.entrySet().iterator();
				while (iterator.hasNext())
				{
					Map.Entry<String, String> me = iterator.next();
					// Every key starting with "filter", including "filter.class", is passed to the
					// new filter with its prefix unchanged.
					if (me.getKey().startsWith("filter"))
					{
						fltprops.put(me.getKey(), me.getValue());
					}
				}
				filter.setProperties(fltprops);
				this.setURIFilter(filter);
			}
			catch (ClassNotFoundException e)
			{
				// On any of these three failures the trace is printed and the previous filter is
				// kept, while the new properties stay stored.
				e.printStackTrace();
			}
			catch (InstantiationException e)
			{
				e.printStackTrace();
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}
		}
	}

	public Date getLastIndexed()
	{
		return _indexed;
	}

	public void setLastIndexed(Date date)
	{
		// A copy is stored so later changes to the caller's Date don't alter it; a null date
		// throws NullPointerException.
		_indexed = (Date)date.clone();
	}

	/**
	 * Gets the custom update interval in minutes.
	 */
	public int getCustomUpdateInterval()
	{
		return customUpdateInt;
	}

	/**
	 * Sets the custom update interval in minutes.
	 */
	public void setCustomUpdateInterval(int minutes)
	{
		customUpdateInt = minutes;
	}

	public void setTitle(String title)
	{
		_title = title;
	}

	public String getTitle()
	{
		return _title;
	}

	public void setAutoTagOnUpdate(AutoTagOptions options)
	{
		autoTagOptions = options;
	}

	public AutoTagOptions getAutoTagOnUpdate()
	{
		return autoTagOptions;
	}
}
