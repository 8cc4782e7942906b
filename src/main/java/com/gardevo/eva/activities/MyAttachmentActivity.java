/*
 * Shows one alarm attachment: a PDF through a streaming PDF viewer, or an image through a WebView,
 * both fetched from a per-alarm file URL with the active session id. onCreate reads the alarm and
 * attachment ids, loads both rows on a worker thread and, back on the main thread, calls
 * tryApplyDataToUI. That method sets up the action bar, builds mUrl and mHeader, configures the
 * edit button and picks the viewer. Views such as errorView and pdfView must already be bound by a
 * subclass before that callback runs. The right action-bar button retries the load with the same
 * mUrl and mHeader, and onDestroy releases the viewer, document and stream.
 */
package com.gardevo.eva.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.database.model.DbAttachment;
import com.gardevo.eva.network.model.response.NetServerHosts;
import com.gardevo.eva.network.webservices.ServerSettings;
import com.gardevo.eva.network.webservices.WebServicesFactory;
import com.gardevo.eva.utils.ApplicationUtils;
import com.gardevo.eva.utils.EVAPDFHttpStream;
import com.gardevo.eva.utils.LogWrapper;
import com.radaee.pdf.Document;
import com.radaee.pdf.Page;
import com.radaee.reader.PDFLayoutView;
import com.radaee.view.ILayoutView;

