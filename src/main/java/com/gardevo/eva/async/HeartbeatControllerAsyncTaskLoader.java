/*
 * Runs one SOS heartbeat action (create, confirm, stop, or stop the alarm) against the tenants
 * application server in the background, using the application's last known coordinates. It then
 * posts event-bus notifications and writes the resulting heartbeat to the local database. The
 * helper and server client are taken from the application instance and the WebServicesFactory at
 * construction. The returned object carries success, an existingSOS flag for a 422 answer, and the
 * heartbeat to show. Only RetrofitError is caught at the top level, so other exceptions from the
 * server calls leave loadInBackground.
 */
package com.gardevo.eva.async;

import com.gardevo.eva.events.Event;
import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.database.model.DbHeartbeat;
import com.gardevo.eva.events.Event.HeartbeatBlinking;
import com.gardevo.eva.events.Event.HeartbeatStopped;
import com.gardevo.eva.model.ModelConverter;
import com.gardevo.eva.network.model.response.NetHeartbeatInformation;
import com.gardevo.eva.network.model.response.heartbeat.NetHeartbeat;
import com.gardevo.eva.network.model.response.heartbeat.NetHeartbeatObject;
import com.gardevo.eva.network.webservices.WSITenantsApplicationServer;
import com.gardevo.eva.network.webservices.WebServicesFactory;
import com.gardevo.eva.utils.LogWrapper;

import retrofit.RetrofitError;

public class HeartbeatControllerAsyncTaskLoader extends AsyncTaskLoader {
    public static final String TAG = HeartbeatControllerAsyncTaskLoader.class.getSimpleName();

    public final DbHeartbeat heartbeat;
    public final EVADatabaseHelper helper;
    public final RequestType request;
    public final WSITenantsApplicationServer tas;
    /**
     * This object is created once per loader and returned from every load, so existingSOS stays
     * true once a load has set it.
     */
    public HeartbeatRequest heartbeatRequest;

    public HeartbeatControllerAsyncTaskLoader(Context context, DbHeartbeat heartbeat, RequestType request) {
        super(context);
        this.heartbeat = heartbeat;
        this.helper = EVApplication.mInstance.getDatabaseHelper();
        this.tas = WebServicesFactory.getInstance().getWsTas();
        this.request = request;
        this.heartbeatRequest = new HeartbeatRequest();
    }

    @Override
    public void onStartLoading() {
        super.onStartLoading();
        forceLoad();
    }

    @Override
    public HeartbeatRequest loadInBackground() {
        DbHeartbeat heartbeat = this.heartbeat;
        // Because the field is final, a null heartbeat means no load ever sends anything, and the
        // result keeps success false and heartbeat null.
        if (heartbeat == null) {
            return heartbeatRequest;
        }

        NetHeartbeatObject heartbeatObject = null;
        // Success is assumed up front and is cleared only by the RetrofitError handler below.
        heartbeatRequest.success = true;

        try {
            switch (request) {
                case CREATE: {
                    // wait before starting the SOS call
                    try {
                        // An interrupted wait is only logged, and the heartbeat is still created.
                        Thread.sleep(4000);
                    } catch (InterruptedException e) {
                        LogWrapper.e(TAG, "thread sleep", e);
                    }
                    // START SOS-CALL
                    heartbeatObject =
                            tas.createHeartbeatTimer(new NetHeartbeatInformation(EVApplication.mInstance.getLastCoordinatesTmpObject(),
                                    heartbeat.message, heartbeat.interval));
                    break;
                }

                case CONFIRM: {
                    // CONFIRM SOS-CALL
                    heartbeatObject =
                            tas.confirmHeartbeatTimer(heartbeat.id, EVApplication.mInstance.getLastCoordinatesObject());
                    EVApplication.mInstance.closeAllOpenHeartbeatAlarms();
                    break;
                }

                case STOP: {
                    // STOP SOS-CALL
                    tas.stopHeartbeatTimer(heartbeat.id, EVApplication.mInstance.getLastCoordinatesObject());
                    EVApplication.mInstance.getEventBus().post(new Event.HeartbeatStopped());
                    EVApplication.mInstance.closeAllOpenHeartbeatAlarms();
                    // STOP LOCATION
                    EVApplication.mInstance.stopLocationListening();
                    break;
                }

                case STOP_ALARM: {
                    // STOP ALARM
                    try {
                        tas.stopHeartbeatAlarm(heartbeat.id, EVApplication.mInstance.getLastCoordinatesObject());
                    } catch (RetrofitError re) {
                        // A 404 is treated as the SOS already being closed, so the stop event is
                        // still posted; any other RetrofitError goes to the outer handler.
                        if (re.getResponse() != null && re.getResponse().getStatus() == 404) {
                            LogWrapper.i(TAG, "sos is already closed", re);
                        } else {
                            throw re;
                        }
                    }
                    EVApplication.mInstance.getEventBus().post(new Event.HeartbeatStopped());
                    break;
                }
            }

            // Every request type that gets past its server call reaches this line, so blinking is
            // switched off after CREATE as well.
            EVApplication.mInstance.getEventBus().post(new Event.HeartbeatBlinking(false));

            // CONVERT AND UPDATE OR INSERT INTO DB
            try {
                boolean updateDb = false;

                NetHeartbeat netHeartbeat;
                // Only CREATE and CONFIRM assign heartbeatObject, so STOP and STOP_ALARM always
                // take the second branch and just mark the local heartbeat inactive. A CONFIRM
                // with a null reply writes nothing.
                if (heartbeatObject != null && (netHeartbeat = heartbeatObject.heartbeat) != null) {
                    updateDb = true;
                    heartbeat = ModelConverter.heartbeatFromNetworkObject(netHeartbeat);
                    // The local variable now holds the converted object, so the message is copied
                    // from the field.
                    heartbeat.message = this.heartbeat.message;
                } else if (request == RequestType.STOP || request == RequestType.STOP_ALARM) {
                    updateDb = true;
                    heartbeat.isActive = false;
                }

                if (updateDb) {
                    helper.createOrUpdateEntityForId(DbHeartbeat.class, heartbeat);
                }

            } catch (Throwable err) {
                // A database failure is only logged and does not clear success.
                LogWrapper.e(TAG, "update heartbeat", err);
            }

        } catch (RetrofitError re) {
            LogWrapper.e(TAG, "RetrofitError", re);
            heartbeatRequest.success = false;

            // Status 422 is passed to the caller as existingSOS.
            if (re.getResponse() != null && re.getResponse().getStatus() == 422) {
                heartbeatRequest.existingSOS = true;
            } else if (re.getResponse() != null) {
                re.getResponse().getStatus();
            }
        }

        // This holds the converted server heartbeat when one was received; otherwise it is the
        // original object, possibly with isActive cleared.
        heartbeatRequest.heartbeat = heartbeat;
        return heartbeatRequest;
    }

    public class HeartbeatRequest {
        public boolean success = false;
        public boolean existingSOS = false;
        public DbHeartbeat heartbeat;
    }

    public enum RequestType {
        CREATE,
        CONFIRM,
        STOP,
        STOP_ALARM
    }
}
