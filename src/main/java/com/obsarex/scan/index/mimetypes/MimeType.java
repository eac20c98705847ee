/*
 * Describes one document type: its id, title, URI pattern and matching test, and the parser and
 * icons used for it.
 */
package com.obsarex.scan.index.mimetypes;

import com.obsarex.scan.index.Parser;

import java.util.regex.Pattern;

public interface MimeType {
  public String getId();
  public String getTitle();
  public Pattern getURLPattern();
  public boolean matches(String uri);
  public String getParserClassName();
  public Parser getParser();
  public MimeTypeUI getMimeTypeUI();
}
