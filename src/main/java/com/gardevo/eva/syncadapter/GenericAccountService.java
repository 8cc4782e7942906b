/*
 * Runs as a foreground service that gives the system a binder for an account authenticator. On
 * creation it first tries to move itself to the foreground with a low-priority ongoing
 * notification, and then builds the Authenticator that onBind later exposes. The notification
 * carries the unread alarm badge count from the application's database helper when both of them
 * exist. The inner Authenticator answers addAccount and confirmCredentials with a null result and
 * throws UnsupportedOperationException from every other operation it overrides.
 */
package com.gardevo.eva.syncadapter;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.utils.WorkManagerUtils;

/**
 * A service that returns a subclass of AbstractAccountAuthenticator in onBind(), causing the system
 * to register it as an account authenticator.
 *
 */
public class GenericAccountService extends Service {

  private static final String TAG = "GenericAccountService";

  public Authenticator mAuthenticator;

  @Override
  public void onCreate() {
    super.onCreate();
    Log.i(TAG, "Service created");
    // Runs before the authenticator is built, and startForeground swallows any failure inside it,
    // so creation still continues and onBind still gets an authenticator.
    startForeground();
    mAuthenticator = new Authenticator(this);
  }

  @Override
  public void onDestroy() {
    Log.i(TAG, "Service destroyed");
  }

  @Override
  public IBinder onBind(Intent intent) {
    // onCreate runs before onBind in the service lifecycle, so mAuthenticator is already set here.
    return mAuthenticator.getIBinder();
  }

  public final void startForeground() {
    try {
      // Below Android O no channel or notification is created and the service is not moved to the
      // foreground.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        startMyOwnForeground();
      }
    } catch (Exception e) {
      // do nothing
    }
  }

  @RequiresApi(api = Build.VERSION_CODES.O)
  public final void startMyOwnForeground() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // The channel is registered only when the notification service resolves to a
      // NotificationManager, but the builder below names channel TAG either way.
      if (getSystemService(Context.NOTIFICATION_SERVICE)
          instanceof NotificationManager)
      {
        WorkManagerUtils.createNotificationChannel(
            this,
            TAG,
            "Sync Service",
            0,
            null,
            Color.BLUE,
            Color.WHITE,
            null,
            null,
            null,
            null,
            false);
      }
      NotificationCompat.Builder builder =
          new NotificationCompat.Builder(this, TAG)
              .setOngoing(true)
              .setSmallIcon(R.drawable.ic_launcher_transparent)
              .setContentTitle("Sync Service")
              .setPriority(NotificationCompat.PRIORITY_MIN)
              .setSound(null)
              .setCategory(Notification.CATEGORY_SERVICE);
      // If either the application singleton or its database helper is null, the badge number is
      // simply left unset.
      if (EVApplication.mInstance != null
          && EVApplication.mInstance.getDatabaseHelper() != null) {
        int count = EVApplication.mInstance.getDatabaseHelper().getUnreadAlarmsBadgeCount();
        builder.setNumber(count);
      }
      Notification notification = builder.build();
      // Notification id 3 keeps this notification apart from the one SyncService posts with id 2.
      startForeground(3, notification);
    }
  }

  public class Authenticator extends AbstractAccountAuthenticator {

    public Authenticator(Context context) {
      super(context);
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse r, String s) {
      throw new UnsupportedOperationException();
    }

    @Override
    public Bundle addAccount(
        AccountAuthenticatorResponse r, String s, String s2, String[] strings, Bundle bundle) {
      return null;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse r, Account account, Bundle bundle) {
      return null;
    }

    @Override
    public Bundle getAuthToken(
        AccountAuthenticatorResponse r, Account account, String s, Bundle bundle) {
      throw new UnsupportedOperationException();
    }

    @Override
    public String getAuthTokenLabel(String s) {
      throw new UnsupportedOperationException();
    }

    @Override
    public Bundle updateCredentials(
        AccountAuthenticatorResponse r, Account account, String s, Bundle bundle) {
      throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse r, Account account, String[] strings) {
      throw new UnsupportedOperationException();
    }
  }
}
