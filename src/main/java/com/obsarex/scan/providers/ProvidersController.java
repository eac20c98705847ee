/*
 * Keeps a single registry of providers, built on first use. It loads each class named in the
 * configuration's provider elements and files the instance under the provider's own ID.
 */
package com.obsarex.scan.providers;

import com.obsarex.scan.util.Config;

import java.util.Collection;
import java.util.Hashtable;
import java.util.logging.Level;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

public class ProvidersController
{
	static ProvidersController _instance = null;

	public static ProvidersController getInstance()
	{
		if (_instance == null)
		{
			_instance = new ProvidersController();
		}
		return _instance;
	}

	Hashtable<String, Provider> providers = new Hashtable<String, Provider>();

	protected ProvidersController()
	{
		for (Element el : Config.getConfigurationElements("provider"))
		{
			String clsname = validateAttr(el.getAttributeNode("class"));
			if (clsname == null)
			{
				// Elements with a missing or empty class attribute are skipped; validateAttr has
				// already logged them.
				continue;
			}
			try
			{
				// Classes load through the current thread's context class loader, and a later
				// provider with the same ID replaces an earlier one.
				Class<?> cls = Thread.currentThread().getContextClassLoader().loadClass(clsname);
				Provider p = (Provider)cls.newInstance();
				providers.put(p.getId(), p);
				Config.getLogger().info("Provider (class=" + clsname + ") loaded succesfully");
			}
			catch (ClassNotFoundException e)
			{
				// A failing class is logged and skipped, so the remaining providers still load.
				Config.getLogger().log(Level.SEVERE, "Provider initialization error: Class not found: " + clsname);
				e.printStackTrace();
			}
			catch (InstantiationException e)
			{
				Config.getLogger().log(Level.SEVERE, "Provider initialization error: Cannot instantiate: " + clsname);
				e.printStackTrace();
			}
			catch (IllegalAccessException e)
			{
				Config.getLogger().log(Level.SEVERE, "Provider  initialization error: Illegal access: " + clsname);
				e.printStackTrace();
			}
		}
	}

	public Provider getProvider(String id)
	{
		return providers.get(id);
	}

	public Collection<Provider> getProviders()
	{
		// The returned collection is a live view of the registry table.
		return providers.values();
	}

	private String validateAttr(Attr attr)
	{
		if (attr == null)
		{
			Config.getLogger().log(Level.SEVERE,
					   "Parser configuration error: mandatory attribute missing for 'provider' element");
			return null;
		}
		if (attr.getValue().length() > 0)
		{
			return attr.getValue();
		}
		Config.getLogger().log(Level.SEVERE, 
					   "Parser configuration error: '" + attr.getName() + "' attribute is mandatory for 'provider' element");
		return null;
	}
}
