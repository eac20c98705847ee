/*
 * Loads and holds the program's configuration in static state, set up once when the class is first
 * used. The static block reads scan.conf from the user directory on top of built-in defaults, then
 * builds the logger from those properties, then parses every XML file in the main conf directory
 * and in each plugin's conf directory into DOM documents. Properties must load first, since
 * logging levels, the log path and both directories are read through getProperty. Lookups try a
 * system property first, then scan.conf or setProperty values, then defaults.
 */
package com.obsarex.scan.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Config {

	private static final String DEFAULT_CONFIG_PATH = "conf/";

	private static final String DEFAULT_PLUGINS_PATH = "plugins/";

	/**
	 * Shared logger handed out by getLogger; initLogger detaches it from parent handlers and
	 * attaches its own.
	 */
	private static Logger _logger = Logger.getLogger("com.obsarex.scan");

	private static Set<Document> confDocs = new HashSet<Document>();

	// default values
	static Properties DEFAULT_PROPERTIES = new DefaultProperties();

	// user-defined properties
	static Properties _props = new Properties(DEFAULT_PROPERTIES);
	static File _propsfile = null;

	static {
		// Runs after the field initializers above, since static initialization follows textual
		// order, so DEFAULT_PROPERTIES and _props already exist here.
		long t = System.currentTimeMillis();
		initProperties();
		initLogger();
		initConfig();
		_logger.config("Configuration done ["
				+ (System.currentTimeMillis() - t) + "ms]");
	}

	/**
	 * Fallback values backing _props; both language keys default to the JVM locale's language, and
	 * paths under the user directory come from getUserDirectory.
	 */
	static class DefaultProperties extends Properties {
		private static final long serialVersionUID = 4162141975736042359L;

		DefaultProperties() {
			// language-related properties
			setProperty("scan.language.fallback", Locale.getDefault()
					.getLanguage());
			setProperty("scan.language.default", Locale.getDefault()
					.getLanguage());

			// directory-related configs
			setProperty("scan.dir.conf", DEFAULT_CONFIG_PATH);
			setProperty("scan.dir.plugins", DEFAULT_PLUGINS_PATH);
			setProperty("scan.dir.repository", Config.getUserDirectory()
					+ File.separator + "repository");

			// analyzer properties
			setProperty("scan.analyzer.stemming", "true");
			setProperty("scan.analyzer.stopfilter", "true");

			// repository analyzer
			setProperty("scan.update.interval", "0");
			setProperty("scan.update.onstart", "false");

			// auto-tagging properties
			setProperty("scan.autotag.similarity.querylength", "10");
			setProperty("scan.autotag.similarity.threshold", "0.1");
			setProperty("scan.autotag.tagboost", "1.0");
			setProperty("scan.populatetag.threshold", "0.5");

			// logging properties
			setProperty("scan.logging.console.level", "INFO");
			setProperty("scan.logging.console.showtime", "false");
			setProperty("scan.logging.file.level", "OFF");
			setProperty("scan.logging.file.showtime", "true");
			setProperty("scan.logging.file.path", Config.getUserDirectory()
					+ File.separator + "scan.log");
		}
	}

	private static void initProperties() {
		_propsfile = new File(getUserDirectory() + "/scan.conf");
		if (!loadPropertiesFromFile(_propsfile)) {
			_logger.config("Property file " + _propsfile.getPath()
					+ " is not found.");
		}
	}

	/**
	 * Merges entries from a file in the Properties XML format into _props, overwriting keys
	 * already present. Returns false when the file cannot be read, and false after logging a
	 * warning when reading or parsing fails.
	 */
	public static boolean loadPropertiesFromFile(File f) {
		if (f.canRead()) {
			try {
				_props.loadFromXML(new FileInputStream(f));
				return true;
			} catch (Exception ex) {
				_logger.log(Level.WARNING,
						"Error reading configuration file: " + f.getPath(), ex);
				ex.printStackTrace();
				return false;
			}
		}

		return false;
	}

	/**
	 * A plugin is any subdirectory of the plugins directory whose name does not start with two
	 * underscores and that has its own conf subdirectory, so plugins/__old/conf is skipped. A file
	 * that fails to parse is logged and skipped while the rest still load.
	 */
	private static void initConfig() {
		String confPath = getProperty("scan.dir.conf");
		String pluginsPath = getProperty("scan.dir.plugins");

		// A set, so the same directory is scanned once; iteration order is not defined, so no load
		// order between directories can be relied on.
		Set<File> confDirs = new HashSet<File>();

		File mainConfDir = new File(confPath);
		if (!mainConfDir.isDirectory()) {
			_logger.severe(mainConfDir.getAbsolutePath()
					+ " configuration directory is not found!");
		} else {
			confDirs.add(mainConfDir);
		}

		File pluginsDir = new File(pluginsPath);
		if (pluginsDir.isDirectory()) {
			File[] pluginDirs = pluginsDir.listFiles();
			for (int i = 0; i < pluginDirs.length; i++) {
				if (pluginDirs[i].isDirectory()
						&& !pluginDirs[i].getName().startsWith("__")) {
					File pluginConfDir = new File(pluginDirs[i], "conf/");
					if (pluginConfDir.isDirectory()) {
						confDirs.add(pluginConfDir);
					}
				}
			}
		} else {
			_logger.severe("No plugins directory found: "
					+ pluginsDir.getAbsolutePath());
		}

		for (File dir : confDirs) {
			String[] files = dir.list(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.endsWith(".xml");
				}
			});

			for (int i = 0; i < files.length; i++) {
				File f = new File(dir, files[i]);
				try {
					Document d = XMLSerializer.getInstance().readDocument(f);
					confDocs.add(d);
					_logger.config("Configuration file loaded: " + f.getPath());
				} catch (Exception e) {
					_logger.severe("Cannot load the configuration file: "
							+ f.getName());
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Formats one line per record: an optional short date with medium time, then level and raw
	 * message, e.g. " [INFO] Logger initialized" without the date, plus the throwable's toString
	 * on its own line when present.
	 */
	static class LogFormatter extends Formatter {

		DateFormat df = null;

		public LogFormatter(boolean showdate) {
			if (showdate) {
				df = DateFormat.getDateTimeInstance(DateFormat.SHORT,
						DateFormat.MEDIUM);
			}
		}

		@Override
		public String format(LogRecord record) {
			String s = "";
			if (df != null)
				s = df.format(new Date(record.getMillis()));
			s += " [" + record.getLevel().getName() + "] "
					+ record.getMessage();

			if (record.getThrown() != null)
				s += "\nThrown: " + record.getThrown() + "\n";
			return s + "\n";
		}
	}

	/**
	 * The logger passes every level and its handlers do the filtering. Level.parse accepts level
	 * names or integers and throws IllegalArgumentException on anything else, which here would
	 * fail the class's static initialization.
	 */
	private static void initLogger() {
		_logger.setUseParentHandlers(false);
		_logger.setLevel(Level.ALL);

		// console logging
		final Level consLevel = Level.parse(getProperty("scan.logging.console.level"));
		if (!consLevel.equals(Level.OFF)) {
			LogFormatter consoleFormatter = new LogFormatter(getProperty(
					"scan.logging.console.showtime")
					.equalsIgnoreCase(Boolean.TRUE.toString()));
			// Records at or above consLevel go to standard output; SEVERE ones are also echoed,
			// message and throwable only, to standard error.
			Handler h = new Handler() {
				public void publish(LogRecord record) {
					if (record.getLevel().intValue() < consLevel.intValue()) {
						return;
					}
					System.out.print(consoleFormatter.format(record));

					if (record.getLevel().equals(Level.SEVERE)) {
						System.err.println(record.getMessage());
						if (record.getThrown() != null)
							System.err.println(record.getThrown());
					}
				}

				public void flush() {
					System.out.flush();
					System.err.flush();
				}

				public void close() throws SecurityException {
					flush();
				}
			};

			_logger.addHandler(h);
		}
		_logger.config("Console logging level is set to " + consLevel);

		// file logging
		Level fileLevel = Level
				.parse(getProperty("scan.logging.file.level"));
		// Compared by intValue, so any value parsing to OFF's level disables file logging.
		if (fileLevel.intValue() != Level.OFF.intValue()) {
			LogFormatter fileFormatter = new LogFormatter(getProperty(
					"scan.logging.file.showtime").equalsIgnoreCase(
					Boolean.TRUE.toString()));
			FileHandler fh = null;

			try {
				// Appends to an existing log file. If the handler cannot be created, the error
				// goes to the console handler when one is installed and startup continues without
				// file logging.
				fh = new FileHandler(
						getProperty("scan.logging.file.path"), true);
				fh.setLevel(fileLevel);
				fh.setFormatter(fileFormatter);

				_logger.addHandler(fh);

				_logger.config("File logging level is set to " + fileLevel);
				_logger.config("Logging to file: "
						+ Config.getProperty("scan.logging.file.path"));
			} catch (Exception ex) {
				_logger.severe("Cannot initialize log file: "
						+ Config.getProperty("scan.logging.file.path"));
				ex.printStackTrace();
			}

		}

		_logger.info("Logger initialized");
	}

	public static Logger getLogger() {
		return _logger;
	}

	public static String getDefaultRepositoryPath() {
		return getProperty("scan.dir.repository");
	}

	/**
	 * The scan.user.home system property, when set, replaces user.home as the base; either way
	 * ".scan" is appended, e.g. base /opt/x gives /opt/x/.scan on a slash-separated system.
	 */
	public static String getUserDirectory() {
		String home = System.getProperty("scan.user.home");
		return (home == null ? System.getProperty("user.home") : home)
				+ File.separator + ".scan";
	}

	/**
	 * Gathers every element with the given tag name, at any depth, from all loaded documents;
	 * returns an empty set when none match.
	 */
	public static Set<Element> getConfigurationElements(String name) {
		Set<Element> s = new HashSet<Element>();
		Iterator<Document> i = confDocs.iterator();
		while (i.hasNext()) {
			Document d = i.next();
			NodeList nl = d.getElementsByTagName(name);
			for (int j = 0; j < nl.getLength(); j++) {
				s.add((Element) nl.item(j));
			}
		}
		return s;
	}

	public static String getDefaultLanguage() {
		return getProperty("scan.language.default");
	}

	public static void setDefaultLanguage(String lang) {
		setProperty("scan.language.default", lang);
	}

	public static String getFallBackLanguage() {
		return getProperty("scan.language.fallback");
	}

	public static void setFallBackLanguage(String lang) {
		setProperty("scan.language.fallback", lang);
	}

	/**
	 * A system property of the same name always wins, so setProperty cannot override a value
	 * passed with -D; otherwise _props answers, falling back to DEFAULT_PROPERTIES.
	 */
	public static String getProperty(String name) {
		String v = System.getProperty(name);
		if (v == null) {
			return _props.getProperty(name);
		}

		return v;
	}

	public static void setProperty(String name, String value) {
		_props.setProperty(name, value);
	}

	public static Properties getProperties() {
		return _props;
	}

	public static File getPropertiesFile() {
		return _propsfile;
	}

	public static Properties getPropertyDefaults() {
		return DEFAULT_PROPERTIES;
	}

}
