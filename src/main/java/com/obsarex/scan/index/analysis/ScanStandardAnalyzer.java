package com.obsarex.scan.index.analysis;

import com.obsarex.scan.Property;
import com.obsarex.scan.util.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.KeywordTokenizer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.snowball.SnowballFilter;
import org.apache.lucene.analysis.standard.StandardFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;

/**
 * Filters {@link StandardTokenizer} with {@link StandardFilter}, {@link LowerCaseFilter}
 * stop predefined words list and one of the stemmers based upon Snowball.
 *
 */
public class ScanStandardAnalyzer extends Analyzer {
  Set<String> stopSet = new HashSet<String>();
  Set<String> regexpSet = new HashSet<String>();
  String _name = null;
  /**
   * Both flags are read once at class load, so later property changes have no effect. A missing
   * property would throw here.
   */
  public static final boolean STEMMING_ENABLED = Config.getProperty("scan.analyzer.stemming").equalsIgnoreCase("true");
  public static final boolean STOPWORDS_FILTERING_ENABLED = Config.getProperty("scan.analyzer.stopfilter").equalsIgnoreCase("true");

  public ScanStandardAnalyzer(String lang) {
    // A null language builds the bare fallback analyzer, with no name, no stopwords and no
    // stemming.
    if (lang != null) {
    _name = AnalyzerController.getInstance().getLanguageName(lang);
    if (ScanStandardAnalyzer.STOPWORDS_FILTERING_ENABLED) {
        // Load common stopwords
        File f = new File(Config.getProperty("scan.dir.conf") + "/stopwords/common");
        if (f.canRead())
            stopSet = loadStopWords(f);
        else
            Config.getLogger().warning("Common stopwords file is not found at " + f.getAbsolutePath());

        f = new File(Config.getProperty("scan.dir.conf") + "/stopwords/" + lang);
        if (f.canRead())
            stopSet.addAll(loadStopWords(f));
        else
            Config.getLogger().warning("Stopwords file for language '" + lang + "' is not found");

        Config.getLogger().info(stopSet.size() + " total stopwords loaded.");
    } else {
        Config.getLogger().config("Stopwords filtering is disabled.");
    }
  }
  }

  /**
   * Builds an analyzer with the stop words loaded from the given file.
   */
  public ScanStandardAnalyzer(String lang, String stopFile) {
      // An explicit stop file is loaded whatever STOPWORDS_FILTERING_ENABLED says, but the words
      // are applied only when that flag is true.
      _name = AnalyzerController.getInstance().getLanguageName(lang);
      stopSet = loadStopWords(new File(stopFile));
  }

  /**
   * Constructs a {@link StandardTokenizer} filtered by a {@link StandardFilter},
   * a {@link LowerCaseFilter}, a {@link RegexpStopFilter} and a {@link SnowballFilter}.
   * Stopwords filtering and stemming can be enabled or disabled in configuration.
   */
  @Override
  public TokenStream tokenStream(String fieldName, Reader reader) {
      // Non-tokenizable properties are indexed as one keyword token with no lowercasing, stopping
      // or stemming.
      if (Property.getPropertyByName(fieldName) != null && !Property.getPropertyByName(fieldName).isTokenizable())
          return new KeywordTokenizer(reader);

      TokenStream result = new StandardTokenizer(reader);
      result = new StandardFilter(result);
      TokenStream stream = new LowerCaseFilter(result);
      // Adds a pattern for tokens starting with a digit. Because the set deduplicates, repeated
      // calls leave one entry. The pattern is applied only when stopword filtering is on.
      regexpSet.add("\\d(.*)");

      if (STOPWORDS_FILTERING_ENABLED) stream = new RegexpStopFilter(stream, stopSet, regexpSet);
      // The language's configured name is passed as the Snowball stemmer name, so it must match a
      // Snowball stemmer name.
      if (_name != null && STEMMING_ENABLED)
          stream = new SnowballFilter(stream, _name);
      return stream;
  }

    /**
     * Loads stopwords file and reduces each line to the part
     * before the first '|'. Lines starting with '#' or '|' are
     * treated as comments.
     * @param stopFile Stopwords file
     * @return Stopwords set
     */
    private static Set<String> loadStopWords (File stopFile) {
        Set<String> words = new HashSet<String>();
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(stopFile)));
            Config.getLogger().info("Loading stopwords from " + stopFile.getPath());

            // For example, the line "and | conj" yields "and", while "# note" and "| note" are
            // skipped.
            for (String s = in.readLine(); s != null; s = in.readLine()) {
                s = s.trim();
                if (s.length() > 0 && !s.startsWith("#") && !s.startsWith("|")) {
                    s = s.split("\\|")[0];
                    s = s.trim();
                    if (s.length() > 0)
                        words.add(s);
                }
            }
            in.close();
            Config.getLogger().info(words.size() + " stopwords loaded.");
        } catch (Exception e) {
        	Config.getLogger().warning("Cannot read stopwords file " + stopFile.getPath());
            e.printStackTrace();
        }
        return words;
    }

}
