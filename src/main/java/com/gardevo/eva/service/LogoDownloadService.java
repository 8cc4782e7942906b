/*
 * Downloads a location's logo on an AsyncTask, records the saved file on the location row, and
 * passes a Drawable to the callback on the main thread. doInBackground fetches from the TAS
 * endpoint into the maps folder as the location's id plus ".jpg". It sets logoPath to that file,
 * or to null on failure, and updates the DbLocation row. onPostExecute falls back to the default
 * logo when no drawable was built and tells the callback which case happened.
 */
package com.gardevo.eva.service;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import androidx.core.content.ContextCompat;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.controllers.MapsController;
import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.database.model.location.DbLocation;
import com.gardevo.eva.utils.EVAUtils;
import com.gardevo.eva.utils.LogWrapper;

import java.io.File;

public abstract class LogoDownloadService {

    public static void downloadLogo(Context context, DbLocation location, EVADatabaseHelper mHelper, LogoDownloadCallback callback) {

        AsyncTask<Void, Void, Drawable> task = new AsyncTask<Void, Void, Drawable>() {
            @Override
            protected Drawable doInBackground(Void... params) {
                boolean success;
                String remoteFilePath = EVApplication.mInstance.getConnection().getTasEndpoint() + "/files/locations/" + location.id + "/logo";
                String destinationFilePath = EVAUtils.getMapsFolderPath() + "/" + location.id + ".jpg";

                // Creates the target folder if needed; the result is ignored because mkdirs also
                // returns false when the folder already exists.
                new File(EVAUtils.getMapsFolderPath() + "/").mkdirs();
                success = new MapsController().loadMap(remoteFilePath, destinationFilePath, true).success;

                // A failed download clears any earlier logoPath, so the row never points at a file
                // that was not fetched this time.
                location.logoPath = success ? destinationFilePath : null;

                try {
                    mHelper.getDao(DbLocation.class).update(location);
                } catch (Throwable t) {
                    LogWrapper.e("LogoDownloadService", "updateLogoPath", t);
                }

                Drawable logoDrawable = null;
                if (location.logoPath != null) {
                    // createFromPath returns null for a file it cannot decode, and that null is
                    // then treated as no logo.
                    logoDrawable = Drawable.createFromPath(location.logoPath);
                }

                return logoDrawable;
            }

            @Override
            protected void onPostExecute(Drawable drawable) {
                boolean isLogoAvailable = drawable != null;

                if (!isLogoAvailable) {
                    // The callback always receives a drawable; isLogoAvailable tells it whether
                    // this is the downloaded logo or the default one.
                    drawable = ContextCompat.getDrawable(context, R.drawable.default_logo);
                }

                callback.onLogoDownloaded(drawable, isLogoAvailable);
            }
        };

        task.execute();
    }

    public interface LogoDownloadCallback {
        void onLogoDownloaded(Drawable drawable, boolean isLogoAvailable);
    }
}
