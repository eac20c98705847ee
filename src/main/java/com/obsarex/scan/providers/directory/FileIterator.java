/*
 * Walks a directory tree depth first and returns files only, never directories, optionally
 * descending into subdirectories and keeping only files whose URI the filter accepts. A chain of
 * DirectoryIterator objects, one per open directory and linked through their parents, remembers
 * how far each listing has been read. currentIterator always points at the deepest open one. One
 * file is kept ahead in _next, so hasNext needs no look ahead of its own.
 */
package com.obsarex.scan.providers.directory;

import com.obsarex.scan.index.URIFilter;
import com.obsarex.scan.util.Config;
import com.obsarex.scan.util.Util;

import java.io.File;
import java.util.Iterator;

public class FileIterator implements Iterator<File>
{
  File _next = null;
  URIFilter filter = null;
  DirectoryIterator currentIterator = null;
  boolean recurs = false;
  
  public FileIterator(File dir, URIFilter flt, boolean recursive)
  {
    filter = flt;
    currentIterator = new DirectoryIterator(null, dir);
    // recurs must be set before the first findNext call, which reads it while fetching the first
    // file.
    recurs=recursive;
    _next = currentIterator.findNext();
  }
  
  public FileIterator(File dir, boolean recursive) 
  {
    this(dir, null, recursive);
  }
    
  @Override
  public boolean hasNext()
  {
    return _next != null;
  }

  @Override
  public File next()
  {
    // Fetches the next file before returning the current one, so once the walk is done it keeps
    // returning null.
    File old = _next;
    _next = currentIterator.findNext();
    return old;
  }

  @Override
  public void remove()
  {}
  
  class DirectoryIterator
  {
    File[] files = null;
    int pos = 0;
    DirectoryIterator _parent = null;
    
    protected DirectoryIterator(DirectoryIterator parent, File dir)
    {
      // listFiles returns null for a missing or unreadable directory, which is walked as empty.
      files = dir.listFiles();
      if (files == null)
      {
        Config.getLogger().warning(dir.getAbsolutePath() + " cannot be read.");
        files = new File[0];
      }
      _parent = parent;
    }
    
    /**
     * Advances pos through this listing and skips directories unless recursion is on. A directory
     * under recursion becomes the new current iterator, and the search goes on inside it.
     */
    private File findNext()
    {
      File f = null;
      while (pos <= files.length-1)
      {
        f = files[pos];
        pos ++;
        
        if (f.isDirectory())
        {
          if (FileIterator.this.recurs)
          {
            FileIterator.this.currentIterator = new DirectoryIterator(this, f);
            return FileIterator.this.currentIterator.findNext();
          }
          continue;
        }
        if (filter == null) return f;
        if (filter.accept(Util.file2uri(f))) return f;
        // Skipping loops, so many consecutive rejected entries do not deepen the call stack.
      }

      // When this listing is used up, control returns to the parent, which resumes at its stored
      // position; only the root has no parent, so a null here ends the walk.
      if (_parent != null)
      {
        FileIterator.this.currentIterator = _parent;
        return FileIterator.this.currentIterator.findNext();
      }

      return null;
    }

  }
}
