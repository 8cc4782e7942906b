/*
 * Backs the first login screen, with a sign-in button and a register button. onCreate reads sticky
 * EventBus events for a stolen session, a required app upgrade and an invalid password, shows a
 * dialog for each and removes it. A relogin event jumps straight to sign-in. It then turns off the
 * network state receiver and the sync service. Both buttons open their activity and finish the
 * current one. mAlertDialog tracks the dialog most recently shown, and onDestroy dismisses it.
 * appVersion and buildFlavor must be bound before onActivityCreated, as LoginMainFragment_ does in
 * onViewChanged.
 */
package com.gardevo.eva.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.activities.LoginGuestActivity_;
import com.gardevo.eva.activities.LoginUserActivity_;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.controllers.ServerErrorMessage;
import com.gardevo.eva.events.Event;
import com.gardevo.eva.network.events.NetEvents;
import com.gardevo.eva.syncadapter.SyncAdapter;
import com.gardevo.eva.utils.LogWrapper;

import org.greenrobot.eventbus.EventBus;

public class LoginMainFragment extends Fragment {

	public AlertDialog mAlertDialog;
	/**
	 * Mode values for SyncAdapter.enabledDisableSyncService; onCreate passes OFF.
	 */
	public final int OFF = 0;
	public final int ON = 1;
	/**
	 * Set when the upgrade event is found, so that initLoginViews skips checkAndroidVersion while
	 * the update dialog is up.
	 */
	public boolean appUpdateRequired = false;
	public EventBus mEventBus = EVApplication.mInstance.getEventBus();

	public TextView appVersion;

	public TextView buildFlavor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Sticky events stay on the bus until removed. Removing each one after its dialog is shown
		// means the dialog appears once, not on every recreation of this fragment.
		NetEvents.StolenSession stolenSessionEvent = mEventBus.getStickyEvent(NetEvents.StolenSession.class);
		if (stolenSessionEvent != null) {
			ServerErrorMessage message = new ServerErrorMessage(stolenSessionEvent.getError());
			// ServerErrorMessage turns the event's error into display text, which showErrorDialog
			// may still replace.
			showErrorDialog(message.getHumanFriendlyErrorMessage(EVApplication.mInstance));
			mEventBus.removeStickyEvent(stolenSessionEvent);
		}

		NetEvents.AppUpgradeRequired appUpgradeRequiredEvent = mEventBus.getStickyEvent(NetEvents.AppUpgradeRequired.class);
		if (appUpgradeRequiredEvent != null) {
			appUpdateRequired = true;
			showAppUpdateDialog();
			mEventBus.removeStickyEvent(appUpgradeRequiredEvent);
		}

		NetEvents.RoleChanged roleChangedEvent = mEventBus.getStickyEvent(NetEvents.RoleChanged.class);
		NetEvents.PasswordInvalid passwordInvalidEvent = mEventBus.getStickyEvent(NetEvents.PasswordInvalid.class);
		if (passwordInvalidEvent != null) {
			showErrorDialog(getString(R.string.error_tas_overwrite_login));
			mEventBus.removeStickyEvent(passwordInvalidEvent);
		}

		Event.DoRelogin doReloginEvent = mEventBus.getStickyEvent(Event.DoRelogin.class);
		if (doReloginEvent != null) {
			// Passing null is harmless because btnSignIn never reads its view argument. This
			// starts the sign-in activity and finishes the host activity from within onCreate.
			btnSignIn(null);
		}

		EVApplication.mInstance.disableNetworkStateReceiver();

		SyncAdapter.enabledDisableSyncService(OFF, getActivity());
	}

	private void showAppUpdateDialog() {
		Activity activity = getActivity();
		// Returns silently when the fragment is detached, since getString and the dialog builder
		// both need the activity.
		if(!(isAdded() && activity != null)) return;

		final String message = getString(R.string.error_tas_app_update);

		try {
			mAlertDialog = new AlertDialog.Builder(activity)
					.setMessage(message)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (mAlertDialog != null) {
								mAlertDialog.dismiss();
								mAlertDialog = null;
							}
						}
					})
					.setNegativeButton(R.string.update, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (mAlertDialog != null) {
								mAlertDialog.dismiss();
								mAlertDialog = null;
							}
							final String appPackageName = activity.getPackageName();
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
								startActivity(intent);
							} catch (ActivityNotFoundException anfe) {
								// Play Store app missing: fall back to the web store page
								try {
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
									startActivity(intent);
								} catch (Throwable t) {
									t.printStackTrace();
								}
							}
						}
					})
					.show();
		} catch (Throwable t) {
			// The builder or show() can throw when the activity's window is no longer usable. The
			// error is logged, and no dialog is tracked.
			LogWrapper.e("LoginMain", "showDialog", t);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initLoginViews();
		// When EVApplication reports wasDemo, a ClearUserData event is posted for whichever
		// subscriber handles it.
		if (EVApplication.mInstance.wasDemo()) {
			mEventBus.post(new Event.ClearUserData());
		}
	}

	private void initLoginViews() {
		// Both fields must already be bound here, or this line throws NullPointerException.
		appVersion.setText(getString(R.string.version_string, "2.1.23 (#250, API 2.1.8)"));
		buildFlavor.setText("production, ");

		if(!appUpdateRequired) {
			EVApplication.mInstance.checkAndroidVersion();
		}
	}

	public void btnSignIn(View v) {
		Activity activity = getActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		LoginUserActivity_.intent(activity).start();
		// The transition is set right after starting the next activity so that it applies to this
		// switch. Finishing removes this screen from the back stack.
		activity.overridePendingTransition(R.anim.slide_out_to_left, R.anim.slide_in_from_right);
		activity.finish();
	}

	public void btnRegister(View v) {
		Activity activity = getActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}

		LoginGuestActivity_.intent(activity).start();
		activity.overridePendingTransition(R.anim.slide_out_to_left, R.anim.slide_in_from_right);
		activity.finish();
	}

	private void showErrorDialog(final String message) {
		Activity activity = getActivity();
		if(!(isAdded() && activity != null && !activity.isFinishing())) return;

		// The precedence works like this. The general server text is the default, and a non-null
		// message replaces it. With no internet, the no-connection text overrides everything.
		// Otherwise, a message containing "Unable to resolve host" reverts to the general text.
		// For example, with internet, "Unable to resolve host api" shows the general server error.
		String errorMessage = getString(R.string.error_general_server);

		if (message != null) {
			errorMessage = message;
		}

		if (!EVApplication.mInstance.hasInternet) {
			errorMessage = getString(R.string.guest_registration_not_successful_no_connection);
		} else if (errorMessage.contains("Unable to resolve host")) {
			errorMessage = getString(R.string.error_general_server);
		}

		try {
			mAlertDialog = new AlertDialog.Builder(activity)
					.setMessage(errorMessage)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (mAlertDialog != null) {
								mAlertDialog.dismiss();
								mAlertDialog = null;
							}
						}
					})
					.show();
		} catch (Throwable t) {
			LogWrapper.e("LoginMain", "showDialog", t);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		try {
			// Dismissing the dialog here keeps it from outliving its activity. Any failure is
			// logged rather than thrown from onDestroy.
			if (mAlertDialog != null && mAlertDialog.isShowing()) {
				mAlertDialog.dismiss();
				mAlertDialog = null;
			}
		} catch(Throwable t) {
			LogWrapper.e("LoginMain", "dismiss", t);
		}
	}
}
