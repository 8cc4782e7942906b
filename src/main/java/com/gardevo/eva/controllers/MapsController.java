/*
 * Downloads maps and documents for the current location and tracks which ones are stored on the
 * device. download picks the URL and storage path for each kind of item. It then hands the
 * transfer to loadMapFile, which streams the body to a file, or to loadDocumentToDatabase, which
 * keeps the bytes in the database row. MapsDownloadManagerAsyncTask walks the rows still marked
 * not downloaded, calls download for each, writes the outcome back and reports progress through a
 * notification, the event bus and the download manager screen. A pause sets a flag that the loop
 * checks after each item, and the position reached is stored on the application so a later run
 * continues the count.
 */
package com.gardevo.eva.controllers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.FragmentActivity;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.activities.DownloadManagerActivity;
import com.gardevo.eva.activities.DownloadManagerActivity_;
import com.gardevo.eva.activities.SessionAwareBaseActivity;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.database.EVABaseDaoImpl;
import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.database.model.documents.DbDocumentFile;
import com.gardevo.eva.database.model.maps.DbFDDetailedMap;
import com.gardevo.eva.database.model.maps.DbRouteMap;
import com.gardevo.eva.events.Event;
import com.gardevo.eva.model.ModelConverter;
import com.gardevo.eva.network.model.response.documents.NetDocumentFile;
import com.gardevo.eva.utils.EVAUtils;
import com.gardevo.eva.utils.LogWrapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.greenrobot.eventbus.EventBus;

/**
 * Instances built with an activity can show dialogs and start the download task; the inner task
 * reads and writes the outer fields mActivity, prefs, asyncTask, mEventBus and mAlertDialog.
 */
public class MapsController {

    public static String TAG = "MapsController";
    /**
     * Context for the dialogs and the background task; when it is null, loadMap skips the storage
     * permission check.
     */
    public FragmentActivity mActivity;
    public EventBus mEventBus;
    /**
     * Dialog offering new downloads; it is set back to null after each dismissal so destroy and
     * the click handlers do not act on a closed dialog.
     */
    public Dialog mDialog;
    /**
     * Completion message shown by the task's onPostExecute; it is nulled once dismissed.
     */
    public AlertDialog mAlertDialog;
    /**
     * The running task, also registered on the application so abortMapsDownload can find it from
     * any controller instance.
     */
    public MapsDownloadManagerAsyncTask asyncTask;
    /**
     * Starts as the application's download preferences, but doInBackground replaces it with the
     * download.infos preferences, which saveDownloadsToShared then writes to.
     */
    public SharedPreferences prefs;

    /**
     * Leaves every field null, so this instance fits only calls that need neither the activity,
     * the event bus nor prefs; loadMap then skips the storage check.
     */
    public MapsController() {
        super();
    }

    /**
     * Takes the preferences and the event bus from the application singleton, which must already
     * be set up.
     */
    public MapsController(FragmentActivity activity) {
        super();
        mActivity = activity;
        prefs = EVApplication.mInstance.getDownloadPrefs();
        mEventBus = EVApplication.mInstance.getEventBus();
    }

