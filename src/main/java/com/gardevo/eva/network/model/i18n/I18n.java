/*
 * Holds one value per lowercase language code in a map that subclasses must create, since every
 * method here dereferences it. get lowercases the code before looking it up, and
 * getDefaultWithFallback tries "de", then "en", then any stored value.
 */
package com.gardevo.eva.network.model.i18n;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

public abstract class I18n<T> {

    protected Map<String, T> values;

    /**
     * A plain map lookup with no lowercasing, so callers must pass an already normalized code.
     */
    public static Object getValueForLanguage(Map map, String code) {
        return map.get(code);
    }

    public T get(final String languageCode) {
        // A null code returns null instead of throwing; "DE" is looked up as "de".
        return languageCode != null ? (T) getValueForLanguage(values, languageCode.toLowerCase(Locale.ENGLISH)) : null;
    }

    public T getDefaultWithFallback() {
        T val = values.get("de");
        if (val == null) {
            val = values.get("de");
        }
        if (val == null) {
            val = values.get("en");
        }
        if (val == null) {
            // When neither key is present, this takes the first value in the map's iteration
            // order, which is unspecified for a HashMap; an empty map yields null.
            for (T obj : values.values()) {
                val = obj;
                break;
            }
        }

        return val;
    }

    public int getLanguagesCount() {
        return values.size();
    }

    public Set getLanguageCodes() {
        return values.keySet();
    }
}
