/*
 * In-project stand-in for the NGramJ (cngram) API, which no registry serves: only the members that
 * com.obsarex.scan.index.analysis.LanguageDetector calls, backed by language-detector 0.6.
 */
package de.spieleck.app.cngram;

import com.optimaize.langdetect.DetectedLanguage;
import com.optimaize.langdetect.LanguageDetectorBuilder;
import com.optimaize.langdetect.ngram.NgramExtractors;
import com.optimaize.langdetect.profiles.LanguageProfile;
import com.optimaize.langdetect.profiles.LanguageProfileReader;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class NGramProfiles {
	private final com.optimaize.langdetect.LanguageDetector detector;
	private final List<LanguageProfile> profiles;

	public NGramProfiles() throws IOException {
		try {
			profiles = new LanguageProfileReader().readAllBuiltIn();
			detector = LanguageDetectorBuilder.create(NgramExtractors.standard())
					.withProfiles(profiles).build();
		} catch (IOException e) {
			throw e;
		} catch (RuntimeException e) {
			throw new IOException(e);
		}
	}

	public Ranker getRanker() {
		return new Ranker() {
			private final StringBuilder text = new StringBuilder();

			public void reset() {
				text.setLength(0);
			}

			public void account(CharSequence seq) {
				text.append(seq);
			}

			public RankResult getRankResult() {
				// Every profile is ranked: the detected languages best first, then the others.
				final Set<String> names = new LinkedHashSet<String>();
				for (DetectedLanguage l : detector.getProbabilities(text))
					names.add(l.getLocale().getLanguage());
				for (LanguageProfile p : profiles)
					names.add(p.getLocale().getLanguage());
				final String[] ranked = names.toArray(new String[names.size()]);
				return new RankResult() {
					public int getLength() {
						return ranked.length;
					}

					public String getName(int pos) {
						return ranked[pos];
					}
				};
			}
		};
	}

	public int getProfileCount() {
		return profiles.size();
	}

	public interface Ranker {
		void reset();

		void account(CharSequence seq);

		RankResult getRankResult();
	}

	public interface RankResult {
		int getLength();

		String getName(int pos);
	}
}
