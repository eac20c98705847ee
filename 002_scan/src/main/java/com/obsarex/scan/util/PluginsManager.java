/*
 * Tracks which plugins sit in the plugins directory and reads the local plugin descriptor file
 * into categories of descriptors. The singleton constructor first scans the directory into the
 * static `installed` map (id to directory) and then parses the descriptors. Installing unzips an
 * archive into the plugins directory and uninstalling renames a plugin directory with a "__"
 * prefix. Both then rescan, so the next scan skips the renamed directory. `PluginDescriptor` reads
 * the same static map and path, so `isInstalled` and `isUpgradable` always reflect the latest
 * scan.
 */
package com.obsarex.scan.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PluginsManager {
	/**
	 * Created lazily on the first getInstance call. That call also runs the directory scan and the
	 * descriptor parse.
	 */
	private static PluginsManager _instance = null;
	static String pluginsPath = Config.getProperty("scan.dir.plugins");
	
	/**
	 * Each rescan replaces this with a new map, so a map returned earlier by
	 * getInstalledPluginPaths keeps the contents it had then.
	 */
	static Map<String, File> installed = null; // id -> path map
	
	public static PluginsManager getInstance() {
		if (_instance == null)
			_instance = new PluginsManager();
		return _instance;
	}

	/**
	 * These defaults are overwritten by the root element's "remote" and "remotebase" attributes
	 * once the local descriptor file parses. Only remoteBase is handed on to the descriptors.
	 */
	String remoteDesc = "http://scan.sourceforge.net/plugindesc.xml";
	String remoteBase = "http://downloads.sourceforge.net/scan/";

	List<PluginCategory> categories = null; // list of PluginCategory objects
	
	/**
	 * A failure while reading the descriptors is logged or printed and then swallowed, which
	 * leaves categories null while installed is still filled.
	 */
	private PluginsManager() {
		updInstalled();
		
		try {
			initPluginDescriptors();
		} catch (SAXException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			Config.getLogger().log(Level.SEVERE, "Error reading plugins configuration!", ex);
			ex.printStackTrace();
		} catch (ParserConfigurationException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Only subdirectories count as plugins. Names starting with "__" (the prefix uninstallPlugin
	 * adds), "." or "~" are skipped. If two directories map to the same id, the one listed later
	 * replaces the earlier one.
	 */
	static void updInstalled() { // scan local directory to see what's installed
		installed = new HashMap<String, File>();
		File pluginsDir = new File(pluginsPath);
		
		if (pluginsDir.isDirectory()) {
			File[] pluginDirs = pluginsDir.listFiles();
			for (int i = 0; i < pluginDirs.length; i++) {
				if (pluginDirs[i].isDirectory()
						&& !pluginDirs[i].getName().startsWith("__")
						&& !pluginDirs[i].getName().startsWith(".")
						&& !pluginDirs[i].getName().startsWith("~")) {
					installed.put(getPluginId(pluginDirs[i]), pluginDirs[i]);
				}
			}
		} else {
			Config.getLogger().severe("No plugins directory found: "+pluginsDir.getAbsolutePath());
		}
	}
	
	public Map<String, File> getInstalledPluginPaths() {
		return installed;
	}
	
	public void initPluginDescriptors() throws SAXException, IOException, ParserConfigurationException {
		// The descriptor file is expected inside the plugins directory itself, named
		// plugindesc.xml.
		Document d = XMLSerializer.getInstance().readDocument(pluginsPath+"/plugindesc.xml");
		Element root = d.getDocumentElement();
		remoteDesc = root.getAttribute("remote");
		remoteBase = root.getAttribute("remotebase");
		// getElementsByTagName returns matching descendants at any depth, in document order, not
		// just direct children.
		NodeList nl = root.getElementsByTagName("category");
		categories = new ArrayList<PluginCategory>(nl.getLength());
		for (int i=0; i<nl.getLength(); i++) {
			categories.add(new PluginCategory((Element)nl.item(i), remoteBase));
		}
	}
	
	public List<PluginCategory> getCategories() {
		return categories;
	}
	
	/**
	 * Cuts the directory name at the first hyphen that is followed by a digit. For example,
	 * "viewer-1.2" gives "viewer" and "my-tool-2.0" gives "my-tool". A name with no such hyphen is
	 * returned whole.
	 */
	static String getPluginId(File dir) {
		String s = dir.getName();
		return s.split("-\\d")[0];
	}
	
	public void installPlugin(ZipFile zf) throws IOException {
		unzip(new File(pluginsPath), zf);
		updInstalled();
	}
	
	static void unzip(File dir, ZipFile zf) throws IOException {
		try {
			Enumeration entries = zf.entries();

			while (entries.hasMoreElements()) {
				ZipEntry entry = (ZipEntry)entries.nextElement();

				// skip entries that would end up outside the target directory
				File target = new File(dir, entry.getName());
				// Both sides are canonicalised, so an entry such as "../x" resolves outside the
				// directory and is dropped. The appended separator stops a sibling like "pluginsX"
				// from passing as a prefix match for "plugins".
				if (!target.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator))
					continue;

				if (entry.isDirectory()) {
					System.out.println("Extracting directory: " + entry.getName());
					new File(dir, entry.getName()).mkdirs();
					continue;
				}

				System.out.println("Extracting file: " + entry.getName());
				// Parent directories are created here because a file entry can come before its
				// directory entry, or have none at all.
				target.getParentFile().mkdirs();
				copyInputStream(zf.getInputStream(entry),
						new BufferedOutputStream(new FileOutputStream(
								new File(dir, entry.getName()))));
			}
			// The archive is closed here, after every entry has been handled.
			zf.close();
		} catch (IOException ex) {
			// The failure is logged with the archive name and then rethrown, so installPlugin
			// skips the rescan.
			Config.getLogger().log(Level.SEVERE, "Error installing plugin: "+zf.getName(), ex);
			ex.printStackTrace();
			throw ex;
		}
    }
	
	/**
	 * Copies 1024 bytes at a time until read returns -1, then closes both streams. The caller
	 * hands over ownership of both.
	 */
	static void copyInputStream(InputStream in, OutputStream out)
			throws IOException
	{
		byte[] buffer = new byte[1024];
		int len;
		while((len = in.read(buffer)) >= 0)
			out.write(buffer, 0, len);
		in.close();
		out.close();
	}
	
	/**
	 * Files stay on disk. The directory is only renamed to "__" plus its name, which updInstalled
	 * ignores. If the rename fails, nothing is logged and the installed map is left as it was.
	 */
	public void uninstallPlugin(String pluginId) {
		File path = installed.get(pluginId);
		if (path == null) {
			Config.getLogger().severe("No plugin found: "+pluginId);
			return;
		}
		if (path.renameTo(new File(path.getParent(), "__" + path.getName()))) {
			updInstalled();
			Config.getLogger().info("Plugin uninstalled: "+pluginId+" (path: "+path+")");
		}
	}
	
	/**
	 * Wraps one category element and builds a descriptor for each nested plugin element when it is
	 * constructed, passing each the same base download address.
	 */
	public static class PluginCategory {
		Element _el;
		List<PluginDescriptor> descs = null;
		
		public PluginCategory(Element el, String base) {
			_el = el;
			NodeList nl = _el.getElementsByTagName("plugin");
			descs = new ArrayList<PluginDescriptor>(nl.getLength());
			for (int i=0; i<nl.getLength(); i++) {
				descs.add(new PluginDescriptor((Element)nl.item(i), base));
			}
		}
		
		public String getTitle() {
			return _el.getAttribute("title");
		}
		
		public String getDescription() {
			return _el.getAttribute("description");
		}
		
		public List<PluginDescriptor> getPluginDescriptors() {
			return descs;
		}
	}
	
	/**
	 * Every getter reads the attribute from the wrapped element each time it is called, so later
	 * changes to that element show through.
	 */
	public static class PluginDescriptor {
		Element _el;
		String _base;
		
		public PluginDescriptor(Element el, String base) {
			_el = el;
			_base = base;
		}
		
		public String getId() {
			return _el.getAttribute("id");
		}
		
		public String getTitle() {
			return _el.getAttribute("title");
		}

		public String getDescription() {
			return _el.getAttribute("description");
		}

		public String getWebPage() {
			return _el.getAttribute("webpage");
		}

		public String getPath() {
			return _el.getAttribute("path");
		}

		public String getVersion() {
			return _el.getAttribute("version");
		}

		public String getMinPlatformVersion() {
			return _el.getAttribute("minPlatformVersion");
		}

		public String getMaxPlatformVersion() {
			return _el.getAttribute("maxPlatformVersion");
		}
		
		/**
		 * A non-empty "remote" attribute wins. Otherwise the address is built from the base, the
		 * path and ".zip": base "B/" with path "viewer-1.2" gives "B/viewer-1.2.zip".
		 */
		public String getRemotePath() {
			if (_el.getAttribute("remote").length()>0)
				return _el.getAttribute("remote");
			return _base+getPath()+".zip";
		}
		
		/**
		 * Resolved against the plugins directory, using the descriptor's path as the directory
		 * name.
		 */
		public File getDirectory() {
			return new File(pluginsPath, getPath());
		}
		
		public boolean isInstalled() {
			return installed.containsKey(getId());
		}
		
		/**
		 * True when the plugin is installed but its directory name differs from this descriptor's
		 * path. For example, installed "viewer-1.1" against path "viewer-1.2" gives true. Any
		 * difference counts, not only a newer version.
		 */
		public boolean isUpgradable() {
			File dir = installed.get(getId());
			if (dir == null) return false;
			return (!dir.getName().equals(getPath()));
		}
	}
}
