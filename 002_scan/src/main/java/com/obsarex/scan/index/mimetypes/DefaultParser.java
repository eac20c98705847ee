/*
 * Reads a document from a URI as plain text and turns it into a table of text, title, description,
 * dates, size and location. nextURI drives the work: it gathers metadata, then fills the table
 * from the cache or by reading the stream through load, getText and getTitle, and stores the table
 * in the cache when caching is on. The mime-type id, the cache flag and the parameters are set on
 * the parser from configuration.
 */
package com.obsarex.scan.index.mimetypes;

import com.obsarex.scan.Property;
import com.obsarex.scan.index.Parser;
import com.obsarex.scan.util.Cache;
import com.obsarex.scan.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLConnection;
import java.util.Date;
import java.util.Hashtable;

public class DefaultParser implements Parser{
  public String	_uri = null;

	public Date _modified;
	public String _file;
	public String _path;
	public long _size;
	public static final int MAX_TITLE_LENGTH = 80;
	public static final int DEFAULT_SUMMARY_LENGTH = 200;
	
	
	protected boolean usecache = false;
	
	public Hashtable<Property,Object>props = new Hashtable<Property,Object>();
	
  /**
   * Loads document specified by DocumentURI.
   * @param documentURI - Document URI 
   */
	public void nextURI(String documentURI) throws Exception{
	  _uri = documentURI;
	  //Open connection
    URLConnection _connection = Util.uri2url(_uri).openConnection();
    _connection.connect();
    
    // File URIs take date, size and name from the file, with the parent folder's URI as the path.
    // Other URIs use connection headers, where an unknown date gives time zero and an unknown
    // length gives -1.
    if(Util.isFileURI(_uri)){
      File f = Util.uri2file(_uri);
      _modified = new Date(f.lastModified()); 
      _size = f.length();
      _file = f.getName();
      _path = Util.file2uri(f.getParentFile());
    }else{
      _modified = new Date(_connection.getLastModified()); 
      _size = _connection.getContentLength();
      _file = _connection.getURL().getFile();
      _path = _connection.getURL().getPath();
    }

    // The cache key includes the modification time, so a changed document misses the cache and is
    // reparsed. connect already opens a file's stream, so it is closed on a cache hit as well.
    InputStream input = _connection.getInputStream();
    try{
      if(!loadFromCache())
	      load(input);
    }finally{
      input.close();
    }
    
    if(usecache)Cache.getInstance().put(_uri,_modified.getTime(),props);
	}
	
  /**
   * Loads file from stream into the property collection.
   * @param input - InputStream
   */
  public void load(InputStream input) throws Exception{
    String _content = getText(input);
    String _title = getTitle(_content);
    String _description = getDescription(_title,_content);
    props = new Hashtable<Property,Object>();
    props.put(Property.TEXT,_content);
    props.put(Property.TITLE,_title);
    props.put(Property.DESCRIPTION,_description);
    props.put(Property.DATE_CREATED,_modified);
    props.put(Property.DATE_MODIFIED,_modified);
    // Stored as text, e.g. 1024 becomes "1024"; the created date is the same value as the modified
    // date.
    props.put(Property.FILESIZE,Long.valueOf(_size).toString());
    if(_file!=null){
      props.put(Property.FILE,_file);
      props.put(Property.PATH,_path);
    }
  }
  
	public boolean loadFromCache() {
	  if(!usecache)return false;
	  Object o = null;
	  try {
      // The key is the URI plus the modification time; read errors count as a miss, and only a
      // Hashtable result is accepted.
      o = Cache.getInstance().get(_uri,_modified.getTime());
    } catch (IOException e) {
      e.printStackTrace();
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    }
	  if(o!=null && o instanceof Hashtable){
	    props = (Hashtable<Property,Object>)o;
	    return true;
	  }
	  return false;    
  }
	
	public String getText(InputStream input) throws Exception {
	  BufferedReader r = new BufferedReader(new InputStreamReader(input));
	  String s = "";
	  String line = r.readLine();
	  while(line!=null){
	    // Joins lines with \n whatever the source's line ends were, then trims the whole text.
	    s += line + "\n";
	    line = r.readLine();
	  }
	  s = s.trim();
	  return s;
	}
	
  public String getCurrentURI() {
  	return _uri;
  }
  
	public String getTitle(String text){
		// Returns the first line when there is one, e.g. Report\nbody gives Report. With no line
		// break it cuts to 80 characters, so shorter text is returned whole.
		int p = text.trim().indexOf("\n");
		if(p>0){
			return text.substring(0,p).trim();
		}else{
			return (text.length()<MAX_TITLE_LENGTH)?text:text.substring(0,MAX_TITLE_LENGTH).trim();
		}
	}
	
  public Hashtable<Property,Object> getProperties(){
    return props;
  }  

  public void setUseCache(boolean yes) {
    this.usecache = yes;
  }
  
  Hashtable<String,Object> params = new Hashtable<String,Object>();
  public void setParameter(String key,Object value){
    params.put(key,value);
  }
  public Object getParameter(String key){
    return params.get(key);
  }
  public Hashtable<String,Object> getParameters(){
    return params;
  }
  
  String _mimeTypeId = null;
	public void setMimeTypeId(String id){
	  _mimeTypeId = id;
	}
	public String getMimeTypeId(){
	  return _mimeTypeId;
	}
  

}
