package com.obsarex.scan.index.analysis;

import com.obsarex.scan.util.Config;

import java.util.Hashtable;
import java.util.logging.Level;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * Singleton that maps configured language ids to their 'language' elements and caches one Analyzer
 * per language id.
 */
public class AnalyzerController{
  static AnalyzerController _instance = null;
  public static AnalyzerController getInstance(){
    // Lazy creation without synchronization; concurrent first calls can each build an instance.
    if(_instance==null)_instance = new AnalyzerController(); 
    return _instance;
  }

  Analyzer _fallbackAnalyzer = new StandardAnalyzer(); // used when no configured analyzer can be created
  /**
   * List of analyzers for each supported languages
   * (id => Element)
   */
  Hashtable<String,Element> _analyzerElements = new Hashtable<String, Element>();
  /**
   * Cached instances of analyzers
   */
  Hashtable<String,Analyzer> _analyzerCache = new Hashtable<String, Analyzer>();
  
  Hashtable<String,String> langNames = new Hashtable<String,String>();
  
  /**
   * Singleton
   */
  protected AnalyzerController(){
    // The constructor reads all 'language' elements; getLanguages, getLanguageName and getAnalyzer
    // see only what was loaded here.
    for(Element el : Config.getConfigurationElements("language")){
      String lang = validateAttr(el,"id");
      // Elements without an id are skipped as analyzer entries, but their name is still stored
      // below under the key "".
      if(lang.length()>0){
        _analyzerElements.put(lang,el);
      }
      String name = validateAttr(el,"name");
      if(name.length()>0){
        langNames.put(lang,name);
      }
    }
  }

  public String [] getLanguages(){
    return _analyzerElements.keySet().toArray(new String[0]);
  }

  public String getLanguageName(String lang){
    return langNames.get(lang);
  }
  
  /**
   * Returns the attribute value, or "" after logging a warning when it is absent or empty, so
   * callers test length rather than null.
   */
  private String validateAttr(Element el,String aname){
    Attr an = el.getAttributeNode(aname);
    if(an==null || an.getValue().length()<=0){
      Config.getLogger().log(Level.WARNING,"Analyzer configuration error: '"+aname+"' attribute is mandatory for 'analyzer' element");
      return "";
    }
    return an.getValue();
  }
  /**
   * Removes all caches instances of Analysers from memory 
   */
  public void purgeCache(){
    _analyzerCache.clear();
  }
  /**
   * Get Analyzer instance for specified language.
   * If analyzer is not initialized, yet, then creates
   * new instance and puts it into the cache for further use.
   * @param lang - Language id
   * @return analyser for specified language, the default language's analyser
   * or the fallback analyser if it cannot be created; <code>null</code> if the
   * 'analyzer' attribute is empty
   */
  public Analyzer getAnalyzer(String  lang){
    /*
     * Check cached instances first
     */
    Analyzer a = _analyzerCache.get(lang);
    // A cached analyzer is returned as is; purgeCache is the only way to force re-creation.
    if(a!=null)return a;
    /*
     * Check if configuration is available
     */
    Element el = _analyzerElements.get(lang);
    if(el!=null){      
      // No 'analyzer' attribute means the built-in ScanStandardAnalyzer; an optional 'stopfile'
      // attribute overrides the default stopwords location.
      if(el.getAttributeNode("analyzer")==null){
        /*
         * Default scan(lucene) analyzer exists for this language
         */
        String stopFileName = el.getAttribute("stopfile");
        if(stopFileName.length()>0){
          a = new ScanStandardAnalyzer(lang,stopFileName);
        }else{
          a = new ScanStandardAnalyzer(lang);
        }        
      }else{
        /*
         * Using custom analyser
         */
        String classname = validateAttr(el,"analyzer");
        // An 'analyzer' attribute present but empty yields null here, with no fallback to the
        // default language or the fallback analyzer.
        if(classname.length()==0){
          return null; // Error. Class should be specified in the 'analyzer' attribute 
        }
        // Creating custom implementations Analyzer for this language
        try{
          // Loaded through the context class loader, so plugin classes need only be visible to the
          // current thread.
          ClassLoader loader = Thread.currentThread().getContextClassLoader();
          Class cl = loader.loadClass(classname);
          Object o = cl.newInstance();
          if(!(o instanceof Analyzer)){
            Config.getLogger().log(Level.WARNING,"Analyzer plugin initialization error: "+classname+" is not valid "+Analyzer.class.getName()+" implementation");
            // This ClassCastException is caught below, so the default language or the fallback
            // analyzer is used.
            throw new ClassCastException();
          }else{
            a = (Analyzer)o;
          }            
        }catch (ClassCastException e) {
          e.printStackTrace();
        }catch (ClassNotFoundException e) {
          Config.getLogger().log(Level.WARNING,"Analyzer plugin initialization error: Class not found: "+classname);
          e.printStackTrace();
        }catch (InstantiationException e) {
          Config.getLogger().log(Level.WARNING,"Analyzer plugin initialization error: Cannot instantiate: "+classname);
          e.printStackTrace();
        }catch (IllegalAccessException e) {
          Config.getLogger().log(Level.WARNING,"Analyzer plugin initialization error: Illegal access: "+classname);
          e.printStackTrace();
        }
      }
    }else{
      // Element for specified language is not available
      Config.getLogger().log(Level.WARNING,"Analyzer plugin for language \""+lang+"\" is not found.");
    }
    /*
     * Validating created analyser
     */
    if(a!=null){
      // Adding valid analyser to the cache
      _analyzerCache.put(lang,a);
      // Only successfully created analyzers are cached, so failed languages are retried on every
      // call.
      Config.getLogger().info("Analyzer for language '"+getLanguageName(lang)+" ("+lang+")"+"' initialized succesfully.");
      return a;
    }
    /*
     * Analyser for this language is not found. Using default language  
     */
    Config.getLogger().warning("Error initializing analyzer plugin for language \""+lang+"\". Trying default language...");
    Element el2 = _analyzerElements.get(Config.getDefaultLanguage());
    // The language check stops endless recursion when the default language itself cannot produce
    // an analyzer.
    if(el2!=null && !lang.equals(Config.getDefaultLanguage())){      
      return getAnalyzer(Config.getDefaultLanguage());
    }else{
      /*
       * Defaults missed!!!
       */
      Config.getLogger().warning("Fallback analyzer will be used for language \""+lang+"\".");
      // The fallback is not cached under this language, so each call repeats the lookup and logs
      // the warnings again.
      return _fallbackAnalyzer;
    }
 }
}
