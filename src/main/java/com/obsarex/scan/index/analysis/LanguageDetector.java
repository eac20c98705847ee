/*
 * Guesses the language of a text from character n-gram profiles and maps the guess onto a language
 * that has a configured analyzer.
 */
package com.obsarex.scan.index.analysis;

import com.obsarex.scan.util.Config;

import de.spieleck.app.cngram.NGramProfiles;

import java.io.IOException;
import java.util.Set;
import java.util.logging.Logger;

public class LanguageDetector {
	static Logger _logger = Config.getLogger();

	static NGramProfiles profiles = null;
	static NGramProfiles.Ranker ranker = null;
	static {
		long t = System.currentTimeMillis();
		try {
			profiles = new NGramProfiles();
			ranker = profiles.getRanker();

			_logger.info("Language detector initialized: "
					+ profiles.getProfileCount() + " profiles loaded "
					+ "[" + (System.currentTimeMillis() - t) + "ms]");
		} catch (IOException ex) {
			ex.printStackTrace();
			_logger.severe("Cannot initialize language detector: "
					+ ex.getMessage());
			// With a null ranker every detectLanguage call returns null.
			ranker = null;
		}
	}

	/**
	 * Synchronized because every caller shares one ranker, whose reset, account and result steps
	 * must not interleave.
	 */
	public static synchronized String detectLanguage(String text) {
		if (ranker == null) return null;
        ranker.reset();
        ranker.account(text);
        NGramProfiles.RankResult res = ranker.getRankResult();

		Set<String> langsAvail = AnalyzerController.getInstance().getLanguages();

		String lang = null;
		// Takes the best-ranked profile that has a configured analyzer, else the top-ranked one;
		// for example, a ranking of fr, de, en with de and en configured gives de.
		for (int i=0; i<res.getLength(); i++) {
			if (langsAvail.contains(res.getName(i))) {
				lang = res.getName(i);
				break;
			}
		}

		if (lang == null) {
			lang = res.getName(0);
		}

		return lang;
	}
}
