/*
 * Hosts a single process-wide sync adapter and hands the system its binder. onCreate first tries
 * to enter the foreground with a hidden, minimum-priority notification. It then takes a static
 * lock and creates the adapter only if none exists yet, so later instances of the service reuse
 * the same one. If construction throws, the error is logged and the adapter stays null, and onBind
 * then returns null.
 */
package com.gardevo.eva.syncadapter;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.utils.LogWrapper;
import com.gardevo.eva.utils.WorkManagerUtils;

/**
 * Service to handle Account sync. It instantiates the syncadapter and returns its IBinder.
 */
public class SyncService extends Service {
    public static SyncAdapter sSyncAdapter = null;

    public static final Object sSyncAdapterLock = new Object();

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground();

        // The lock turns the null check and the assignment into one step, so services created on
        // different threads cannot both build an adapter.
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                try {
                    sSyncAdapter = new SyncAdapter(getApplicationContext(), true);
                } catch (Throwable e) {
                    LogWrapper.e("SyncService", "Service created", e);
                }
            }
        }
    }

    public final void startForeground() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startMyOwnForeground();
            }
        } catch (Exception e) {
            //do nothing
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public final void startMyOwnForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            WorkManagerUtils.createNotificationChannel(this, "SyncService", "Sync Service",
                    0, null, Color.BLUE, Color.WHITE, null, null, null, null, false);
            // The channel id matches the channel created just above, and VISIBILITY_SECRET keeps
            // this notification off the secure lock screen.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "SyncService")
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic_launcher_transparent)
                    .setContentTitle("Sync Service")
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                    .setSound(null)
                    .setCategory(Notification.CATEGORY_SERVICE);
            Notification notification = builder.build();
            // Id 2 differs from the id 3 that GenericAccountService uses, so each service keeps
            // its own ongoing notification.
            startForeground(2, notification);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Reads the static field once, so the null check and the binder call use the same
        // reference.
        SyncAdapter adapter = sSyncAdapter;
        return adapter == null ? null : adapter.getSyncAdapterBinder();
    }
}
