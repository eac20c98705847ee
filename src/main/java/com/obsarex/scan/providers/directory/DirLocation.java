/*
 * Serves a local directory as a location of documents. setBaseURI turns the URI into a File and
 * requires a directory. documentURIs walks it through a FileIterator with the inherited filter and
 * the recursive flag. The recursive flag is kept as true or false text in the properties table.
 * Each document's version joins its URI with the file's last modified time, so any new
 * modification time gives a new version.
 */
package com.obsarex.scan.providers.directory;

import com.obsarex.scan.providers.AbstractLocation;
import com.obsarex.scan.providers.Provider;
import com.obsarex.scan.util.Util;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Hashtable;
import java.util.Iterator;

public class DirLocation extends AbstractLocation
{
  String _baseURI = null;
  File _dir = null;
  boolean _recursive = false;

  protected DirLocation(Provider provider)
  {
    _p = provider;
  }

  @Override
  public String getDocumentVersion(String uri)
  {
    // Returns null for a URI that cannot be converted or does not name a regular file.
    File f = null;
    try
    {
      f = Util.uri2file(uri);
      if (!f.isFile()) return null;
      return uri + "," + f.lastModified();
    }
    catch (URISyntaxException ex)
    {
      ex.printStackTrace();
      return null;
    }
  }

  @Override
  public void setBaseURI(String dirURI) throws Exception
  {
    _baseURI = dirURI;
    _dir = Util.uri2file(dirURI);
    // The field is set even when the check fails, so a rejected URI stays stored.
    if (!_dir.isDirectory()) throw new IOException(_dir.getAbsolutePath() + " is not a directory.");
  }

  @Override
  public String getBaseURI()
  {
    return _baseURI;
  }

  @Override
  public boolean exists(String uri)
  {
    try
    {
      return Util.uri2file(uri).isFile();
    }
    catch (URISyntaxException e)
    {
      e.printStackTrace();
      return false;
    }
  }

  @Override
  public Iterator<String> documentURIs()
  {
    return new Iterator<String>()
    {
      // Each call to documentURIs starts a new walk, built from the current directory, filter and
      // flag; setBaseURI must have been called first.
      FileIterator _iter = new FileIterator(_dir, _flt, _recursive);

      @Override
      public boolean hasNext()
      {
        return _iter.hasNext();
      }

      @Override
      public String next()
      {
        return Util.file2uri(_iter.next());
      }

      @Override
      public void remove()
      {
      }

    };
  }

  public boolean isRecursive()
  {
    return _recursive;
  }

  @Override
  public Hashtable<String, String> getProperties()
  {
    Hashtable<String, String> props = super.getProperties();
    props.put("recursive", Boolean.valueOf(_recursive).toString());
    return props;
  }

  @Override
  public void setProperties(Hashtable<String, String> props)
  {
    // Only the exact text true turns recursion on; a missing key or any other text leaves it off.
    _recursive = props.get("recursive") != null ? props.get("recursive").equals(Boolean.TRUE.toString()) : false;
    super.setProperties(props);
  }

  @Override
  public String getTitle()
  {
    // An empty or blank title is replaced by the directory's name, and that name is stored as the
    // title.
    if (_title == null || _title.trim().length() == 0) _title = _dir.getName();
    return _title;
  }
}
