/*
 * Keeps track of which plugins are on disk and which the descriptor catalog offers, and installs,
 * uninstalls and refreshes them. Building the single instance first scans the plugins directory
 * into the static installed map, keyed by the id taken from each folder name. It then loads the
 * local plugindesc.xml into categories and a flat map of descriptors. Updating downloads the
 * remote catalog, swaps it in and rebuilds both; installing unzips into the plugins directory and
 * rescans. The static pluginsPath and installed fields are shared with PluginDescriptor, whose
 * isInstalled and isUpgradable read the latest scan.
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

/**
 *
 *         Plugins Manager
 */
public class PluginsManager {

    /**
     * Created on the first getInstance call, so that call also performs the directory scan and the
     * catalog read.
     */
    private static PluginsManager _instance = null;
    static String pluginsPath;
    /**
     * Plugin id to plugin directory; updInstalled replaces the whole map rather than editing it,
     * and it stays null until the first scan.
     */
    static Map<String, File> installed;

    static {
        pluginsPath = Config.getProperty("scan.dir.plugins");
        installed = null;
    }

    public static PluginsManager getInstance() {
        if (_instance == null) {
            _instance = new PluginsManager();
        }
        return _instance;
    }
    String remoteDesc;
    String remoteBase;
    List<PluginCategory> categories;
    Map<String, PluginDescriptor> descriptors;

    private PluginsManager() {
        // Defaults only; initPluginDescriptors overwrites both from the catalog's root attributes,
        // so they survive only if reading the catalog fails.
        remoteDesc = "http://plugins.example/plugindesc.xml";
        remoteBase = "http://downloads.example/plugins/";
        this.categories = null;
        this.descriptors = null;

        // The scan runs before the catalog is read. If reading throws, the exception is logged or
        // printed, and categories and descriptors stay null.
        updInstalled();

        try {
            this.initPluginDescriptors();

        } catch (SAXException ex) {
            ex.printStackTrace();

        } catch (IOException ex) {
            Config.getLogger().log(Level.SEVERE, "Error reading plugins configuration!", ex);
            ex.printStackTrace();

        } catch (ParserConfigurationException ex) {
            ex.printStackTrace();
        }
    }

    static void updInstalled() {
        installed = new HashMap<String, File>();

        File pluginsDir = new File(pluginsPath);
        if (pluginsDir.isDirectory()) {
            File[] pluginDirs = pluginsDir.listFiles();
            for (int i = 0; i < pluginDirs.length; i++) {
                // Folders starting with "__" are skipped; uninstallPlugin renames folders with
                // that prefix, which hides them without deleting them. If two folders give the
                // same id, whichever listFiles returns later wins.
                if (pluginDirs[i].isDirectory() && !pluginDirs[i].getName().startsWith("__") && !pluginDirs[i].getName().startsWith(".") && !pluginDirs[i].getName().startsWith("~")) {
                    installed.put(getPluginId(pluginDirs[i]), pluginDirs[i]);
                }
            }
        } else {
            // Without a plugins directory the map stays empty, so every descriptor reports not
            // installed.
            Config.getLogger().severe("No plugins directory found: " + pluginsDir.getAbsolutePath());
        }
    }

    public Map<String, File> getInstalledPluginPaths() {
        return installed;
    }

    public PluginDescriptor getPluginDescriptor(String pluginId) {
        return descriptors.get(pluginId);
    }

    /**
     * Each category element becomes a PluginCategory that carries remoteBase. Its descriptors are
     * flattened into one map keyed by id, and on a duplicate id the later descriptor replaces the
     * earlier one.
     */
    public void initPluginDescriptors() throws SAXException, IOException, ParserConfigurationException {
        Document d = XMLSerializer.getInstance().readDocument(pluginsPath + "/plugindesc.xml");
        Element root = d.getDocumentElement();
        this.remoteDesc = root.getAttribute("remote");
        this.remoteBase = root.getAttribute("remotebase");

        NodeList nl = root.getElementsByTagName("category");
        this.categories = new ArrayList<PluginCategory>(nl.getLength());
        this.descriptors = new HashMap<String, PluginDescriptor>();

        for (int i = 0; i < nl.getLength(); i++) {
            PluginCategory cat = new PluginCategory((Element) nl.item(i), this.remoteBase);
            this.categories.add(cat);
            for (PluginDescriptor pd : cat.getPluginDescriptors()) {
                this.descriptors.put(pd.getId(), pd);
            }
        }
    }