    /**
     * Downloads one item of the given type and returns its outcome; a null context gives success
     * false with isAvailable false and nothing else happens. language is required only for
     * DOCUMENT, and locationId is passed on only on the database path.
     */
    public DownloadResult download(Context context, DownloadType downloadType, String id, String language, String locationId) {

        DownloadResult downloadResult = new DownloadResult();

        if (context == null) {
            downloadResult.success = false;
            return downloadResult;
        }

        // get location tas endpoint
        String baseUrl = EVApplication.mInstance.getConnection().getTasEndpoint();
        // get folder to store the maps in
        String mapsFolderPath = EVAUtils.getMapsFolderPath(context);

        // Map downloads take their result from loadMap. The document branches set their own.
        downloadResult.success = true;
        downloadResult.isAvailable = true;

        switch (downloadType) {
            case FDP:
                // The string resource is a format with one slot for the id; the result is appended
                // to the location's endpoint.
                String urlPath = baseUrl + String.format(context.getString(R.string.download_url_fdplan), id);
                String storageFolder = mapsFolderPath + context.getString(R.string.storage_path_fdplan);
                // Drops the last character of the folder string, so a folder such as a/b/ gives
                // the directory a/b to create, while the file path below keeps the full folder
                // string.
                String storagePath = storageFolder.substring(0, storageFolder.length() - 1);

                // create directories if necessary
                File storageFile = new File(storagePath);
                // The return value is ignored; if the folder cannot be created, the
                // FileOutputStream in loadMapFile throws an IOException, the item gets success
                // false and the running task is paused.
                storageFile.mkdirs();

                // download and store
                String filePath = storageFolder + id + ".pdf";
                // userRequest false means any IOException inside loadMapFile pauses the running
                // background task.
                downloadResult = loadMap(urlPath, filePath, false);

                break;
            case FDDM:
                // Same steps as FDP, with the detailed-map URL and folder resources.
                urlPath = baseUrl + String.format(context.getString(R.string.download_url_detailed_maps), id);
                storageFolder = mapsFolderPath + context.getString(R.string.storage_path_detailed_maps);
                storagePath = storageFolder.substring(0, storageFolder.length() - 1);

                // create directories if necessary
                storageFile = new File(storagePath);
                storageFile.mkdirs();

                // download and store
                filePath = storageFolder + id + ".pdf";

                downloadResult = loadMap(urlPath, filePath, false);

                break;
            case RM:
                // Route maps consist of two files; front/file.enc and back/file.enc are appended
                // directly to this formatted URL.
                urlPath = baseUrl + String.format(context.getString(R.string.download_url_route_maps), id);
                storageFolder = mapsFolderPath + context.getString(R.string.storage_path_route_maps);
                storagePath = storageFolder.substring(0, storageFolder.length() - 1);

                // create directories if necessary
                storageFile = new File(storagePath);
                storageFile.mkdirs();

                // download and store
                // front map
                filePath = storageFolder + id + "_front.pdf";
                downloadResult = loadMap(urlPath + "front/file.enc", filePath, false);
                // back map
                filePath = storageFolder + id + "_back.pdf";
                // The back side is fetched even when the front side failed.
                DownloadResult backResult = loadMap(urlPath + "back/file.enc", filePath, false);
                // Combines both outcomes with AND: a front 200 and a back 404 give success true
                // and true, so true, but isAvailable true and false, so false.
                downloadResult.success &= backResult.success;
                downloadResult.isAvailable &= backResult.isAvailable;

                break;
            case DOCUMENT:
                // A null language gives success false without any request; the task takes the
                // language from getDocumentFileLanguage, which returns null when the row lists no
                // languages.
                if(language!=null)
                {

                    // Any exception thrown in this block, including from the row lookup, ends in
                    // the catch below, which retries the document as a PDF file download.
                    try {
                        // Check if the document is of type URL
                        DbDocumentFile documentFile = (DbDocumentFile) EVApplication.mInstance.getDatabaseHelper().getDao(DbDocumentFile.class)
                                .queryBuilder()
                                .where()
                                .eq("id", id)
                                .queryForFirst();

                        // Documents of type url or empty have no file to fetch, so they count as
                        // downloaded and available.
                        if (documentFile != null &&
                                ("url".equals(documentFile.documentType) ||
                                        "empty".equals(documentFile.documentType))) {
                            // URL type document - no need to store the actual file
                            downloadResult.success = true;
                            downloadResult.isAvailable = true;
                        } else {
                            // PDF check - download actual file
                            if(documentFile!=null && documentFile.mimetype!=null && documentFile.mimetype.equals("application/pdf")){
                                // This format takes both the id and the language; file.enc is
                                // appended for the file variant and file for the database variant.
                                urlPath = baseUrl + String.format(context.getString(R.string.download_url_document_files), id, language);
                                urlPath += "file.enc";
                                // The storage path resource is formatted with the id, so each
                                // document gets its own folder and each language its own PDF
                                // inside it.
                                storageFolder = mapsFolderPath + context.getString(R.string.storage_path_documents, id);
                                storagePath = storageFolder.substring(0, storageFolder.length() - 1);

                                // create directories if necessary
                                storageFile = new File(storagePath);
                                storageFile.mkdirs();

                                // download and store
                                filePath = storageFolder + language + ".pdf";

                                downloadResult = loadMap(urlPath, filePath, false);
                            }else{
                                // download binary file in the database
                                urlPath = baseUrl + String.format(context.getString(R.string.download_url_document_files), id, language);
                                urlPath += "file";
                                // The fields are copied one by one into the result that was preset
                                // to success true.
                                DownloadResult loadResult = loadDocumentToDatabase(urlPath, id, language, locationId);
                                downloadResult.success = loadResult.success;
                                downloadResult.fileData = loadResult.fileData;
                                downloadResult.isAvailable = loadResult.isAvailable;
                            }
                        }

                    } catch (Exception e) {
                        LogWrapper.e(TAG, "Error checking document type", e);
                        // fall back to downloading the document as a PDF file
                        urlPath = baseUrl + String.format(context.getString(R.string.download_url_document_files), id, language);
                        urlPath += "file.enc";
                        storageFolder = mapsFolderPath + context.getString(R.string.storage_path_documents, id);
                        storagePath = storageFolder.substring(0, storageFolder.length() - 1);

                        // create directories if necessary
                        storageFile = new File(storagePath);
                        storageFile.mkdirs();

                        filePath = storageFolder + language + ".pdf";
                        downloadResult = loadMap(urlPath, filePath, false);
                    }
                } else {
                    downloadResult.success = false;
                }

                break;
            default:
                break;
        }

        return downloadResult;
    }

