package com.gardevo.eva.host;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.gardevo.eva.syncadapter.SyncService;
import com.telrinix.evalarm.prod.R;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import standin.server.StandInServer;

/**
 * What Android does around the app under test: runs the main looper, and runs the sync that the
 * app requested through its SyncService's binder, as Android's sync manager does.
 */
public final class Host {

    private Host() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper and the app's background threads run until cond holds. */
    public static boolean waitFor(java.util.function.BooleanSupplier cond, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            if (cond.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        idle();
        return cond.getAsBoolean();
    }

    /**
     * The stand-in server on the port the app's cfg_address_cas_server names. Test runs of other
     * checkouts on this machine may hold that port: then this waits until it is free.
     */
    public static StandInServer startServer() throws Exception {
        long end = System.currentTimeMillis() + 15 * 60_000;
        while (true) {
            try {
                String central = RuntimeEnvironment.getApplication().getString(R.string.cfg_address_cas_server);
                return StandInServer.start(java.net.URI.create(central).getPort());
            } catch (java.net.BindException busy) {
                if (System.currentTimeMillis() > end) throw busy;
                Thread.sleep(250);
            }
        }
    }

    private static int syncsRun = 0;
    private static Object syncsOf;

    /** Syncs counted for this test's Application only (the class outlives one test). */
    private static void countFor(Object app) {
        if (syncsOf != app) {
            syncsOf = app;
            syncsRun = 0;
        }
    }

    /**
     * Runs one sync for each sync the app requested since the last call (at least one when the
     * app asked for any), through SyncService's ISyncAdapter binder, and waits for it to finish.
     */
    public static int runRequestedSyncs() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        countFor(app);
        String type = app.getString(R.string.cfg_account_type);
        String authority = app.getString(R.string.cfg_content_authority);
        Account[] accounts = AccountManager.get(app).getAccountsByType(type);
        if (accounts.length == 0) return 0;
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(accounts[0], authority, true);
        if (status.syncRequests <= syncsRun) return 0;
        syncsRun = status.syncRequests;
        runSync(accounts[0], authority, status.syncExtras != null ? status.syncExtras : new Bundle());
        return 1;
    }

    /** The sync Android runs on its own schedule for the app's account. */
    public static SyncResult runPeriodicSync() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        Account account = AccountManager.get(app).getAccountsByType(app.getString(R.string.cfg_account_type))[0];
        return runSync(account, app.getString(R.string.cfg_content_authority), new Bundle());
    }

    /** Whether the app asked for a sync that has not run yet. */
    public static boolean syncRequested() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        countFor(app);
        Account[] accounts = AccountManager.get(app).getAccountsByType(app.getString(R.string.cfg_account_type));
        return accounts.length > 0 && ShadowContentResolver.getStatus(accounts[0], app.getString(R.string.cfg_content_authority), true).syncRequests > syncsRun;
    }

    public static SyncResult runSync(Account account, String authority, Bundle extras) throws Exception {
        SyncService service = Robolectric.buildService(SyncService.class).create().get();
        IBinder binder = service.onBind(new Intent("android.content.SyncAdapter"));
        CountDownLatch done = new CountDownLatch(1);
        SyncResult[] result = new SyncResult[1];
        ISyncContext context = new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult syncResult) {
                result[0] = syncResult;
                done.countDown();
            }
        };
        // Android's sync manager calls the adapter's binder as the system.
        ShadowBinder.setCallingUid(android.os.Process.SYSTEM_UID);
        try {
            ISyncAdapter.Stub.asInterface(binder).startSync(context, authority, account, extras);
        } finally {
            ShadowBinder.reset();
        }
        long end = System.currentTimeMillis() + 120_000;
        while (!done.await(50, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
            idle();
        }
        idle();
        return result[0];
    }
}