	public void updatePluginDescriptors()
		throws SAXException, IOException, ParserConfigurationException
	{
		Config.getLogger().info("Read plugin descriptors from "+remoteDesc+" ...");
		URL url = new URL(remoteDesc);
		URLConnection connection = url.openConnection();
        connection.connect();
        // This is -1 when the server sends no Content-Length.
        long length = connection.getContentLength();
        
		// The download goes to a temporary name so a partial read never replaces the current
		// catalog.
		File f = new File(pluginsPath, "__plugindesc.xml");
		BufferedInputStream bis = new BufferedInputStream(connection.getInputStream());
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f));
		long read = 0;
		int b;
		// Without a Content-Length (length -1) the descriptor is read to the end of the stream.
		while((length<0 || read<length) && (b = bis.read()) >= 0) {
			bos.write(b);
			read++;
		}
		bis.close();
		bos.close();
		
		// An empty download leaves everything untouched. Otherwise the old backup is removed, the
		// current catalog becomes the "~" backup, and only then is the download moved into place.
		// If moving the current catalog fails, the download stays under its temporary name and the
		// rescan reads the old catalog.
		if (read > 0) {
			new File(pluginsPath, "~plugindesc.xml").delete();
			if (new File(pluginsPath, "plugindesc.xml").renameTo(
				new File(pluginsPath, "~plugindesc.xml")))
			{
				f.renameTo(new File(pluginsPath, "plugindesc.xml"));
				new File(pluginsPath, "__plugindesc.xml").delete();
			}
			updInstalled();
			initPluginDescriptors();
			Config.getLogger().info("Plugin descriptors updated");
		}
	}

    public List<PluginCategory> getCategories() {
        return this.categories;
    }

    /**
     * Cuts the name at the first hyphen followed by a digit. For example, "ocr-1.2" gives "ocr",
     * "my-tool-2.0" gives "my-tool", and a name without such a hyphen is returned whole.
     */
    static String getPluginId(File dir) {
        String s = dir.getName();
        return s.split("-\\d")[0];
    }

    public void installPlugin(ZipFile zf) throws IOException {
        // Archive entries are extracted relative to the plugins directory, so the archive's top
        // folder becomes the plugin folder. The rescan makes the new plugin visible to
        // isInstalled.
        unzip(new File(pluginsPath), zf);
        updInstalled();
    }

    static void unzip(File dir, ZipFile zf) throws IOException {
        try {
            // The trailing separator stops a sibling such as "plugins2" from passing the prefix
            // test below. An entry like "../x" resolves outside the directory and is skipped.
            String dirPath = dir.getCanonicalPath() + File.separator;
            Enumeration entries = zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                // skip entries that would be written outside the target directory
                if (!new File(dir, entry.getName()).getCanonicalPath().startsWith(dirPath)) {
                    Config.getLogger().warning("Skipping entry outside plugins directory: " + entry.getName());
                    continue;
                }
                if (entry.isDirectory()) {
                    System.out.println("Extracting directory: " + entry.getName());
                    (new File(dir, entry.getName())).mkdirs();
                } else {
                    System.out.println("Extracting file: " + entry.getName());
                    // Parent folders are created because an archive may list a file before its
                    // directory entry, or have no directory entries at all.
                    new File(dir, entry.getName()).getParentFile().mkdirs();
                    copyInputStream(zf.getInputStream(entry),
                            new BufferedOutputStream(new FileOutputStream(new File(dir, entry.getName()))));
                }
            }

            zf.close();

        } catch (IOException ex) {
            Config.getLogger().log(Level.SEVERE, "Error installing plugin: " + zf.getName(), ex);
            ex.printStackTrace();
            // The error is logged and then rethrown, so the caller still sees the failure and no
            // rescan happens.
            throw ex;
        }
    }

    static void copyInputStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int len;

        // Copies in 1024-byte chunks until read returns -1, then closes both streams.
        while ((len = in.read(buffer)) >= 0) {
            out.write(buffer, 0, len);
        }

        in.close();
        out.close();
    }

    public void uninstallPlugin(String pluginId) {
        File path = installed.get(pluginId);
        if (path == null) {
            Config.getLogger().severe("No plugin found: " + pluginId);
            return;
        }

        // Renaming rather than deleting keeps the files on disk while the "__" prefix hides them
        // from the next scan. If the rename fails, nothing is logged and the map stays as it was.
        if (path.renameTo(new File(path.getParent(), "__" + path.getName()))) {
            updInstalled();
            Config.getLogger().info("Plugin uninstalled: " + pluginId + " (path: " + path + ")");
        }

    }

    /**
     * The descriptor list is built once at construction, while the title and description are read
     * from the element on each call.
     */
    public static class PluginCategory {

        Element _el;
        List<PluginDescriptor> descs = null;

        public PluginCategory(Element el, String base) {
            _el = el;
            NodeList nl = _el.getElementsByTagName("plugin");
            descs = new ArrayList<PluginDescriptor>(nl.getLength());
            for (int i = 0; i < nl.getLength(); i++) {
                descs.add(new PluginDescriptor((Element) nl.item(i), base));
            }

        }

        public String getTitle() {
            return _el.getAttribute("title");
        }

        public String getDescription() {
            return _el.getAttribute("description");
        }

        public List<PluginDescriptor> getPluginDescriptors() {
            return this.descs;
        }
    }

    /**
     * Every getter reads its attribute from the wrapped element on each call. The base is kept
     * only to build the download path.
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
         * An explicit remote attribute wins. Otherwise the path is joined to the base, so a base
         * ending in "/plugins/" with path "ocr-1.2" gives ".../plugins/ocr-1.2.zip".
         */
        public String getRemotePath() {
            if (_el.getAttribute("remote").length() > 0) {
                return _el.getAttribute("remote");
            }
            return _base + getPath() + ".zip";
        }

        public File getDirectory() {
            return new File(pluginsPath, getPath());
        }

        public boolean isInstalled() {
            return installed.containsKey(getId());
        }

        /**
         * Any difference between the installed folder name and the catalog path counts, not only a
         * newer version. For example, installed "ocr-1.1" with path "ocr-1.2" gives true, and a
         * plugin that is not installed gives false.
         */
        public boolean isUpgradable() {
            File dir = installed.get(getId());

            if (dir == null) {
                return false;
            } else {
                return !dir.getName().equals(getPath());
            }
        }
    }
}
