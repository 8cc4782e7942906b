package com.gardevo.eva.database;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * Base database object carrying an _id field.
 */
public abstract class EvaDbBaseObject implements Serializable {
    public static final String _ID_CN = "_id";

    /**
     * The database assigns this on create; before that it holds the int default 0.
     */
    @DatabaseField(columnName = _ID_CN, generatedId = true)
    public int _id;

}
