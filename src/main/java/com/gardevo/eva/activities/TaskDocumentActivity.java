/*
 * Shows the documents attached to a task: a loader fetches the file list for task.documentIds,
 * then either shows a list or, when there is only one file, opens it at once. Opening a file
 * streams a password-protected PDF over HTTP on a background thread and hands the opened Document
 * to the PDF layout view on the UI thread. Whether the list or a file is showing, and which file
 * is open, are stored in the application-wide rotation helper. After an orientation change the
 * reloaded list uses them to restore the same screen. The class is abstract: its subclass binds
 * the views and injects task before onCreate runs.
 */
package com.gardevo.eva.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.controllers.MapsController;
import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.database.model.location.DbLocationSettings;
import com.gardevo.eva.database.model.tasks.DbTaskItem;
import com.gardevo.eva.network.model.response.documents.NetDocumentFile;
import com.gardevo.eva.network.model.response.documents.NetDocumentFilesList;
import com.gardevo.eva.network.webservices.WebServicesFactory;
import com.gardevo.eva.utils.ApplicationUtils;
import com.gardevo.eva.utils.EVAPDFHttpStream;
import com.gardevo.eva.utils.LogWrapper;
import com.gardevo.eva.widgets.DocumentFileCell;
import com.gardevo.eva.widgets.DocumentFileCell_;
import com.radaee.pdf.Document;
import com.radaee.pdf.Page;
import com.radaee.reader.PDFLayoutView;
import com.radaee.view.ILayoutView;

