/*
 * Robolectric shadow that replaces ML Kit's LanguageIdentification.getClient, so language
 * identification works without the module from Play services. The client it returns scores a text
 * against short lists of common German, English and French words and picks the language with the
 * most hits. Results come back as tasks that are already complete.
 */
package com.gardevo.eva.host;

import com.google.android.gms.common.Feature;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.nl.languageid.IdentifiedLanguage;
import com.google.mlkit.nl.languageid.LanguageIdentification;
import com.google.mlkit.nl.languageid.LanguageIdentifier;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's part of ML Kit's language identification: the thin client asks Google Play
 * services' language-id module, which this host does not have. Identifies a text by its common
 * words ("und" when it holds none). A test takes it with @Config(shadows = LanguageIdModule.class).
 */
@Implements(LanguageIdentification.class)
public class LanguageIdModule {
    private static final Map<String, List<String>> WORDS = Map.of(
            "de", List.of("der", "die", "das", "und", "ist", "im", "nicht", "ein", "eine", "bitte", "ja", "nein", "mit"),
            "en", List.of("the", "and", "is", "in", "not", "a", "an", "please", "yes", "no", "with"),
            "fr", List.of("le", "la", "les", "et", "est", "dans", "pas", "un", "une", "oui", "non", "avec"));

    @Implementation
    protected static LanguageIdentifier getClient() {
        return new LanguageIdentifier() {
            @Override
            public Task<String> identifyLanguage(String text) {
                String best = UNDETERMINED_LANGUAGE_TAG;
                long bestHits = 0;
                // Lowercases the text and splits it on runs of non-letters. For example, "Ja,
                // bitte!" gives ja and bitte, two German hits. A separator at the start yields an
                // empty word, which matches nothing.
                List<String> words = List.of(text.toLowerCase(Locale.ROOT).split("[^\\p{L}]+"));
                for (Map.Entry<String, List<String>> lang : WORDS.entrySet()) {
                    // Counts every occurrence, so "a a a" scores 3 for English.
                    long hits = words.stream().filter(lang.getValue()::contains).count();
                    // Strictly greater, so a language needs at least one hit to replace "und", and
                    // on a tie the language reached earlier in the iteration keeps its place.
                    if (hits > bestHits) {
                        best = lang.getKey();
                        bestHits = hits;
                    }
                }
                // The task is already complete, so listeners fire without any waiting.
                return Tasks.forResult(best);
            }

            @Override
            public Task<List<IdentifiedLanguage>> identifyPossibleLanguages(String text) {
                throw new UnsupportedOperationException();
            }

            @Override
            public Feature[] getOptionalFeatures() {
                return new Feature[0];
            }

            @Override
            public void close() {
            }
        };
    }
}
