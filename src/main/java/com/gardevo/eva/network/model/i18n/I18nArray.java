/*
 * Collects several strings per language in a map of lists. put lowercases the code and appends,
 * creating the list on first use, so put("EN", "a") then put("en", "b") yields one list [a, b].
 */
package com.gardevo.eva.network.model.i18n;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class I18nArray extends I18n<List<String>> {

    public I18nArray() {
        values = new HashMap<>();
    }

    public void put(String languageCode, String value) {
        // A null code throws NullPointerException here.
        languageCode = languageCode.toLowerCase(Locale.ENGLISH);
        List<String> valuesForLang = (List<String>) values.get(languageCode);
        if (valuesForLang == null) {
            valuesForLang = new ArrayList<>();
            values.put(languageCode, valuesForLang);
        }

        valuesForLang.add(value);
    }
}
