package com.gardevo.eva.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.events.Event;
import com.gardevo.eva.fragments.UnreadAlarmListDialogFragment;
import com.gardevo.eva.fragments.UnreadAlarmListDialogFragment_;
import com.gardevo.eva.syncadapter.SyncAdapter;
import com.gardevo.eva.utils.LogWrapper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class InlineNotificationCell extends RelativeLayout {

    public String TAG = InlineNotificationCell.class.getSimpleName();

    public TextView syncStatusTitle;
    public ViewGroup syncView;
    public RelativeLayout mapsNotification;
    public RelativeLayout alarmsNotification;
    public TextView unreadAlarmsCount;
    public TextView unreadCancel;
    public RelativeLayout maintenanceNotification;
    public View iconProgressArea;
    public FragmentActivity mActivity;
    public ProgressBar syncStatusProgress;
    public TextView syncStatusDetails;
    public TextView connectionStatusLine;
    public ViewGroup apiExpired;
    public ViewGroup lowStorage;
    public ImageView syncStatusIcon;
    public ImageButton action;

    public Handler handler = new Handler(Looper.getMainLooper());

    public boolean isGuest = true;
    public boolean inAlarmDetails = false;
    public boolean inHomescreen = false;
    public boolean isAPIExpired = false;

    public CharSequence currentTitle = null;

    public boolean isAnnouncement = false;

    public int unreadAlarms = 0;

    public IOnStartDownloadListener mDownloadListener;

    public InlineNotificationCell(Context context) {
        super(context);
    }

    public InlineNotificationCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void hideConnectionMapsView() {
        connectionStatusLine.setVisibility(GONE);
        mapsNotification.setVisibility(GONE);
    }

    public void hideMapsNotificationView() {
        mapsNotification.setVisibility(GONE);
        if (syncView.getVisibility() == GONE) {
            setVisibility(GONE);
        }

        checkUnreadAlarms();
    }

    public void hideAlarmsNotificationView() {
        alarmsNotification.setVisibility(GONE);
        if (syncView.getVisibility() == GONE) {
            setVisibility(GONE);
        }
    }

    public void hideMaintenanceNotificationView() {
        maintenanceNotification.setVisibility(GONE);
        if (syncView.getVisibility() == GONE) {
            setVisibility(GONE);
        }
    }

    public void ApiIsExpired() {
        isAPIExpired = true;
    }

    public enum ShowMode {
        USER_CLOSE_MANUALLY, CLOSE_BY_TIMER, RETRY, DO_NOT_CLOSE;
    }

    public void setStatus(int icon, CharSequence title, CharSequence details, ShowMode mode, OnClickListener listener) {
        hideConnectionMapsView();
        hideMaintenanceNotificationView();

        if (icon > 0) {
            syncStatusIcon.setImageResource(icon);
            syncStatusIcon.setVisibility(VISIBLE);
            syncStatusProgress.setVisibility(GONE);
        } else {
            syncStatusIcon.setVisibility(GONE);
            syncStatusProgress.setVisibility(VISIBLE);
        }
        if (details != null && !TextUtils.isEmpty(details)) {
            syncStatusDetails.setText(details);
            syncStatusDetails.setVisibility(VISIBLE);
        } else {
            syncStatusDetails.setText(null);
            syncStatusDetails.setVisibility(GONE);
        }

        if (title != null && !TextUtils.isEmpty(title)) {
            syncStatusTitle.setText(title);
            currentTitle = title;
            syncStatusTitle.setVisibility(VISIBLE);
            if (currentTitle.equals(getContext().getString(R.string.alarm_list_sync_outgoing_pending))) {
                if (!EVApplication.mInstance.hasInternetConnection()) {
                    syncStatusDetails.setText(getContext().getString(R.string.no_internet_connection));
                    syncStatusDetails.setVisibility(VISIBLE);
                }
                connectionStatusLine.setVisibility(GONE);
                syncView.setVisibility(VISIBLE);
            }
        } else {
            syncStatusTitle.setText(null);
            currentTitle = null;
            syncStatusTitle.setVisibility(GONE);
        }


        handler.removeCallbacks(hideMeRunnable);

        switch (mode) {
            case USER_CLOSE_MANUALLY:
                action.setVisibility(VISIBLE);
                action.setImageResource(R.drawable.close_white);
                action.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        setVisibility(GONE);
                    }
                });
                break;
            case CLOSE_BY_TIMER:
                handler.postDelayed(hideMeRunnable, 5000);
                action.setVisibility(GONE);
                break;
            case RETRY:
                action.setVisibility(VISIBLE);
                action.setOnClickListener(listener);
                action.setImageResource(R.drawable.reload_icon);
                break;
            case DO_NOT_CLOSE:
                action.setVisibility(GONE);
                break;
        }
    }

    public void setConnectionLineVisibility(boolean isOnline) {
        if (!isOnline) {
            if (!syncStatusTitle.getText().toString().equals(getContext().getString(R.string.alarm_list_sync_outgoing_pending))) {
                connectionStatusLine.setVisibility(VISIBLE);
                syncView.setVisibility(GONE);
                mapsNotification.setVisibility(GONE);
                alarmsNotification.setVisibility(GONE);
                maintenanceNotification.setVisibility(GONE);
            }
            if (getVisibility() == GONE) {
                setVisibility(VISIBLE);
            }
        } else {
            connectionStatusLine.setVisibility(GONE);
            if (EVApplication.mInstance.isDownloadMarkedAsLater() && EVApplication.mInstance.hasRMAccess() && !isGuest && !inAlarmDetails) {
                mapsNotification.setVisibility(VISIBLE);
                syncView.setVisibility(GONE);
            } else {
                mapsNotification.setVisibility(GONE);
                syncView.setVisibility(VISIBLE);
            }
            checkUnreadAlarms();

            if (!EVApplication.mInstance.hasInternet) {
                EVApplication.mInstance.checkInternetConnectivity(true);
            }
        }
    }

    public final void checkUnreadAlarms() {
        if (EVApplication.mInstance.isMaintenanceModeOn()) {
            maintenanceNotification.setVisibility(VISIBLE);
            setVisibility(VISIBLE);
            return;
        }

        if (!isAnnouncement) {
            maintenanceNotification.setVisibility(GONE);

            // Count unread alarms off the main thread, then update the views on it
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                try {
                    unreadAlarms = EVApplication.mInstance.getDatabaseHelper().getUnreadAlarmsCount();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (unreadAlarms != 0 && inHomescreen) {
                        unreadAlarmsCount.setText(getContext().getString(R.string.unreaded_alarms, String.valueOf(unreadAlarms)));
                        alarmsNotification.setVisibility(VISIBLE);
                        setVisibility(VISIBLE);
                    } else {
                        alarmsNotification.setVisibility(GONE);
                        if (syncView.getVisibility() == GONE) {
                            setVisibility(GONE);
                        }
                    }
                });
            });
            executor.shutdown();
        }
    }

    public class HideMeRunnable implements Runnable {

        private HideMeRunnable() {
        }

        @Override
        public void run() {
            try {
                hide();
            } catch (Exception e) {
                LogWrapper.e("InlineNotificationCell", "postDelayed", e);
            }
        }

    }

    public final HideMeRunnable hideMeRunnable = new HideMeRunnable();

    public interface IOnStartDownloadListener {
        void onStartDownload();
    }

    public void unreadCancel(View view) {
        try {
            new AlertDialog.Builder(getContext()).setCancelable(true)
                    .setMessage(getContext().getString(R.string.mark_unread_alarms)).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            EVApplication.mInstance.getDatabaseHelper().markAllAlarmsAsRead();
                            SyncAdapter.forceSync(getContext(), "unread alarms", TAG);
                            hideAlarmsNotificationView();
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    }).setNegativeButton(getContext().getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    }).show();
        } catch (Throwable e) {
            LogWrapper.e("InlineNotificationCell", "showDialog", e);
        }
    }

    public void setOnStartDownloadListener(IOnStartDownloadListener iOnStartDownloadListener) {
        this.mDownloadListener = iOnStartDownloadListener;
    }

    public void hide() {
        if (isAPIExpired) {
            apiExpired.setVisibility(VISIBLE);
            syncView.setVisibility(GONE);
        } else if (EVApplication.mInstance.isDownloadMarkedAsLater() && EVApplication.mInstance.hasRMAccess() && !isGuest && !inAlarmDetails) {
            if (connectionStatusLine.getVisibility() == GONE) {
                mapsNotification.setVisibility(VISIBLE);
            }
            syncView.setVisibility(GONE);
        } else if (EVApplication.mInstance.hasInternetConnection()) {
            if (lowStorage.getVisibility() == GONE) {
                setVisibility(GONE);
            }

            if (!EVApplication.mInstance.hasInternet) {
                EVApplication.mInstance.checkInternetConnectivity(true);
            }
        }

        if (!isAPIExpired) {
            if (EVApplication.mInstance.hasInternet) {
                checkUnreadAlarms();
                syncView.setVisibility(GONE);
            }
        }
    }

    public void showLowStorage() {
        lowStorage.setVisibility(VISIBLE);
    }

    public void hideLowStorage() {
        lowStorage.setVisibility(GONE);
    }

    public void hideInDetail() {
        setVisibility(GONE);
    }

    public void show() {
        syncView.setVisibility(VISIBLE);
        mapsNotification.setVisibility(GONE);
        apiExpired.setVisibility(GONE);
        alarmsNotification.setVisibility(GONE);
        maintenanceNotification.setVisibility(GONE);
        setVisibility(VISIBLE);
    }

    public void mapsNotification() {
        setVisibility(GONE);
        if (mDownloadListener != null) {
            mDownloadListener.onStartDownload();
        }

        checkUnreadAlarms();
    }

    public void alarmsNotification() {
        try {
            UnreadAlarmListDialogFragment fragment = UnreadAlarmListDialogFragment_.builder().build();
            fragment.show(mActivity.getSupportFragmentManager(), "UnreadAlarmListDialogFragment");
        } catch (Throwable e) {
            LogWrapper.e("InlineNotification", "showDialog", e);
        }
    }

    public void maintenanceNotification() {
        setVisibility(GONE);
        EVApplication.mInstance.getEventBus().post(new Event.OpenMaintenanceMode());
    }
}
