package com.gardevo.eva.database;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.database.model.DbAlarmType;
import com.gardevo.eva.database.model.DbEVALARMUser;
import com.gardevo.eva.database.model.DbEvacuation;
import com.gardevo.eva.database.model.DbFcmRegistrationId;
import com.gardevo.eva.database.model.DbHeartbeat;
import com.gardevo.eva.database.model.DbHeartbeatConfig;
import com.gardevo.eva.database.model.DbHiddenAlarm;
import com.gardevo.eva.database.model.DbPushNotification;
import com.gardevo.eva.database.model.DbRBAC;
import com.gardevo.eva.database.model.DbReceivedPush;
import com.gardevo.eva.database.model.DbUpdates;
import com.gardevo.eva.database.model.DbUser;
import com.gardevo.eva.database.model.documents.DbDocumentFile;
import com.gardevo.eva.database.model.documents.DbDocumentGroup;
import com.gardevo.eva.database.model.location.DbLocation;
import com.gardevo.eva.database.model.maps.DbFDDetailedMap;
import com.gardevo.eva.database.model.maps.DbRouteMap;
import com.gardevo.eva.database.model.outgoing.DbAlarmCreate;
import com.gardevo.eva.database.model.relation.LnkContact_ContactsListDescriptor;
import com.gardevo.eva.database.model.sectors.DbBuildingSector;
import com.gardevo.eva.database.model.sectors.DbSectorsMapEntry;
import com.gardevo.eva.database.model.tasks.DbTaskInProgress;
import com.gardevo.eva.database.model.tasks.DbTaskItem_State;
import com.gardevo.eva.network.model.response.alarm.NetAlarmConfirmation;
import com.gardevo.eva.network.model.response.alarm.NetAlarmGetsList;
import com.gardevo.eva.network.model.response.alarm.NetAlarmTelcoMember;
import com.gardevo.eva.syncadapter.SyncAdapter;
import com.gardevo.eva.utils.DatabaseLockUtils;
import com.gardevo.eva.utils.EVAUtils;
import com.gardevo.eva.utils.LogWrapper;
import com.j256.ormlite.cipher.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Open helper that holds the table registries, the DAO cache and the two prepared-query caches
 * used by the relation helpers.
 */
