/*
 * Builds a Lucene analyzer for one configured language: tokenizing, standard filtering and
 * lower-casing, then optional stop-word and stemming stages. Configuration flags switch both
 * stages, and the constructor fills the stop-word set before any token stream is built.
 */
package com.obsarex.scan.index.analysis;

import com.obsarex.scan.util.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.snowball.SnowballFilter;
import org.apache.lucene.analysis.standard.StandardFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;

public class ScanStandardAnalyzer extends Analyzer{

  Set<String> stopSet = new HashSet<String>();
  Set<String> regexpSet = new HashSet<String>();
   
  
  String _name =  null;
  
  /**
   * Read once when the class loads, and only the value true, in any case, turns a stage on, so
   * later property changes have no effect here.
   */
  public static final boolean STEMMING_ENABLED = Config.getProperty("scan.analyzer.stemming").equalsIgnoreCase("true");
  public static final boolean STOPWORDS_FILTERING_ENABLED = Config.getProperty("scan.analyzer.stopfilter").equalsIgnoreCase("true");
  
  
  public ScanStandardAnalyzer(String lang){
    
    _name = AnalyzerController.getInstance().getLanguageName(lang);
    
    if(ScanStandardAnalyzer.STOPWORDS_FILTERING_ENABLED){
      // Looks for a file named exactly by the language id; if it cannot be read, the set stays
      // empty and the set removes no word.
      File f = new File(Config.getProperty("scan.dir.conf")+"/stopwords/"+lang);
      if(f.canRead()){
        stopSet = loadStopWords(f);
      }else{
        Config.getLogger().info("Stopwords file for language '"+lang+"' is not found");
      }
    }
    
  }
  
  public ScanStandardAnalyzer(String lang,String stopFile){    
    _name = AnalyzerController.getInstance().getLanguageName(lang);
    // An explicit stop file is loaded even when stop filtering is off, though tokenStream then
    // never applies it.
    stopSet = loadStopWords(new File(stopFile));
  }

  /**
   * Creates TokenStream with filters enabled by the configuration properties.
   */
  public TokenStream tokenStream(String fieldName, Reader reader) {
    TokenStream result = new StandardTokenizer(reader);
    // standard filtering, then lower case :
    result = new StandardFilter(result);
    TokenStream filter = new LowerCaseFilter(result);
    
    // Drops any token that starts with a digit, e.g. 2019abc; the set keeps one copy however often
    // this runs.
    regexpSet.add("\\d(.*)");
    
    // Stop words are compared with lower-cased tokens, so upper-case entries in a stop file never
    // match.
    if(ScanStandardAnalyzer.STOPWORDS_FILTERING_ENABLED)
      filter = new RegexpStopFilter(filter, stopSet, regexpSet);
    
    // The language's configured name is used as the Snowball stemmer name, and a language with no
    // name is left unstemmed.
    if(_name!=null && ScanStandardAnalyzer.STEMMING_ENABLED)
      filter = new SnowballFilter(filter,_name);
    
      
    return filter;
  }
  
  
  private static Set<String> loadStopWords(File stopFile){
    Set<String> v = new HashSet<String>();
    try {
      BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(stopFile)));
      Config.getLogger().info("Loading stopwords from "+stopFile.getPath());
      String s = in.readLine();
      while(s!=null){
        s = s.trim();
        // Skips blank lines and lines starting with # or |, and keeps only the text before the
        // first |, e.g. the | article yields the.
        if(s.length()>0 && (!s.startsWith("#") && !s.startsWith("|"))){
          String si[] = s.split("\\|");
          s = si[0];
          s = s.trim();
          if(s.length()>0)v.add(s);
        }
        s = in.readLine();
      }
      in.close();
      Config.getLogger().info(v.size()+" stopwords loaded.");
    }catch (Exception e){
      Config.getLogger().warning("Cannot read stopwords file "+stopFile.getPath());
      e.printStackTrace();
    }
    return v;
  }
  
  
}
