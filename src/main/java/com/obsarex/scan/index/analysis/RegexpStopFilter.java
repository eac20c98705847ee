/*
 * Removes tokens from a Lucene stream using a word set, a length rule and a set of patterns, and
 * passes the rest through in order.
 */
package com.obsarex.scan.index.analysis;

import java.io.IOException;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;

public class RegexpStopFilter extends TokenFilter{
  
  private Set<String> stopwords = null;
  private Set<String> stopregexps = null;
  
  /**
   * Constructor.
   * @param in - TokenStream
   * @param stopWords - stop words set
   * @param stopRegexp - regexp
   */
  public RegexpStopFilter(TokenStream in, Set<String> stopWords,Set<String> stopRegexp) {
    super(in);
    this.stopwords = stopWords;
    this.stopregexps = stopRegexp;
  }
  
  public Set<String> getStopRegexps() {
    return this.stopregexps;
  }

  public Set<String> getStopWords() {
    return this.stopwords;
  }
  
  /**
   * Returns next term
   */
  public Token next() throws IOException {
    // A token survives only if it is not in the set, has at least 3 characters and fully matches
    // no pattern, e.g. ab is dropped even when it is not a stop word. The end of the stream yields
    // null.
    for (Token token = input.next(); token != null; token = input.next()) {
      if (!stopwords.contains(token.termText())) {
        if(token.termText().length() >= 3) {
          boolean match = false;
          for(String regex : stopregexps) {
            match = Pattern.matches(regex,token.termText());
            if(match) break;
          }
          if(!match) {
            return token;
          }
        }
      }
    }
    return null;
  }
}
