/*
 * Provides one shared NativeRunner for opening URIs in a browser. Its command comes from
 * scan.browser.path and scan.browser.options. When no path is set, the command is picked from the
 * operating system name and written back into Config.
 */
package com.obsarex.scan.util;

import java.io.File;

public class BrowserRunner extends NativeRunner {
	static BrowserRunner _instance = null;
	
	static final String WIN_CMD = "rundll32";
	static final String WIN_CMD_OPTS = "url.dll,FileProtocolHandler $$";
	static final String MAC_CMD = "open";
	
	static final String[] LINUX_CMDS = new String[] {"firefox", "mozilla", "konqueror", "galeon", "netscape", "opera"};
	
	/**
	 * Static fields are initialised in textual order before the static block runs, so these reads
	 * happen first.
	 */
	static String _browserExec = Config.getProperty("scan.browser.path");
	static String _browserOpts = Config.getProperty("scan.browser.options");
	
	static {
		if (_browserExec == null) {
			if (System.getProperty("os.name").toLowerCase().contains("windows")) {
				_browserExec = WIN_CMD;
				_browserOpts = WIN_CMD_OPTS;
				
				// On Windows any configured options are replaced as well; the "$$" token in them
				// is where NativeRunner puts the target path.
				Config.setProperty("scan.browser.options", _browserOpts);
			} else
			
			if (System.getProperty("os.name").toLowerCase().contains("mac")) {
				_browserExec = MAC_CMD;
			} else
			
			if (System.getProperty("os.name").toLowerCase().contains("linux")) {
				for (String browser:LINUX_CMDS) {
					File f = new File("/usr/bin/"+browser);
					// Each name is looked for in /usr/bin, then /usr/local/bin; the first browser
					// found in list order is used, and if none is found the executable stays null.
					if (!f.exists()) f = new File("/usr/local/bin/"+browser);
					if (f.exists()) {
						_browserExec = f.getAbsolutePath();
						break;
					}
				}
			} 
			
			if (_browserExec != null) Config.setProperty("scan.browser.path", _browserExec);
		}
		
		if (_browserOpts == null) _browserOpts = "";
	}
	
	public static BrowserRunner getInstance() {
		if (_instance == null) _instance = new BrowserRunner();
		return _instance;
	}
	
	private BrowserRunner() {
		super(_browserExec, _browserOpts);
	}
}
