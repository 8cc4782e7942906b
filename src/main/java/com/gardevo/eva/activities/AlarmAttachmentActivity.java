/*
 * Shows an alarm's attachment page in a WebView and answers the page's file requests with a
 * gallery pick or a new camera photo. The chrome client stores the page's callback, creates a temp
 * image file and opens a chooser through fileChooserLauncher. The launcher result and the
 * AttachmentController listeners both end in handleFilesPathCallback, which answers the callback
 * once and clears it. The chooseImage flag stays true while the chooser is open, so onPause and
 * onDestroy leave the screen and its dialog alone.
 */
package com.gardevo.eva.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.controllers.AttachmentController;
import com.gardevo.eva.interfaces.OnAttachmentSelectionErrorListener;
import com.gardevo.eva.utils.LogWrapper;
import com.gardevo.eva.utils.WebViewVersionChecker;
import com.gardevo.eva.utils.files.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

public class AlarmAttachmentActivity extends SessionAwareBaseActivity {
    public String TAG = AlarmAttachmentActivity.class.getSimpleName();

    public WebView webView;
    public String url;
    public String titleName;
    public String alarmId;

    /**
     * Callback the page passed to onShowFileChooser. It is answered with URIs or null and then set
     * to null, so a later result for the same request is ignored.
     */
    public ValueCallback mFilePathCallback;

    /**
     * Written to and read from the instance-state bundle in this class; nothing else shown reads
     * it.
     */
    public String photopath;

    /**
     * Dialog currently on screen, if any. Every button handler dismisses it and resets it to null,
     * and onDestroy dismisses it when no chooser is open.
     */
    public AlertDialog mAlertDialog;
    public AttachmentController attachmentController;

    /**
     * True from launching the chooser until a result or a callback answer arrives. While true,
     * onPause does not finish the activity and onDestroy does not touch the dialog.
     */
    public boolean chooseImage = false;