import helper.PDFClickListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public abstract class TaskDocumentActivity extends SessionAwareBaseActivity implements PDFClickListener {
    public PDFLayoutView pdfView;
    public TextView errorView;
    public ListView documentList;
    public ViewGroup documentFileContainer;
    public ViewGroup mProgressView;
    public DbTaskItem task;
    public final String TAG = DocumentGroupActivity.class.getSimpleName();
    /**
     * The stream and document are replaced on every open and closed by resetPDFSettings. The
     * background thread in showPDFStream reads these fields rather than local copies.
     */
    public EVAPDFHttpStream m_stream = new EVAPDFHttpStream();
    public Document m_doc = new Document();
    /**
     * True when the loaded list has more than one entry. It decides whether the left button is a
     * back arrow or a cancel icon, and whether back returns to the list or finishes the activity.
     */
    public boolean hasMoreFiles = false;
    public EventBus mEventBus;
    public EVApplication.DocumentRotationHelper mDocumentHelper;
    /**
     * Kept so that backButton can show the list again without reloading it.
     */
    public List mDocumentList;
    /**
     * First settings row, read in onCreate. It stays null if the query throws, and
     * openDocumentFile then fails inside its catch.
     */
    public DbLocationSettings locationSettings;
    public Locale locale;

    @Override
    public void sendMailTo(String mail) {
        try {
            // The chooser is titled with a string resource followed by the address. Any failure is
            // only logged.
            startActivity(Intent.createChooser(new Intent(Intent.ACTION_SENDTO)
                    .setData(Uri.parse("mailto:" + mail)), getString(R.string.info_alarm_apply) + ": " + mail));
        } catch (Throwable e) {
            LogWrapper.e(TAG, "sendMailTo", e);
        }
    }

    @Override
    public void openURL(String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://"))
            url = "http://" + url;
        ApplicationUtils.openURL(this, url);
    }

    @Override
    public void callNumber(String number) {
        // The dialog is titled with the number. The positive button starts ACTION_DIAL with a tel:
        // URI, which opens the dialer with the number filled in rather than placing the call. The
        // negative button only dismisses the dialog.
        Runnable dialog = () -> {
            try {
                new AlertDialog.Builder(this).setTitle(number).setPositiveButton(getString(R.string.call), (dialog1, which) -> {
                    try {
                        startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)));
                    } catch (Throwable e) {
                        LogWrapper.e(TAG, "callDial startActivity", e);
                    }
                }).setNegativeButton(this.getString(R.string.notification_self_out_cancel), null).show();
            } catch (Throwable e) {
                LogWrapper.e(TAG, "callDial showDialog", e);
            }
        };
        // The dialog has to be shown on the main thread
        if (Looper.myLooper() == Looper.getMainLooper()) {
            dialog.run();
        } else {
            new Handler(Looper.getMainLooper()).post(dialog);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The event bus, database helper, locale and rotation helper all come from the application
        // singleton EVApplication.mInstance.
        super.onCreate(savedInstanceState);
        mEventBus = EVApplication.mInstance.getEventBus();
        EVADatabaseHelper databaseHelper = EVApplication.mInstance.getDatabaseHelper();
        locale = EVApplication.mInstance.locale();
        try {
            locationSettings = databaseHelper.getDao(DbLocationSettings.class).queryBuilder().queryForFirst();
        } catch (Throwable e) {
            LogWrapper.e(TAG, "locationSettings", e);
        }
        mDocumentHelper = EVApplication.mInstance.getRotationHelper();
        // The orientation is recorded only on a fresh start. On recreation the older value is
        // kept, so onLoadFinished can compare it with the current orientation and detect the
        // rotation.
        if (savedInstanceState == null) {
            mDocumentHelper.mCurrentOrientation = getResources().getConfiguration().orientation;
        }
        // task is filled from the intent extras by the subclass before super.onCreate. Without a
        // task there is nothing to load, so the activity closes at once.
        if (task != null) {
            mActionBarTitle.setText(getString(R.string.documents));
            // Loader id 0 is the same id that onLoadFinished destroys.
            LoaderManager.getInstance(this).restartLoader(0, null, initialLoaderCallback);
        } else {
            finish();
        }
    }

    public void barClose(View view) {
        finish();
    }

    public void backButton(View view) {
        // From the list, back closes the activity. From an open file it returns to the list only
        // when there are several files, otherwise it closes. Other states take no action.
        switch (mDocumentHelper.mCurrentState) {
            case FILE_LIST:
                finish();
                break;
            case FILE:
                if (hasMoreFiles) {
                    resetPDFSettings();
                    showDocumentList(mDocumentList);
                } else {
                    finish();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        backButton(null);
    }

    public void openDocumentFile(final NetDocumentFile document) {
        // Swaps the list for the viewer, then stores FILE and the file in the rotation helper so a
        // rotation can reopen the same document.
        documentList.setVisibility(View.GONE);
        documentFileContainer.setVisibility(View.VISIBLE);
        mDocumentHelper.mCurrentState = DocumentGroupActivity.State.FILE;
        mDocumentHelper.mCurrentNetFile = document;
        mActionBarMenuLeft.setVisibility(View.VISIBLE);
        if (hasMoreFiles) {
            mActionBarMenuLeft.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.back_btn_blue));
            mActionBarMenuLeft.setContentDescription(getString(R.string.accessibility_back));
            mActionBarMenuRight.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.cancel));
            mActionBarMenuRight.setContentDescription(getString(R.string.accessibility_cancel));
            mActionBarMenuRight.setVisibility(View.VISIBLE);
        } else {
            mActionBarMenuLeft.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.cancel));
            mActionBarMenuLeft.setContentDescription(getString(R.string.accessibility_cancel));
            mActionBarMenuRight.setVisibility(View.INVISIBLE);
        }
        removeOutlineFromActionBarButtons();
        // The title uses the file's localized name, with the location's fallback and default
        // languages. Any failure here, including a null locationSettings, closes the viewer and
        // shows the error view.
        try {
            mActionBarTitle.setText(document.getLocalName(locale,
                    locationSettings.getFallbackLanguage(),
                    locationSettings.getDefaultLanguage()));
            openDocument(document);
        } catch (Throwable e) {
            resetPDFSettings();
            LogWrapper.e(TAG, "open Fire Department Plan", e);
            errorView.setVisibility(View.VISIBLE);
        }
    }


    public final void openDocument(final NetDocumentFile document) {
        // The spinner stays visible until showPDFStream's UI callback hides it, on success or on
        // failure.
        mProgressView.setVisibility(View.VISIBLE);
        // Defers the open to a later message on the main thread. showPDFStream touches views
        // there and reads the stream on a background thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showPDFStream(document);
            }
        });
    }

    public final void showPDFStream(NetDocumentFile mofile) {
        // Closes the previous document and stream before fresh ones are created, so only one
        // download is open at a time.
        resetPDFSettings();
        m_stream = new EVAPDFHttpStream();
        m_doc = new Document();
        errorView.setVisibility(View.GONE);
        pdfView.PDFClose();
        m_doc.Close();
        m_stream.close();
        // The file's password is passed to OpenStream to decrypt the PDF.
        String file = mofile.password;
        String language = MapsController.getDocumentFileLanguage(mofile);
        // The URL is the TAS endpoint + "/files/documents/" + id + "/" + language + "/file.enc",
        // with the language picked by MapsController for this file.
        String url = EVApplication.mInstance.getConnection().getTasEndpoint() + "/files/documents/" + mofile.id + "/" + language + "/file.enc";
        new Thread(() -> {
            int ret;
            // The stream is opened with the active session id only when a session exists.
            // Otherwise OpenStream runs on a stream that was never opened and the open fails.
            if (EVApplication.mInstance.getConnection().getActiveSession() != null) {
                m_stream.open(url, EVApplication.mInstance.getConnection().getActiveSession().id);
            }
            int count = 0;
            // Only the result logged as "damaged or invalid format" (-3) is retried, and the
            // document is closed after each failed try. count starts at 0 and rises once per pass,
            // so constant -3 results give passes with count 1 to 6, and the loop stops after at
            // most six OpenStream calls.
            do {
                ret = m_doc.OpenStream(m_stream, file);
                if (ret != 0) {
                    m_doc.Close();
                }
                count++;
            } while (ret == -3 && count < 6);
            LogWrapper.e(TAG, "retries: " + count);
            switch (ret) {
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
                    LogWrapper.e(TAG, "unknown error: " + ret);
                    break;
            }
            final int result = ret;
            // Views may only change on the UI thread. On 0 the document goes to the view with this
            // activity as the click listener, and on any other code the viewer is reset and a
            // fixed error text is shown.
            runOnUiThread(() -> {
                if (result == 0) {
                    errorView.setVisibility(View.GONE);
                    pdfView.PDFOpen(m_doc, this);
                } else {
                    resetPDFSettings();
                    errorView.setVisibility(View.VISIBLE);
                    errorView.setText(getString(R.string.document_can_not_open));
                }
                mProgressView.setVisibility(View.GONE);
            });
        }).start();
    }

    @Override
    public void onDestroy() {
        resetPDFSettings();
        super.onDestroy();
    }

    /**
     * Each part is checked for null and any exception is only logged, so onDestroy and the error
     * paths always carry on past this call.
     */
    private void resetPDFSettings() {
        try {
            if (pdfView != null)
                pdfView.PDFClose();
            if (m_doc != null)
                m_doc.Close();
            if (m_stream != null)
                m_stream.close();
        } catch (Throwable t) {
            LogWrapper.e("MyDialog", "onDismissPDF", t);
        }
    }


    /**
     * Loads the file list for the task. A null result, or an empty list, finishes the activity in
     * onLoadFinished.
     */
    public LoaderManager.LoaderCallbacks initialLoaderCallback = new LoaderManager.LoaderCallbacks<NetDocumentFilesList>() {
        @Override
        public Loader onCreateLoader(int id, Bundle args) {
            return new AsyncTaskLoader<NetDocumentFilesList>(TaskDocumentActivity.this) {
                @Override
                public void onStartLoading() {
                    super.onStartLoading();
                    // Forces a new load every time the loader starts instead of waiting for a
                    // content change.
                    forceLoad();
                }

                @Override
                public NetDocumentFilesList loadInBackground() {
                    try {
                        // The task's documentIds array is copied into an ArrayList for the
                        // request. Any exception is logged and turned into null.
                        return WebServicesFactory.getInstance().getWsTas().getDocumentsList(new ArrayList<>(Arrays.asList(task.documentIds)));
                    } catch (Throwable e) {
                        LogWrapper.e(TAG, "getDocuments", e);
                    }
                    return null;
                }
            };
        }

        @Override
        public void onLoadFinished(Loader loader, NetDocumentFilesList data) {
            try {
                // The loader is dropped once its result arrives, and each onCreate starts a new
                // one with restartLoader.
                LoaderManager.getInstance(TaskDocumentActivity.this).destroyLoader(0);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            if (data != null && data.getItemsList() != null && !data.getItemsList().isEmpty()) {
                hasMoreFiles = data.getItemsList().size() > 1;
                mDocumentList = data.getItemsList();
                // rotated is true when the orientation stored in the shared helper differs from
                // the current one. For example, opened in portrait then turned to landscape, the
                // recreated activity sees portrait stored and landscape current.
                boolean rotated = mDocumentHelper.mCurrentOrientation != TaskDocumentActivity.this.getResources().getConfiguration().orientation;
                if (!rotated) {
                    if (hasMoreFiles) {
                        showDocumentList(data.getItemsList());
                    } else {
                        // With exactly one file the list is skipped. The left button becomes
                        // cancel and the file opens directly.
                        mActionBarMenuLeft.setImageDrawable(ContextCompat.getDrawable(TaskDocumentActivity.this, R.drawable.cancel));
                        mActionBarMenuLeft.setContentDescription(getString(R.string.accessibility_cancel));
                        mActionBarMenuLeft.setVisibility(View.VISIBLE);
                        mActionBarMenuRight.setVisibility(View.INVISIBLE);
                        openDocumentFile((NetDocumentFile) data.getItemsList().get(0));
                    }
                } else {
                    mDocumentHelper.mCurrentOrientation = TaskDocumentActivity.this.getResources().getConfiguration().orientation;
                    // After a rotation the screen saved in the helper is restored. A null state or
                    // GROUP_LIST falls back to the same list-or-single-file choice as the normal
                    // path.
                    if (mDocumentHelper.mCurrentState != null && mDocumentHelper.mCurrentState != DocumentGroupActivity.State.GROUP_LIST) {
                        switch (mDocumentHelper.mCurrentState) {
                            case FILE_LIST:
                                showDocumentList(data.getItemsList());
                                break;
                            case FILE:
                                openDocumentFile(mDocumentHelper.mCurrentNetFile);
                                break;
                        }
                    } else {
                        if (hasMoreFiles) {
                            showDocumentList(data.getItemsList());
                        } else {
                            openDocumentFile((NetDocumentFile) data.getItemsList().get(0));
                        }
                    }
                }
                // reloadNotificationDialog runs only after a rotation, once the screen has been
                // rebuilt.
                if (rotated) {
                    LogWrapper.e(TAG, "ROTTE");
                    reloadNotificationDialog();
                }
            } else {
                finish();
            }
        }

        @Override
        public void onLoaderReset(Loader loader) {

        }
    };

    public final void showDocumentList(final List items) {
        // Marks FILE_LIST in the helper so back and rotation treat the list as the current screen.
        mDocumentHelper.mCurrentState = DocumentGroupActivity.State.FILE_LIST;
        documentFileContainer.setVisibility(View.GONE);
        documentList.setVisibility(View.VISIBLE);
        mActionBarMenuLeft.setVisibility(View.VISIBLE);
        if (hasMoreFiles) {
            mActionBarMenuLeft.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.back_btn_blue));
            mActionBarMenuLeft.setContentDescription(getString(R.string.accessibility_back));
            mActionBarMenuRight.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.cancel));
            mActionBarMenuRight.setContentDescription(getString(R.string.accessibility_cancel));
            mActionBarMenuRight.setVisibility(View.VISIBLE);
        } else {
            mActionBarMenuLeft.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.cancel));
            mActionBarMenuLeft.setContentDescription(getString(R.string.accessibility_cancel));
            mActionBarMenuRight.setVisibility(View.INVISIBLE);
        }
        mActionBarTitle.setText(getString(R.string.documents));
        // A new adapter is built on each call. Clicks open the item at the tapped position of
        // items.
        ListArrayAdapter listArrayAdapter = new ListArrayAdapter(this);
        listArrayAdapter.setDocValues(items);
        documentList.setAdapter(listArrayAdapter);
        documentList.setOnItemClickListener((parent, view, position, id) -> openDocumentFile((NetDocumentFile) items.get(position)));
        try {
            // A one-item list opens its file immediately. A null list reaches here only as a
            // NullPointerException, which is logged.
            if (items.size() == 1) {
                openDocumentFile((NetDocumentFile) items.get(0));
            }
        } catch (NullPointerException e) {
            LogWrapper.e(TAG, "openDocument", e);
        }
    }

    /**
     * Shows the document files in the list
     */
    public class ListArrayAdapter extends BaseAdapter {

        public final Context context;
        /**
         * Holds its own copy of the items, so later changes to the caller's list do not reach the
         * adapter.
         */
        public final ArrayList values;

        public ListArrayAdapter(Context context) {
            super();
            this.context = context;
            values = new ArrayList();
        }

        public void setDocValues(List docValues) {
            // Clears first and then copies, so a null or empty list leaves the adapter with no
            // rows.
            values.clear();
            if (docValues != null && !docValues.isEmpty()) {
                values.addAll(docValues);
            }
        }

        @Override
        public int getCount() {
            return values.size();
        }

        @Override
        public Object getItem(int position) {
            return values.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the row id, so ids are not stable across different lists.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DocumentFileCell fileCell;
            // A recycled row is reused only if it is already a DocumentFileCell. Otherwise a new
            // cell is built, and either way it gets the item at this position.
            if (convertView instanceof DocumentFileCell) {
                fileCell = (DocumentFileCell) convertView;
            } else {
                fileCell = DocumentFileCell_.build(context);
            }
            fileCell.setData(getItem(position));
            return fileCell;
        }
    }

    /**
     * These PDF listener callbacks do nothing, and the double-tap callback returns false without
     * handling the tap.
     */
    @Override
    public void OnPDFPageModified(int i) {

    }

    @Override
    public void OnPDFPageChanged(int i) {

    }

    @Override
    public void OnPDFAnnotTapped(int i, Page.Annotation annotation) {

    }

    @Override
    public void OnPDFBlankTapped(int i) {

    }

    @Override
    public void OnPDFLongPressed(int i, float v, float v1) {

    }

    @Override
    public boolean OnPDFDoubleTapped(int i, float v, float v1) {
        return false;
    }

    @Override
    public void OnPDFSelectEnd(String s) {

    }

    @Override
    public void OnPDFOpenURI(String s) {

    }

    @Override
    public void OnPDFOpenJS(String s) {

    }

    @Override
    public void OnPDFOpen3D(String s) {

    }

    @Override
    public void OnPDFOpenMovie(String s) {

    }

    @Override
    public void OnPDFOpenSound(int[] ints, String s) {

    }

    @Override
    public void OnPDFOpenAttachment(String s) {

    }

    @Override
    public void OnPDFOpenRendition(String s) {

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
    public void OnPDFPageDisplayed(Canvas canvas, ILayoutView.IVPage ivPage) {

    }

    @Override
    public void OnPDFPageRendered(ILayoutView.IVPage ivPage) {

    }
}
