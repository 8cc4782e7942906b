package com.j256.ormlite.android.support.extras;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * Stand-in for ormlite's Android support extras DAO base: the app's DAOs need only ORMLite's
 * BaseDaoImpl behind this name.
 */
public class AndroidBaseDaoImpl<T, ID> extends BaseDaoImpl<T, ID> {

    public AndroidBaseDaoImpl(ConnectionSource connectionSource, Class<T> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
