/*
 * Sends evacuation status changes for persons to the application server and mirrors the outcome in
 * the local database. Rows are expected to carry a pending status, as set by
 * markEvacuationWithPendingStatusChange; tryUpdateEvacuationOnServerAndUpdateDatabaseOnSuccess
 * groups them by alarm and then by pending status, sends one request per group through
 * tryEvacuateOnServer, and on success applies the status or on an HTTP error clears the pending
 * mark. Connection failures leave the rows marked pending. The overall outcome is reported as a
 * ServerResult, with NO_CONNECTION taking precedence over WRONG_REQUEST.
 */
package com.gardevo.eva.controllers;

import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.database.EVABaseDaoImpl;
import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.database.model.DbEvacuation;
import com.gardevo.eva.database.model.DbEvacuation.EvacuationStatus;
import com.gardevo.eva.model.ModelConverter;
import com.gardevo.eva.network.model.response.evacuation_process.NetEvacuationPersons;
import com.gardevo.eva.network.webservices.WSITenantsApplicationServer;
import com.gardevo.eva.utils.LogWrapper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

public class EvacuationController {

    public static final String TAG = EvacuationController.class.getSimpleName();

    /**
     * Both collaborators are fixed at construction: tas makes the server calls and helper gives
     * access to DbEvacuation and DbAlarm rows.
     */
    public final EVADatabaseHelper helper;
    public final WSITenantsApplicationServer tas;

    public enum PersonsState {
        EVACUATE,
        UNEVACUATE,
        MISSED,
        SELF_EVACUATED;
    }

    public EvacuationController(EVADatabaseHelper helper, WSITenantsApplicationServer tas) {
        this.helper = helper;
        this.tas = tas;
    }

    /**
     * Only the alarm id reaches the server, because tryEvacuateOnServer ignores the persons for
     * SELF_EVACUATED; the database is not touched.
     */
    public ServerResult trySelfEvacuate(String personId, String alarmId){
        return tryEvacuateOnServer(DbEvacuation.EvacuationStatus.SELF_EVACUATED,new NetEvacuationPersons(personId),alarmId);
    }

    /**
     * tries to update the collection of DbEvacuation's and if updating on server was successful, updates the `DbEvacuation`s in the local DB.
     */
    public ServerResult tryUpdateEvacuationOnServerAndUpdateDatabaseOnSuccess(List<DbEvacuation> evacuations) throws SQLException {
        // Null or empty input is reported as WRONG_REQUEST without any network call.
        if (evacuations == null || evacuations.isEmpty()) {
            return ServerResult.WRONG_REQUEST;
        }

        // Keys are local alarm _id values, used below to load each DbAlarm.
        Map<Integer, List<DbEvacuation>> dbEvacuationMap = ModelConverter.decomposeEvacuationsByParentAlarm(evacuations);
        boolean noConnection = false;
        boolean wrongRequest = false;
        for (Integer alarm_id : dbEvacuationMap.keySet()) {
            // Loaded by local _id to get the server-side alarm id sent in requests; a missing
            // alarm throws NullPointerException when dbAlarm.id is read.
            DbAlarm dbAlarm = helper.queryEntityFor_id(DbAlarm.class, alarm_id);
            List<DbEvacuation> dbEvacuationList = dbEvacuationMap.get(alarm_id);
            if (dbEvacuationList == null || dbEvacuationList.isEmpty()) {
                continue;
            }

            // One NetEvacuationPersons per status, so each status within an alarm becomes one
            // server request.
            Map<EvacuationStatus, NetEvacuationPersons> idsMap = ModelConverter.extractEvacuationIds(dbEvacuationList);
            for (EvacuationStatus evacuationStatus : idsMap.keySet()) {
                NetEvacuationPersons evacuationPersons = idsMap.get(evacuationStatus);
                // Only rows whose pending status equals this group's status are updated after the
                // request.
                List<DbEvacuation> statusEvacuationList = filterByPendingStatus(dbEvacuationList, evacuationStatus);
                ServerResult result = tryEvacuateOnServer(evacuationStatus, evacuationPersons, dbAlarm.id);
                // Taken after the server call returns; it becomes evacuatedAt on success.
                Date pendingChangeTimestamp = new Date();
                switch (result) {
                    case SUCCESS:
                        // A database error here propagates out of this method and skips the
                        // remaining groups, although the server already accepted the change.
                        applyChangedEvacuationStatus(evacuationStatus, pendingChangeTimestamp, statusEvacuationList);
                        break;
                    // The pending mark is dropped so the change is not sent again, and the rows
                    // keep their previous evacuationStatus.
                    case WRONG_REQUEST:
                        wrongRequest = true;
                        LogWrapper.w(TAG, "removing pending evacuations, see exception above: " + statusEvacuationList);
                        removePendingEvacuationStatusChange(statusEvacuationList);
                        break;
                    default:
                        // The rows stay marked pending; the remaining groups are still attempted.
                        noConnection = true;
                        break;
                }
            }
        }
        // Mixed outcomes resolve with connection failures first: one group SUCCESS, one
        // WRONG_REQUEST and one NO_CONNECTION return NO_CONNECTION.
        if (noConnection) {
            return ServerResult.NO_CONNECTION;
        } else if (wrongRequest) {
            return ServerResult.WRONG_REQUEST;
        }
        return ServerResult.SUCCESS;
    }

    /**
     * Maps person states to stored statuses; a null argument throws NullPointerException from the
     * switch.
     */
    public EvacuationStatus convertPersonStateToEvacuationStatus(PersonsState personsState) {
        switch (personsState) {
            case EVACUATE:
                return EvacuationStatus.ALREADY_EVACUATED;
            case UNEVACUATE:
                return EvacuationStatus.NOT_YET_EVACUATED;
            case MISSED:
                return EvacuationStatus.MISSED_PERSON;
            case SELF_EVACUATED:
                return EvacuationStatus.SELF_EVACUATED;
        }
        return null;
    }

