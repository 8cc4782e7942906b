/*
 * Shows a WebView inside Compose that loads either a URL or HTML read from a raw resource, with
 * JavaScript and zoom turned on.
 */
package com.gardevo.eva.fragments.menu

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import org.apache.commons.io.IOUtils

@Composable
fun EVWebView(url : String?, rawResId : Int?, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Keyed on rawResId, so the resource is read as UTF-8 text once for each ID rather than on
    // every recomposition.
    val state = remember(rawResId) {
        if (rawResId != null) {
            mutableStateOf(context.resources.openRawResource(rawResId).use { s -> IOUtils.toString(s, "UTF-8") })
        } else {
            mutableStateOf(null)
        }
    }
    // The factory builds the WebView once, while update runs again on recomposition, so the page
    // is loaded again each time.
    AndroidView(
        factory = {
            WebView(it).apply {
                // Zoom gestures are allowed, but the on-screen zoom buttons stay hidden.
                with(settings) {
                    javaScriptEnabled = true
                    useWideViewPort = false
                    loadWithOverviewMode = false
                    setSupportZoom(true)
                    builtInZoomControls = true
                    displayZoomControls = false
                }
                webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView?, url: String?) {
                        super.onPageFinished(view, url)
                        view?.setInitialScale(-1)
                    }
                }
            }
        },
        modifier = modifier.fillMaxSize(), // Make it fill its container
        update = {
            if (url != null) {
                // A non-null url takes precedence over the raw HTML, and if both are null nothing
                // is loaded.
                it.loadUrl(url)
            } else if (state.value != null) {
                // Relative links in the HTML resolve against the app's html assets folder.
                it.loadDataWithBaseURL("file:///android_asset/html", state.value!!, "text/html", "UTF-8", null);
            }
        }
    )
}
