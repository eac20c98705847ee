package com.obsarex.scan.ui.plugins;

import com.obsarex.scan.util.Config;

import java.util.Collections;
import java.util.Vector;
import java.util.logging.Level;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * Singleton class responsible for creating and associating WebScanner Plugin
 * instances
 * 
 * <p>Configuration of this controller looks like:
 * 
 * <pre>
 * &lt;scannerConfig&gt;
 * 	..
 * 	&lt;plugin class="org.mycompany.plugin.ActualPluginClassName" weight="33"/&gt;
 * &lt;/scannerConfig&gt;
 * </pre>
 * 
 * If <code>weight</code> attribute is found, it will be applied to the plugin
 * (see {@link AppPlugin#getWeight()}). Plugin classes are loaded with the
 * context class loader of the current thread.
 * 
 */
public class PluginsController {

	static PluginsController _instance = null;

	/**
	 * Singleton access function
	 * 
	 * @return instance of {@link PluginsController}
	 */
	public static PluginsController getInstance() {
		// Created lazily on first call without any locking.
		if (_instance == null)
			_instance = new PluginsController();
		return _instance;
	}

	/**
	 * Plugins collection
	 */
	Vector<AppPlugin> plugins = new Vector<AppPlugin>();

	/**
	 * Creates new instance of PluginsController class and initializes all
	 * plugins specified in <code>config.xml</code>.
	 */
	protected PluginsController() {
		// get configured plugin elements
		for (Element el : Config.getConfigurationElements("plugin")) {
			// Elements whose class attribute is missing or empty are logged by validateAttr and skipped.
			String clsname = validateAttr(el.getAttributeNode("class"));
			if (clsname == null)
				continue;
			try {
				// create instance
				Class<?> cls = Thread.currentThread().getContextClassLoader()
						.loadClass(clsname);
				// Requires an accessible no-argument constructor. The cast throws
				// ClassCastException if the class does not implement AppPlugin.
				AppPlugin p = (AppPlugin) cls.newInstance();

				// set weight, if there is any
				String wa = el.getAttribute("weight");
				double w = 0;
				if (wa.length() > 0) {
					try {
						w = Double.parseDouble(wa);
					} catch (NumberFormatException nfe) {
						Config.getLogger()
								.warning(
										"Plugin 'weight' attribute must be valid double number!");
						nfe.printStackTrace();
					}
				}
				p.setWeight(w);

				// Only plugins that got through construction and the cast are added. Each failure
				// below skips just that one element.
				plugins.add(p);
				Config.getLogger().info(
						"Plugin (class=" + clsname + ") loaded succesfully");
			} catch (ClassNotFoundException e) {
				Config.getLogger().log(Level.SEVERE,
						"Plugin initialization error: Class not found: "
								+ clsname);
				e.printStackTrace();
			} catch (InstantiationException e) {
				Config.getLogger().log(
						Level.SEVERE,
						"Plugin initialization error: Cannot instantiate: "
								+ clsname);
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				Config.getLogger()
						.log(Level.SEVERE,
								"Plugin initialization error: Illegal access: "
										+ clsname);
				e.printStackTrace();
			} catch (ClassCastException e) {
				Config.getLogger().log(Level.SEVERE,
						"Plugin initialization error: " + clsname
								+ " is not valid " + AppPlugin.class.getName()
								+ " instance!");
				e.printStackTrace();
			}
		}
		// Collections.sort is stable, so plugins with equal weight keep their configuration order.
		Collections.sort(plugins);
	}

	 
	/**
	 * Returns list of initialized plugins.
	 * @return non-<code>null</code> list of plugins
	 * 
	 */
	public Vector<AppPlugin> getPlugins() {
		return plugins;
	}

	/**
	 * Validates whether given XML attribute is correct (IOW it is present and the
	 * value is not <code>empty</code>) Outputs error in case there is
	 * problem with the attribute.
	 * 
	 * @param attr
	 *            {@link Attr} which should be checked, <code>null</code> when the
	 *            element has no <code>class</code> attribute
	 * @return The value of <code>attr</code> if it is ok, <code>null</code>
	 *         otherwise
	 */
	private String validateAttr(Attr attr) {
		// An empty value counts as missing. The error is logged at SEVERE, so it shows in the
		// warning log.
		if (attr != null && attr.getValue().length() > 0)
			return attr.getValue();
		else {
			Config.getLogger().log(
					Level.SEVERE,
					"Parser configuration error: '" + (attr != null ? attr.getName() : "class")
							+ "' attribute " + "is mandatory for 'plugin' "
							+ "element");
			return null;
		}
	}

}
