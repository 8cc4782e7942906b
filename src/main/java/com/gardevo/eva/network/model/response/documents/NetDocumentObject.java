/*
 * Gson wrapper that unpacks one document file from the "document" key of a reply.
 */
package com.gardevo.eva.network.model.response.documents;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseObject;

/**
 * Обертка файла документа для загрузки
 */
public class NetDocumentObject extends EvaNetBaseObject {
    @SerializedName("document")
    public NetDocumentFile document;
}
