/*
 * Keeps one serialized object per URI in files of a cache directory. init must be called before
 * getInstance, which otherwise throws IllegalStateException, and a later init replaces the
 * instance. put deletes the URI's earlier entries and writes the new one. get reads back only an
 * exact URI and timestamp match.
 */
package com.obsarex.scan.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Cache {
	static Cache _instance = null;
	
	public static void init(String cachePath) {
		_instance = new Cache(cachePath);
	}
	
	public static Cache getInstance() {
		if (_instance == null) throw new IllegalStateException("Cache is not initialized");
		return _instance;
	}
	
	File _dir = null;
	private Cache(String cachePath) {
		_dir = new File(cachePath);
		if (!_dir.isDirectory()) _dir.mkdirs();
	}
	
	public void put(final String uri, long timestamp, Serializable data) throws IOException {
		File[] fs = _dir.listFiles(new FilenameFilter() {			
			@Override
			public boolean accept(File dir, String name) {
				// The trailing comma keeps a hash of 12 from matching files stored under a hash of
				// 123.
				return name.startsWith(uri.hashCode()+",");
			}
		});
		
		for (int i=0;i<fs.length;i++) fs[i].delete();
		
		// File names are "<uri hash>,<timestamp>", so hash 12345 and timestamp 1000 give
		// "12345,1000".
		File f = new File(_dir, uri.hashCode()+","+timestamp);			
		
		FileOutputStream fos = new FileOutputStream(f);	
		try {
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(data);
			oos.flush();
		} finally {
			fos.close();
		}
	}
	
	public Object get(String uri, long timestamp) throws IOException, ClassNotFoundException {
		long t = System.currentTimeMillis();
		File f = new File(_dir, uri.hashCode()+","+timestamp);
		// A missing file returns null rather than throwing, and so does an entry stored under a
		// different timestamp.
		if (!f.exists()) return null;
		
		FileInputStream fis = new FileInputStream(f);
		Object o;
		try {
			ObjectInputStream ois = new ObjectInputStream(fis);
			o = ois.readObject();
		} finally {
			fis.close();
		}
		
		Config.getLogger().info(uri+" retrieved from cache in " + (System.currentTimeMillis() - t) + " ms");
		
		return o;
	}

	public void clear() {
		if (!_dir.isDirectory()) return;
		
		long t = System.currentTimeMillis();
		
		for (File f:_dir.listFiles()) f.delete();
		
		Config.getLogger().info("Cache purged ["+ (System.currentTimeMillis() - t)+" ms]");
	}
	
}
