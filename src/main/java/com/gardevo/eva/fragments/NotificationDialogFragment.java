/*
 * Shows an alarm push notification in a dialog. Two inputs must both be present before anything
 * loads: the push record from setPushData and the afterViews signal. When both are set and the
 * fragment is added, loader 1212 reads the alarm, its user, its info items and its latest status
 * from the database on a background thread into an AlarmNotificationDTO, then fills the
 * notification cell or dismisses the dialog. The dialog registers itself as the application's
 * notificationDialog; resetDialog clears that and the last push on back, close, see more and
 * destroy.
 */
package com.gardevo.eva.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.google.gson.Gson;
import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.activities.AlarmDetailsActivity;
import com.gardevo.eva.activities.AlarmDetailsActivity_;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.controllers.ExternalAlarmSerializationController;
import com.gardevo.eva.database.EVABaseDaoImpl;
import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.database.model.DbAlarmStatus;
import com.gardevo.eva.database.model.DbPushNotification;
import com.gardevo.eva.database.model.external.DbExternalAlarmBundle;
import com.gardevo.eva.dto.AlarmNotificationDTO;
import com.gardevo.eva.model.ModelConverter;
import com.gardevo.eva.network.webservices.WebServicesFactory;
import com.gardevo.eva.utils.LogWrapper;
import com.gardevo.eva.widgets.AlarmNotificationCell;
import com.j256.ormlite.stmt.QueryBuilder;

import org.androidannotations.annotations.Click;

import java.util.ArrayList;
import java.util.Collections;

public class NotificationDialogFragment extends DialogFragment  {

