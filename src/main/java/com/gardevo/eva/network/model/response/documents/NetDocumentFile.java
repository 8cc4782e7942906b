package com.gardevo.eva.network.model.response.documents;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseObject;
import com.gardevo.eva.network.model.i18n.I18nString;

import java.util.Locale;

/**
 * Файл документа для загрузки
 */
public class NetDocumentFile extends EvaNetBaseObject {

    /** Идентификатор документа */
    public String id;
    @SerializedName("mimetype")
    public String mimetype;

    /** Название документа для пользователей (данное в файле свойств или имя файла на диске) в
     * языке пользователя или дефолтном языке */
    public I18nString name;

    /** Описание документа для пользователей */
    public I18nString descr;

    /** Имя документа пополученное по пути загрузки */
    public String location;

    /** Тип документа, возможные значения: ‘instruction’, ‘info’. Отсутствует в JSON в случае
     * отсутствия файла локализации. */
    @SerializedName("document_type")
    public String documentType;

    /** Ключ сортировки */
    @SerializedName("sort_key")
    public int sortKey;

    /** Ссылка для чтения для каждого файла, отсутствует для документов c
     * document_type ‘instruction’ */
    public String url;

    /** Пароль для доступа к файлу, отсутствует для документов c
     * document_type ‘instruction’ */
    public String password;

    /** Список с указанием для каждого файла, на каких языках доступны файлы, отсутствует для
     * документов c document_type ‘instruction’ */
    @SerializedName("files_in_langs")
    public String[] fileLanguages;

    @SerializedName("group_ids")
    public String[] groupIds;

    /**
     * @param lang язык, на котором требуется вернуть значение локализованных полей
     *
     * @param fallBack запасной язык, на который следует откатиться при отсутствии имени
     *                 на заданном языке
     *
     * @param defaultLang язык по умолчанию, на который следует откатиться при отсутствии имени
     * на заданном языке и запасном языке
     *
     * @return локализованная строка с именем документа
     */
    public String getLocalName(Locale lang, String fallBack, String defaultLang) {
        // An absent name yields "" rather than null.
        if(name == null) {
            return "";
        }

        // lang must not be null, or this call throws. The lookup order is the locale's language
        // code, then fallBack, then defaultLang, then the I18nString's own default. Each step runs
        // only while the result is still null or empty. For example, lang "de" with no "de" entry
        // and an "en" fallBack returns the "en" text.
        String displayName = name.get(lang.getLanguage());

        if (displayName == null || displayName.isEmpty()) {
            // A null or empty fallBack is skipped rather than used as a lookup key.
            if (fallBack != null && !fallBack.isEmpty()) {
                displayName = name.get(fallBack);
            }
        }

        if (displayName == null || displayName.isEmpty()) {
            if (defaultLang != null && !defaultLang.isEmpty()) {
                displayName = name.get(defaultLang);
            }
        }

        // An empty text counts as missing, so a language key mapped to "" still ends in the
        // default.
        return (displayName == null || displayName.isEmpty()) ?
                name.getDefaultWithFallback() : displayName;
    }


    /**
     * @param lang язык, на котором требуется вернуть значение локализованных полей
     *
     * @param fallBack запасной язык, на который следует откатиться при отсутствии описания
     *                 на заданном языке
     *
     * @param defaultLang язык по умолчанию, на который следует откатиться при отсутствии
     * описания на заданном языке и запасном языке
     *
     * @return локализованная строка с описанием документа
     */
    public String getLocalDescr(Locale lang, String fallBack, String defaultLang) {
        // Same fallback chain as getLocalName, applied to descr; an absent descr gives "".
        if(descr == null) {
            return "";
        }

        String displayName = descr.get(lang.getLanguage());

        if (displayName == null || displayName.isEmpty()) {
            if (fallBack != null && !fallBack.isEmpty()) {
                displayName = descr.get(fallBack);
            }
        }

        if (displayName == null || displayName.isEmpty()) {
            if (defaultLang != null && !defaultLang.isEmpty()) {
                displayName = descr.get(defaultLang);
            }
        }

        return (displayName == null || displayName.isEmpty()) ?
                descr.getDefaultWithFallback() : displayName;
    }

}