@SuppressWarnings("unused")
public class EVADatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * File name used when the "database.filename" entry in the "database.settings" shared
     * preferences is absent.
     */
    public static final String DATABASE_NAME = "evalarm_db";

    /**
     * Plain table classes, filled by initTablesList from the raw resource. The list is static, so
     * every instance of the helper shares it and each constructor call fills it.
     */
    private static final List<Class<?>> tableClasses = new ArrayList<>();
    /**
     * Maps each relation class to a two-element list: index 0 is the main entity class and index 1
     * is the related entity class. onCreate reads both to build the cascade-delete trigger.
     */
    private static final Map<Class<? extends EvaDbRelation>, List<Class<? extends EvaDbEntity>>> relationTableClasses = new HashMap<>();
    private static final String TAG = EVADatabaseHelper.class.getSimpleName();
    /**
     * Non-greedy match of the first <...> group in a resource row, used to pull out the generic
     * type parameter class names.
     */
    private static final Pattern genericPattern = Pattern.compile("<(.*?)>");

    /**
     * Kept so that getPassword can reach the password manager after construction.
     */
    private final Context context;

    /**
     * Keyed by (runtime class of the main entity, related class). The same PreparedQuery object is
     * handed to every caller, so its argument holds whatever the most recent call bound.
     */
    protected Map<Map.Entry<Class<?>, Class<?>>, PreparedQuery<?>> cacheRelatedQueries = new HashMap<>();
    /**
     * Same scheme as cacheRelatedQueries, but for the queries that sort related rows by last_name.
     */
    private final Map<Map.Entry<Class<?>, Class<?>>, PreparedQuery<?>> cacheRelatedOrderByQueries = new HashMap<>();
    protected Map<Class<?>, EVABaseDaoImpl<?, ?>> cacheDao = new HashMap<>();


    /**
     * Takes the file name from shared preferences with DATABASE_NAME as the fallback, passes a
     * null cursor factory, and parses the schema version from a string resource. A non-numeric
     * resource value throws NumberFormatException here.
     */
    public EVADatabaseHelper(Context context) {
        super(
                context,
                context.getSharedPreferences("database.settings", Context.MODE_PRIVATE).getString("database.filename", DATABASE_NAME),
                null,
                Integer.parseInt(context.getResources().getString(com.telrinix.evalarm.prod.R.string.app_database_version_number))
        );

        this.context = context;

        // Fills the static registries from the raw table list so that onCreate and the drop and
        // clear methods have classes to work on. Any I/O or class-loading failure is rethrown
        // unchecked, so construction fails.
        try {
            initTablesList(context, com.telrinix.evalarm.prod.R.raw.eva_ormlite_tables);
            getConnectionSource();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Copies a lazy foreign collection into an ArrayList with a closeable iterator. A null
     * collection gives an empty list. If iteration throws, the error is printed and the rows read
     * so far are returned. The iterator is closed in the finally block whether or not iteration
     * succeeded.
     */
    public static <T> ArrayList<T> extractLazyCollection(ForeignCollection<? extends T> collection) {
        ArrayList<T> list = new ArrayList<>();

        if (collection != null) {
            try {
                CloseableIterator<? extends T> en = collection.closeableIterator();
                try {
                    while (en.hasNext()) {
                        list.add(en.next());
                    }
                } finally {
                    try {
                        en.close();
                    } catch (Exception e) {
                        LogWrapper.e(TAG, "close", e);
                    }
                }

            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Creates every plain table first and then every relation table. Each relation trigger is
     * created only after its relation table exists, because the trigger deletes from that table.
     * Any failure is logged and rethrown as a RuntimeException, which aborts the database open.
     */
    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            for (Class<?> clazz : tableClasses) {
                LogWrapper.d(TAG, "creating table for " + clazz.getSimpleName());
                TableUtils.createTable(connectionSource, clazz);
            }

            for (Map.Entry<Class<? extends EvaDbRelation>, List<Class<? extends EvaDbEntity>>> relationEntry : relationTableClasses.entrySet()) {
                Class<? extends EvaDbRelation> relClass = relationEntry.getKey();

                LogWrapper.d(TAG, "creating table for Relation " + relClass.getSimpleName());
                // The registry keys come from an unchecked cast in initTablesList. This check
                // skips any listed class that does not extend EvaDbRelation, so no table or
                // trigger is made for it.
                if (EvaDbRelation.class.isAssignableFrom(relClass)) {
                    TableUtils.createTable(connectionSource, relClass);
                    List<Class<? extends EvaDbEntity>> nested = relationEntry.getValue();
                    // Rows deleted from an entity table are also deleted from the relation table.
                    String createTrigger = EvaDbRelation.createTriggerForCascadeDelete(relClass, nested.get(0), nested.get(1));
                    LogWrapper.d(TAG, "creating cascade delete trigger " + relClass.getSimpleName() + " " + nested.get(0).getSimpleName() + " " + nested.get(1).getSimpleName());
                    db.execSQL(createTrigger);
                }
            }
        } catch (Throwable e) {
            LogWrapper.e(TAG, "", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Drops and rebuilds the whole schema. The only data carried over is the first DbEVALARMUser
     * row, rebuilt from its credentials and saveData fields. Every other table comes back empty.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        LogWrapper.d(TAG, String.format("Upgrade of data schema version %d -> %d.", oldVersion, newVersion));
        DbEVALARMUser user = null;
        // The user is read before the drop. If the read fails, for example because the old schema
        // lacks the table, the error is logged and the upgrade goes on with nothing to restore.
        try {
        DbEVALARMUser user_fcm = getDao(DbEVALARMUser.class).queryBuilder().queryForFirst();
            if (user_fcm != null) {
                user = user_fcm;
            }
        }catch (Throwable e){
            LogWrapper.e(TAG, "onUpgrade DB",e);
        }
        // Dropping before onCreate matters because onCreate calls createTable without an
        // if-not-exists option, so tables that still existed would make it fail.
        this.dropAllTables(connectionSource);
        this.onCreate(db, connectionSource);

        // The recreated table is cleared first, and then a fresh DbEVALARMUser is upserted from
        // the saved fields. The two steps log their failures separately, so a failed delete does
        // not stop the restore.
        if (user != null) {
            try {
                getDao(DbEVALARMUser.class).deleteBuilder().delete();
            } catch (SQLException e) {
                LogWrapper.e(TAG, "delete Data", e);
            }
            try {
                getDao(DbEVALARMUser.class).createOrUpdate(new DbEVALARMUser(user.credentials, user.saveData));
            } catch (Throwable e) {
                LogWrapper.e(TAG, "delete Data", e);
            }
        }
    }

    /**
     * Empties every registered table but keeps the schema and triggers, unlike dropAllTables.
     */
    public void clearDatabase() {
        deleteAllTables(getConnectionSource());
    }

    /**
     * Removes all tables from the database that must be recreated.
     */
    public void dropAllTables(ConnectionSource connectionSource) {
        for (Class<?> clazz : tableClasses) {
            try {
                LogWrapper.d(TAG, "dropping table for " + clazz.getSimpleName());
                // With ignoreErrors set to true, a table that does not exist is tolerated. Any
                // other failure is logged and the loop moves on to the next class. SQLite also
                // drops a table's triggers along with the table.
                TableUtils.dropTable(connectionSource, clazz, true);
            } catch (Throwable e) {
                LogWrapper.e(TAG, "dropAllTables", e);
            }
        }
        for (Map.Entry<Class<? extends EvaDbRelation>, List<Class<? extends EvaDbEntity>>> relationEntry : relationTableClasses.entrySet()) {
            Class<?> clazz = relationEntry.getKey();

            LogWrapper.d(TAG, "dropping table for Relation " + clazz.getSimpleName());
            if (EvaDbRelation.class.isAssignableFrom(clazz)) {
                try {
                    TableUtils.dropTable(connectionSource, clazz, true);
                } catch (Throwable e) {
                    LogWrapper.e(TAG, "dropAllTables", e);
                }
            }
        }
    }

    /**
     * Clears the plain tables first and then the relation tables. A failure on one table is
     * printed, and the loop carries on with the rest.
     */
    public void deleteAllTables(ConnectionSource connectionSource) {
        for (Class<?> clazz : tableClasses) {
            try {
                LogWrapper.d(TAG, "clearing table for " + clazz.getSimpleName());
                TableUtils.clearTable(connectionSource, clazz);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        for (Map.Entry<Class<? extends EvaDbRelation>, List<Class<? extends EvaDbEntity>>> relationEntry : relationTableClasses.entrySet()) {
            Class<?> clazz = relationEntry.getKey();

            LogWrapper.d(TAG, "clearing table for Relation " + clazz.getSimpleName());
            if (EvaDbRelation.class.isAssignableFrom(clazz)) {
                try {
                    TableUtils.clearTable(connectionSource, clazz);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public <D extends Dao<T, ?>, T> D getDao(Class<T> daoType) throws SQLException {
        EVABaseDaoImpl<?, ?> dao = cacheDao.get(daoType);
        if (dao == null) {
            dao = new EVABaseDaoImpl<>(getConnectionSource(), daoType);
            cacheDao.put(daoType, dao);
            dao.executeRawNoArgs("PRAGMA cipher_memory_security = OFF");
            dao.executeRawNoArgs("PRAGMA foreign_keys=ON");
		}
		return (D) dao;
    }

    /**
     * Called by the ORMLite cipher helper when it needs the database key. It first runs a one-time
     * migration of the older stored password, then returns the password held by
     * KeystorePasswordManager.
     */
    @Override
    public String getPassword() {
        KeystorePasswordManager.migratePasswordIfNeeded(context, "LEGACY_DATABASE_PASSWORD_PLACEHOLDER");
        return KeystorePasswordManager.getPassword(context);
    }

    /**
     * Parses the table list one class per row. A row with '<' names a relation:
     * "pkg.Rel<pkg.A,pkg.B>" maps Rel to [A, B], and "pkg.Rel<pkg.B>" maps Rel to [DbAlarm, B].
     * Three or more names throw IllegalArgumentException. A row without '<' is added to
     * tableClasses. Names around the comma are not trimmed, and an unknown class throws
     * ClassNotFoundException up to the constructor.
     */
    private void initTablesList(Context context, int resource) throws IOException, ClassNotFoundException {
        InputStream inputStream = context.getResources().openRawResource(resource);
        // try-with-resources closes the reader, and with it the resource stream, even when parsing
        // throws.
        try (BufferedReader buffReader = new BufferedReader(new InputStreamReader(inputStream), 4096)) {

        String row;
        while ((row = buffReader.readLine()) != null) {
            // The blank and '#' checks run on the untrimmed row. Trimming happens only afterwards.
            if (row.length() == 0 || row.startsWith("#")) {
                continue;
            }
            row = row.trim();
            final int idx = row.indexOf('<');
            if (idx >= 0) {
                Class<?> type = Class.forName(row.substring(0, idx));
                Matcher matcher = genericPattern.matcher(row);
                // If a row has '<' but no closing '>', the pattern finds nothing and the row is
                // ignored.
                if (matcher.find()) {
                    String genericTypeParameters = matcher.group(1);
                    String[] genericTypesClassnames = genericTypeParameters.split(",");
                    if (genericTypesClassnames.length > 0) {
                        Class<?> E1;
                        Class<?> E2;
                        if (genericTypesClassnames.length == 1) {
                            E1 = DbAlarm.class;
                            E2 = Class.forName(genericTypesClassnames[0]);
                        } else if (genericTypesClassnames.length == 2) {
                            E1 = Class.forName(genericTypesClassnames[0]);
                            E2 = Class.forName(genericTypesClassnames[1]);
                        } else {
                            throw new IllegalArgumentException("DbRelation child with 2 generic type parameters required for " + row);
                        }
                        relationTableClasses.put((Class<? extends EvaDbRelation>) type,
                                Arrays.<Class<? extends EvaDbEntity>>asList((Class<? extends EvaDbEntity>) E1, (Class<? extends EvaDbEntity>) E2));
                    }
                }
            } else {
                Class<?> type = Class.forName(row);
                tableClasses.add(type);
            }
        }
        }
    }

    /**
     * Builds SELECT * FROM related WHERE _id IN (SELECT related_id FROM linking WHERE entity_id =
     * ?), ordered by sort_key descending and then by name ignoring case. The SelectArg is left
     * unbound, and callers set it at index 0. The related class must have sort_key and name
     * columns.
     */
    public <E extends EvaDbEntity, R extends EvaDbEntity, L> PreparedQuery<R> getRelatedOfEntityQueryNotLocalized(final Class<R> relatedQueryClass, final Class<L> linkingClassFor) throws SQLException {
        SelectArg linkingArgument = new SelectArg();
        QueryBuilder<?, ?> linkingJoin = getDao(linkingClassFor).queryBuilder();

        linkingJoin.selectColumns("related_id");
        linkingJoin.where().eq("entity_id", linkingArgument);

        QueryBuilder<R, ?> related = getDao(relatedQueryClass).queryBuilder();
        Where<R, ?> where = related.where();

        where.in("_id", linkingJoin);
        related.orderBy("sort_key", false);
        related.orderByRaw("name COLLATE NOCASE");

        LogWrapper.d(TAG, "getRelatedOfEntityQueryLocalized: " + related.prepareStatementString());
        return related.prepare();
    }

    /**
     * Runs the cached relation query for mainEntity. Any failure, including a missing linking
     * class, gives an empty list instead of an exception.
     */
    public <E extends EvaDbEntity, R extends EvaDbEntity> List<R> getRelatedOfTypeToEntityNotLocalized(final Class<R> relatedQueryClass, final E mainEntity) {
        try {
            PreparedQuery<R> relatedPreparedQuery = getPreparedQueryForRelatedOfTypeToEntityNotLocalized(relatedQueryClass, mainEntity);
            return getDao(relatedQueryClass).query(relatedPreparedQuery);
        }catch (Throwable t){
            return new ArrayList<R>();
        }
    }

    /**
     * Builds the query once per (main runtime class, related class) pair and reuses it afterwards.
     * The main entity's linking id is bound into argument 0 on every call, so the returned query
     * is scoped to the entity passed in most recently.
     */
    public <E extends EvaDbEntity, R extends EvaDbEntity> PreparedQuery<R> getPreparedQueryForRelatedOfTypeToEntityNotLocalized(final Class<R> relatedQueryClass, final E mainEntity) throws SQLException {
        Map.Entry<Class<?>, Class<?>> name = new AbstractMap.SimpleImmutableEntry<>(mainEntity.getClass(), relatedQueryClass);
        @SuppressWarnings("unchecked")
        PreparedQuery<R> preparedQuery = (PreparedQuery<R>) cacheRelatedQueries.get(name);
        if (preparedQuery == null) {
            preparedQuery = getRelatedOfEntityQueryNotLocalized(relatedQueryClass, mainEntity.getLinkingClassFor(relatedQueryClass));
            cacheRelatedQueries.put(name, preparedQuery);
        }
        preparedQuery.setArgumentHolderValue(0, mainEntity.getLinkingId());
        return preparedQuery;
    }

    /**
     * Works like getPreparedQueryForRelatedOfTypeToEntityNotLocalized but uses the last-name
     * ordering and its own cache. The two caches stay separate because the same pair of classes
     * can need both orderings.
     */
    public <E extends EvaDbEntity, R extends EvaDbEntity> PreparedQuery<R> getPreparedQueryOrderByForRelatedOfTypeToEntityNotLocalized(final Class<R> relatedQueryClass, final E mainEntity) throws SQLException {
        Map.Entry<Class<?>, Class<?>> name = new AbstractMap.SimpleImmutableEntry<>(mainEntity.getClass(), relatedQueryClass);
        @SuppressWarnings("unchecked")
        PreparedQuery<R> preparedQuery = (PreparedQuery<R>) cacheRelatedOrderByQueries.get(name);
        if (preparedQuery == null) {
            preparedQuery = getRelatedOfEntityQueryOrderByLastNameNotLocalized(relatedQueryClass, mainEntity.getLinkingClassFor(relatedQueryClass));
            cacheRelatedOrderByQueries.put(name, preparedQuery);
        }
        preparedQuery.setArgumentHolderValue(0, mainEntity.getLinkingId());
        return preparedQuery;
    }

    /**
     * Same IN-subquery as getRelatedOfEntityQueryNotLocalized, but sorted only by last_name
     * ignoring case. The related class must have a last_name column.
     */
    public <E extends EvaDbEntity, R extends EvaDbEntity, L> PreparedQuery<R> getRelatedOfEntityQueryOrderByLastNameNotLocalized(final Class<R> relatedQueryClass, final Class<L> linkingClassFor) throws SQLException {
        SelectArg linkingArgument = new SelectArg();
        QueryBuilder<?, ?> linkingJoin = getDao(linkingClassFor).queryBuilder();

        linkingJoin.selectColumns("related_id");
        linkingJoin.where().eq("entity_id", linkingArgument);

        QueryBuilder<R, ?> related = getDao(relatedQueryClass).queryBuilder();

        Where<R, ?> where = related.where();
        where.in("_id", linkingJoin);
        related.orderByRaw("last_name COLLATE NOCASE");

        LogWrapper.d(TAG, "getRelatedOfEntityQueryLocalized: " + related.prepareStatementString());
        return related.prepare();
    }

    /**
     * Upserts the related entity by its "id" column, then links it to mainEntity through the
     * relation class chosen by the main entity. A new relation object is made by reflection, so
     * the relation class needs an accessible no-arg constructor. If queryForMatching finds a row
     * equal to it, nothing is inserted, so repeat calls do not create duplicate links.
     */
    public <E extends EvaDbEntity, R extends EvaDbEntity> void saveRelatedToEntity(R related, Class<R> relatedType, E mainEntity) throws SQLException, IllegalAccessException, InstantiationException {
        if (related == null) {
            throw new NullPointerException("Related must not be null.");
        }

        this.createOrUpdateEntityForId(relatedType, related);

        Class<EvaDbRelation<E, R>> linkingClassFor = (Class<EvaDbRelation<E, R>>) (Class<?>) mainEntity.getLinkingClassFor(relatedType);
        Dao<EvaDbRelation<E, R>, Integer> relDao = getDao(linkingClassFor);

        EvaDbRelation<E, R> rel = linkingClassFor.newInstance();
        rel.setMainEntity(mainEntity);
        rel.setRelatedEntity(related);

        List<EvaDbRelation<E, R>> relsFound = relDao.queryForMatching(rel);

        if (relsFound != null && !relsFound.isEmpty()) {
            return;
        }

        relDao.create(rel);
    }

    /**
     * Upsert keyed on the "id" column rather than the primary key. If a row with the same id
     * exists, its local _id is copied into newentry so that createOrUpdate updates that row. For
     * example, a stored row has id "42" and _id 7, and the new entry has _id 0; it becomes _id 7
     * and row 7 is overwritten. Otherwise newentry is passed through unchanged.
     */
    public <E extends EvaDbEntity> Dao.CreateOrUpdateStatus createOrUpdateEntityForId(final Class<E> relType, final E newentry) throws SQLException {
        EVABaseDaoImpl<E, Integer> relDao = getDao(relType);

        EvaDbBaseObject related = queryEntityForId(relType, newentry.id);
        if(related != null) {
            newentry._id = related._id;
            return relDao.createOrUpdate(newentry);
        }
        else {
            return relDao.createOrUpdate(newentry);
        }
    }

    /**
     * Returns 0 without writing when a row matching the entity's fields already exists. Otherwise
     * it returns the create count. queryForMatchingArgs binds the values as SelectArgs.
     */
    public <E extends EvaDbBaseObject> int createIfNotExistsUsingMatching(Class<E> entityType, E entity) throws SQLException {
        EVABaseDaoImpl<E, Integer> relDao = getDao(entityType);
        List<E> relsFound = relDao.queryForMatchingArgs(entity);
        if (relsFound != null && !relsFound.isEmpty()) {
            return 0;
        }

        return relDao.create(entity);
    }

    /**
     * Returns the stored match when there is one, which is a different object from the argument.
     * Otherwise it inserts the argument and returns that same instance.
     */
    public <E extends EvaDbBaseObject> E createOrFetchUsingMatching(Class<E> entityType, E entity) throws SQLException {
        EVABaseDaoImpl<E, Integer> relDao = getDao(entityType);
        List<E> relsFound = relDao.queryForMatchingArgs(entity);
        if (relsFound != null && !relsFound.isEmpty()) {
            return relsFound.get(0);
        }

        relDao.create(entity);
        return entity;
    }

    /**
     * Matches on the entity's "id" field, not its local _id.
     */
    public <E extends EvaDbEntity> E queryEntityForId(Class<E> entityType, EvaDbEntity entity) throws SQLException {
        return queryEntityForId(entityType, entity.id);
    }

    /**
     * Returns the first row whose "id" column equals id, or null if there is none.
     */
    public <E extends EvaDbEntity> E queryEntityForId(Class<E> entityType, String id) throws SQLException {
        String columnTitle = "id";

        EVABaseDaoImpl<E, Integer> relDao = getDao(entityType);
        QueryBuilder<E, Integer> qb = relDao.queryBuilder();
        return relDao.queryForFirst(qb.where().eq(columnTitle, id).prepare());
    }

    /**
     * Matches on the local primary key _id, the counterpart of queryEntityForId.
     */
    public <E extends EvaDbEntity> E queryEntityFor_id(Class<E> entityType, EvaDbEntity entity) throws SQLException {
        return queryEntityFor_id(entityType, entity._id);
    }

    /**
     * Returns the first row whose _id equals the given key, or null if there is none.
     */
    public <E extends EvaDbEntity> E queryEntityFor_id(Class<E> entityType, int _id) throws SQLException {
        String columnTitle = "_id";

        EVABaseDaoImpl<E, Integer> relDao = getDao(entityType);
        QueryBuilder<E, Integer> qb = relDao.queryBuilder();
        return relDao.queryForFirst(qb.where().eq(columnTitle, _id).prepare());
    }

    /**
     * Deletes by the entity's "id" field, not its _id.
     */
    public <E extends EvaDbEntity> int deleteEntityById(Class<E> relType, EvaDbEntity entity) throws SQLException {
        return deleteEntityById(relType, entity.id);
    }

    /**
     * Deletes every row whose "id" column equals server_id and returns how many were removed.
     */
    public <E extends EvaDbEntity> int deleteEntityById(Class<E> relType, String server_id) throws SQLException {
        String columnTitle = "id";

        EVABaseDaoImpl<E, Integer> dao = getDao(relType);
        DeleteBuilder<E, Integer> deleteBuilder = dao.deleteBuilder();
        Where<E, Integer> where = deleteBuilder.where();
        where.eq(columnTitle, server_id);
        return dao.delete(deleteBuilder.prepare());
    }

    /**
     * Outgoing alarm creations that have not been uploaded yet, meaning date_uploaded is still
     * null.
     */
    public List<DbAlarmCreate> queryForOutgoingAlarms() throws SQLException {
        EVABaseDaoImpl<DbAlarmCreate, String> dao = getDao(DbAlarmCreate.class);
        QueryBuilder<DbAlarmCreate, String> qb = dao.queryBuilder();
        return qb.where().isNull("date_uploaded").query();
    }

    /**
     * Alarms whose details have been viewed and that are not archived. markAllAlarmsAsRead can
     * move alarms into this set.
     */
    public List<DbAlarm> queryForConfirmationAlarms() throws SQLException {
        EVABaseDaoImpl<DbAlarm, String> dao = getDao(DbAlarm.class);
        QueryBuilder<DbAlarm, String> qb = dao.queryBuilder();
        return qb.where().eq("details_viewed", DbAlarm.DetailsViewedState.VIEWED).and().eq("is_archived", false).query();
    }

    /**
     * Evacuations with a pending status change, ordered by alarm_id ascending.
     */
    public List<DbEvacuation> queryForPendingEvacuationStateChanges() throws SQLException {
        EVABaseDaoImpl<DbEvacuation, String> dao = getDao(DbEvacuation.class);
        QueryBuilder<DbEvacuation, String> qb = dao.queryBuilder();
        qb.where().eq("is_status_change_pending", true);
        qb.orderBy("alarm_id", true);
        return qb.query();
    }

    /**
     * The subquery yields the distinct alarm_type values from DbRBAC, limited to rows with
     * create=true when includeOnlyCreationTypes is set. The outer query keeps active types in that
     * set, minus two fixed ids, sorted by sort_key descending and then by name ignoring case. The
     * query runs through DatabaseLockUtils.executeWithTimeout with a label and an empty-list
     * default.
     */
    public List<DbAlarmType> getAllActiveAlarmTypesList(boolean includeOnlyCreationTypes, boolean includeAnnouncementsOnly) throws SQLException {
        EVADatabaseHelper helper = this;
        return DatabaseLockUtils.executeWithTimeout(() -> {
            QueryBuilder<?, ?> rbacBuilder = helper.getDao(DbRBAC.class).queryBuilder();
            if (includeOnlyCreationTypes) {
                rbacBuilder.distinct().selectColumns("alarm_type").where().eq("create", true);
            } else {
                rbacBuilder.distinct().selectColumns("alarm_type");
            }

            QueryBuilder<DbAlarmType, String> qb = helper.<Dao<DbAlarmType, String>, DbAlarmType>getDao(DbAlarmType.class).queryBuilder();
            qb.orderBy("sort_key", false).orderByRaw("name COLLATE NOCASE");

            Where<DbAlarmType, String> outerWhere = qb.where();
            outerWhere.eq("active", true)
                    .and()
                    .in("id", rbacBuilder)
                    .and()
                    .not().eq("id", "1100000000")
                    .and()
                    .not().eq("id", "1200000000");
            // Without the announcements-only flag, announcement types are excluded, and the
            // evacuation and SOS types are excluded when the current location lacks those modules.
            // With the flag, only announcement types are kept and the module checks are skipped. A
            // null location skips the module checks in both cases.
            if (!includeAnnouncementsOnly) {
                outerWhere.and().not().in("alarm_type_category", DbAlarm.Category.ANNOUNCEMENT);
                DbLocation loc = EVApplication.mInstance.getLocation();
                if (loc != null) {
                    if (!loc.hasEvacuationModule) {
                        outerWhere.and().not().eq("id", "8000000000");
                    }
                    if (!loc.hasSOSModule) {
                        outerWhere.and().not().eq("id", "9000000000");
                    }
                }
            } else {
                outerWhere.and().in("alarm_type_category", DbAlarm.Category.ANNOUNCEMENT);
            }

            outerWhere.prepare();

            return outerWhere.query();
        }, "EVADatabaseHelper.getAllActiveAlarmTypesList", new ArrayList<>());
    }

    /**
     * Same filtering as the two-flag overload, except that there is no alarm_type_category filter
     * at all, so announcement types are included.
     */
    public List<DbAlarmType> getAllActiveAlarmTypesList(boolean includeOnlyCreationTypes) throws SQLException {
        EVADatabaseHelper helper = this;
        return DatabaseLockUtils.executeWithTimeout(() -> {
            QueryBuilder<?, ?> rbacBuilder = helper.getDao(DbRBAC.class).queryBuilder();
            if (includeOnlyCreationTypes) {
                rbacBuilder.distinct().selectColumns("alarm_type").where().eq("create", true);
            } else {
                rbacBuilder.distinct().selectColumns("alarm_type");
            }

            QueryBuilder<DbAlarmType, String> qb = helper.<Dao<DbAlarmType, String>, DbAlarmType>getDao(DbAlarmType.class).queryBuilder();
            qb.orderBy("sort_key", false).orderByRaw("name COLLATE NOCASE");

            Where<DbAlarmType, String> outerWhere = qb.where();
            outerWhere.eq("active", true)
                    .and()
                    .in("id", rbacBuilder).and()
                    .not().eq("id", "1100000000")
                    .and()
                    .not().eq("id", "1200000000");

            DbLocation loc = EVApplication.mInstance.getLocation();
            if (loc != null) {
                if (!loc.hasEvacuationModule) {
                    outerWhere.and().not().eq("id", "8000000000");
                }
                if (!loc.hasSOSModule) {
                    outerWhere.and().not().eq("id", "9000000000");
                }
            }

            outerWhere.prepare();

            return outerWhere.query();
        }, "EVADatabaseHelper.getAllActiveAlarmTypesList", new ArrayList<>());
    }

    /**
     * No DbRBAC subquery and no timeout wrapper: every active type is returned apart from the
     * fixed exclusions and the module checks. A SQLException reaches the caller.
     */
    public List<DbAlarmType> getAllActiveAlarmTypesListForRFIDCreation() throws SQLException {

        EVADatabaseHelper helper = this;
        {
            QueryBuilder<DbAlarmType, String> qb = helper.<Dao<DbAlarmType, String>, DbAlarmType>getDao(DbAlarmType.class).queryBuilder();
            qb.orderBy("sort_key", false).orderByRaw("name COLLATE NOCASE");

            Where<DbAlarmType, String> outerWhere = qb.where();
            outerWhere.eq("active", true)
                    .and()
                    .not().eq("id", "1100000000")
                    .and()
                    .not().eq("id", "1200000000");

            DbLocation loc = EVApplication.mInstance.getLocation();
            if (loc != null) {
                if (!loc.hasEvacuationModule) {
                    outerWhere.and().not().eq("id", "8000000000"); // evacuation type
                }
                if (!loc.hasSOSModule) {
                    outerWhere.and().not().eq("id", "9000000000"); // sos type
                }
            }

            outerWhere.prepare();

            return outerWhere.query();
        }
    }

    /**
     * Drops the active filter as well as the DbRBAC filter, so inactive types are listed too. Only
     * the fixed ids and the module checks narrow the result.
     */
    public List<DbAlarmType> getAllAlarmTypesListForMaintenance() throws SQLException {

        EVADatabaseHelper helper = this;
        {
            QueryBuilder<DbAlarmType, String> qb = helper.<Dao<DbAlarmType, String>, DbAlarmType>getDao(DbAlarmType.class).queryBuilder();
            qb.orderBy("sort_key", false).orderByRaw("name COLLATE NOCASE");

            Where<DbAlarmType, String> outerWhere = qb.where();
            outerWhere
                    .not().eq("id", "1100000000")
                    .and()
                    .not().eq("id", "1200000000");


            DbLocation loc = EVApplication.mInstance.getLocation();
            if (loc != null) {
                if (!loc.hasEvacuationModule) {
                    outerWhere.and().not().eq("id", "8000000000");
                }
                if (!loc.hasSOSModule) {
                    outerWhere.and().not().eq("id", "9000000000");
                }
            }

            outerWhere.prepare();

            return outerWhere.query();
        }
    }


    /**
     * Loads only the _id of the alarm type with id 8000000000 and returns null when that type is
     * not stored. Otherwise it returns confirmed alarms whose foreign alarm_type_id points at that
     * type row. Callers must therefore handle both null and an empty list.
     */
    public List<DbAlarm> getAllActiveEvacuationAlarms() throws SQLException {
        EVADatabaseHelper helper = this;

        QueryBuilder<DbAlarm, String> qb = helper.<Dao<DbAlarm, String>, DbAlarm>getDao(DbAlarm.class).queryBuilder();

        DbAlarmType alarmType = (DbAlarmType) helper.getDao(DbAlarmType.class).queryBuilder().selectColumns("_id").where().eq("id", "8000000000").queryForFirst();

        if (alarmType == null) {
            return null;
        }

        Where<DbAlarm, String> outerWhere = qb.where();
        outerWhere.eq("current_status", DbAlarm.State.CONFIRMED).and().eq("alarm_type_id", alarmType).prepare();
        return qb.query();

    }


    /**
     * Confirmed alarms of type id that were started by the current session user. Any failure, such
     * as a missing session, is swallowed and gives an empty list.
     */
    public List<DbAlarm> getAllMyCreatedActiveAlarms(String id) throws java.lang.NullPointerException {
        try {
            EVADatabaseHelper helper = this;
            QueryBuilder<DbAlarm, String> qb = helper.<Dao<DbAlarm, String>, DbAlarm>getDao(DbAlarm.class).queryBuilder();
            Where<DbAlarm, String> outerWhere = qb.where();
            outerWhere.eq("current_status", DbAlarm.State.CONFIRMED).and().eq("initiator_server_id", EVApplication.mInstance.getConnection().getSession().userSettings.id).and().eq("alarm_type_server_id", id).prepare();
            return qb.query();
        } catch (Throwable e) {
        }
        return new ArrayList<>();
    }

    /**
     * Confirmed, visible, underway alarms whose createdAt falls in the last 3 minutes (1000 * 60 *
     * 3 = 180000 ms before EVAUtils.getCurrentTime()). Returns null on failure.
     */
    public List<DbAlarm> getAllActiveUnderwayAlarms() {
        try {
            EVADatabaseHelper helper = this;
            QueryBuilder<DbAlarm, String> qb = helper.<Dao<DbAlarm, String>, DbAlarm>getDao(DbAlarm.class).queryBuilder();
            Date todayMins3 = new Date(EVAUtils.getCurrentTime() - 1000 * 60 * 3);

            Where<DbAlarm, String> outerWhere = qb.where();
            outerWhere.eq("current_status", DbAlarm.State.CONFIRMED).and().eq("is_hidden", false).and().eq("underway", true).and().ge("createdAt", todayMins3).prepare();

            return qb.query();
        } catch (Throwable e) {
            LogWrapper.e(TAG, "getAllActiveUnderwayAlarms", e);
        }
        return null;
    }


    /**
     * True once at least one active alarm type is stored. The timeout wrapper's default is false.
     */
    public boolean checkIfAlarmTypesReady() throws SQLException {

        EVADatabaseHelper helper = this;

        return DatabaseLockUtils.executeWithTimeout(() -> {
            QueryBuilder<DbAlarmType, String> qb = helper.<Dao<DbAlarmType, String>, DbAlarmType>getDao(DbAlarmType.class).queryBuilder();

            Where<DbAlarmType, String> outerWhere = qb.where();
            outerWhere.eq("active", true);

            return qb.countOf() > 0;
        }, "EVADatabaseHelper.checkIfAlarmTypesReady", false);

    }

    /**
     * First deletes the DbUpdates rows whose request equals NetAlarmGetsList's simple name, then
     * deletes every DbAlarm row. The two deletes are separate statements.
     */
    public void clearAllAlarms() throws SQLException {
        EVABaseDaoImpl<DbUpdates, Integer> dao = getDao(DbUpdates.class);
        DeleteBuilder<DbUpdates, Integer> db = dao.deleteBuilder();
        Where<DbUpdates, Integer> where = db.where();
        where.eq("request", NetAlarmGetsList.class.getSimpleName());
        db.delete();

        EVABaseDaoImpl<DbAlarm, String> dao2 = getDao(DbAlarm.class);
        DeleteBuilder<DbAlarm, String> db2 = dao2.deleteBuilder();
        db2.delete();
        }

    /**
     * The linking class is chosen from the related object's runtime class. Only the link rows
     * joining these two linking ids are deleted; both entities stay in place. Returns the number
     * of rows removed.
     */
    public <E extends EvaDbEntity, R extends EvaDbEntity> int deleteRelationBetweenEntities(R related, E mainEntity) throws SQLException {

        Dao<EvaDbRelation<E, R>, Integer> relDao = getDao((Class<EvaDbRelation<E, R>>) mainEntity.getLinkingClassFor(related.getClass()));
        DeleteBuilder<EvaDbRelation<E, R>, Integer> deleteBuilder = relDao.deleteBuilder();
        Where<EvaDbRelation<E, R>, Integer> where = deleteBuilder.where();

        where.eq("entity_id", mainEntity.getLinkingId()).and().eq("related_id", related.getLinkingId());
        return deleteBuilder.delete();
    }

    /**
     * Returns every link row for mainEntity in the relation table for relatedQueryClass, without
     * loading the related entities.
     */
    public <E extends EvaDbEntity, R extends EvaDbEntity, L extends EvaDbRelation<E, R>> List<L> getAllRelationsWithTypeForEntity(Class<R> relatedQueryClass, E mainEntity) throws SQLException {
        Class<L> linkingClassFor = (Class<L>) mainEntity.getLinkingClassFor(relatedQueryClass);
        Dao<L, Integer> relDao = getDao(linkingClassFor);

        QueryBuilder<L, Integer> qb = relDao.queryBuilder();
        qb.where().eq("entity_id", mainEntity.getLinkingId());
        return qb.query();
    }

    /**
     * fieldName is the foreign-key column in F, and it is compared with the main entity's linking
     * id.
     */
    public <E extends EvaDbEntity, F extends EvaDbEntity> List<F> getForeignCollectionOfTypeForEntity(String fieldName, Class<F> foreignEntityClazz, E mainEntity) throws SQLException {
        Dao<F, Integer> relDao = getDao(foreignEntityClazz);
        QueryBuilder<F, Integer> qb = relDao.queryBuilder();
        qb.where().eq(fieldName, mainEntity.getLinkingId());
        return qb.query();
    }

    /**
     * Deletes the F rows whose fieldName column equals the main entity's linking id and returns
     * how many were removed.
     */
    public <E extends EvaDbEntity, F extends EvaDbEntity> int deleteForeignCollectionOfTypeForEntity(String fieldName, Class<F> foreignEntityClazz, E mainEntity) throws SQLException {
        Dao<F, Integer> relDao = getDao(foreignEntityClazz);
        DeleteBuilder<F, Integer> deleteBuilder = relDao.deleteBuilder();

        deleteBuilder.where().eq(fieldName, mainEntity.getLinkingId());
        return deleteBuilder.delete();
    }

    /**
     * The list is cast to List<T> unchecked, so its elements must be instances of relType. Returns
     * the number of rows deleted.
     */
    public <T> int deleteAll(Class<T> relType, List<?> entitys) throws SQLException {
        EVABaseDaoImpl<T, Integer> relDao = getDao(relType);
        return relDao.delete((List<T>) entitys);
    }

    /**
     * Despite its name, server_id is used as the column name and what as the value. The method
     * deletes link rows where that column equals what and returns the count.
     */
    public int deleteLnkContactsListDescriptorByServerId(String server_id, String what) throws SQLException {
        String columnTitle = server_id;
        EVABaseDaoImpl<LnkContact_ContactsListDescriptor, Integer> dao = getDao(LnkContact_ContactsListDescriptor.class);
        DeleteBuilder<LnkContact_ContactsListDescriptor, Integer> deleteBuilder = dao.deleteBuilder();
        Where<LnkContact_ContactsListDescriptor, Integer> where = deleteBuilder.where();
        where.eq(columnTitle, what);
        return dao.delete(deleteBuilder.prepare());
    }


    /**
     * in() with a single value works as an equality test, so this counts confirmed alarms that are
     * not hidden.
     */
    public boolean areRunningAlarmsAvailable() {
        try {
            long countOf = getDao(DbAlarm.class).queryBuilder()
                    .where()
                    .in("current_status", DbAlarm.State.CONFIRMED)
                    .and()
                    .eq("is_hidden", false)
                    .countOf();

            if (countOf > 0) {
                return true;
            }
        } catch (Throwable e) {
            LogWrapper.e(TAG, "sql", e);
        }
        return false;
    }

    /**
     * Each SelectArg carries the column name and one status, so the IN list is CONFIRMED or
     * AUTOCLOSED. It is then combined with not hidden and prio_key 3.
     */
    public boolean areRunningAlarmsPrio3Available() {
        try {
            List<SelectArg> currentState = new ArrayList<>();
            currentState.add(new SelectArg("current_status", DbAlarm.State.CONFIRMED));
            currentState.add(new SelectArg("current_status", DbAlarm.State.AUTOCLOSED));

            long countOf = getDao(DbAlarm.class).queryBuilder()
                    .where()
                    .in("current_status", currentState)
                    .and()
                    .eq("is_hidden", false)
                    .and()
                    .eq("prio_key", 3)
                    .countOf();

            if (countOf != 0) {
                return true;
            }
        } catch (Throwable e) {
            LogWrapper.e(TAG, "sql", e);
        }
        return false;
    }

    /**
     * Builds localized plural labels for pending downloads, adding one only when its count is
     * non-zero. For example, 2 route maps, 0 detailed maps and 3 files give two labels. Route maps
     * count only for roles other than UI and GUEST that also have route-map access. Any failure is
     * logged and the labels collected so far are returned.
     */
    public List<String> checkMapDownloads(Context context) throws SQLException {
        List<String> notificationLabels = new ArrayList<>();
        try {
            String role_name = EVApplication.mInstance.getConnection().getSession().userSettings.role;

            if (!role_name.equals("UI") && !role_name.equals("GUEST") && EVApplication.mInstance.hasRMAccess()) {
                int countOfRoutemaps = (int) getDao(DbRouteMap.class).queryBuilder().where().eq("is_downloaded", false).and().eq("is_available", true).countOf();
                if (countOfRoutemaps != 0) {
                    String labelText = context.getResources().getQuantityString(com.telrinix.evalarm.prod.R.plurals.download_available_route_maps, countOfRoutemaps, countOfRoutemaps);
                    notificationLabels.add(labelText);

                }
            }

            int countOfDetailMaps = (int) getDao(DbFDDetailedMap.class).queryBuilder().where().eq("is_downloaded", false).countOf();
            if (countOfDetailMaps != 0) {
                String labelText = context.getResources().getQuantityString(com.telrinix.evalarm.prod.R.plurals.download_available_detailed_maps, countOfDetailMaps, countOfDetailMaps);
                notificationLabels.add(labelText);
            }

            // Count only FILE-type documents, not URLs
            int countOfDocs = (int) getDao(DbDocumentFile.class).queryBuilder().where()
                    .eq("is_downloaded", false)
                    .and()
                    .eq("document_type", "file")
                    .countOf();
            if (countOfDocs != 0) {
                String labelText = context.getResources().getQuantityString(com.telrinix.evalarm.prod.R.plurals.download_available_documents, countOfDocs, countOfDocs);
                notificationLabels.add(labelText);
            }
        } catch (Throwable e) {
            LogWrapper.e(TAG, "checkMapDownloads", e);
        }

        return notificationLabels;
    }

    /**
     * Returns the names of documents not yet downloaded whose type is neither url nor empty, which
     * is broader than the "file" filter in checkMapDownloads. Only NullPointerException is caught
     * here; a SQLException reaches the caller.
     */
    public List<String> checkGuestDocumentsDownloads(Context context) throws SQLException {
        List<String> startDownloadsNotificationDocumentLabels = new ArrayList<>();
        try {
            List<DbDocumentFile> imagesList = getDao(DbDocumentFile.class).queryBuilder()
                    .where().eq("is_downloaded", false)
                    .and().ne("document_type", "url")
                    .and().ne("document_type", "empty")
                    .query();

            if (!imagesList.isEmpty()) {
                for (DbDocumentFile document : imagesList) {
                    String labelText = document.name;
                    startDownloadsNotificationDocumentLabels.add(labelText);
                }
            }
        } catch (NullPointerException npe) {
            LogWrapper.e(TAG, "checkMapDownloads", npe);
        }
        return startDownloadsNotificationDocumentLabels;
    }

    /**
     * Mark non-downloadable documents as downloaded
     * URL and EMPTY type documents are considered as downloaded
     */
    public void markNonDownloadableDocumentsAsDownloaded() {
        // Each document is updated one row at a time. A failure partway leaves the earlier rows
        // marked, and the error is logged. The summary log is written only when at least one
        // document changed.
        try {
            // Get all URL documents that are not marked as downloaded
            List<DbDocumentFile> urlDocuments = getDao(DbDocumentFile.class).queryBuilder()
                    .where().eq("document_type", "url")
                    .and().eq("is_downloaded", false)
                    .query();

            // Get all EMPTY type documents that are not marked as downloaded
            List<DbDocumentFile> emptyDocuments = getDao(DbDocumentFile.class).queryBuilder()
                    .where().eq("document_type", "empty")
                    .and().eq("is_downloaded", false)
                    .query();

            // Mark URL documents as downloaded
            for (DbDocumentFile document : urlDocuments) {
                document.isDownloaded = true;
                getDao(DbDocumentFile.class).update(document);
            }

            // Mark EMPTY documents as downloaded
            for (DbDocumentFile document : emptyDocuments) {
                document.isDownloaded = true;
                getDao(DbDocumentFile.class).update(document);
            }

            if (!urlDocuments.isEmpty() || !emptyDocuments.isEmpty()) {
                LogWrapper.d(TAG, "Marked " + (urlDocuments.size() + emptyDocuments.size()) + " non-downloadable documents as downloaded (URL: " + urlDocuments.size() + ", EMPTY: " + emptyDocuments.size() + ")");
            }
        } catch (Throwable t) {
            LogWrapper.e(TAG, "markNonDownloadableDocumentsAsDownloaded", t);
        }
    }

    /**
     * Builds an unsaved, inactive DbHeartbeat from the first DbHeartbeatConfig row.
     * lastConfirmation uses EVAUtils.getCurrentTime() and lastConfirmationSystem uses the device
     * clock. Returns null when there is no config or on error.
     */
    public DbHeartbeat getDefaultHeartbeat() {
        DbHeartbeat hb = null;
        try {
            DbHeartbeatConfig config = getDao(DbHeartbeatConfig.class).queryBuilder().queryForFirst();
            if (config != null) {
                hb = new DbHeartbeat();
                hb.lastConfirmation = new Date(EVAUtils.getCurrentTime());
                hb.lastConfirmationSystem = new Date(System.currentTimeMillis());
                hb.interval = config.heartbeatInterval;
                hb.warningLevel1 = config.heartbeatWarning1;
                hb.warningLevel2 = config.heartbeatWarning2;
                hb.isActive = false;
            }
            return hb;
        } catch (Throwable e) {
            LogWrapper.e(TAG, "sql", e);

        }
        return hb;
    }

    /**
     * True only when the type with id 9000000000 is active and some DbRBAC row grants create on
     * it. Any error gives false.
     */
    public boolean isSOSAlarmActive() {
        try {

            long countOf = getDao(DbAlarmType.class).queryBuilder()
                    .where()
                    .eq("id", "9000000000")
                    .and()
                    .eq("active", true)
                    .countOf();

            if (countOf != 0) {
                long countOfCreate = getDao(DbRBAC.class).queryBuilder().where().eq("alarm_type", "9000000000").and().eq("create", true).countOf();
                return countOfCreate != 0;
            }

        } catch (Throwable t) {
            LogWrapper.e(TAG, "isSOS active", t);

        }
        return false;
    }

    /**
     * Each level of the session chain is null-checked, and a missing session, settings or user id
     * gives false without a query. Otherwise it counts confirmed SOS alarms started by this user.
     */
    public boolean isActiveSOSAlarmExisting() {

        if (EVApplication.mInstance.getConnection().getSession() != null) {
            if (EVApplication.mInstance.getConnection().getSession().userSettings != null) {
                String identity = EVApplication.mInstance.getConnection().getSession().userSettings.id;

                if (identity != null) {
                    try {
                        long countOf = getDao(DbAlarm.class).queryBuilder()
                                .where()
                                .eq("current_status", DbAlarm.State.CONFIRMED)
                                .and()
                                .eq("initiator_server_id", identity)
                                .and()
                                .eq("alarm_type_server_id", "9000000000")
                                .countOf();

                        return countOf != 0;
                    } catch (Exception e) {
                        LogWrapper.e(TAG, "is active sos existing", e);
                    }
                }
            }
        }
        return false;
    }

    /**
     * No null checks: a missing session or userSettings throws NullPointerException, as the
     * signature declares.
     */
    public List<DbAlarm> getOpenSOSAlarms() throws java.lang.NullPointerException, SQLException {
        String identity = EVApplication.mInstance.getConnection().getSession().userSettings.id;
        List<DbAlarm> dataList;
        EVABaseDaoImpl<DbAlarm, String> dao = getDao(DbAlarm.class);
        QueryBuilder<DbAlarm, String> queryBuilder = dao.queryBuilder();
        dataList = queryBuilder.where().eq("current_status", DbAlarm.State.CONFIRMED).and().eq("alarm_type_server_id", "9000000000").and().eq("initiator_server_id", identity).query();
        return dataList;
    }

    /**
     * Confirmed alarms with gps_tracking set. Returns an empty list on failure.
     */
    public List<DbAlarm> getOpenInterventionAlarms() {
        List<DbAlarm> dataList = new ArrayList<>();
        try {
            EVABaseDaoImpl<DbAlarm, String> dao = getDao(DbAlarm.class);
            QueryBuilder<DbAlarm, String> queryBuilder = dao.queryBuilder();
            dataList = queryBuilder.where().eq("current_status", DbAlarm.State.CONFIRMED).and().eq("gps_tracking", true).query();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return dataList;
    }

    /**
     * Confirmed alarms that are not hidden and not external.
     */
    public List<DbAlarm> getAllActiveAlarms() throws SQLException {
        List<DbAlarm> dataList;
        EVABaseDaoImpl<DbAlarm, String> dao = getDao(DbAlarm.class);
        QueryBuilder<DbAlarm, String> queryBuilder = dao.queryBuilder();
        dataList = queryBuilder.where().eq("current_status", DbAlarm.State.CONFIRMED).and().eq("is_hidden", false).and().eq("is_external", false).query();

        return dataList;
    }

    /**
     * Confirmed external alarms, including hidden ones, since is_hidden is not filtered.
     */
    public List<DbAlarm> getAllActiveExternalAlarms() throws SQLException {
        List<DbAlarm> dataList;
        EVABaseDaoImpl<DbAlarm, String> dao = getDao(DbAlarm.class);
        QueryBuilder<DbAlarm, String> queryBuilder = dao.queryBuilder();
        dataList = queryBuilder.where().eq("current_status", DbAlarm.State.CONFIRMED).and().eq("is_external", true).query();
        return dataList;
    }

    /**
     * Confirmed, not hidden, and either internal or external.
     */
    public List<DbAlarm> getAllActiveParticipationAlarms() throws SQLException {
        List<DbAlarm> dataList;
        EVABaseDaoImpl<DbAlarm, String> dao = getDao(DbAlarm.class);
        QueryBuilder<DbAlarm, String> queryBuilder = dao.queryBuilder();
        dataList = queryBuilder.where().eq("current_status", DbAlarm.State.CONFIRMED).and().eq("is_hidden", false).query();
        return dataList;
    }

    /**
     * Counts confirmed external alarms in the ALARM category. The single-item IN list works as an
     * equality test.
     */
    public long getExternalAlarmsCount() throws SQLException {
        long dataList;
        EVABaseDaoImpl<DbAlarm, String> dao = getDao(DbAlarm.class);
        QueryBuilder<DbAlarm, String> queryBuilder = dao.queryBuilder();


        List<SelectArg> alarmAliasList = new ArrayList<>();
        alarmAliasList.add(new SelectArg("current_status", DbAlarm.State.CONFIRMED));

        dataList = queryBuilder.where()
                .in("current_status", alarmAliasList)
                .and().eq("is_external", true)
                .and().eq("alarm_category", DbAlarm.Category.ALARM)
                .countOf();

        return dataList;
    }

    /**
     * Counts external INFO items that are AUTOCLOSED, visible, and updated in the last 7 days.
     * 1000 * 60 * 60 * 24 * 7 = 604800000 ms, which still fits in an int.
     */
    public long getExternalInfosCount() throws SQLException {
        long dataList;
        EVABaseDaoImpl<DbAlarm, String> dao = getDao(DbAlarm.class);
        QueryBuilder<DbAlarm, String> queryBuilder = dao.queryBuilder();

        Date todayDays7 = new Date(EVAUtils.getCurrentTime() - 1000 * 60 * 60 * 24 * 7);

        List<SelectArg> currentState = new ArrayList<>();
        currentState.add(new SelectArg("current_status", DbAlarm.State.AUTOCLOSED));

        dataList = queryBuilder.where()
                .in("current_status", currentState)
                .and().eq("is_external", true)
                .and().eq("alarm_category", DbAlarm.Category.INFO)
                .and().eq("is_hidden", false)
                .and().ge("updatedAt", todayDays7)
                .countOf();

        return dataList;
    }

    /**
     * Counts internal, visible alarms that are CANCELLED or STOPPED.
     */
    public long getArchiveAlarmsCount() throws SQLException {
        long getArchiveAlarmsCount;
        EVABaseDaoImpl<DbAlarm, String> dao = getDao(DbAlarm.class);
        QueryBuilder<DbAlarm, String> queryBuilder = dao.queryBuilder();
        List<SelectArg> currentState = new ArrayList<>();
        currentState.add(new SelectArg("current_status", DbAlarm.State.CANCELLED));
        currentState.add(new SelectArg("current_status", DbAlarm.State.STOPPED));
        getArchiveAlarmsCount = queryBuilder.where()
                .in("current_status", currentState)
                .and().eq("is_external", false)
                .and().eq("is_hidden", false)
                .countOf();
        return getArchiveAlarmsCount;
    }

    /**
     * True when any stored registration row has the REGISTER action. Errors give false.
     */
    public boolean isDeviceRegisteredForFCM() {
        try {
            long countOf = getDao(DbFcmRegistrationId.class).queryBuilder().where().eq("action", DbFcmRegistrationId.Action.REGISTER).countOf();
            if (countOf != 0) {
                return true;
            }
        } catch (Throwable e) {
            LogWrapper.e(TAG, "sql", e);
        }
        return false;
    }

    /**
     * Static, and uses the application's helper rather than this. The reference point is the
     * current location's coordinates, but a zero latitude or longitude leaves no reference point,
     * so the user is reported as not inside. The radius starts at 500 and is replaced by the
     * location's geofenceRadius. A null location or settings throws NullPointerException, which is
     * caught, and 500 is kept.
     */
    public static void afterLocationChecked(Context context, Location currentUserLocation, List<String> alarmIds) {
        Location locationForLatLon = null;
        float geofanceRadius = 500;
        DbLocation location2 = EVApplication.mInstance.getLocation();
        if (location2 != null) {
            if (location2.latitude != 0 && location2.longitude != 0) {
                locationForLatLon = new Location("gps");
                locationForLatLon.setLatitude((double) location2.latitude);
                locationForLatLon.setLongitude((double) location2.longitude);
            }
        }
        try {
            geofanceRadius = location2.settings.geofenceRadius;
        } catch (NullPointerException npe) {
            LogWrapper.e(TAG, "geofanceRadius", npe);
        }

        // distanceTo returns meters. For example, a user 320 m away with a radius of 500 counts as
        // inside. The hidden-alarm rows for alarmIds are then deleted, and a sync is forced even
        // if that delete failed.
        if (locationForLatLon != null && currentUserLocation != null && currentUserLocation.distanceTo(locationForLatLon) < geofanceRadius) {
            try {
                EVABaseDaoImpl<DbHiddenAlarm, String> dao = EVApplication.mInstance.getDatabaseHelper().getDao(DbHiddenAlarm.class);
                DeleteBuilder<DbHiddenAlarm, String> db = dao.deleteBuilder();
                Where<DbHiddenAlarm, String> wh = db.where();
                wh.in("id", alarmIds);
                db.delete();
            } catch (Throwable t) {
                LogWrapper.d(TAG, "sql:afterLocationChecked", t);
            }
            SyncAdapter.forceSync(context, "after Location check", TAG);
            LogWrapper.i("EVALARM", "user is inside");
        } else {
            LogWrapper.i("EVALARM", "user is not inside");
        }
    }

    /**
     * True when at least one building-level entry exists, meaning building_sector_id is set and
     * both alarm_sector_id and room_sector_id are null.
     */
    public boolean structureAvailable() {
        try {
            EVABaseDaoImpl<DbSectorsMapEntry, String> dao = getDao(DbSectorsMapEntry.class);
            long countOf = dao.queryBuilder().orderBy("building_sort_key", false).orderByRaw("building_name COLLATE NOCASE").orderBy("alarm_sort_key", false).orderByRaw("alarm_name COLLATE NOCASE").orderBy("room_sort_key", false).orderByRaw("room_name COLLATE NOCASE").where().isNotNull("building_sector_id").and().isNull("alarm_sector_id").and().isNull("room_sector_id").countOf();
            if (countOf != 0) {
                return true;
            }
        } catch (Throwable t) {
            LogWrapper.e(TAG, "structureAvailable", t);
        }
        return false;
    }

    /**
     * Received pushes with state 0 from the last 24 hours (86400000 ms). Returns null on failure.
     */
    public List<DbReceivedPush> getReceivedPushList() {
        try {
            Date yesterdayDays1 = new Date(EVAUtils.getCurrentTime() - 1000 * 60 * 60 * 24);
            EVABaseDaoImpl<DbReceivedPush, Integer> dao = getDao(DbReceivedPush.class);
            return dao.queryBuilder().where().eq("state", 0).and().ge("received_at", yesterdayDays1).query();
        } catch (Throwable t) {
            LogWrapper.e(TAG, "structureAvailable", t);
        }
        return null;
    }

    /**
     * True when a push notification row assigned to the alarm exists for this alarm id and atomic
     * id pair.
     */
    public boolean alarmAtomicAvailable(String alarmId, String atomicId) {
        try {
            long countOf = getDao(DbPushNotification.class).queryBuilder().where().eq("alarm_id", alarmId).and().eq("atomic_id", atomicId).and().eq("assign_to_alarm", true).countOf();
            if (countOf != 0) {
                return true;
            }
        } catch (Throwable t) {
            LogWrapper.e(TAG, "structureAvailable", t);
        }
        return false;
    }

    /**
     * The underway flag is changed on the caller's object before saving, so it stays false in
     * memory even if the upsert fails and is only logged.
     */
    public void markedAlarmAsNotUnderway(DbAlarm alarm) {
        try {
            alarm.underway = false;
            createOrUpdateEntityForId(DbAlarm.class, alarm);
        } catch (Throwable e) {
            LogWrapper.e(TAG, "markedAlarmAsNotUnderway", e);
        }
    }

    /**
     * Unread, visible, unarchived alarms other than announcements, sorted by prio_key ascending
     * and then by newest updatedAt. Returns an empty list on failure.
     */
    public List<DbAlarm> getUnreadAlarms() {
        try {
            return getDao(DbAlarm.class).queryBuilder().orderBy("prio_key", true)
                                 .orderBy("updatedAt", false)
                                 .where()
                                 .eq("alarm_read_confirmation_state", DbAlarm.AlarmReadConfirmationState.NOT_READ)
                                 .and().eq("is_hidden", false)
                                 .and().eq("is_archived", false)
                                 .and().notIn("alarm_category", DbAlarm.Category.ANNOUNCEMENT)
                                 .query();
        }catch(Throwable e) {

        }
        return new ArrayList<>();
    }

    /**
     * Guest users get 0 without a query. Otherwise it counts the same set that getUnreadAlarms
     * returns.
     */
    public int getUnreadAlarmsCount() {
        if (EVApplication.mInstance.isGuestUser()) {
            return 0;
        }

        try {
            return (int) getDao(DbAlarm.class).
                                     queryBuilder()
                                     .where()
                                     .eq("alarm_read_confirmation_state", DbAlarm.AlarmReadConfirmationState.NOT_READ)
                                     .and().eq("is_hidden", false)
                                     .and().eq("is_archived", false)
                                     .and().notIn("alarm_category", DbAlarm.Category.ANNOUNCEMENT)
                                     .countOf();
        } catch (Throwable e) {

        }

        return 0;
    }

    /**
     * Both branches count only alarms updated in the last 7 days (604800000 ms). Guests ignore
     * read state and count visible, unarchived alarms that are UNCONFIRMED, CONFIRMED or
     * AUTOCLOSED and whose id is not in DbHiddenAlarm. Other users count unread, visible,
     * unarchived alarms, and here announcements are included.
     */
    public int getUnreadAlarmsBadgeCount() {
        Date todayDays7 = new Date(EVAUtils.getCurrentTime() - 1000 * 60 * 60 * 24 * 7);
        try {
            EVABaseDaoImpl<DbAlarm, String> daoAlarm = getDao(DbAlarm.class);
            QueryBuilder<DbAlarm, String> queryBuilder = daoAlarm.queryBuilder();
            if (EVApplication.mInstance.isGuestUser()) {

                QueryBuilder<DbHiddenAlarm, String> idList = this.<Dao<DbHiddenAlarm, String>, DbHiddenAlarm>getDao(DbHiddenAlarm.class).queryBuilder();
                idList.selectColumns("id");

                List<DbAlarm.State> currentState = new ArrayList<>();
                currentState.add(DbAlarm.State.UNCONFIRMED);
                currentState.add(DbAlarm.State.CONFIRMED);
                currentState.add(DbAlarm.State.AUTOCLOSED);

                queryBuilder.where().eq("is_hidden", false)
                        .and().eq("is_archived", false)
                        .and().in("current_status", currentState).and().notIn("id", idList).and().ge("updatedAt", todayDays7);
            } else {
                queryBuilder.where().eq("alarm_read_confirmation_state", DbAlarm.AlarmReadConfirmationState.NOT_READ)
                        .and().eq("is_hidden", false)
                        .and().eq("is_archived", false)
                        .and().ge("updatedAt", todayDays7);
            }
            return (int) queryBuilder.countOf();
        } catch (Throwable e) {
            LogWrapper.e(TAG, "getUnreadAlarmsBadgeCount", e);
        }
        return 0;
    }

    /**
     * Unread, visible, confirmed, unarchived announcements, with no time window.
     */
    public int getUnreadAnnouncementsBadgeCount() {
        try {
            EVABaseDaoImpl<DbAlarm, String> daoAlarm = getDao(DbAlarm.class);
            QueryBuilder<DbAlarm, String> queryBuilder = daoAlarm.queryBuilder();
            queryBuilder.where().eq("alarm_read_confirmation_state", DbAlarm.AlarmReadConfirmationState.NOT_READ)
                    .and().eq("is_hidden", false).and().eq("current_status", DbAlarm.State.CONFIRMED)
                    .and().eq("is_archived", false)
                    .and().in("alarm_category", DbAlarm.Category.ANNOUNCEMENT);
            return (int) queryBuilder.countOf();
        } catch (Throwable e) {
            LogWrapper.e(TAG, "getUnreadAlarmsBadgeCount", e);
        }
        return 0;
    }

    /**
     * Marks every unread, unarchived alarm as READ, including hidden ones, and promotes NOT_VIEWED
     * details to VIEWED. Each alarm is updated on its own, so a failure leaves earlier alarms
     * already changed.
     */
    public void markAllAlarmsAsRead() {
        try {
            EVABaseDaoImpl<DbAlarm, String> daoAlarm = getDao(DbAlarm.class);
            List<DbAlarm> alarms = daoAlarm.queryBuilder()
                                 .where()
                                 .eq("alarm_read_confirmation_state", DbAlarm.AlarmReadConfirmationState.NOT_READ)
                                 .and().eq("is_archived", false)
                                 .query();
            for (DbAlarm alarm : alarms) {
                alarm.alarmReadConfirmationState = DbAlarm.AlarmReadConfirmationState.READ;
                if (alarm.detailsViewed == DbAlarm.DetailsViewedState.NOT_VIEWED) {
                    alarm.detailsViewed = DbAlarm.DetailsViewedState.VIEWED;
                }
                getDao(DbAlarm.class).update(alarm);
            }
        }catch(Throwable t){
            t.printStackTrace();
        }
    }

    // TASK's

    public List<DbTaskInProgress> queryForTasksInProgress() {
        // Every task in progress, oldest timestamp first. Returns null on failure.
        try {
            EVABaseDaoImpl<DbTaskInProgress, String> dao = getDao(DbTaskInProgress.class);
            QueryBuilder<DbTaskInProgress, String> qb = dao.queryBuilder();
            return qb.orderBy("timestamp", true).query();
        }catch (Throwable t){
            t.printStackTrace();
        }
        return null;
    }

    /**
     * Counts the task items of one alarm whose status is TO_DO. Returns 0 on failure.
     */
    public long getUndoneTasksFromAlarm(String alarmServerId) {
        try {
            EVABaseDaoImpl<DbTaskItem_State, String> dao = getDao(DbTaskItem_State.class);
            QueryBuilder<DbTaskItem_State, String> qb = dao.queryBuilder();
            return qb.where().eq("alarm_server_id",alarmServerId).and().eq("status",  DbTaskItem_State.ItemStatus.TO_DO).countOf();
        }catch (Throwable t){
            t.printStackTrace();
        }
        return 0;
    }

    public DbUser getUserById(String id) {
        try {
            // The where clause stays attached to qb, so queryForFirst returns the first user whose
            // id matches, or null.
            QueryBuilder<DbUser, String> qb = this.<Dao<DbUser, String>, DbUser>getDao(DbUser.class).queryBuilder();
            Where<DbUser, String> wexp = qb.where().eq("id", id);
            DbUser user = qb.queryForFirst();
            return user;
        }catch (Throwable t){
            t.printStackTrace();
        }
        return null;
    }

    /**
     * Maps building-sector name to id. If two sectors share a name, the row read later overwrites
     * the earlier one.
     */
    public Map<String,String> getBsMap() {
        Map<String,String> bsMap = new HashMap<>();
        try {
            QueryBuilder<DbBuildingSector, String>  qb1 = this.<Dao<DbBuildingSector, String>, DbBuildingSector>getDao(DbBuildingSector.class).queryBuilder();
            List<DbBuildingSector> bsList = qb1.query();
            for (DbBuildingSector dbBs : bsList) {
                bsMap.put(dbBs.name, dbBs.id);
            }
        }catch (Throwable t){
            t.printStackTrace();
        }
        return bsMap;
    }

    /**
     * Takes the "to" field without its first three characters; for example "abc12345" gives
     * "12345". A value shorter than three characters throws StringIndexOutOfBoundsException. A
     * member matches when its cell contains that text and callType is 2, or when its phone
     * contains it and callType is 1. member.cell is tested first for every member, so it must be
     * non-null. Matched members are set ONLINE in place and returned.
     */
    public List<NetAlarmTelcoMember> createMemberFromJSON(JSONObject jsonObject, List<NetAlarmTelcoMember> telcoMembers) throws JSONException {
        String phone = jsonObject.getString("to").substring(3);
        List<NetAlarmTelcoMember> memberList = new ArrayList<>();
        if (!TextUtils.isEmpty(phone) && telcoMembers != null && !telcoMembers.isEmpty()) {

            for (NetAlarmTelcoMember member : telcoMembers) {
                if ((member.cell.contains(phone) && member.callType == 2)
                        || (member.phone.contains(phone) && member.callType == 1)) {
                    member.state = NetAlarmTelcoMember.TelcoMemberState.ONLINE;
                    memberList.add(member);
                }
            }
        }
        return memberList;
    }

    /**
     * Copies the confirmation's contact fields into a new member that starts OFFLINE.
     * hasCallNumber is true for any callType above 0.
     */
    public NetAlarmTelcoMember createMemberFromAlarmUser(NetAlarmConfirmation user) {
        NetAlarmTelcoMember member = new NetAlarmTelcoMember();
        member.id = user.user;
        member.title = user.title;
        member.firstName = user.firstName;
        member.lastName = user.lastName;
        member.position = user.position;
        member.department = user.department;
        member.email = user.email;
        member.phone = user.phone;
        member.cell = user.cell;
        member.additionalInfo = user.additionalInformation;
        member.locationName = user.locationName;
        member.companyName = user.companyName;
        member.state = NetAlarmTelcoMember.TelcoMemberState.OFFLINE;
        member.callType = user.callType;
        member.hasCallNumber = (member.callType > 0);
        return member;
    }

    /**
     * Starts with document_ids IS NOT NULL. When a group type is given, and(2) joins that clause
     * with the group_type equality. The arrays are then checked in memory, and the method returns
     * true at the first group with at least one document id.
     */
    public boolean hasGroupDocument(String group_type) {
        try {
            QueryBuilder<DbDocumentGroup, String> queryBuilder = this.<Dao<DbDocumentGroup, String>, DbDocumentGroup>getDao(DbDocumentGroup.class).queryBuilder();
            Where<DbDocumentGroup, String> whereGroup = queryBuilder.where();
            whereGroup.isNotNull("document_ids");
            if(group_type != null) {
                whereGroup.eq("group_type", group_type);
                whereGroup.and(2);
            }
            List<DbDocumentGroup> groups = queryBuilder.query();
            for (DbDocumentGroup document : groups) {
                if(document.documentIds!=null) {
                    if (document.documentIds.length > 0) {
                        return true;
                    }
                }
            }
        }catch (Throwable t){
            t.printStackTrace();
        }
        return false;
    }

    public long getUserCount() {
        try {
            // Total number of user rows, with 0 returned on failure.
            long usercount = getDao(DbUser.class).countOf();
            return usercount;
        }catch(Throwable t){
            t.printStackTrace();
        }
        return 0;
    }

    /**
     * Same filter as getUnreadAnnouncementsBadgeCount, but it returns the rows and lets any
     * failure reach the caller.
     */
    public List<DbAlarm> getUnreadAnnouncements() throws Throwable {
        EVABaseDaoImpl<DbAlarm, String> daoAlarm = getDao(DbAlarm.class);
        List<DbAlarm> list = daoAlarm.queryBuilder()
                                 .where()
                                 .eq("alarm_read_confirmation_state", DbAlarm.AlarmReadConfirmationState.NOT_READ)
                                 .and().eq("is_hidden", false)
                                 .and().eq("current_status", DbAlarm.State.CONFIRMED)
                                 .and().eq("is_archived", false)
                                 .and().in("alarm_category", DbAlarm.Category.ANNOUNCEMENT)
                                 .query();
        return list;
    }

    public HashMap<String, DbAlarmType> getAllAlarmTypesForMaintenanceMap(){
        //map<ServerID,DbAlarmType>
        HashMap<String, DbAlarmType> typesMap = new HashMap<>();
        // Keyed by each type's server id. If the query fails, the map is returned empty.
        try {
            //getting all alarmTypes
            List<DbAlarmType> types = getAllAlarmTypesListForMaintenance();

            if (types != null) {
                for (DbAlarmType type : types) {
                    typesMap.put(type.id, type);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return typesMap;
    }

    public void initDemoData(Context context) {
    }
}
