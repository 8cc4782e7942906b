/*
 * Hosts the inline notification layout inside this cell and connects its child views to the fields
 * and click methods that the parent class defines. Each constructor registers the cell as the only
 * listener of its own notifier. The first onFinishInflate inflates notification_inline into the
 * cell and fires that notifier, which leads to onViewChanged. onViewChanged looks up fifteen child
 * views and stores them in inherited fields. It then sends clicks on four of those views to the
 * matching parent methods.
 */
package com.gardevo.eva.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class InlineNotificationCell_ extends InlineNotificationCell
        implements HasViews, OnViewChangedListener {

    /**
     * Guards against a second inflation: only the first onFinishInflate adds the layout, so
     * calling it again cannot nest a second copy of the views.
     */
    public boolean alreadyInflated_ = false;

    /**
     * Holds this cell as its single listener, so notifyViewChanged on it ends up in onViewChanged
     * with this cell as the view source.
     */
    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public InlineNotificationCell_(Context context) {
        super(context);
        init_();
    }

    public InlineNotificationCell_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    @Override
    public void onFinishInflate() {
        // Only the first call inflates and binds. Every call, the first included, still reaches
        // the parent's onFinishInflate.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.notification_inline, this);
            // Has to run after inflate, because onViewChanged finds the children through
            // findViewById, and those children exist only once the layout has been added.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // registerOnViewChangedListener adds to whichever notifier is current at that moment.
        // Swapping this cell's notifier in, registering, and then restoring the previous one keeps
        // the listener off any notifier that was already active.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View internalFindViewById(int id) {
        // Searches this cell's own view tree, so only views from the inflated layout are found.
        return findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // An id that is missing from the layout yields null, and the field then stays null.
        action = (ImageButton) hasViews.internalFindViewById(R.id.action);
        syncStatusIcon = (ImageView) hasViews.internalFindViewById(R.id.sync_status_icon);
        syncStatusProgress = (ProgressBar) hasViews.internalFindViewById(R.id.sync_status_progress);
        syncStatusTitle = (TextView) hasViews.internalFindViewById(R.id.sync_status_title);
        syncStatusDetails = (TextView) hasViews.internalFindViewById(R.id.sync_status_details);
        connectionStatusLine = (TextView) hasViews.internalFindViewById(R.id.connection_status_line);
        unreadAlarmsCount = (TextView) hasViews.internalFindViewById(R.id.unread_alarms_count);
        unreadCancel = (TextView) hasViews.internalFindViewById(R.id.unread_cancel);
        mapsNotification = (RelativeLayout) hasViews.internalFindViewById(R.id.maps_notification);
        alarmsNotification = (RelativeLayout) hasViews.internalFindViewById(R.id.alarms_notification);
        maintenanceNotification = (RelativeLayout) hasViews.internalFindViewById(R.id.maintenance_notification);
        syncView = (ViewGroup) hasViews.internalFindViewById(R.id.sync_view);
        apiExpired = (ViewGroup) hasViews.internalFindViewById(R.id.api_expired);
        lowStorage = (ViewGroup) hasViews.internalFindViewById(R.id.low_storage);
        iconProgressArea = hasViews.internalFindViewById(R.id.icon_progress_area);
        // The null checks skip wiring for any view the layout lacks. Without them, a missing view
        // would throw during binding.
        if (unreadCancel != null) {
            unreadCancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only this handler passes the clicked view on. The other three call parent
                    // methods that take no arguments.
                    InlineNotificationCell_.this.unreadCancel(view);
                }
            });
        }
        if (mapsNotification != null) {
            mapsNotification.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    InlineNotificationCell_.this.mapsNotification();
                }
            });
        }
        if (alarmsNotification != null) {
            alarmsNotification.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    InlineNotificationCell_.this.alarmsNotification();
                }
            });
        }
        if (maintenanceNotification != null) {
            maintenanceNotification.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    InlineNotificationCell_.this.maintenanceNotification();
                }
            });
        }
    }

}
