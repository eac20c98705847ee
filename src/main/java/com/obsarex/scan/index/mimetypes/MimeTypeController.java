/*
 * Keeps one shared registry of document types built from the mimetype configuration elements and
 * keyed by id. Callers look a type up by id or by testing a URI against each pattern, and both
 * lookups fall back to a built-in plain-text type that matches everything. Each configured type
 * creates its parser and UI lazily, by class name, through the context class loader, then reuses
 * them, and passes the id, cache flag and param values to the parser.
 */
package com.obsarex.scan.index.mimetypes;

import com.obsarex.scan.index.Parser;
import com.obsarex.scan.util.Config;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MimeTypeController {
    /*
   * MIME TYPES SECTION.
   * Mime types list format:
   * <mimetype id="MIMEID" [title="string?"] filenamepattern="regexp" parser="class" usecache="boolean?" >
   * 
   * param element defines parameters (in form of key-value pairs) will be
   * delivered to parser as is.
   */
  
  static MimeTypeController _instance = null;
  /**
   * The first call builds the registry from configuration, and later calls return that same
   * instance.
   */
  public static MimeTypeController getInstance(){
    if(_instance==null)_instance = new MimeTypeController(); 
    return _instance;
  }
  
  /**
   * Currenty supported Mime Types
   */
  Hashtable<String,MimeType> mimetypes = new Hashtable<String,MimeType>();
  
  /**
   * Singleton. 
   * Initialize all mime types available in configuration
   */
  protected MimeTypeController(){
    for(Element el : Config.getConfigurationElements("mimetype")){
      MimeType mt = new MimeTypeImpl(el);
      // A later element with the same id replaces the earlier one.
      mimetypes.put(mt.getId(),mt);
    }
  }
  
  public Set<MimeType> getMimeTypes(){
    // Returns a new set on each call, so changes to it do not touch the registry.
    return new HashSet<MimeType>(mimetypes.values());
  }
  
  public MimeType getMimeType(String id){
    MimeType mt = mimetypes.get(id);
    if(mt!=null)return mt;
    Config.getLogger().warning("Mimetype '"+id+"' is not found, default parser will be used.");
    return DEFAULT_MIMETYPE;
    
  }
  
  public MimeType findMimeType(String uri){
    // Hashtable order is unspecified, so when several patterns match a URI, which type is returned
    // is not fixed.
    for(MimeType mt : mimetypes.values()){
      if(mt.matches(uri)){
        return mt;
      }
    }
    Config.getLogger().warning("Mimetype for '"+uri+"' is not found, default parser will be used.");
    return DEFAULT_MIMETYPE;
  }
  
  

  static class MimeTypeImpl implements MimeType{

    Element _el = null;
    Pattern _pattern = null;
    Parser _parser = null;
    MimeTypeUI _ui = null;
    String _id = null;
    
    
    protected MimeTypeImpl(Element el){
      _el = el;
      _pattern = Pattern.compile(validateAttr(_el.getAttributeNode("filenamepattern")));
      _id = validateAttr(_el.getAttributeNode("id"));
    }
    
    public String toString(){
      return getTitle()+"("+getId()+")";
    }
    
    public int hashCode(){
      return _id.hashCode();
    }
    
    private String validateAttr(Attr a){
      if(a.getValue().length()>0){
        return a.getValue();
      }else{
        // An empty value is logged and becomes null.
        Config.getLogger().log(Level.SEVERE,"Parser configuration error: '"+a.getName()+"' attribute is mandatory for 'mimetype' element (id='"+getId()+"')");
        return null;
      }
    }
    
    public String getId(){
      return _id;
    }
    
    public String getTitle(){
      return _el.getAttribute("title");
    }
    
    public Pattern getURLPattern(){
      return _pattern;
    }
    
    public String getParserClassName(){
      return validateAttr(_el.getAttributeNode("parser"));
    }

    public Parser getParser(){
      // Created once and reused for every document of this type; after a failure it stays null and
      // creation is tried again on the next call.
      if(_parser==null){
        // Create new parser
        try{
          Class cl = Thread.currentThread().getContextClassLoader().loadClass(getParserClassName());
          Object o = cl.newInstance();
          if(!(o instanceof Parser)){
            Config.getLogger().log(Level.SEVERE,"Parser initialization error: "+getParserClassName()+" is not valid "+Parser.class.getName()+" implementation");
            // This exception is not among those caught below, so it reaches the caller of
            // getParser.
            throw new ClassCastException();
          }else{
            _parser = (Parser)o;
          }
        }catch (ClassNotFoundException e) {
          Config.getLogger().log(Level.SEVERE,"Parser initialization error: Class not found: "+getParserClassName());
          e.printStackTrace();
        }catch (InstantiationException e) {
          Config.getLogger().log(Level.SEVERE,"Parser initialization error: Cannot instantiate: "+getParserClassName());
          e.printStackTrace();
        }catch (IllegalAccessException e) {
          Config.getLogger().log(Level.SEVERE,"Parser initialization error: Illegal access: "+getParserClassName());
          e.printStackTrace();
        }
        if(_parser!=null){
          _parser.setMimeTypeId(getId());
          // Caching is on only when usecache is exactly true, and each param element anywhere
          // below the mimetype element becomes a parameter, e.g. name=limit value=10.
          _parser.setUseCache(_el.getAttribute("usecache").equals("true"));
          // Init params
          NodeList nl = _el.getElementsByTagName("param");
          for(int i = 0; i < nl.getLength(); i++){
            Element pEl = (Element) nl.item(i);
            _parser.setParameter(pEl.getAttribute("name"),pEl.getAttribute("value"));
          }
        }
      }
      return _parser;
    }

    public boolean matches(String uri){
      // The whole URI must match, e.g. .*\.txt accepts file:/a/b.txt but not b.txt.bak.
      return _pattern.matcher(uri).matches();
    }

    public MimeTypeUI getMimeTypeUI() {
      if(_ui==null){
        String uiname = _el.getAttribute("ui");
        // With no ui attribute the default icons are returned and nothing is stored here; a failed
        // load returns null.
        if(uiname.length()==0)return DEFAULT_MIMETYPE.getMimeTypeUI();
        try{
          Class cl = Thread.currentThread().getContextClassLoader().loadClass(uiname);
          Object o = cl.newInstance();
          if(!(o instanceof MimeTypeUI)){
            Config.getLogger().log(Level.SEVERE,"Mimetype initialization error: "+uiname+" is not valid "+MimeTypeUI.class.getName()+" implementation");
            // Not caught below, so it reaches the caller.
            throw new ClassCastException();
          }else{
            _ui = (MimeTypeUI)o;
          }
        }catch (ClassNotFoundException e) {
          Config.getLogger().log(Level.SEVERE,"Mimetype initialization error: Class not found: "+uiname);
          e.printStackTrace();
        }catch (InstantiationException e) {
          Config.getLogger().log(Level.SEVERE,"Mimetype initialization error: Cannot instantiate: "+uiname);
          e.printStackTrace();
        }catch (IllegalAccessException e) {
          Config.getLogger().log(Level.SEVERE,"Mimetype initialization error: Illegal access: "+uiname);
          e.printStackTrace();
        }
      }
      return _ui;
    }
    
  }

  /**
   * Matches every URI and shares one DefaultParser among all callers. getParser resets its mime id
   * on each call, and getParserClassName names this anonymous class rather than a parser class.
   */
  public static final MimeType DEFAULT_MIMETYPE = new MimeType(){
    // Using regular text parser
    Parser _parser = new DefaultParser(); 
    MimeTypeUI _ui = new DefaultMimeTypeUI();
    
    public String getId(){
      return "text/plain";
    }
    public String getTitle(){
      return "Plain text (default)";
    }
    public Pattern getURLPattern(){
      return null;
    }
    public boolean matches(String uri){
      return true;
    }
    public String getParserClassName(){
      return this.getClass().getName();
    }
    public Parser getParser(){
      _parser.setMimeTypeId(getId());
      return _parser;      
    }
    public MimeTypeUI getMimeTypeUI(){
      return _ui;
    }
  };
  
  
}
