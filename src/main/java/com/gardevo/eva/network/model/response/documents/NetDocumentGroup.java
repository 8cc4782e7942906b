package com.gardevo.eva.network.model.response.documents;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseObject;
import com.gardevo.eva.network.model.i18n.I18nString;

/**
 * Группа файлов для загрузки
 */
public class NetDocumentGroup extends EvaNetBaseObject {

    /** Идентификатор группы */
    public String id;

    /** Признак общий (“Рабочий”) true/false (“Личный”) */
    public boolean shared;

    /**
     * Ids of the documents in this group, taken from "document_ids". The array is null when the
     * key is absent.
     */
    @SerializedName("document_ids")
    public String[] idList;

    /** Имя по файлу локализации, отсутствует в JSON в случае отсутствия файла локализации */
    public I18nString name;

    /** Описание по файлу локализации, отсутствует в JSON в случае отсутствия файла локализации */
    public I18nString descr;

    /**
     * Kept as the raw string the server sends; nothing here interprets it.
     */
    @SuppressWarnings("all")
    public String icon;

    /** Тип группы */
    @SerializedName("group_type")
    public String groupType;

    /** Ключ сортировки */
    @SerializedName("sort_key")
    public int sortKey;

    /** Короткий ключ группы */
    @SerializedName("short_key")
    public String shortKey;

    /** Для каждого документа его short и long версии таймстампов */
    @SuppressWarnings("unused")
    @SerializedName("document_timestamps")
    public JsonObject documentInfo;
}
