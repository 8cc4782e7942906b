/*
 * Helpers for attachment files: they work out a uri's MIME type, make uniquely named temp files,
 * turn a uri into a readable file path by copying content into the cache folder, clear that
 * folder, hand a file to another app through a FileProvider and download a url to disk with
 * OkHttp. All methods are static and share no state. openWithFile reuses getMimeType, and
 * createTempImageFile is createTempFile with a jpg extension.
 */
package com.gardevo.eva.utils.files;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.network.model.response.session.NetSession;
import com.gardevo.eva.utils.LogWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Files of attachments and downloads: MIME types, temp files, paths of content uris, opening a
 * file in another app and downloading a file from the tenant server.
 */
public final class FileUtils {

    public static final String TAG = FileUtils.class.getSimpleName();

    public static final String FILE_MIME_JPEG = "image/jpeg";
    public static final String FILE_MIME_JPG = "image/jpg";
    public static final String FILE_MIME_GIF = "image/gif";
    public static final String FILE_MIME_PNG = "image/png";
    public static final String FILE_MIME_BMP = "image/bmp";
    public static final String FILE_MIME_MP4 = "video/mp4";

    private FileUtils() {
    }

    public static String getMimeType(Context context, Uri uri) {
        // Content uris ask the resolver first. Other schemes, or a resolver that has no type, fall
        // through to the file extension. For a uri ending in photo.JPG the extension is lowercased
        // to jpg and maps to image/jpeg. When there is no known mapping the result is
        // application/octet-stream.
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            String type = context.getContentResolver().getType(uri);
            if (type != null) return type;
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        String type = extension != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT)) : null;
        return type != null ? type : "application/octet-stream";
    }

    public static byte[] readBytes(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    public static File createTempFile(Context context, String prefix, String extension) throws IOException {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // getExternalFilesDir returns null when shared storage is unavailable, so the private
        // cache folder is used instead.
        if (dir == null) dir = context.getCacheDir();
        dir.mkdirs();
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
        // File.createTempFile adds a unique number after the prefix and timestamp, so two calls
        // within the same second still get distinct files.
        return File.createTempFile(prefix + "_" + stamp + "_", "." + extension, dir);
    }

    public static File createTempImageFile(Context context, String prefix) throws IOException {
        return createTempFile(context, prefix, "jpg");
    }

    /**
     * The file path of a uri: a file uri as it is, a content uri copied into the cache folder
     * under its display name.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) return null;
        // A uri without a scheme is treated as a plain path.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) {
            return uri.getPath();
        }
        String name = "attachment";
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !TextUtils.isEmpty(cursor.getString(0))) {
                // Only the last path segment of the display name is kept, and empty, "." and ".."
                // names fall back to "attachment", so the copy lands directly in the cache folder.
                // A second uri with the same name overwrites the earlier copy.
                String display = new File(cursor.getString(0)).getName();
                if (!display.isEmpty() && !".".equals(display) && !"..".equals(display)) name = display;
            }
        } catch (Throwable t) {
            // A failure while reading the name is only logged; the copy still goes ahead under the
            // default name.
            LogWrapper.w(TAG, "getPath name", t);
        }
        File out = new File(context.getCacheDir(), name);
        try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream os = new FileOutputStream(out)) {
            if (in == null) return null;
            in.transferTo(os);
            return out.getAbsolutePath();
        } catch (IOException e) {
            LogWrapper.e(TAG, "getPath", e);
            return null;
        }
    }

    public static void deleteCacheDirectoryContent(Context context) {
        deleteContent(context.getCacheDir());
    }

    private static void deleteContent(File dir) {
        File[] files = dir != null ? dir.listFiles() : null;
        // listFiles gives null for a missing or unreadable folder, which ends the recursion.
        if (files == null) return;
        for (File f : files) {
            // A subfolder is emptied before its own delete, since File.delete fails on a non-empty
            // folder; the cache folder itself is kept.
            if (f.isDirectory()) deleteContent(f);
            f.delete();
        }
    }

    /** Opens the file in an app that shows its type, through the app's file provider. */
    public static void openWithFile(Context context, File file) {
        if (context == null || file == null || !file.exists()) return;
        Uri uri = FileProvider.getUriForFile(context, "com.telrinix.evalarm.prod.provider2", file);
        // The read grant lets the receiving app open the provider uri, and NEW_TASK lets this
        // start from a context that is not an activity.
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, getMimeType(context, Uri.fromFile(file)))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogWrapper.w(TAG, "openWithFile", e);
        }
    }

    /** Downloads url to filePath with the session of the logged-in user. */
    public static DownloadResult loadFile(String url, String filePath) {
        // Starts as a failed result and only a successful response with a body changes it, so HTTP
        // errors and IOExceptions both come back with success false.
        DownloadResult result = new DownloadResult(false);
        Request.Builder request = new Request.Builder().url(url);
        NetSession session = EVApplication.mInstance.getConnection().getActiveSession();
        // Without an active session the request goes out with no session header.
        if (session != null) {
            request.addHeader("X-EVALARM-API-SESSION", session.id);
        }
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            if (response.isSuccessful() && response.body() != null) {
                File file = new File(filePath);
                file.getParentFile().mkdirs();
                try (InputStream in = response.body().byteStream(); OutputStream os = new FileOutputStream(file)) {
                    in.transferTo(os);
                }
                result.setSuccess(true);
                result.setAvailable(true);
                result.setDownloadedFile(file);
            }
        } catch (IOException e) {
            LogWrapper.e(TAG, "loadFile " + url, e);
        }
        return result;
    }
}
