/*
 * Base fragment that shows either bundled HTML or a web page in webView, with subclasses supplying
 * the content through getRawResourceId and getUrl. onActivityCreated turns on JavaScript and zoom,
 * hides the zoom controls and disables the wide viewport, so webView must be set before then.
 * loadHTMLFile reads the raw resource as UTF-8 text; loadUrl loads getUrl only when it is
 * non-null. Both install a client that resets the initial scale after each page finishes, and both
 * print failures instead of throwing them.
 */
package com.gardevo.eva.fragments.menu;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class WebViewFragment extends Fragment {

    public WebView webView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setLoadWithOverviewMode(false);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
    }

    /**
     * Subclasses showing bundled HTML override this. The default of 0 names no resource, so the
     * open in loadHTMLFile fails and the error is only printed.
     */
    public int getRawResourceId() {
        return 0;
    }

    /**
     * With the default null, loadUrl loads nothing.
     */
    public String getUrl () {
        return null;
    }

    public void loadHTMLFile() {
        try {
            Context context = getActivity();
            int resourceId = getRawResourceId();
            String html;
            // try-with-resources closes the stream even when reading fails.
            try (InputStream is = context.getResources().openRawResource(resourceId)) {
                html = IOUtils.toString(is, "UTF-8");
            }
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    if (webView != null) {
                        try {
                            webView.setInitialScale(-1);
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });
            // The base URL lets relative links in the HTML resolve against the app's assets html
            // folder.
            webView.loadDataWithBaseURL("file:///android_asset/html", html, "text/html", "UTF-8", null);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    public void loadUrl() {
        try {
            Context context = getActivity();
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    if (webView != null) {
                        try {
                            webView.setInitialScale(-1);
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });
            if (getUrl() != null) {
                webView.loadUrl(getUrl());
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }
}
