/*
 * Opens a document or URI with an external program. URIs that Util.isFileURI accepts are turned
 * into local paths by Util.uri2file. The command is the executable followed by the options split
 * on whitespace, with each "$$" token replaced by the path. The process is started without waiting
 * for it.
 */
package com.obsarex.scan.util;

import com.obsarex.scan.Document;

import java.io.File;
import java.util.StringTokenizer;
import java.util.Vector;

public class NativeRunner implements Runner {

	String _exec = null;
	String _options = null;
	
	public NativeRunner(String exec, String options) {
		_exec = exec;
		_options = options;
	}
	
	public void run(Document doc) throws Exception {		
		run(doc.getURI());
	}

	public void run(String uri) throws Exception {		
		String fPath = uri;
		
		if (Util.isFileURI(uri)) {
			fPath = Util.uri2file(uri).getPath();
		}

		final Vector<String> cmd = new Vector<String>();
	
		cmd.add(_exec);
				
		// "$$" in the options is replaced by the target path
		if (_options != null && _options.length()>0) {
			StringTokenizer st = new StringTokenizer(_options);
			
			while (st.hasMoreTokens()) {
				final String tk = st.nextToken();
				if (tk.equals("$$")) cmd.add(fPath);
				else cmd.add(tk);				
			}
		}
		
		// The path is appended only when no option tokens were added, so options without "$$" such
		// as "-new" give just [exec, -new] and the path is not passed.
		if (cmd.size() == 1) cmd.add(fPath);			
		
		for (String s:cmd) System.out.print(s+" ");
		System.out.println();
		
		Runtime.getRuntime().exec(cmd.toArray(new String[0]));
	}	
	
	public String getExecutable() {
		return _exec;
	}
	
	public String getOptions() {
		return _options;
	}
	
	public String toString() {
		File f = new File(_exec);
		if (f.canRead()) return f.getName();
		return _exec;
	}
	
	public int hashCode() {
		return (_exec + " " + _options).hashCode();
	}
	
	public boolean equals(Object o) {
		if (!(o instanceof NativeRunner)) return false;
		
		return hashCode() == o.hashCode();
	}
	
	static final String WIN_DEFAULT_RUNNER = "rundll32";
	static final String WIN_DEFAULT_OPTS = "url.dll,FileProtocolHandler $$";
	static final String MAC_DEFAULT_RUNNER = "open";
	
	/**
	 * The mime type argument is not used; on Windows the command becomes rundll32
	 * url.dll,FileProtocolHandler <path>, on macOS it becomes open <path>, and on any other system
	 * null is returned.
	 */
	public static Runner getPlatformDefaultRunner(String mt) {
		if (System.getProperty("os.name").toLowerCase().contains("windows")) 
			return new NativeRunner(WIN_DEFAULT_RUNNER, WIN_DEFAULT_OPTS);
		
		else if (System.getProperty("os.name").toLowerCase().contains("mac")) 
			return new NativeRunner(MAC_DEFAULT_RUNNER, "");
		
		return null;
	}
	
}