import helper.PDFClickListener;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class MyAttachmentActivity extends SessionAwareBaseActivity implements PDFClickListener {

    /**
     * Gates the edit button; it comes from the intent extra and stays false when that extra is
     * missing.
     */
    public boolean hasUpdatePermission = false;

    public final String TAG = MyAttachmentActivity.class.getSimpleName();

    public TextView errorView;
    public TextView editBtn;
    public TextView title;
    public PDFLayoutView pdfView;
    public ProgressBar loadProgress;
    public WebView webView;

    public ImageView close;

    public String alarmId;
    public String attachmentId;

    public DbAlarm alarm;
    public DbAttachment attachment;

    public String mUrl;

    /**
     * openPDFFile replaces both the stream and the document with new instances on every load, and
     * its background thread reads these fields.
     */
    public EVAPDFHttpStream m_stream = new EVAPDFHttpStream();
    public Document m_doc = new Document();

    /**
     * Request headers for WebView loads; it holds the session header once tryApplyDataToUI adds
     * it, and refresh reuses the same map.
     */
    public Map mHeader = new HashMap();

    /**
     * A WebView load error sets this and the next page start clears it, so onPageFinished keeps
     * the error view up after a failed load.
     */
    public boolean hasError = false;
    /**
     * Set when the edit button hands off to the attachment editor; tryApplyDataToUI calls finish
     * when it is true.
     */
    public boolean fromAttachmentView = false;
    public AlertDialog mAlertDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A subclass may already have filled the ids from intent extras before this runs, so the
        // intent is read only when a field is still null.
        if (alarmId == null) {
            alarmId = (String) getIntent().getSerializableExtra("alarmId");
        }
        if (attachmentId == null) {
            attachmentId = (String) getIntent().getSerializableExtra("attachmentId");
        }

        // A missing extra yields null, and unboxing null to boolean throws; the catch leaves
        // hasUpdatePermission at its earlier value.
        try {
            hasUpdatePermission = (boolean) getIntent().getSerializableExtra("hasUpdatePermission");
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // Database reads run off the main thread; shutdown lets the single queued task finish and
        // then ends the worker thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            DbAlarm alarm = null;
            DbAttachment attachment = null;
            try {
                EVADatabaseHelper databaseHelper = EVApplication.mInstance.getDatabaseHelper();
                alarm = databaseHelper.getDao(DbAlarm.class).queryBuilder().where().eq("id", alarmId).queryForFirst();
                attachment = databaseHelper.getDao(DbAttachment.class).queryBuilder().where().eq("id", attachmentId).queryForFirst();
            } catch (Throwable t) {
                t.printStackTrace();
            }

            DbAlarm finalAlarm = alarm;
            DbAttachment finalAttachment = attachment;
            runOnUiThread(() -> {
                // If either row is missing, the screen is finished, since the UI setup
                // dereferences both.
                if (finalAlarm == null || finalAttachment == null) {
                    finish();
                    return;
                }
                this.alarm = finalAlarm;
                this.attachment = finalAttachment;

                // Both fields are assigned on the main thread right before the UI setup that reads
                // them.
                tryApplyDataToUI();
            });
        });
        executor.shutdown();
    }

    /**
     * Fills the screen from alarm and attachment and starts the matching viewer. It relies on
     * views already bound: the callback posted from the worker runs after onCreate has returned,
     * by which time a subclass's setContentView can have bound them; a null errorView asks to
     * finish instead.
     */
    private void tryApplyDataToUI() {
        if (errorView == null
                || fromAttachmentView) {
            finish();
        }

        mActionBarMenuLeft.setVisibility(View.VISIBLE);
        mActionBarMenuLeft.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.cancel));
        mActionBarMenuLeft.setContentDescription(getString(R.string.accessibility_cancel));

        mActionBarMenuRight.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.sync_icon_normal));
        mActionBarMenuRight.setContentDescription(getString(R.string.accessibility_refresh));
        // Refresh stays hidden until a load fails; the error paths make it visible.
        mActionBarMenuRight.setVisibility(View.INVISIBLE);

        removeOutlineFromActionBarButtons();
        title.setText(attachment.filename);
        mActionBarTitle.setText(attachment.filename);
        errorView.setVisibility(View.GONE);

        // Example: alarm id a1, attachment f9 and a non-external alarm give endpoint +
        // /files/alarms/a1/file/f9; an external alarm inserts external/ before the id.
        mUrl = EVApplication.mInstance.getConnection().getTasEndpoint();
        mUrl += "/files/alarms/";

        if (alarm.isExternal) {
            mUrl += "external/";
        }
        mUrl += alarm.id + "/file/" + attachment.id;

        // The session header is added once and then kept; with no active session, loads go out
        // without it.
        if (!mHeader.containsKey("X-EVALARM-API-SESSION")) {
            if (EVApplication.mInstance.getConnection().getActiveSession() != null) {
                mHeader.put("X-EVALARM-API-SESSION", EVApplication.mInstance.getConnection().getActiveSession().id);
            }
        }

        editBtn.setVisibility(View.GONE);
        // Editing is offered only for a PDF mimetype on a running, non-external alarm, and the
        // button stays hidden without hasUpdatePermission. onConfigurationChanged uses the
        // presence of this click listener to tell that editing was set up.
        if (attachment.mimetype.contains("pdf") && alarm.isRunning() && !alarm.isExternal) {
            editBtn.setText(getString(R.string.edit));
            editBtn.setVisibility(hasUpdatePermission ? View.VISIBLE : View.GONE);
            editBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Resolves the editor host for the current location's namespace before opening
                    // the editor screen.
                    WebServicesFactory.getInstance().getWsCas().getServerTWSUrl(EVApplication.mInstance.getLocation().namespace, new Callback<NetServerHosts>() {
                        @Override
                        public void success(NetServerHosts netServerHosts, Response response) {
                            try {
                                ServerSettings result = new ServerSettings();
                                // A null response falls back to a default ServerSettings; any
                                // throw in this block is only logged, and nothing opens.
                                if (netServerHosts != null) {
                                    result = netServerHosts.toServerSettings(false);
                                }

                                String server = result.getServer().host;

                                // A slash is added only when the host lacks one: host h gives
                                // h/alarms/a1/attachments/f9, and host h/ gives the same.
                                String url = server + (server.endsWith("/") ? "" : "/") + "alarms/" + alarm.id + "/attachments/" + attachment.id;

                                fromAttachmentView = true;
                                startActivity(new Intent(MyAttachmentActivity.this, AlarmAttachmentActivity.class).putExtra("URL_TITLE", url).putExtra("TITLE_NAME", attachment.filename).putExtra("ALARM_ID", alarm.id));
                            } catch (Throwable t) {
                                LogWrapper.e(TAG, "attachEditDialog", t);
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // The failure dialog is kept in mAlertDialog so that both the OK
                            // button and onDestroy can dismiss it.
                            fromAttachmentView = false;
                            try {
                                final AlertDialog.Builder builder = new AlertDialog.Builder(MyAttachmentActivity.this);
                                mAlertDialog = builder
                                        .setMessage(R.string.guest_registration_not_successful_no_connection)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (mAlertDialog != null) {
                                                    mAlertDialog.dismiss();
                                                    mAlertDialog = null;
                                                }
                                            }
                                        }).show();
                            } catch (Throwable t) {
                                LogWrapper.e(TAG, "showDialog", t);
                            }
                        }
                    });
                }
            });
        }

        // PDFs are chosen by filename extension but images by mimetype; a file that is neither
        // gets no viewer.
        if (!attachment.filename.endsWith(".pdf")) {
            if (attachment.mimetype.contains("image")) {
                openCustomAttachment();
            }
        } else {
            loadProgress.setVisibility(View.VISIBLE);
            openPDFFile();
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Landscape hides the action bar and the edit button and shows the close control. Portrait
        // shows the edit button when hasUpdatePermission is true and editing was set up.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mActionBar.hide();
            editBtn.setVisibility(View.GONE);

            close.setVisibility(View.VISIBLE);
        } else {
            mActionBar.show();
            editBtn.setVisibility(hasUpdatePermission && editBtn.hasOnClickListeners() ? View.VISIBLE : View.GONE);

            close.setVisibility(View.GONE);
        }
    }

    /**
     * Click target for the close control shown in landscape.
     */
    public void close(View view) {
        finish();
    }


    /**
     * Loads mUrl with mHeader into the WebView; the client toggles the progress bar, error view
     * and refresh button around each page load.
     */
    public final void openCustomAttachment() {
        webView.setVisibility(View.VISIBLE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                try {
                    hasError = true;
                    errorView.setVisibility(View.VISIBLE);
                    loadProgress.setVisibility(View.GONE);
                    mActionBarMenuRight.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    LogWrapper.e(TAG, "WebViewClient", e);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                try {
                    loadProgress.setVisibility(View.GONE);
                    if (!hasError) {
                        errorView.setVisibility(View.GONE);
                        mActionBarMenuRight.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception e) {
                    LogWrapper.e(TAG, "WebViewClient", e);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                try {
                    // Reset on every load so that an error from an earlier attempt does not hide
                    // the result of a later successful one.
                    hasError = false;
                    loadProgress.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    LogWrapper.e(TAG, "WebViewClient", e);
                }
            }
        });

        // Fits the image to the screen width and allows pinch zoom without on-screen zoom buttons.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.loadUrl(mUrl, mHeader);
    }

    /**
     * Opens and reads the stream on a background thread, while the progress shows, and then shows
     * the result on the main thread. It is called both at first load and from the refresh button.
     */
    public final void openPDFFile() {
        m_stream = new EVAPDFHttpStream();
        m_doc = new Document();

        errorView.setVisibility(View.GONE);
        loadProgress.setVisibility(View.VISIBLE);

        pdfView.PDFClose();
        m_doc.Close();
        m_stream.close();

        new Thread(() -> {
            // The session id goes with the stream request; without an active session the stream is
            // left unopened, and the read below still proceeds on it.
            if (EVApplication.mInstance.getConnection().getActiveSession() != null) {
                m_stream.open(mUrl, EVApplication.mInstance.getConnection().getActiveSession().id);
            }

            // -3, logged below as damaged or invalid format, is the only retried result; starting
            // at -3 means a throw on every try also ends as damaged.
            short retries = 0;
            int retval = -3;

            // Retry a few times while the streamed document is reported as damaged/incomplete
            do {
                try {
                    // Up to six tries are made. A first-time success leaves retries at 1, while
                    // six -3 results end with retries at 6 and the damaged message. A failed open
                    // closes the document before the next try.
                    retval = m_doc.OpenStream(m_stream, null);

                    if (retval != 0) {
                        m_doc.Close();
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                retries++;
            } while (retval == -3 && retries < 6);

            LogWrapper.e(TAG, "retries: " + retries);

            // This switch only logs; the UI step below distinguishes zero from everything else.
            switch (retval) {
                case 0:
                    LogWrapper.e(TAG, "success");
                    break;
                case -1:
                    LogWrapper.e(TAG, "need input password");
                    break;
                case -2:
                    LogWrapper.e(TAG, "unknown encryption");
                    break;
                case -3:
                    LogWrapper.e(TAG, "damaged or invalid format");
                    break;
                case -10:
                    LogWrapper.e(TAG, "access denied or invalid file path");
                    break;
                default:
                    LogWrapper.e(TAG, "unknown error: " + retval);
                    break;
            }

            final int result = retval;
            // Views are touched only on the main thread.
            runOnUiThread(() -> {
                if (result == 0) {
                    mActionBarMenuRight.setVisibility(View.INVISIBLE);
                    errorView.setVisibility(View.GONE);

                    pdfView.PDFOpen(m_doc, MyAttachmentActivity.this);
                    pdfView.setVisibility(View.VISIBLE);
                } else {
                    mActionBarMenuRight.setVisibility(View.VISIBLE);
                    pdfView.PDFClose();
                    m_doc.Close();
                    m_stream.close();

                    errorView.setVisibility(View.VISIBLE);
                    errorView.setText(getString(R.string.document_can_not_open));
                }

                loadProgress.setVisibility(View.GONE);
            });
        }).start();
    }


    public void mActionBarMenuLeft(View view) {
        finish();
    }

    /**
     * Refresh: PDFs reload through openPDFFile, and other files reload in the WebView with the
     * same URL and headers.
     */
    public void mActionBarMenuRight(View view) {
        if (attachment.filename.endsWith(".pdf")) {
            openPDFFile();
        } else {
            webView.loadUrl(mUrl, mHeader);
        }
    }

    @Override
    public void onDestroy() {
        // Releases the viewer, document and stream before super.onDestroy; each is null-checked,
        // and any throw is logged so that teardown continues.
        try {
            if (pdfView != null) {
                pdfView.PDFClose();
            }
            if (m_doc != null) {
                m_doc.Close();
            }
            if (m_stream != null) {
                m_stream.close();
            }
        } catch (Throwable t) {
            LogWrapper.e("MyDialog", "onDismissPDF", t);
        }
        super.onDestroy();

        // An open dialog is dismissed so that it does not outlive the activity window.
        try {
            if (mAlertDialog != null && mAlertDialog.isShowing()) {
                mAlertDialog.dismiss();
                mAlertDialog = null;
            }
        } catch (Throwable t) {
            LogWrapper.e(TAG, "dialogFragment.dismiss()", t);
        }
    }


    @Override
    public void OnPDFPageModified(int i) {
    }

    @Override
    public void OnPDFPageDisplayed(Canvas canvas, ILayoutView.IVPage ivPage) {
    }

    @Override
    public void OnPDFPageRendered(ILayoutView.IVPage ivPage) {
    }

    @Override
    public boolean OnPDFDoubleTapped(int i, float v, float v1) {
        // Returning false reports the double tap as not handled here.
        return false;
    }

    @Override
    public void OnPDFLongPressed(int i, float v, float v1) {
    }

    @Override
    public void OnPDFOpenURI(String s) {
    }

    @Override
    public void OnPDFBlankTapped(int i) {
    }

    @Override
    public void OnPDFAnnotTapped(int i, Page.Annotation annotation) {
    }

    @Override
    public void OnPDFPageChanged(int i) {
    }

    @Override
    public void OnPDFOpenSound(int[] is, String s) {
    }

    @Override
    public void OnPDFOpenAttachment(String s) {
    }

    @Override
    public void OnPDFOpenMovie(String s) {
    }

    @Override
    public void OnPDFOpen3D(String s) {
    }

    @Override
    public void OnPDFOpenJS(String s) {
    }

    /**
     * Opens a chooser for a mail app addressed to mail; failures are logged.
     */
    @Override
    public void sendMailTo(String mail) {
        try {
            Intent emailIntent = Intent.createChooser(new Intent(Intent.ACTION_SENDTO).setData(Uri.parse("mailto:" + mail)), getString(R.string.info_alarm_apply) + ": " + mail);
            startActivity(emailIntent);
        } catch (Throwable t) {
            LogWrapper.e(TAG, "sendMailTo", t);
        }
    }

    @Override
    public void OnPDFOpenRendition(String s) {
    }

    @Override
    public void OnPDFSelectEnd(String s) {
    }

    @Override
    public void OnPDFZoomStart() {
    }

    @Override
    public void OnPDFZoomEnd() {
    }

    @Override
    public void OnPDFSearchFinished(boolean b) {
    }

    @Override
    public void openURL(String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        ApplicationUtils.openURL(this, url);
    }

    @Override
    public void callNumber(String phone) {
        // The confirm dialog must be built on the main thread, so the code runs directly when
        // already there and is otherwise posted to the main looper.
        Runnable code = () -> {
            try {
                new AlertDialog.Builder(this)
                        .setTitle(phone)
                        .setPositiveButton(getString(R.string.call), (dialog, which) -> {
                            try {
                                // ACTION_DIAL only fills the dialer with the number; placing the
                                // call is left to the user.
                                startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null)));
                            } catch (Throwable t) {
                                LogWrapper.e(TAG, "callDial startActivity", t);
                            }
                        })
                        .setNegativeButton(getString(R.string.notification_self_out_cancel), null)
                        .show();
            } catch (Throwable t) {
                LogWrapper.e(TAG, "callDial showDialog", t);
            }
        };

        if (Looper.myLooper() == Looper.getMainLooper()) {
            code.run();
        } else {
            new Handler(Looper.getMainLooper()).post(code);
        }
    }
}
