/*
 * Stores a single string per language. put lowercases the code and replaces any earlier value for
 * that language, so put("DE", "x") then put("de", "y") leaves only "y".
 */
package com.gardevo.eva.network.model.i18n;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;

public class I18nString extends I18n<String> implements Serializable {

    public I18nString() {
        values = new HashMap<>();
    }

    public void put(String languageCode, String value) {
        languageCode = languageCode.toLowerCase(Locale.ENGLISH);
        values.put(languageCode, value);
    }

}
