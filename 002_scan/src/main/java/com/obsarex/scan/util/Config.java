/*
 * Loads the scanner's settings once, when the class is first used, and serves them through static
 * methods. The static block reads the user's scan.conf over built-in defaults. It then sets up
 * console and file logging from those settings. Last, it parses every .xml file in the main conf
 * directory and in each plugin's conf directory into DOM documents. Lookups check JVM system
 * properties, then the loaded file, then the defaults, and configuration elements are pulled by
 * tag name from the parsed documents.
 */
package com.obsarex.scan.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashSet;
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
	
	private static Logger _logger = Logger.getLogger("com.obsarex.scan");
	/**
	 * Parsed XML configuration documents, filled once by initConfig and read by
	 * getConfigurationElements.
	 */
	private static Set<Document> confDocs = new HashSet<Document>();
	
	static Properties DEFAULT_PROPERTIES = new DefaultProperties();
	/**
	 * Lookups on _props fall back to DEFAULT_PROPERTIES for missing keys, and setProperty writes
	 * only to _props, so the defaults stay as built.
	 */
	static Properties _props = new Properties(DEFAULT_PROPERTIES);	
	static File _propsfile = null;
	
	static {
		// Order matters: the properties must be loaded before the logger reads its levels from
		// them, and the logger must be set up before initConfig reports missing directories or bad
		// files.
		initProperties();
		initLogger();
		initConfig();		
	}
	
	/**
	 * Built-in values for any key that neither a system property nor scan.conf sets; file logging
	 * is off and the console shows INFO and above unless overridden.
	 */
	static class DefaultProperties extends Properties {
		private static final long serialVersionUID = 4162141975736042359L;
		DefaultProperties() {
			setProperty("scan.language.default", "en");
			setProperty("scan.dir.conf", DEFAULT_CONFIG_PATH);
			setProperty("scan.dir.plugins", DEFAULT_PLUGINS_PATH);
			setProperty("scan.dir.repository", getUserDirectory()+File.separator+"repository");
			setProperty("scan.analyzer.stemming", Boolean.TRUE.toString());
			setProperty("scan.analyzer.stopfilter", Boolean.TRUE.toString());
			setProperty("scan.update.interval", "0");
			setProperty("scan.update.onstart", Boolean.FALSE.toString());
			setProperty("scan.autotag.similarity.querylength", "10");
			setProperty("scan.autotag.similarity.threshold", "0.1");
			setProperty("scan.autotag.tagboost", "1.0");
			setProperty("scan.populatetag.threshold", "0.5");
			setProperty("scan.logging.console.level", Level.INFO.getName());
			setProperty("scan.logging.console.showtime", Boolean.FALSE.toString());
			setProperty("scan.logging.file.level", Level.OFF.getName());
			setProperty("scan.logging.file.showtime", Boolean.TRUE.toString());			
			setProperty("scan.logging.file.path", getUserDirectory()+File.separator + "scan.log");
		}
	}
	
	private static void initProperties() {		
		_propsfile = new File(getUserDirectory()+"/"+"scan.conf");
		
		if (_propsfile.canRead()) {
			try {
				// scan.conf must be in the XML properties format; a read or parse error is printed
				// and startup goes on.
				_props.loadFromXML(new FileInputStream(_propsfile));
			} catch (Exception ex){
				ex.printStackTrace();
			}
		}
		
	}
	
	private static void initConfig() {
		String confPath = getProperty("scan.dir.conf");
		String pluginsPath = getProperty("scan.dir.plugins");
		
		Set<File> confDirs = new HashSet<File>();
		
		File mainConfDir = new File(confPath);		
		// A missing main conf directory is logged but not fatal; plugin conf directories are still
		// scanned.
		if (!mainConfDir.isDirectory()) {
			_logger.severe(mainConfDir.getAbsolutePath()+" configuration directory is not found!");
		} else confDirs.add(mainConfDir);
		
		File pluginsDir = new File(pluginsPath);
		if (pluginsDir.isDirectory()) {					
			File[] pluginDirs = pluginsDir.listFiles();
			for (int i=0;i<pluginDirs.length;i++) {
				// Plugin subdirectories whose names begin with "__" are skipped, and only those
				// with their own conf/ subdirectory add files.
				if (pluginDirs[i].isDirectory() && !pluginDirs[i].getName().startsWith("__")) {
					File pluginConfDir = new File(pluginDirs[i], DEFAULT_CONFIG_PATH);
					if (pluginConfDir.isDirectory()) {
						confDirs.add(pluginConfDir);
					}
				}
			}
		} else {
			_logger.severe("No plugins directory found: "+pluginsDir.getAbsolutePath());
		}
		
		for (File dir:confDirs) {
			String[] files = dir.list(new FilenameFilter() {				
				@Override
				public boolean accept(File dir, String name) {
					return name.endsWith(".xml");
				}
			});
			
			// Each .xml file becomes one document; a file that fails to parse is logged and
			// skipped, and the rest still load.
			for (int i=0;i<files.length;i++) {
				File f = new File(dir, files[i]);
				
				try {				
					Document d = XMLSerializer.getInstance().readDocument(f);
					confDocs.add(d);
					_logger.config("Configuration file loaded: "+f.getName());
				} catch (Exception e) {
					_logger.severe("Cannot load the configuration file: "+ f.getName());
					e.printStackTrace();
				}		
			}
		}		
	}
	
	static class LogFormatter extends Formatter {
		DateFormat df = null;
		
		public LogFormatter(boolean showdate) {
			if (showdate) df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
		}
		
		public String format(LogRecord record) {
			// Gives "date [LEVEL] message" when the date is shown, or " [LEVEL] message" with a
			// leading space when it is not, each ending in a newline.
			String s = "";

			if (df != null) s = df.format(new Date(record.getMillis()));

			s+=" ["+record.getLevel().getName() +"] " + record.getMessage();

			if (record.getThrown() != null) 
				s+="\nThrown: " + record.getThrown()+"\n";
			
			return s + "\n";
		}
	}
	
	private static void initLogger() {		
		// Detached from the parent handlers so records are not also printed by the root logger's
		// default console handler.
		_logger.setUseParentHandlers(false);
		
		// Level.parse accepts a level name such as INFO or a number; with OFF, no console handler
		// is added at all.
		final int consLevel = Level.parse(getProperty("scan.logging.console.level")).intValue();
		if (consLevel != Level.OFF.intValue()) {
			
			final LogFormatter consoleFormatter = new LogFormatter(getProperty("scan.logging.console.showtime").equalsIgnoreCase(Boolean.TRUE.toString()));		
			_logger.addHandler(new Handler() {
				@Override
				public void publish(LogRecord record) {
					// Records below the configured level are dropped here, because no level is set
					// on this handler itself.
					if (record.getLevel().intValue() < consLevel) return;
					
					System.out.print(consoleFormatter.format(record));
					
					// SEVERE records go to standard output like the rest and are also repeated on
					// standard error with their exception.
					if (record.getLevel().equals(Level.SEVERE)) {
						System.err.println(record.getMessage());
						if (record.getThrown() != null) System.err.println(record.getThrown());
					}
				}
				
				@Override
				public void flush() {
					System.out.flush();
					System.err.flush();
				}	
				
				@Override
				public void close() throws SecurityException {
					flush();					
				}
			});			
		}
		
		Level fileLevel=Level.parse(getProperty("scan.logging.file.level"));
		if (fileLevel.intValue() != Level.OFF.intValue()) {
			LogFormatter fileFormatter = new LogFormatter(getProperty("scan.logging.file.showtime").equalsIgnoreCase(Boolean.TRUE.toString()));
			
			FileHandler fh = null;
			try {
				fh = new FileHandler(getProperty("scan.logging.file.path"), true);		
				fh.setLevel(fileLevel);
				fh.setFormatter(fileFormatter);
				_logger.addHandler(fh);
			} catch (Exception ex) {
				_logger.severe("Cannot initialize log file: "+getProperty("scan.logging.file.path"));
				ex.printStackTrace();
			}				
		}
	}
	
	/**
	 * Returns scan logger object
	 * @return {@link java.util.logging.Logger}
	 */
	public static Logger getLogger() {
		return _logger;
	}
    
	/**
	 * Returns default repository path
	 * @return absolute file path
	 */
	public static String getDefaultRepositoryPath() {
		return getProperty("scan.dir.repository");
	}
	
	/**
	 * Returns the application directory inside the user home
	 * @return application directory path
	 */
	public static String getUserDirectory() {
		return System.getProperty("user.home")+File.separator+".scan";
	}
	

	/**
	 * Gathers elements with this tag name at any depth from all loaded documents into a new set,
	 * which is empty when none match and has no defined order.
	 */
	public static Set<Element> getConfigurationElements(String name) {
		Set<Element> s = new HashSet<Element>();
		
		for (Document d:confDocs) {			
			NodeList nl = d.getElementsByTagName(name);
			for (int j=0;j<nl.getLength();j++) s.add((Element) nl.item(j));
		}
			
		return s;
	}
	
	public static String getDefaultLanguage() {
		return getProperty("scan.language.default");
	}

	/**
	 * 
	 * @param name property name
	 * @return String property value, null if no property found
	 */
	public static String getProperty(String name) {
		// A JVM system property of the same name, such as one given with -D, takes precedence over
		// scan.conf and the defaults.
		String v = System.getProperty(name);
		
		if (v==null) return _props.getProperty(name);
				
		return v;	
	}
	
	public static void setProperty(String name, String value) {
		// Changes only the in-memory properties; a system property of the same name still wins in
		// getProperty.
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
