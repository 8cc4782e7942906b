/*
 * Detects the installed system WebView builds in the 99.0.4844 line below patch 88 and opens the
 * store page of the WebView package so the user can update it. currentWebViewHasCTProblem reads
 * only the version name. invokePlayStoreToUpdateWebView uses hasPlayStore to choose between the
 * store app and the store's web page.
 */
package com.gardevo.eva.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebView;

/**
 * Finds the system WebView builds that reject valid certificates because their Certificate
 * Transparency data expired (WebView 99 before 99.0.4844.88), and sends the user to update it.
 */
public final class WebViewVersionChecker {
    public static final String TAG = "WebViewVersionChecker";
    private static final String PLAY_STORE = "com.android.vending";

    private WebViewVersionChecker() {
    }

    public static boolean currentWebViewHasCTProblem() {
        PackageInfo webView = WebView.getCurrentWebViewPackage();
        if (webView == null || webView.versionName == null) {
            return false;
        }
        // Compares the first, third and fourth dot-separated parts; the second part is not
        // checked. "99.0.4844.74" gives 99, 4844 and 74 < 88, so the result is true.
        // "99.0.4844.88" and "100.0.4896.58" give false. A part that is not a number lands in the
        // catch and also gives false.
        String[] parts = webView.versionName.split("\\.");
        try {
            return parts.length >= 4 && Integer.parseInt(parts[0]) == 99
                    && Integer.parseInt(parts[2]) == 4844 && Integer.parseInt(parts[3]) < 88;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean hasPlayStore(Context context) {
        try {
            context.getPackageManager().getPackageInfo(PLAY_STORE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Opens the WebView's store page, in the store app when there is one, else in the browser. */
    public static void invokePlayStoreToUpdateWebView(Context context) {
        PackageInfo webView = WebView.getCurrentWebViewPackage();
        // Falls back to a fixed package name when the platform reports no WebView package.
        String packageName = webView != null ? webView.packageName : "com.google.android.webview";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        if (hasPlayStore(context)) {
            intent.setPackage(PLAY_STORE);
        } else {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogWrapper.e(TAG, "invokePlayStoreToUpdateWebView", e);
        }
    }
}