    public ActivityResultLauncher<Intent> fileChooserLauncher;
    /**
     * Temp file the camera is told to write into. It is replaced on each chooser request and
     * cleared once the result has been handled.
     */
    public File pendingCameraFile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_attachment_edit_dialog);
        webView = findViewById(R.id.web_view);

        mEventBus = EVApplication.mInstance.getEventBus();

        Bundle b = getIntent().getExtras();
        if (b != null && !b.isEmpty()) {
            url = b.getString("URL_TITLE", null);
            titleName = b.getString("TITLE_NAME", null);
            // Defaults to empty, so without this extra the check in onPageStarted closes on any
            // URL ending in "/alarms/".
            alarmId = b.getString("ALARM_ID", "");
        }

        // There is nothing to show without a URL, so the activity closes before the controller,
        // launcher or WebView are set up.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }

        // Initialize the AttachmentController
        attachmentController = new AttachmentController(this);
        attachmentController.initialize(this);
        // Set the required callbacks
        attachmentController.setOnAttachmentSelectionFinished((fileName, uri) -> {
            handleFilePathCallback(uri);
        });
        attachmentController.setOnAttachmentSelectionError(new OnAttachmentSelectionErrorListener() {
            @Override
            public void OnError(String error) {
                LogWrapper.e(TAG, "Error selecting attachment: " + error);
                handleFilePathCallback(null); // Reset the file chooser
            }

            @Override
            public void OnFileSizeTooBig(String maxSize) {
                LogWrapper.e(TAG, "File too big: " + maxSize);
                handleFilePathCallback(null); // Reset the file chooser
            }

            @Override
            public void OnFileInInaccessibleDirectory(String directory) {
                LogWrapper.e(TAG, "File in inaccessible directory: " + directory);
                handleFilePathCallback(null); // Reset the file chooser
            }
        });

        // Registered in onCreate because result launchers must be registered before the activity
        // starts.
        fileChooserLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // The chooser has closed, so from here the pause and destroy guards apply
                    // again.
                    chooseImage = false;
                    if (mFilePathCallback == null) {
                        return;
                    }

                    Intent data = result.getData();
                    Uri[] results = null;

                    // CASE 1:
                    // This path handles a photo taken with the camera
                    if (result.getResultCode() == Activity.RESULT_OK && pendingCameraFile != null && (data == null || data.getData() == null)) {
                        // Handle the camera image
                        if (pendingCameraFile != null && pendingCameraFile.exists()) {
                            // A file URI is returned to the page, not the FileProvider URI that
                            // was given to the camera.
                            Uri uri = Uri.fromFile(pendingCameraFile);
                            long totalBytes = pendingCameraFile.length();
                            String type = URLConnection.guessContentTypeFromName(pendingCameraFile.getAbsolutePath());
                            boolean isImage = type != null && type.startsWith("image");

                            // Check if the file is too large
                            if (totalBytes > 5 * 1024 * 1024 /*5 MB*/ && !isImage) {
                                LogWrapper.e(TAG, "File too big: " + totalBytes);
                                handleFilePathCallback(null); // Reset the file chooser
                            } else {
                                handleFilePathCallback(uri);
                            }
                        } else {
                            LogWrapper.e(TAG, "Camera file not found");
                            handleFilePathCallback(null); // Reset the file chooser
                        }
                        // Cleared so that a later chooser result is not taken for this photo.
                        pendingCameraFile = null;
                        return;
                    }

                    // CASE 2:
                    // This path handles when a file is selected
                    if (result.getResultCode() == Activity.RESULT_OK && data != null) {
                        Uri singleUri = data.getData();
                        if (singleUri != null) {
                            results = new Uri[]{singleUri};
                        } else {
                            String dataString = data.getDataString();
                            if (dataString != null) {
                                results = new Uri[]{Uri.parse(dataString)};
                            }
                        }
                    }

                    handleFilesPathCallback(results);
                    // The camera was offered but not used, so its empty temp file is deleted; a
                    // file that has content is kept.
                    if (pendingCameraFile != null && pendingCameraFile.length() == 0) {
                        pendingCameraFile.delete();
                    }
                    pendingCameraFile = null;
                }
        );

        initActionBar();
        initUI(savedInstanceState);
    }

    @SuppressWarnings("WeakerAccess")
    private void initActionBar() {
        mActionBarMenuLeft.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.cancel));
        mActionBarMenuLeft.setContentDescription(getString(R.string.accessibility_cancel));
        mActionBarMenuLeft.setVisibility(View.VISIBLE);
        mActionBarMenuLeft.setOnClickListener(v -> onBackPressed());
        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBarTitle.setText(titleName);
        removeOutlineFromActionBarButtons();
    }

    /**
     * Wraps one URI in a one-element array, or passes null so the page hears that nothing was
     * chosen.
     */
    public final void handleFilePathCallback(Uri uri) {
        if (uri != null) {
            handleFilesPathCallback(new Uri[]{uri});
        } else {
            handleFilesPathCallback(null);
        }
    }

    /**
     * Answers the page callback at most once and then clears it. chooseImage is reset even when no
     * callback is waiting.
     */
    public final void handleFilesPathCallback(Uri[] uris) {
        if (mFilePathCallback != null) {
            mFilePathCallback.onReceiveValue(uris);
            mFilePathCallback = null;
        }
        chooseImage = false;
    }

    /**
     * Failures while building or showing the dialog are logged, not thrown.
     */
    private void showError(String text) {
        try {
            mAlertDialog = new AlertDialog.Builder(this)
                    .setMessage(text)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        if (mAlertDialog != null) {
                            mAlertDialog.dismiss();
                            mAlertDialog = null;
                        }
                    })
                    .show();
        } catch (Throwable t) {
            LogWrapper.e("AlarmAttachmentEditDialog", "showDialog", t);
        }
    }

    /**
     * Yes dismisses the dialog and finishes the activity; No only dismisses it.
     */
    public final void showAbortDialog() {
        try {
            mAlertDialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.close_window)
                    .setPositiveButton(R.string.yes, (dialog, which) -> {
                        if (mAlertDialog != null) {
                            mAlertDialog.dismiss();
                            mAlertDialog = null;
                        }

                        try {
                            finish();
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    })
                    .setNegativeButton(R.string.no, (dialog, which) -> {
                        if (mAlertDialog != null) {
                            mAlertDialog.dismiss();
                            mAlertDialog = null;
                        }
                    })
                    .show();
        } catch (Throwable t) {
            LogWrapper.e("AlarmAttachmentEditDialog", "showDialog", t);
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "WeakerAccess"})
    public final void initUI(Bundle savedInstanceState) {
        Map<String, String> extraHeaders = new HashMap<>();

        // The session id header is added only when a session is active. The language header is
        // always sent, for example "de" on a device set to German.
        if (EVApplication.mInstance.getConnection().getActiveSession() != null) {
            extraHeaders.put("Eva-Mobile-Token",
                    EVApplication.mInstance.getConnection().getActiveSession().id);
        }

        extraHeaders.put("Eva-Mobile-Lang", getResources().getConfiguration().locale.getLanguage());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setDomStorageEnabled(true);

        // The warning does not stop loading; the dialog appears over the page.
        if (WebViewVersionChecker.currentWebViewHasCTProblem()) {
            showErrorDialog();
        }

        // Only portal URLs get this client. It keeps links inside the WebView, closes on the
        // alarm's page and shows a no-connection message on load errors. Other URLs keep the
        // default handling, and onPause closes them when the user leaves.
        if (url.contains("portal.example")) {
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    // Example: with alarmId "42", a page starting at a URL ending in /alarms/42
                    // finishes the activity.
                    if (url.endsWith("/alarms/" + alarmId)) {
                        finish();
                    }
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    // This is called for failed subresources as well as the main page, so any
                    // failed request shows the message.
                    super.onReceivedError(view, request, error);
                    try {
                        showError(getString(R.string.guest_registration_not_successful_no_connection));
                    } catch (Exception e) {
                        LogWrapper.e(TAG, "WebViewClient", e);
                    }
                }
            });
        }

        // When offline, a small HTML page with the no-connection text is shown, and neither the
        // URL nor the headers are sent.
        if (EVApplication.mInstance.hasInternetConnection()) {
            webView.loadUrl(url, extraHeaders);
        } else {
            String error = getResources().getString(R.string.guest_registration_not_successful_no_connection);
            webView.loadData("<html><body><b>" + error + "</b></body></html>", "text/html", null);
        }

        // On recreation, the saved WebView state replaces what was just loaded.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        }

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView,
                    ValueCallback callback, FileChooserParams fileChooserParams) {
                // A new request first answers any pending one with null, so the older request is
                // not left waiting.
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                }
                mFilePathCallback = callback;

                Intent GalleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
                GalleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
                GalleryIntent.setType("image/*");

                Intent cameraIntent = null;
                boolean intentAvailable = false;

                // A temp file left from an earlier, unfinished request is deleted before a new one
                // is made.
                if (pendingCameraFile != null) {
                    pendingCameraFile.delete();
                }
                pendingCameraFile = null;
                try {
                    File photoFile = FileUtils.createTempImageFile(AlarmAttachmentActivity.this, "JPEG_");
                    if (photoFile != null) {
                        // Kept even when no camera app is found, so an unused empty file is
                        // cleaned up after the result.
                        pendingCameraFile = photoFile;
                        cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // The camera is offered only if some app handles the capture intent. The
                        // photo goes to the temp file through a FileProvider URI, and that app is
                        // granted write permission.
                        if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                            intentAvailable = true;
                            Uri photoURI = FileProvider.getUriForFile(AlarmAttachmentActivity.this,
                                    "com.telrinix.evalarm.prod.provider2", photoFile);
                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                            cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            cameraIntent.putExtra("return-data", true);
                        }
                    }
                } catch (IOException e) {
                    // If the file cannot be created, only the gallery is offered.
                    LogWrapper.e(TAG, "Unable to create Image File", e);
                }

                Intent chooserIntent;
                // With a camera, the gallery intent is the chooser's main target and the camera is
                // an extra initial choice. Otherwise a plain chooser wraps the gallery intent.
                if (intentAvailable && cameraIntent != null) {
                    Intent[] intentArray = {cameraIntent};
                    chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                    chooserIntent.putExtra(Intent.EXTRA_INTENT, GalleryIntent);
                    chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
                } else {
                    chooserIntent = Intent.createChooser(GalleryIntent, "Image Chooser");
                }
                // Set before launching, so the pause this launch causes does not finish the
                // activity.
                chooseImage = true;
                fileChooserLauncher.launch(chooserIntent);
                // Returning true tells the WebView that this activity will answer the callback.
                return true;
            }
        });
    }

    /**
     * Not cancelable, so the user has to pick a button. Both positive labels run the same Play
     * Store update call.
     */
    public final void showErrorDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.webview_dialog_message))
                    .setCancelable(false);
            String positiveLabel = WebViewVersionChecker.hasPlayStore(this)
                    ? getString(R.string.update)
                    : getString(R.string.will_update_manually);
            builder.setPositiveButton(positiveLabel, (dialog, id) -> {
                WebViewVersionChecker.invokePlayStoreToUpdateWebView(this);
                if (mAlertDialog != null) {
                    mAlertDialog.dismiss();
                    mAlertDialog = null;
                }
            });
            builder.setNegativeButton(getString(R.string.notification_self_out_cancel), (dialog, which) -> {
                if (mAlertDialog != null) {
                    mAlertDialog.dismiss();
                    mAlertDialog = null;
                }
            });
            mAlertDialog = builder.show();
        } catch (Throwable t) {
            LogWrapper.e("Base", "showDialog", t);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("photopath", photopath);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("photopath")) {
                photopath = savedInstanceState.getString("photopath");
            }
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The dialog is left alone while the chooser is open. Otherwise a showing dialog is
        // dismissed so it does not outlive the activity.
        if (!chooseImage) {
            try {
                if (mAlertDialog != null && mAlertDialog.isShowing()) {
                    mAlertDialog.dismiss();
                    mAlertDialog = null;
                }
            } catch (Throwable t) {
                LogWrapper.e("ProfileEditDialog", "dialogFragment.dismiss()", t);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving a non-portal page finishes the activity unless the chooser caused the pause.
        // Portal pages stay open.
        if (!url.contains("portal.example") && !chooseImage) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        try {
            showAbortDialog();
        } catch (Throwable t) {
            LogWrapper.e(TAG, "onBackPressed", t);
        }
    }
}