    /**
     * Does not alter the DB
     */
    public final ServerResult tryEvacuateOnServer(EvacuationStatus newStatus, NetEvacuationPersons evacuationPersons, String alarmID) {
        // Each status maps to one server call; a status without a case makes no call and still
        // reports SUCCESS.
        try {
            switch (newStatus) {
                case ALREADY_EVACUATED:
                    tas.evacuatePersons(alarmID, evacuationPersons);
                    break;
                case NOT_YET_EVACUATED:
                    tas.unEvacuatePersons(alarmID, evacuationPersons);
                    break;
                case MISSED_PERSON:
                    tas.missPersons(alarmID, evacuationPersons);
                    break;
                case SELF_EVACUATED:
                    // Sends only the alarm id; evacuationPersons is not used for this status.
                    tas.selfEvacuate(alarmID);
                    break;
            }
        } catch (RetrofitError err) {
            // HTTP means the server answered with an error status; every other Retrofit failure
            // kind (network, conversion, unexpected) is reported as a lost connection.
            // Non-Retrofit exceptions propagate.
            if (err.getKind() != RetrofitError.Kind.HTTP) {
                LogWrapper.e(TAG, "evacuate on server: probably no connection", err);
                return ServerResult.NO_CONNECTION;
            } else {
                LogWrapper.e(TAG, "evacuate on server: ", err);
                return ServerResult.WRONG_REQUEST;
            }
        }
        return ServerResult.SUCCESS;
    }

    /**
     * Stamps each row with the status to send later and saves it; an SQL error is logged and stops
     * the loop, leaving earlier rows already saved.
     */
    public void markEvacuationWithPendingStatusChange(EvacuationStatus pendingStatus, Date pendingStatusChangeTimestamp,
                                                      List<DbEvacuation> dbEvacuationList) {
        try {
            EVABaseDaoImpl<DbEvacuation, String> evacuationDao = (EVABaseDaoImpl) (EVABaseDaoImpl)helper.getDao(DbEvacuation.class);
            for (DbEvacuation dbEvacuation : dbEvacuationList) {
                dbEvacuation.isStateChangePending = true;
                dbEvacuation.pendingEvacuationStatus = pendingStatus;
                dbEvacuation.pendingStatusChangeTimestamp = pendingStatusChangeTimestamp;
                evacuationDao.update(dbEvacuation);
            }
        } catch (SQLException e) {
            LogWrapper.e(TAG, "sql", e);
        }
    }

    /**
     * Clears the pending fields without changing evacuationStatus, stopping at the first SQL error
     * as marking does.
     */
    public final void removePendingEvacuationStatusChange(List<DbEvacuation> dbEvacuationList) {
        try {
            EVABaseDaoImpl<DbEvacuation, String> evacuationDao = (EVABaseDaoImpl)
                    (EVABaseDaoImpl)helper.getDao(DbEvacuation.class);
            for (DbEvacuation dbEvacuation : dbEvacuationList) {
                dbEvacuation.isStateChangePending = false;
                dbEvacuation.pendingEvacuationStatus = null;
                dbEvacuation.pendingStatusChangeTimestamp = null;
                evacuationDao.update(dbEvacuation);
            }
        } catch (SQLException e) {
            LogWrapper.e(TAG, "sql", e);
        }
    }

    /**
     * Unlike marking and clearing, SQL errors here propagate to the caller.
     */
    public final void applyChangedEvacuationStatus(EvacuationStatus evacuationStatus, Date markingTime, List<DbEvacuation> dbEvacuationList) throws SQLException {
        EVABaseDaoImpl<DbEvacuation, String> evacuationDao = (EVABaseDaoImpl) (EVABaseDaoImpl)helper.getDao(DbEvacuation.class);
        for (DbEvacuation dbEvacuation : dbEvacuationList) {
            dbEvacuation.isStateChangePending = false;
            dbEvacuation.pendingEvacuationStatus = null;
            dbEvacuation.pendingStatusChangeTimestamp = null;
            dbEvacuation.evacuationStatus = evacuationStatus;

            // Only ALREADY_EVACUATED records when and by whom; other statuses keep any earlier
            // evacuatedAt and evacuatedBy values.
            if (evacuationStatus == EvacuationStatus.ALREADY_EVACUATED) {
                dbEvacuation.evacuatedAt = markingTime;
                // Without a session, evacuatedBy keeps its previous value.
                if (EVApplication.mInstance.getConnection().getSession() != null) {
                    dbEvacuation.evacuatedBy = EVApplication.mInstance.getConnection().getSession().userSettings.id;
                }
            }

            evacuationDao.update(dbEvacuation);
        }
    }

    /**
     * Enum constants compare by identity; a null status selects rows with no pending status.
     */
    private static List<DbEvacuation> filterByPendingStatus(List<DbEvacuation> dbEvacuationList, EvacuationStatus status) {
        List<DbEvacuation> result = new ArrayList<DbEvacuation>();
        for (DbEvacuation dbEvacuation : dbEvacuationList) {
            if (dbEvacuation.pendingEvacuationStatus == status) {
                result.add(dbEvacuation);
            }
        }
        return result;
    }

    /**
     * Outcome of a server request: NO_CONNECTION for non-HTTP failures, WRONG_REQUEST for HTTP
     * errors or empty input.
     */
    public enum ServerResult {
        NO_CONNECTION, WRONG_REQUEST, SUCCESS;
    }
}
