/*
 * Maps language codes to Lucene analyzers built from the configuration's language elements and
 * hands them out through one shared instance. The constructor indexes each element by its id
 * attribute and records its display name, then corrects the configured fallback and default
 * languages when no element matches them. getAnalyzer builds an analyzer on the first request for
 * a language, either a ScanStandardAnalyzer or a plugin class named by the analyzer attribute, and
 * caches it until purgeCache empties the cache. A language that yields no analyzer gets the shared
 * fallback analyzer, which is not put in the cache.
 */
package com.obsarex.scan.index.analysis;

import com.obsarex.scan.util.Config;

import java.util.Hashtable;
import java.util.Set;
import java.util.logging.Level;

import org.apache.lucene.analysis.Analyzer;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;

public class AnalyzerController {
    static AnalyzerController _instance = null;
    /**
     * The single instance is created on the first call, and that is when the language elements are
     * read from the configuration.
     */
    public static AnalyzerController getInstance() {
        if (_instance == null)
            _instance = new AnalyzerController();
        return _instance;
    }

    /**
     * Language id to its configuration element; its key set is the list of supported languages
     * returned by getLanguages and used by language detection.
     */
    Hashtable<String, Element> _analyzerElements = new Hashtable<String, Element>();
    /**
     * Analyzers already built, by language id; getAnalyzer fills it and purgeCache empties it.
     */
    Hashtable<String, Analyzer> _analyzerCache = new Hashtable<String, Analyzer> ();

    Hashtable<String, String> langNames = new Hashtable<String, String> ();

    /**
     * With a null language it loads no stopwords and has no name, so its tokens are never stemmed.
     */
    Analyzer fallbackAnalyzer = new ScanStandardAnalyzer(null);

    protected AnalyzerController() {
        for (Element el : Config.getConfigurationElements("language")) {
            String lang = validateAttr(el, "id");
            // An element without an id only logs a warning from validateAttr and is not
            // registered.
            if (lang.length() > 0) {
                _analyzerElements.put(lang, el);
            }
            String name = validateAttr(el, "name");
            if (name.length() > 0) {
                langNames.put(lang, name);
            }
        }

        // This runs before the default-language check, so a default that has no element reverts to
        // the already corrected fallback.
        if (!_analyzerElements.containsKey(Config.getFallBackLanguage())) {
            Config.getLogger().warning("No analyzer for fallback language '"
                    + Config.getFallBackLanguage() +"' is found: "
                    + "reverted to English (en)");
            Config.setFallBackLanguage("en");
        }
        // The value auto is left as it is and is not checked against the configured ids.
        if (!Config.getDefaultLanguage().equals("auto") &&
                !_analyzerElements.containsKey(Config.getDefaultLanguage())) {
            Config.getLogger().warning("No analyzer for default language '"
                        + Config.getDefaultLanguage() +"' is found: "
                        + "reverted to fallback language ("
                        + Config.getFallBackLanguage() + ")");
            Config.setDefaultLanguage(Config.getFallBackLanguage());
        }
    }

    public Set<String> getLanguages() {
        return _analyzerElements.keySet();
    }

    public String getLanguageName(String lang) {
        return langNames.get(lang);
    }

    /**
     * Returns the attribute value, or an empty string after a warning when the attribute is
     * missing or empty, so callers test the length.
     */
    private String validateAttr(Element el, String aname) {
        Attr an = el.getAttributeNode(aname);
        if (an != null && an.getValue().length() > 0)
            return an.getValue();
        else {
            Config.getLogger().log(Level.WARNING,
                    "Analyzer configuration error: '" + aname
                    + "' attribute is mandatory for 'analyzer' element");
            return "";
        }
    }

    /**
     * Removes all initialized analyzers from cache
     */
    public void purgeCache() {
        _analyzerCache.clear();
    }

    /**
     * Lookup order is cache, then configuration element, then fallback; for example, a de element
     * with a stopfile builds ScanStandardAnalyzer(de, file) on the first call, and later calls
     * return that same cached object.
     */
    public Analyzer getAnalyzer(String lang) {
        Analyzer analyzer = _analyzerCache.get(lang);
        if (analyzer != null) return analyzer;

        Element el = _analyzerElements.get(lang);

        if (el != null) {
            // Without an analyzer attribute the built-in analyzer is used, and a stopfile path
            // makes it load only that file instead of the common and per-language stopword files.
            if (el.getAttributeNode("analyzer") == null) {
                // Configuration for analyzer is a set of built-in analyzers available in SCAN
                // The optional "stopfile" attribute points to a custom stopwords file
                String stopFileName = el.getAttribute("stopfile");
                if (stopFileName.length() > 0)
                    analyzer = new ScanStandardAnalyzer(lang, stopFileName);
                else
                    analyzer = new ScanStandardAnalyzer(lang);
            } else {
                // Plugin is used as analyzer
                String classname = validateAttr(el, "analyzer");

                // An empty analyzer attribute returns null here rather than the fallback analyzer.
                if (classname.length() == 0) return null;
                try {
                    // The class is loaded through the thread's context class loader and must have
                    // an accessible no-argument constructor for newInstance.
                    ClassLoader loader = Thread.currentThread().getContextClassLoader();
                    Class<?> clazz = loader.loadClass(classname);
                    Object instance = clazz.newInstance();
                    if (instance instanceof Analyzer)
                        analyzer = (Analyzer) instance;
                    else {
                        Config.getLogger().log(Level.WARNING,
                                "Analyzer plugin initialization error: "
                                +classname + " is not valid "
                                + Analyzer.class.getName() + " implementation");
                        // The ClassCastException is caught below, so the fallback is returned
                        // after the warning is logged.
                        throw new ClassCastException();
                    }
                }
                catch (ClassCastException e) {
                    // The non-Analyzer case was already logged above, so only the stack trace is
                    // printed here.
                    e.printStackTrace();
                }
                catch (ClassNotFoundException e) {
                    Config.getLogger().log(Level.WARNING,
                            "Analyzer plugin initialization error: Class not found: "
                            + classname);
                    e.printStackTrace();
                }
                catch (InstantiationException e) {
                    Config.getLogger().log(Level.WARNING,
                            "Analyzer plugin initialization error: Cannot instantiate: "
                            + classname);
                    e.printStackTrace();
                }
                catch (IllegalAccessException e) {
                    Config.getLogger().log(Level.WARNING,
                            "Analyzer plugin initialization error: Illegal access: "
                            + classname);
                    e.printStackTrace();
                }
            }
        }
        // Only successful builds are cached, so a language that fails is tried again and warned
        // about on every call.
        if (analyzer != null) {
            _analyzerCache.put(lang, analyzer);
            Config.getLogger().info("Analyzer for language '"
                    + getLanguageName(lang) + " (" + lang +")"
                    + "' initialized succesfully.");
            return analyzer;
        }
        Config.getLogger().warning("No analyzer for language \""
                           + lang + "\" is found. ");
        return fallbackAnalyzer;
    }

}