	public AlarmNotificationCell notificationCell;
	public Button close;
	public Button seeMore;
	/**
	 * Set by afterViews; together with mPush it gates loading, so setPushData and afterViews may
	 * be called in either order.
	 */
	public boolean afterViews = false;
	public AlarmNotificationDTO mAlarmNotification;
	public DbPushNotification mPush;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {

				// Handling only ACTION_UP makes one back press reset and dismiss once; returning
				// true consumes the key.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					resetDialog();
					dismiss();
					return true;
				} else
					return false;
			}
		});
		return dialog;
	}



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mPush is not saved in the bundle, so a recreated instance would have no data and is
		// dismissed.
		if (savedInstanceState != null) {
			dismiss();
		}

		setStyle(STYLE_NO_TITLE, R.style.Theme_Eva_Dialog);
	}

	@Override
	public void onStart() {
		try {
			super.onStart();

			// Widens the dialog window to full width and sizes it to its content; failures here
			// are only printed.
			getDialog().getWindow()
					.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public void setPushData(DbPushNotification push) {
		mPush = push;
		// Before the fragment is added, the push is only stored; afterViews loads it later.
		if(isAdded()) {
			tryApplyDataToUI();
		}
	}

	public void afterViews() {
		afterViews = true;
		if(isAdded()) {
			tryApplyDataToUI();
		}
	}

	private void tryApplyDataToUI() {
		if(afterViews && mPush != null) {
			// Registers this dialog globally before loading; onLoadFinished sets it again, and
			// resetDialog clears it.
			EVApplication.mInstance.notificationDialog = this;

			final FragmentActivity mActivity = getActivity();
			final EVADatabaseHelper helper = EVApplication.mInstance.getDatabaseHelper();

			if (mActivity != null && !mActivity.isFinishing()) {

				// restartLoader discards any earlier load with ID 1212, so a newer push replaces a
				// stale result.
				LoaderManager.getInstance(this).restartLoader(1212, null,
						new LoaderManager.LoaderCallbacks<AlarmNotificationDTO>() {
							@Override
							public Loader onCreateLoader(int id, Bundle bundle) {
								return new AsyncTaskLoader<AlarmNotificationDTO>(mActivity) {
									@Override
									public void onStartLoading() {
										super.onStartLoading();
										// forceLoad is needed because AsyncTaskLoader does not
										// start loadInBackground on its own.
										forceLoad();
									}

									@Override
									public AlarmNotificationDTO loadInBackground() {

										try {
											AlarmNotificationDTO dto = new AlarmNotificationDTO();
											EVABaseDaoImpl<DbAlarm, Long> alarmDao = helper.getDao(DbAlarm.class);
											EVABaseDaoImpl<DbAlarmStatus, Long> alarmStatusDao = helper.getDao(DbAlarmStatus.class);


											QueryBuilder builder = alarmDao.queryBuilder();
											// If no alarm matches mPush.alarmId, the empty DTO is
											// still returned and passed to the cell.
											DbAlarm internalAlarm = (DbAlarm) alarmDao.queryForFirst(builder.where().eq("id", mPush.alarmId).prepare());
											if (internalAlarm != null) {
												dto.user = EVApplication.mInstance.getDatabaseHelper().getUserById(mPush.userId);
												dto.alarm = internalAlarm;
												// Newest status by server timestamp for this alarm's
												// _id; external alarms overwrite it below.
												dto.lastAlarmStatus = (DbAlarmStatus) alarmStatusDao.queryBuilder().orderBy("timestamp_server", false).where().eq("alarm_id", dto.alarm._id).queryForFirst();
												dto.infoItemsList = new ArrayList<>();
												// Internal alarms read lazy database collections;
												// external ones are rebuilt from the serialized
												// bundle stored under the alarm id.
												if (!dto.alarm.isExternal) {

													dto.infoItemsList = EVADatabaseHelper.extractLazyCollection(dto.alarm.getInfoItemsList());
													dto.internalAlarmStatus = EVADatabaseHelper.extractLazyCollection(internalAlarm.getStatuses());
												} else {

													Gson gson = WebServicesFactory.getBaseGson();
													ModelConverter modelConverter = ModelConverter.getLocalizableInstance();
													dto.externalAlarmBundle = helper.queryEntityForId(DbExternalAlarmBundle.class, dto.alarm.id);

													ArrayList infoItems = ExternalAlarmSerializationController.restoreInfoItems(gson, modelConverter, dto.externalAlarmBundle);
													dto.infoItemsList.addAll(infoItems);

													ArrayList<DbAlarmStatus> alarmStatusList = ExternalAlarmSerializationController.restoreStatuses(gson, modelConverter, dto.externalAlarmBundle);
													if (alarmStatusList != null && !alarmStatusList.isEmpty()) {
														Collections.sort(alarmStatusList);
														// After sorting in the natural order of
														// DbAlarmStatus, the last element is used; with
														// three statuses, index 2.
														dto.lastAlarmStatus = (DbAlarmStatus) alarmStatusList.get(alarmStatusList.size() - 1);
														dto.externalAlarmStatus = alarmStatusList;
													}
												}
											}
											return dto;
										} catch (Throwable throwable) {
											throwable.printStackTrace();
										}
										// Null is returned only when an exception was thrown, and
										// onLoadFinished then dismisses the dialog.
										return null;
									}
								};
							}

							@Override
							public void onLoadFinished(Loader<AlarmNotificationDTO> loader, AlarmNotificationDTO alarmNotificationDTO) {

								// The loader is destroyed once its result is used, so it does not
								// deliver the same result again.
								LoaderManager.getInstance(NotificationDialogFragment.this).destroyLoader(1212);
								EVApplication.mInstance.notificationDialog = NotificationDialogFragment.this;
								try {
									mAlarmNotification = alarmNotificationDTO;

									close.setVisibility(View.VISIBLE);
									if (mAlarmNotification != null) {

										notificationCell.setDataToUI(mPush,mAlarmNotification);
									} else {
										dismiss();
									}
								} catch (Throwable throwable) {
									LogWrapper.e("NotificationDialog", "onFinish", throwable);
									dismiss();
								}
							}

							@Override
							public void onLoaderReset(Loader loader) {

							}
						});
			}
		}
	}

	/**
	 * AndroidAnnotations binds this to the view whose id matches the method name.
	 */
	@Click
    public void seeMore(View view) {
		resetDialog();
		dismiss();
		if(mAlarmNotification != null && mAlarmNotification.alarm != null) {

			// Opens the details screen only when it is not already showing this alarm; NEW_TASK
			// and CLEAR_TOP reuse an existing instance in the stack.
			if(!AlarmDetailsActivity.lastAlarmId.equals(mAlarmNotification.alarm.id)) {
				AlarmDetailsActivity_.intent(this)
						.alarmId(mAlarmNotification.alarm.id)
						.flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
						.start();
			}
		}
    }

	/**
	 * Clears the global references so the application does not keep this dialog or its push after
	 * it closes.
	 */
	public final void resetDialog() {
		EVApplication.mInstance.mLastPush = null;
		EVApplication.mInstance.notificationDialog = null;
	}

	@Click
    public void close(View view) {
		resetDialog();
		dismiss();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		resetDialog();

	}
}