    /**
     * Fetches a document body with GET and stores the bytes in the matching DbDocumentFile row,
     * marking that row downloaded. A 404 returns success true with isAvailable false; any other
     * non-200 code, any exception and a missing row return success false. On success the bytes are
     * also returned in fileData for the caller to copy.
     */
    public final DownloadResult loadDocumentToDatabase(String url, String fileId, String language, String locationId) {
        DownloadResult downloadResult = new DownloadResult();
        downloadResult.success = true;
        downloadResult.isAvailable = true;

        InputStream in = null;
        HttpsURLConnection urlConnection = null;

        try {
            // The cast to HttpsURLConnection means a URL with another scheme throws
            // ClassCastException, which the Throwable handler below turns into success false.
            urlConnection = (HttpsURLConnection) new URL(url).openConnection();
            // Only send the session header
            try {
                // If there is no active session, the header is skipped and the request still goes
                // out; the response code then decides the result.
                urlConnection.setRequestProperty("X-EVALARM-API-SESSION",
                        EVApplication.mInstance.getConnection().getActiveSession().id);
            } catch (Throwable th) {
                LogWrapper.e(TAG, "addSessionHeader", th);
            }

            urlConnection.connect();
            int resultCode = urlConnection.getResponseCode();

            if (resultCode != HttpsURLConnection.HTTP_OK) {
                LogWrapper.e(TAG, url + "   resultCode:" + urlConnection.getResponseCode());

                if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_NOT_FOUND) {
                    downloadResult.success = true;
                    downloadResult.isAvailable = false;
                    return downloadResult;
                } else {
                    downloadResult.success = false;
                    return downloadResult;
                }
            }

            in = urlConnection.getInputStream();
            // The whole body is buffered in memory, in reads of up to 4096 bytes, before it is
            // written to the row.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int bytesRead;

            // read returns -1 at the end of the stream; an empty body stores a zero-length array
            // and still counts as success.
            while ((bytesRead = in.read(buffer)) != -1) {
                baos.write(buffer, 0, bytesRead);
            }

            byte[] fileData = baos.toByteArray();

            // Save the file data to the database
            try {
                // Fetch the document file from the database
                DbDocumentFile documentFile = (DbDocumentFile) EVApplication.mInstance.getDatabaseHelper()
                        .getDao(DbDocumentFile.class)
                        .queryBuilder()
                        .where()
                        .eq("id", fileId)
                        .queryForFirst();

                if (documentFile != null) {
                    // Update the fileData and mark the document as downloaded
                    documentFile.fileData = fileData;
                    documentFile.isDownloaded = true;
                    downloadResult.fileData = fileData;
                    // Save the updated document file back to the database
                    EVApplication.mInstance.getDatabaseHelper()
                            .getDao(DbDocumentFile.class)
                            .update(documentFile);
                } else {
                    LogWrapper.e(TAG, "Document not found in database for fileId: " + fileId);
                    downloadResult.success = false;
                }
            } catch (Exception e) {
                LogWrapper.e(TAG, "Error saving document to database", e);
                downloadResult.success = false;
            }

        } catch (IOException e) {
            LogWrapper.e(TAG, "IOException", e);
            downloadResult.success = false;
        } catch (Throwable th) {
            LogWrapper.e(TAG, "download error", th);
            downloadResult.success = false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    LogWrapper.e(TAG, "IOException", e);
                }
            }
            // This block runs on every exit, including the early 404 returns; on an error response
            // getInputStream throws, which is only logged, and the result is not changed.
            if (urlConnection != null) {
                try {
                    urlConnection.getInputStream().close();
                } catch (Throwable e) {
                    LogWrapper.e(TAG, "disconnect URL", e);
                }
                try {
                    urlConnection.disconnect();
                } catch (Throwable e) {
                    LogWrapper.e(TAG, "disconnect URL", e);
                }
            }
        }
        return downloadResult;
    }

    /**
     * When mActivity is set and storage access is not granted, it returns success false with
     * isAvailable false and makes no request; otherwise it delegates to loadMapFile.
     */
    public DownloadResult loadMap(String url, String filePath, boolean userRequest) {
        if (mActivity != null) {
            if (!EVApplication.storageGranted()) {
                return new DownloadResult(false);
            }
        }
        return loadMapFile(url, filePath, userRequest);
    }

    /**
     * Fetches url with GET and writes the body to path. A 200 writes the file, a 404 gives success
     * true with isAvailable false, and any other code gives success false.
     */
    public DownloadResult loadMapFile(String url, String path, boolean userRequest) {
        DownloadResult downloadResult = new DownloadResult();
        downloadResult.success = true;
        downloadResult.isAvailable = true;

        InputStream in = null;
        OutputStream out = null;
        HttpsURLConnection urlConnection = null;

        try {
            urlConnection = (HttpsURLConnection) new URL(url).openConnection();
            try {
                // If reading the active session throws, the request is sent without the session
                // header.
                urlConnection.setRequestProperty("Content-Type", "application/pdf; charset=UTF-8");
                urlConnection.setRequestProperty("X-EVALARM-API-SESSION",
                        EVApplication.mInstance.getConnection().getActiveSession().id);
            } catch (Throwable th) {
                LogWrapper.e(TAG, "addSessionHeader", th);
            }

            urlConnection.connect();
            int resultCode = urlConnection.getResponseCode();

            if (resultCode != HttpsURLConnection.HTTP_OK) {

                LogWrapper.e(TAG, url + "   resultCode:" + urlConnection.getResponseCode());

                if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_NOT_FOUND) {
                    downloadResult.success = true;
                    downloadResult.isAvailable = false;

                    return downloadResult;
                } else {
                    downloadResult.success = false;

                    return downloadResult;
                }
            }

            // download the file
            in = urlConnection.getInputStream();
            deleteExistingFile(new File(path));
            // FileOutputStream creates or truncates the file; it throws FileNotFoundException, an
            // IOException, if the folder is missing.
            out = new FileOutputStream(path);

            byte[] buffer = new byte[4096];
            int bytesRead;
            // An empty body leaves an empty file and still counts as success.
            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            LogWrapper.e(TAG, "IOException", e);
            // Stop service when this disconnection is automatically
            if (!userRequest) {
                abortMapsDownload(DownloadProgressController.DownloadStatus.PAUSE_AUTO);
            }
            downloadResult.success = false;
        } catch (Throwable th) {
            LogWrapper.e(TAG, "download error", th);
            downloadResult.success = false;
        } finally {
            // Closing out flushes the written bytes to the file before the input and the
            // connection are released.
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                LogWrapper.e(TAG, "IOException", e);
            }
            if (urlConnection != null) {
                try {
                    urlConnection.getInputStream().close();
                } catch (Throwable e) {
                    LogWrapper.e(TAG, "disconnect URL", e);
                }
                try {
                    urlConnection.disconnect();
                } catch (Throwable e) {
                    LogWrapper.e(TAG, "disconnect URL", e);
                }
            }
        }
        return downloadResult;
    }

    /**
     * Renames the file to its path with the current time appended, then deletes the renamed file;
     * both return values are ignored. If the rename fails, the delete targets a path that does not
     * exist and the original stays, and loadMapFile then truncates it through FileOutputStream.
     */
    public static void deleteExistingFile(File file) {
        if (file.exists()) {
            String filePath = file.getAbsolutePath();
            File newFile = new File(filePath + EVAUtils.getCurrentTime());
            file.renameTo(newFile);
            newFile.delete();
        }
    }

    /**
     * Inform the user that new documents are available for download
     * @param documentFileNames names of the documents listed in the dialog
     */
    public void informAboutNewDownloads(List<String> documentFileNames) {
        // The application's dialog-open flag is set first; both buttons clear it again, while the
        // Throwable handler below only dismisses the dialog.
        try {
            EVApplication.mInstance.setDownloadDialogOpen(true);
            // The layout is inflated without a parent because it becomes the dialog's whole
            // content view.
            View view = LayoutInflater.from(mActivity).inflate(R.layout.dialog_download_available, null);

            mDialog = new Dialog(mActivity, R.style.Dialog_No_Border);
            mDialog.setContentView(view);
            mDialog.setCancelable(true);

            TextView text = (TextView) mDialog.findViewById(R.id.title);
            TextView subText = (TextView) mDialog.findViewById(R.id.sub_title);
            text.setText(R.string.new_document_download);
            subText.setText(R.string.document_available_download);

            TextView downloadList = (TextView) mDialog.findViewById(R.id.list);

            // Each name becomes one line such as "- name" followed by CRLF; an empty list leaves
            // the list view blank.
            StringBuilder builder = new StringBuilder();
            for (String documentFileName : documentFileNames) {
                builder.append("- ").append(documentFileName).append("\r\n");
            }

            downloadList.setText(builder.toString());

            TextView urLater = (TextView) mDialog.findViewById(R.id.download_later);
            urLater.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Remember here to go to Download manager to start the maps' Download
                    EVApplication.mInstance.markDownloadForLater(true);
                    EVApplication.mInstance.setDownloadDialogOpen(false);
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                    mDialog = null;
                }
            });

            TextView nowLater = (TextView) mDialog.findViewById(R.id.download_start);
            nowLater.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        // Starting the task clears the later flag and marks the download as
                        // running; if that throws, the dialog stays open and the error is only
                        // logged.
                        startDownloadAsyncTaskLoader();
                        EVApplication.mInstance.setDownloadDialogOpen(false);
                        if (mDialog != null) {
                            mDialog.dismiss();
                        }
                        mDialog = null;
                    } catch (Exception e) {
                        LogWrapper.e(TAG, "applyDownloadResult", e);
                    }
                }
            });

            // In a session-aware activity the dialog is shown only while the activity reports
            // itself visible; otherwise it is built but not shown.
            if (mActivity instanceof SessionAwareBaseActivity) {
                try {
                    if (((SessionAwareBaseActivity) mActivity).isVisible()) {
                        mDialog.show();
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            } else {
                mDialog.show();
            }
        } catch (Throwable th) {
            LogWrapper.e(TAG, "showDialog", th);
            if (mDialog != null) {
                mDialog.dismiss();
                mDialog = null;
            }
        }


    }

    /**
     * Chooses which language version of a stored document to fetch: the current locale's language,
     * then the location's fallback language, then its default language, then the first listed
     * language. For example, languages [de, en] with locale fr and fallback en give en; with
     * fallback it and default es they give de. Returns null for a null row, for a null or empty
     * language array, or after any exception.
     */
    public static String getDocumentFileLanguage(DbDocumentFile mDocumentFile) {
        try {
            if (mDocumentFile != null) {
                if (mDocumentFile.documentLanguages != null) {
                    if (mDocumentFile.documentLanguages.length != 0) {

                        ModelConverter converter = ModelConverter.getLocalizableInstance();

                        // Get current localized language
                        Locale mCurrentLocale = converter.locale;
                        // Only the language code is compared, so a locale such as en_GB matches an
                        // entry en.
                        String language = mCurrentLocale.getLanguage();
                        List<String> languageList = Arrays.asList(mDocumentFile.documentLanguages);
                        if (languageList.contains(language)) {
                            return language;
                        } else {
                            // try fallback language
                            if (converter.locationSettings != null) {
                                String fallbackLanguage = converter.locationSettings.getFallbackLanguage();
                                if (languageList.contains(fallbackLanguage)) {
                                    return fallbackLanguage;
                                } else {
                                    // try more
                                    String defaultLanguage = converter.locationSettings.getDefaultLanguage();
                                    if (languageList.contains(defaultLanguage)) {
                                        return defaultLanguage;
                                    } else {
                                        return mDocumentFile.documentLanguages[0];
                                    }
                                }
                            } else {
                                return mDocumentFile.documentLanguages[0];
                            }
                        }
                    }
                }
            }
        } catch (Throwable throwable) {
            LogWrapper.e(TAG, "getDocumentLanguage", throwable);
        }
        return null;
    }

    /**
     * Same selection as the DbDocumentFile overload, applied to the network model's fileLanguages
     * array, so both give the same answer for the same language list.
     */
    public static String getDocumentFileLanguage(NetDocumentFile mDocumentFile) {
        try {
            if (mDocumentFile != null) {
                if (mDocumentFile.fileLanguages != null) {
                    if (mDocumentFile.fileLanguages.length != 0) {

                        ModelConverter converter = ModelConverter.getLocalizableInstance();

                        // Get current localized language
                        Locale mCurrentLocale = converter.locale;
                        String language = mCurrentLocale.getLanguage();
                        List<String> languageList = Arrays.asList(mDocumentFile.fileLanguages);
                        if (languageList.contains(language)) {
                            return language;
                        } else {
                            // try fallback language
                            if (converter.locationSettings != null) {
                                String fallbackLanguage = converter.locationSettings.getFallbackLanguage();
                                if (languageList.contains(fallbackLanguage)) {
                                    return fallbackLanguage;
                                } else {
                                    // try more
                                    String defaultLanguage = converter.locationSettings.getDefaultLanguage();
                                    if (languageList.contains(defaultLanguage)) {
                                        return defaultLanguage;
                                    } else {
                                        return mDocumentFile.fileLanguages[0];
                                    }
                                }
                            } else {
                                return mDocumentFile.fileLanguages[0];
                            }
                        }
                    }
                }
            }
        } catch (Throwable throwable) {
            LogWrapper.e(TAG, "getDocumentLanguage", throwable);
        }
        return null;
    }

    /**
     * The four item kinds that download handles; each one maps to its own URL and storage
     * resources there.
     */
    public enum DownloadType {
        FDP, FDDM, RM, DOCUMENT
    }

    /**
     * Stores updateAt under the current location id joined directly with table; for example,
     * location id 42 and table document give the key 42document. doInBackground reads the same
     * keys at the start of the next run.
     */
    public final void saveDownloadsToShared(String table, long updateAt) {
        prefs.edit().putLong(EVApplication.mInstance.getLocationId()+table, updateAt)
                .apply();
    }

    /**
     * Marks the download as running, clears the later flag and registers the new task on the
     * application before executing it, so abortMapsDownload from any controller can reach it.
     * AsyncTask.execute uses the serial executor, so a second task started while one runs waits
     * for the first to finish.
     */
    public void startDownloadAsyncTaskLoader(){
        EVApplication.mInstance.setDownloadRunning(true);
        EVApplication.mInstance.markDownloadForLater(false);
        asyncTask = new MapsDownloadManagerAsyncTask(mActivity);
        // Keep a reference of this task
        EVApplication.mInstance.setAsyncMapsTask(asyncTask);
        asyncTask.execute();
    }

    /**
     * Reads the task from the application rather than from this instance's field, so a controller
     * that did not start the task can still pause it; with no task registered, nothing happens.
     */
    public void abortMapsDownload(DownloadProgressController.DownloadStatus status){
        asyncTask = EVApplication.mInstance.getAsyncMapsTask();
        if(asyncTask!=null){
            asyncTask.stopDownload(status);
        }
    }

    /**
     * Dismisses either dialog only if it is showing, each in its own try, so a failure on one
     * still lets the other be dismissed.
     */
    public void destroy(){
        try {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
                mDialog = null;
            }
        } catch (Throwable tx) {
            LogWrapper.e(TAG, "dismiss", tx);
        }
        try {
            if (mAlertDialog != null && mAlertDialog.isShowing()) {
                mAlertDialog.dismiss();
                mAlertDialog = null;
            }
        } catch (Throwable tx) {
            LogWrapper.e(TAG, "dismiss", tx);
        }
    }

    /**
     * Outcome of one download or of a whole task run. success reports whether the request and the
     * storage step went through, isAvailable is false after a 404, isAbort is set only by the task
     * when it pauses, and fileData is filled only by loadDocumentToDatabase. The no-argument
     * constructor leaves all flags false.
     */
    public static class DownloadResult {

        public boolean success;
        public boolean isAbort;
        public boolean isAvailable;
        public byte[] fileData;

        public DownloadResult() {
        }

        /**
         * Used for the storage-permission refusal; isAvailable stays false.
         */
        public DownloadResult(boolean success) {
            this.success = success;
        }
    }

    /**
     * An inner class, not a static one, so it reads and writes the controller's fields.
     * doInBackground runs on a worker thread, and onPostExecute runs on the main thread after it
     * returns.
     */
    public class MapsDownloadManagerAsyncTask extends AsyncTask<Void, Integer, DownloadResult> {

        public Context mContext;
        public NotificationManager mNotifyManager;
        public NotificationCompat.Builder mBuilder;
        /**
         * Set true at the start of doInBackground and cleared by stopDownload from another thread;
         * volatile so the worker loop sees the change. The loops check it only after each item, so
         * a pause takes effect once the current item is finished.
         */
        public volatile boolean isProgressRunning;
        /**
         * Status recorded by stopDownload and saved with the progress when the loop stops.
         */
        public volatile DownloadProgressController.DownloadStatus downloadStatus;
        public EVABaseDaoImpl<DbRouteMap, String> rmDao;
        public EVABaseDaoImpl<DbFDDetailedMap, String> fddmDao;
        public EVABaseDaoImpl<DbDocumentFile, String> docDao;

        public MapsDownloadManagerAsyncTask(Context context) {
            this.mContext = context;
        }

        /**
         * The status is written before the flag is cleared, so when the loop sees the flag as
         * false, the status is already visible to it.
         */
        public void stopDownload(DownloadProgressController.DownloadStatus status){
            downloadStatus = status;
            isProgressRunning = false;
        }

        /**
         * Builds the ongoing high-priority progress notification on channel DownloadChannelId,
         * which doInBackground creates first on Android O and later. notifyId is only the
         * PendingIntent request code; the notification itself always uses id 111, so each run
         * replaces the previous one. FLAG_IMMUTABLE is added on Android S and later, where a
         * PendingIntent needs a mutability flag.
         */
        public final NotificationCompat.Builder createDownlaodNotification(int notifyId, Intent intent) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, "DownloadChannelId");

            // The badge number is the count of unread alarms, not the download count.
            builder.setNumber(EVApplication.mInstance.getDatabaseHelper().getUnreadAlarmsBadgeCount());
            builder.setContentTitle(mContext.getString(R.string.download_process_start));
            builder.setOnlyAlertOnce(true);
            builder.setOngoing(true);
            builder.setAutoCancel(false);
            builder.setSmallIcon(R.drawable.ic_launcher_transparent);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                builder.setContentIntent(PendingIntent.getActivity(mContext, notifyId, intent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            } else {
                builder.setContentIntent(PendingIntent.getActivity(mContext, notifyId, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT));
            }

            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            // 111 is the id of the download progress notification
            mNotifyManager.notify(111, builder.build());
            
            return builder;
        }

        /**
         * Called from the worker thread after each item: it updates the notification bar and posts
         * an UpdateProgressBar event carrying progress and maxCount, so 3 of 10 shows a bar at
         * 3/10.
         */
        public final void updateDownloadProgress(int maxCount, int progress) {
            mBuilder.setProgress(maxCount, progress, false);
            mNotifyManager.notify(111, mBuilder.build());
            mEventBus.post(new Event.UpdateProgressBar(true, progress, maxCount));
        }

        @Override
        public DownloadResult doInBackground(Void... params) {
            EVADatabaseHelper dbHelper = EVApplication.mInstance.getDatabaseHelper();
            DownloadResult result = new DownloadResult();
            result.success = false;
            isProgressRunning = true;

            // Retrieve Download Timestamps
            prefs = mActivity.getSharedPreferences(
                    "download.infos", Context.MODE_PRIVATE);

            // Missing keys give 0; each value is replaced by the updatedAt of the last
            // successfully downloaded item of its kind, which is the largest because the lists are
            // sorted by updatedAt, and is saved back per kind.
            long routeMapTimeStamps = prefs.getLong(EVApplication.mInstance.getLocationId() + "route_maps", 0);
            long detailedMapsTimeStamps = prefs.getLong(EVApplication.mInstance.getLocationId() + "detailed_maps", 0);
            long documentsTimeStamps = prefs.getLong(EVApplication.mInstance.getLocationId() + "document", 0);

            try {

                rmDao = (EVABaseDaoImpl<DbRouteMap, String>) dbHelper.getDao(DbRouteMap.class);
                fddmDao = (EVABaseDaoImpl<DbFDDetailedMap, String>) dbHelper.getDao(DbFDDetailedMap.class);
                docDao = (EVABaseDaoImpl<DbDocumentFile, String>) dbHelper.getDao(DbDocumentFile.class);
                int progress = 0;
                int maxCount;
                // The current time cut to an int serves only as the request code of the
                // notification's PendingIntent.
                int notifyId = (int) EVAUtils.getCurrentTime();

                Intent intent = DownloadManagerActivity_.intent(mContext)
                        .flags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .get();
                mNotifyManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                // Removes a notification left over from a previous run before the new one is
                // built.
                mNotifyManager.cancel(111);

                // create a notification channel
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel channel = new NotificationChannel(
                            "DownloadChannelId",
                            mContext.getString(R.string.document_download_service),
                            NotificationManager.IMPORTANCE_DEFAULT
                    );
                    // A null sound keeps the channel silent while progress updates are posted.
                    channel.setSound(null, null);
                    mNotifyManager.createNotificationChannel(channel);
                }
                mBuilder = createDownlaodNotification(notifyId, intent);

                // If a previous process was aborted, continue with its progress values
                DownloadProgressController downloadProgressController = EVApplication.mInstance.getDownloadProgress();

                // Documents are queried first but downloaded last; all three lists are loaded
                // before any item is processed, which lets maxCount be their total.
                List<DbDocumentFile> documentList = docDao.queryBuilder().orderByRaw("updatedAt").where().eq("is_downloaded", false).query();

                List<DbFDDetailedMap> detailedMapList = fddmDao.queryBuilder().orderByRaw("updatedAt").where().eq("is_downloaded", false).query();
                List<DbRouteMap> rmList = new ArrayList<>();
                if (EVApplication.mInstance.hasRMAccess())
                    rmList = rmDao.queryBuilder().orderByRaw("updatedAt").where().eq("is_downloaded", false).query();

                // After a pause the stored counters are reused so the bar continues. For example,
                // with 10 items paused after 4, the stored values are 4 of 10; the next run
                // queries the 6 that are left, starts at 4 and ends at 10. Without stored
                // progress, maxCount is the sum of the three list sizes.
                if (downloadProgressController != null) {
                    progress = downloadProgressController.currentValue;
                    maxCount = downloadProgressController.maxValue;
                } else {
                    maxCount = detailedMapList.size() + rmList.size() + documentList.size();
                }

                updateDownloadProgress(maxCount, progress);

                for (int i = 0; i < detailedMapList.size(); i++) {
                    DbFDDetailedMap map = detailedMapList.get(i);
                    // Language and location id are not used for map types, so null is passed for
                    // both.
                    map.isDownloaded = download(mContext, DownloadType.FDDM, map.id, null, null).success;
                    fddmDao.update(map);

                    // updatedAt is read only when the download succeeded.
                    if (map.isDownloaded)
                        detailedMapsTimeStamps = map.updatedAt.getTime();

                    progress++;
                    updateDownloadProgress(maxCount, progress);
                    // When the download manager screen is open, it is updated directly in addition
                    // to the event bus post.
                    if(DownloadManagerActivity.mInstance!=null) DownloadManagerActivity.mInstance.updateProgress(maxCount,progress);
                    // A pause records success true with isAbort true, switches the notification
                    // title to the paused text, saves the progress and status on the application
                    // for the next run and stores this kind's timestamp; the later lists are not
                    // touched.
                    if(!isProgressRunning){
                        // Process stopped
                        result.success = true;
                        result.isAbort = true;
                        mBuilder.setContentTitle(mContext.getString(R.string.download_process_pause));
                        mNotifyManager.notify(111, mBuilder.build());
                        EVApplication.mInstance.setDownloadProgress(new DownloadProgressController(progress, maxCount, downloadStatus));
                        saveDownloadsToShared("detailed_maps", detailedMapsTimeStamps);
                        return result;
                    }
                }
                // The timestamp is saved after the loop even if every item failed, in which case
                // it keeps the value read at the start.
                saveDownloadsToShared("detailed_maps", detailedMapsTimeStamps);

                // With no route map access, rmList is empty and its timestamp is not saved again.
                if (!rmList.isEmpty()) {
                    for (int i = 0; i < rmList.size(); i++) {
                        DbRouteMap map = rmList.get(i);
                        DownloadResult mapResult = download(mContext, DownloadType.RM, map.id, null, null);
                        // Route map rows keep isAvailable as well, which is false when either side
                        // returned 404.
                        map.isDownloaded = mapResult.success;
                        map.isAvailable = mapResult.isAvailable;
                        rmDao.update(map);

                        if (map.isDownloaded)
                            routeMapTimeStamps = map.updatedAt.getTime();

                        progress++;
                        updateDownloadProgress(maxCount, progress);
                        if(DownloadManagerActivity.mInstance!=null) DownloadManagerActivity.mInstance.updateProgress(maxCount,progress);
                        if(!isProgressRunning){
                            // Process stopped
                            result.success = true;
                            result.isAbort = true;
                            mBuilder.setContentTitle(mContext.getString(R.string.download_process_pause));
                            mNotifyManager.notify(111, mBuilder.build());
                            EVApplication.mInstance.setDownloadProgress(new DownloadProgressController(progress, maxCount, downloadStatus));
                            saveDownloadsToShared("route_maps", routeMapTimeStamps);
                            return result;
                        }
                    }
                    saveDownloadsToShared("route_maps", routeMapTimeStamps);
                }

                for (int i = 0; i < documentList.size(); i++) {
                    DbDocumentFile document = documentList.get(i);
                    // Documents of type url or empty are marked downloaded here without calling
                    // download, so they need no language.
                    if ("url".equals(document.documentType) || "empty".equals(document.documentType)){
                        // no need to load the url content, only mark it as downloaded
                        document.isDownloaded = true;
                    } else {
                        // A null language, returned when the row lists no languages, makes
                        // download return success false, so the row stays not downloaded.
                        String language = MapsController.getDocumentFileLanguage(document);
                        DownloadResult documentFileResult = download(mContext, DownloadType.DOCUMENT, document.id, language,document.locationId);
                        // Success and any fetched file data are copied for documents. isAvailable
                        // from a 404 is not kept on the row.
                        document.isDownloaded = documentFileResult.success;
                        // fileData is filled only on the database path, so a PDF saved on disk
                        // leaves the row's data unchanged.
                        if (documentFileResult.fileData != null)
                            document.fileData = documentFileResult.fileData;
                    }
                    if(document.isDownloaded)
                        documentsTimeStamps = document.updatedAt.getTime();

                    // Documents are written back in both branches, after the timestamp step.
                    docDao.update(document);

                    progress++;
                    updateDownloadProgress(maxCount, progress);
                    if(DownloadManagerActivity.mInstance!=null) DownloadManagerActivity.mInstance.updateProgress(maxCount,progress);
                    if(!isProgressRunning){
                        // Process stopped
                        result.success = true;
                        result.isAbort = true;
                        mBuilder.setContentTitle(mContext.getString(R.string.download_process_pause));
                        mNotifyManager.notify(111, mBuilder.build());
                        EVApplication.mInstance.setDownloadProgress(new DownloadProgressController(progress, maxCount, downloadStatus));
                        saveDownloadsToShared("document", documentsTimeStamps);

                        return result;
                    }
                }
                saveDownloadsToShared("document", documentsTimeStamps);

                // download finished
                mBuilder.setContentText(mContext.getString(R.string.download_process_done)).setProgress(0, 0, false);
                mNotifyManager.notify(111, mBuilder.build());
                mNotifyManager.cancel(111);
                // The first argument is true during the run and false here once it is done.
                mEventBus.post(new Event.UpdateProgressBar(false, 0, 1));
                if(DownloadManagerActivity.mInstance!=null) DownloadManagerActivity.mInstance.downloadDone();
                result.isAbort=false;
                result.success = true;

            } catch (Exception e) {
                LogWrapper.e(TAG, "downloading maps", e);
            }
            // Cleared on every exit except the pause returns, where stopDownload has already set
            // it to false.
            isProgressRunning = false;
            return result;
        }

        @Override
        public void onPostExecute(DownloadResult result) {
            asyncTask = null;
            EVApplication.mInstance.setAsyncMapsTask(null);
            if(result!=null && !result.isAbort) {
                EVApplication.mInstance.resetDownloadProgress();
                EVApplication.mInstance.setDownloadRunning(false);

                // Check whether message has to be shown when tablet
                // download manager is in foreground process
                if(DownloadManagerActivity.mInstance==null && mActivity!=null && !mActivity.isFinishing()){
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        mAlertDialog = builder.setMessage(R.string.download_process_done)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if(mAlertDialog!=null) {
                                            mAlertDialog.dismiss();
                                            mAlertDialog = null;
                                        }
                                    }
                                }).show();
                    } catch (Throwable th) {
                        LogWrapper.e(TAG, "showDialog", th);
                    }
                }
            }
        }
    }
}
