/*
 * Shows the alarm's coordinates as a map page in a WebView, inside a dialog that covers most of
 * the screen, with close, navigate and retry actions. Once the view fields are set, afterViews
 * configures the WebView and calls showPosition. setData can replace the coordinates before or
 * after that, and it redraws only when webView is set. showPosition fills in the SOS timestamp and
 * the accuracy, then either loads the map or shows the no-connection view.
 */
package com.gardevo.eva.fragments.alarm_details;

import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.model.LatLng;
import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.database.model.DbAlarmCoordinates;
import com.gardevo.eva.utils.ApplicationUtils;
import com.gardevo.eva.utils.EVAUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Dialog that shows the alarm's position on a web map. For an SOS alarm, whose position follows
 * the person, it also shows when the position was taken and how accurate it is. "Navigate to"
 * hands the position to the maps app. MapsDialogFragment_ binds the views.
 */
public class MapsDialogFragment extends DialogFragment {

    public ImageButton buttonBarClose;
    public ImageButton buttonBarNavigateTo;
    public WebView webView;
    public TextView locationTimestamp;
    public TextView accuracy;
    public ViewGroup loadingView;
    public TextView noConnectionView;
    public ImageButton btnConnect;

    public DbAlarmCoordinates coordinates;
    public boolean isSos;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.Theme_Eva_Dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return d;
    }

    @Override
    public void onStart() {
        super.onStart();
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The dialog window takes 95% of the screen width and 90% of its height; on a 1080×2400
        // display that is 1026×2160 pixels.
        getDialog().getWindow().setLayout((int) (metrics.widthPixels * 0.95), (int) (metrics.heightPixels * 0.9));
    }

    /** Takes a new position; an open dialog shows it at once. */
    public void setData(DbAlarmCoordinates coordinates, boolean isSos) {
        this.coordinates = coordinates;
        this.isSos = isSos;
        // webView is null until the views are bound. Before that the data is only stored, and
        // afterViews shows it later.
        if (webView != null) {
            showPosition();
        }
    }

    public void afterViews() {
        // JavaScript is enabled for the map page. The client hides the loading view when a page
        // finishes, if that view still exists.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
            }
        });
        showPosition();
    }

    public final void showPosition() {
        // Without coordinates nothing on screen changes.
        if (coordinates == null) {
            return;
        }
        // The timestamp is shown only for SOS alarms that have an update time, and it is formatted
        // with the pattern dd.MM.yyyy, HH:mm.
        locationTimestamp.setVisibility(isSos && coordinates.updatedAt != null ? View.VISIBLE : View.GONE);
        if (isSos && coordinates.updatedAt != null) {
            locationTimestamp.setText(EVAUtils.convertDate(getActivity(), new SimpleDateFormat("dd.MM.yyyy, HH:mm", Locale.getDefault()), coordinates.updatedAt));
        }
        accuracy.setVisibility(isSos ? View.VISIBLE : View.GONE);
        // An accuracy of 0 shows the unknown text. Otherwise the value is rounded to two decimals
        // in the default locale, so 12.3456 becomes 12.35 inside the accuracy string. The text is
        // set even when the view is hidden for a non-SOS alarm.
        accuracy.setText(coordinates.accuracy != 0 ? String.format(getString(R.string.accuracy), String.format("%.2f", coordinates.accuracy)) : getString(R.string.unknown));

        // When offline, the loading view is hidden and the no-connection view is shown. No page
        // loads until btnConnect retries.
        if (!EVApplication.mInstance.hasInternetConnection()) {
            loadingView.setVisibility(View.GONE);
            noConnectionView.setVisibility(View.VISIBLE);
            return;
        }
        noConnectionView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        webView.loadUrl("https://www.google.com/maps/search/?api=1&query=" + coordinates.latitude + "," + coordinates.longitude);
    }

    public void buttonBarClose(View view) {
        // Dismisses the dialog even after its state was saved.
        dismissAllowingStateLoss();
    }

    public void buttonBarNavigateTo(View view) {
        if (coordinates != null) {
            ApplicationUtils.startNavigationInMapsApp(this, new LatLng(coordinates.latitude, coordinates.longitude));
        }
    }

    /** Retry from the no-connection view. */
    public void btnConnect() {
        showPosition();
    }
}
