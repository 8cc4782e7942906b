/*
 * ORMLite Android DAO for entity type T keyed by ID; it passes the connection source and data
 * class to its base and appends "!EVA" to toString.
 */
package com.gardevo.eva.database;

import com.j256.ormlite.android.support.extras.AndroidBaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class EVABaseDaoImpl<T, ID> extends AndroidBaseDaoImpl<T, ID> {

    public EVABaseDaoImpl(ConnectionSource connectionSource, Class<T> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    @Override
    public String toString() {
        return super.toString() + "!EVA";
    }
}
