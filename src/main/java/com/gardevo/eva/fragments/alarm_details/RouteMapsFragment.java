/*
 * Shows the route-map PDFs for the current alarm in a tab, one map at a time, each with a front
 * and a back side. onCreate loads the alarm's route maps, and onActivityCreated starts on the
 * first map's front side through initRouteMapsList. openNewMap picks a path for the map at
 * currentMapPage: open the downloaded file with openRouteMaps, start a background download with
 * downloadMapsAsync, or show a message; when a download finishes, the loader calls openNewMap
 * again. Without storage access, showOnlineAccess offers a panel whose button makes online stream
 * the PDF from the server instead. mapIsLoading blocks paging while a map is being opened or
 * fetched, and resetPDFSettings closes the current document before another one is opened.
 */
package com.gardevo.eva.fragments.alarm_details;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.controllers.MapsController;
import com.gardevo.eva.controllers.SectorsController;
import com.gardevo.eva.database.EVABaseDaoImpl;
import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.database.model.maps.DbRouteMap;
import com.gardevo.eva.utils.EVAPDFHttpStream;
import com.gardevo.eva.utils.EVAUtils;
import com.gardevo.eva.utils.EmptyPDFLayoutListener;
import com.gardevo.eva.utils.LogWrapper;
import com.gardevo.eva.utils.PDFUtil;
import com.radaee.pdf.Document;
import com.radaee.reader.PDFLayoutView;

import java.util.ArrayList;
import java.util.List;

public class RouteMapsFragment
    extends Fragment
    implements IAlarmDetails
{

    @Override
    public String getClassName()
    {
        return RouteMapsFragment.class.getName();
    }

    /**
     * Chooses which of a map's two PDFs is shown; it sets the file suffix in openRouteMaps and the
     * URL part in online.
     */
    public enum RouteMapType {FRONT, BACK}

    public RouteMapsFragment.RouteMapType mapType;
    /**
     * Map object for which a download was last started; compared by identity so the same map is
     * not fetched twice in a row, which stops openNewMap and the loader from cycling when a
     * download gives no openable file.
     */
    public DbRouteMap lastDownloadedRM;
    /**
     * Map the online button will stream; set by showOnlineAccess and cleared by
     * resetPDFSettings(true).
     */
    public DbRouteMap lastOnlineRM;

    public final String TAG = RouteMapsFragment.class.getSimpleName();

    public IAlarmDetailsWizard wizard;
    public Context mContext;

    public TextView emptyView;

    public TextView frontSite;

    public TextView backSite;

    public TextView routeMapName;

    public LinearLayout siteArea;

    public ViewGroup onlineMode;

    public PDFLayoutView pdfView;

    public ImageButton leftBtn;

    public ImageButton rightBtn;

    public EVABaseDaoImpl routeMapsDao;
    /**
     * DbRouteMap entries for the alarm, indexed by currentMapPage.
     */
    public List routeMaps;
    public int currentMapPage;

    public EVAPDFHttpStream m_stream;
    public Document mDocument;

    /**
     * Set when openNewMap starts on a map and cleared once it is shown, refused or has failed;
     * rightBtn and leftBtn ignore clicks while it is set.
     */
    public boolean mapIsLoading = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mContext = getActivity();

        wizard = (IAlarmDetailsWizard) getActivity();
        // An empty Document exists from the start, so openRouteMaps can call Open on it directly.
        mDocument = new Document();

        EVADatabaseHelper helper = EVApplication.mInstance.getDatabaseHelper();
        try
        {
            routeMapsDao = (EVABaseDaoImpl) helper.getDao(DbRouteMap.class);
            // get sector ids for alarm route map
            routeMaps = SectorsController.getInstance(helper).loadSectorIdsForAlarmRouteMap(wizard.getDbAlarm());
        }
        catch (Throwable e)
        {
            LogWrapper.e(TAG, "sql", e);
            // If the DAO or the sector query throws before routeMaps is assigned, an empty list
            // keeps initRouteMapsList from failing on isEmpty and leaves the empty view showing.
            if (routeMaps == null)
            {
                routeMaps = new ArrayList();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Empty view shown and site area hidden is the default; initRouteMapsList reverses this
        // only when there is at least one map.
        emptyView.setVisibility(View.VISIBLE);
        siteArea.setVisibility(View.INVISIBLE);
        initRouteMapsList();
    }

    public void permissions(View view)
    {
        // navigate to the app's settings page
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Opens the system settings page for this app, where storage access can be granted;
        // downloadMapsAsync checks that access before saving maps.
        intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
        startActivity(intent);
    }

    public void online(View view)
    {
        // Does nothing unless showOnlineAccess stored a map first.
        if (lastOnlineRM != null)
        {
            int ret = 0;
            try
            {
                // false keeps lastOnlineRM, which the URL below still needs, while the previous
                // view, document and stream are closed.
                resetPDFSettings(false);
                if(mDocument == null)
                {
                    mDocument = new Document();
                }
                if(m_stream == null)
                {
                    m_stream = new EVAPDFHttpStream();
                }
                String suffix = mapType == RouteMapType.FRONT ? "/front/" : "/back/";

                // For example, a map with id 7 on the back side gives the TAS endpoint followed by
                // /files/route_maps/7/back/file; the active session id is passed to the stream
                // with it.
                String url = EVApplication.mInstance.getConnection().getTasEndpoint() + "/files/route_maps/" + lastOnlineRM.id + suffix + "file";
                ret = -3;
                // Retries only while OpenStream returns -3, at most twice: nc is 0 on the first
                // pass and 1 on the second, after which nc < 2 fails. Each failed attempt closes
                // the stream and document, so the next pass starts afresh.
                int nc = 0;
                // retry once when the stream could not be read
                do
                {
                    m_stream.open(url, EVApplication.mInstance.getConnection().getActiveSession().id);
                    ret = mDocument.OpenStream(m_stream, null);
                    if( ret != 0 )
                    {
                        m_stream.close();
                        mDocument.Close();
                    }
                    LogWrapper.e("RET", "" + nc);
                    nc++;
                }
                while(ret == -3 && nc < 2);
            }
            catch (Throwable e)
            {
                resetPDFSettings(true);
                LogWrapper.e(TAG, "open route maps", e);
                emptyView.setText(R.string.route_map_na);
                emptyView.setVisibility(View.VISIBLE);
            }

            try
            {
                switch(ret)
                {
                    case 0:
                        break;
                    case -3:
                        LogWrapper.e(TAG, "damaged or invalid format");
                        // falls through
                    case -10:
                        LogWrapper.e(TAG, "access denied or invalid file path");
                        // Only a failure on the front side clears isDownloaded and saves it, so
                        // the next openNewMap fetches that map again; a failed back side leaves
                        // the record unchanged.
                        if (mapType == RouteMapType.FRONT)
                        {
                            lastOnlineRM.isDownloaded = false;
                            routeMapsDao.update(lastOnlineRM);
                        }
                        break;
                    case -2:
                        LogWrapper.e(TAG, "unknown encryption");
                        break;
                    case -1:
                        LogWrapper.e(TAG, "need input password");
                        break;
                    default:
                        LogWrapper.e(TAG, "unknown error");
                }

                routeMapName.setText(lastOnlineRM.name);
                if(ret != 0)
                {
                    // true also clears lastOnlineRM, so the online panel has to be offered again
                    // before another attempt.
                    resetPDFSettings(true);
                    emptyView.setText( R.string.route_map_na );
                    emptyView.setVisibility( View.VISIBLE );
                }
                else
                {
                    onlineMode.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                    // On success the online panel and the message are hidden and the streamed
                    // document goes to the PDF view.
                    PDFUtil.PDFOpen(pdfView, mDocument, getActivity());
                    pdfView.setVisibility(View.VISIBLE);
                }
            }
            catch( Throwable thr )
            {
                LogWrapper.e(TAG, "error", thr);
            }
        }
    }

    public final void initRouteMapsList()
    {
        if (!routeMaps.isEmpty())
        {
            emptyView.setVisibility(View.GONE);
            siteArea.setVisibility(View.VISIBLE);
            frontSite.setSelected(true);
            // The right arrow appears only when there are at least two maps to page through.
            if (routeMaps.size() > 1)
            {
                rightBtn.setVisibility(View.VISIBLE);
            }
            mapType = RouteMapType.FRONT;
            currentMapPage = 0;
            openNewMap();
        }
    }

    public final void openNewMap()
    {
        // An index outside the list does nothing and leaves mapIsLoading as it was.
        if (currentMapPage >= 0 && currentMapPage < routeMaps.size())
        {
            mapIsLoading = true;
            DbRouteMap map = (DbRouteMap) routeMaps.get(currentMapPage);
            // Order of checks: an unavailable map shows the not-available text; a downloaded one
            // opens from disk; otherwise it is downloaded when online, or the no-connection text
            // is shown. Only the message branches clear mapIsLoading here; the others leave that
            // to openRouteMaps or downloadMapsAsync.
            if (map.isAvailable)
            {
                if (map.isDownloaded)
                {
                    openRouteMaps(map);
                }
                else
                {
                    if (EVApplication.mInstance.hasInternetConnection())
                    {
                        downloadMapsAsync(map);
                    }
                    else
                    {
                        mapIsLoading = false;
                        emptyView.setText(R.string.guest_registration_not_successful_no_connection);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            }
            else
            {
                mapIsLoading = false;
                emptyView.setText( R.string.route_map_na );
                emptyView.setVisibility( View.VISIBLE );
            }
        }
    }

    public void frontSite()
    {
        // Acts only when switching away from the back side, then reopens the current map's local
        // front file through openRouteMaps.
        if (mapType == RouteMapType.BACK)
        {
            backSite.setSelected(false);
            frontSite.setSelected(true);
            mapType = RouteMapType.FRONT;
            try
            {
                openRouteMaps((DbRouteMap) routeMaps.get(currentMapPage));
            }
            catch (Throwable e)
            {
                LogWrapper.e(TAG, "frontSite", e);
            }
        }
    }

    public void backSite()
    {
        // Acts only when switching away from the front side; the current map is reopened with the
        // _back suffix.
        if (mapType == RouteMapType.FRONT)
        {
            frontSite.setSelected(false);
            backSite.setSelected(true);
            mapType = RouteMapType.BACK;
            try
            {
                openRouteMaps((DbRouteMap) routeMaps.get(currentMapPage));
            }
            catch (Throwable e)
            {
                LogWrapper.e(TAG, "backSite", e);
            }
        }
    }

    public void rightBtn()
    {
        if (mapIsLoading)
        {
            return;
        }
        // The index moves before the arrows update. With 3 maps, moving from 1 to 2 reaches size -
        // 1 and hides the right arrow; the left arrow is shown after every forward step.
        currentMapPage++;
        leftBtn.setVisibility(View.VISIBLE);
        if (currentMapPage == routeMaps.size() - 1)
        {
            rightBtn.setVisibility(View.INVISIBLE);
        }
        openNewMap();
    }

    public void leftBtn()
    {
        if (mapIsLoading)
        {
            return;
        }
        // Mirror of rightBtn: reaching index 0 hides the left arrow, and the right arrow is shown
        // again.
        currentMapPage--;
        rightBtn.setVisibility(View.VISIBLE);
        if (currentMapPage == 0)
        {
            leftBtn.setVisibility(View.INVISIBLE);
        }
        openNewMap();
    }

    public final void openRouteMaps(DbRouteMap map)
    {
        try
        {
            // Local file name, for example for map id 12 on the front side: maps folder +
            // route-maps subpath + 12_front.pdf; map.key is passed to Open as the password.
            String path = EVAUtils.getMapsFolderPath() +
                    getActivity().getString(R.string.storage_path_route_maps);
            int openState;
            emptyView.setVisibility(View.GONE);
            String suffix = mapType == RouteMapType.FRONT ? "_front.pdf" : "_back.pdf";
            // Closing the previous view and document first lets the single mDocument be reused;
            // true also drops any stored online map.
            resetPDFSettings(true);
            openState = mDocument.Open(path + map.id + suffix, map.key);
            switch (openState)
            {
                case 0:
                    break;
                case -3:
                    LogWrapper.e(TAG, "damaged or invalid format");
                    // falls through
                case -10:
                    LogWrapper.e(TAG, "access denied or invalid file path");
                    // As in online, only a front-side failure marks the map as not downloaded and
                    // saves it.
                    if (mapType == RouteMapType.FRONT)
                    {
                        map.isDownloaded = false;
                        routeMapsDao.update(map);
                    }
                    break;
                case -2:
                    LogWrapper.e(TAG, "unknown encryption");
                    break;
                case -1:
                    LogWrapper.e(TAG, "need input password");
                    break;
                default:
                    LogWrapper.e(TAG, "unknown error");
            }

            routeMapName.setText(map.name);
            if (openState == 0)
            {
                onlineMode.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                pdfView.PDFOpen(mDocument, new EmptyPDFLayoutListener(pdfView));
                pdfView.setVisibility(View.VISIBLE);
            }
            else
            {
                resetPDFSettings(true);
                emptyView.setText( R.string.route_map_na );
                emptyView.setVisibility( View.VISIBLE );
                // isDownloaded may have just been set false above, so a broken front file is
                // fetched again when online; the identity check in downloadMapsAsync prevents a
                // second fetch of the same map.
                if(!map.isDownloaded && EVApplication.mInstance.hasInternetConnection())
                {
                    downloadMapsAsync(map);
                }
            }
        }
        catch (Throwable e)
        {
            resetPDFSettings(true);
            LogWrapper.e(TAG, "open route maps", e);
            emptyView.setText( R.string.route_map_na );
            emptyView.setVisibility( View.VISIBLE );
        }
        // Reached after success, failure or a caught exception, so paging is unlocked in each
        // case.
        mapIsLoading = false;
    }

    public final void resetPDFSettings(boolean resetOnlineURL)
    {
        // pdfView and m_stream can be null here; m_stream, for one, stays null until online first
        // creates it.
        onlineMode.setVisibility(View.GONE);
        if(resetOnlineURL)
            lastOnlineRM = null;
        if(pdfView != null)
            pdfView.PDFClose();
        if(mDocument != null)
            mDocument.Close();
        if (m_stream != null)
            m_stream.close();
    }

    @Override
    public void onDestroyView()
    {
        // Runs before super.onDestroyView so the PDF view is closed while it is still bound.
        resetPDFSettings(true);
        super.onDestroyView();
    }

    public final void downloadMapsAsync(final DbRouteMap routeMap)
    {
        // A detached fragment has no activity for the loader's context, so the call returns with
        // no effect.
        if (!isAdded())
            return;

        // Without storage access the file cannot be saved, so the online panel is offered instead
        // and loading ends.
        if (!EVApplication.storageGranted())
        {
            mapIsLoading = false;
            showOnlineAccess(routeMap);
            return;
        }

        // Reaching this point again with the same object means the last download did not leave an
        // openable file; showing the not-available text ends the cycle instead of downloading
        // again.
        if (lastDownloadedRM == routeMap)
        {
            mapIsLoading = false;
            emptyView.setText( R.string.route_map_na );
            emptyView.setVisibility( View.VISIBLE );
            return;
        }

        emptyView.setText( R.string.route_map_download );
        emptyView.setVisibility(View.VISIBLE);

        lastDownloadedRM = routeMap;

        // restartLoader with this fixed id replaces any earlier loader under that id, so only the
        // latest download reports back.
        LoaderManager.getInstance(this).restartLoader(15844785, null,
                new LoaderManager.LoaderCallbacks<Void>()
                {
                    @Override
                    public Loader<Void> onCreateLoader(int id, Bundle args)
                    {
                        return new AsyncTaskLoader<Void>(getActivity())
                        {
                            @Override
                            protected void onStartLoading()
                            {
                                super.onStartLoading();
                                // forceLoad starts the background work at once; AsyncTaskLoader
                                // does not begin loading by itself.
                                forceLoad();
                            }

                            @Override
                            public Void loadInBackground()
                            {
                                // Runs on a worker thread, so it only downloads and updates the
                                // record; all view changes wait for onLoadFinished.
                                MapsController.DownloadResult downloadRet = wizard.startDownload(mContext,
                                        MapsController.DownloadType.RM, routeMap.id);
                                routeMap.isDownloaded = downloadRet.success;
                                routeMap.isAvailable = downloadRet.isAvailable;
                                try
                                {
                                    routeMapsDao.update(routeMap);
                                    List list = EVApplication.mInstance.getDatabaseHelper().checkMapDownloads(mContext);
                                    // An empty result from checkMapDownloads clears the
                                    // download-for-later mark.
                                    if (list.isEmpty())
                                    {
                                        EVApplication.mInstance.markDownloadForLater(false);
                                    }
                                }
                                catch (Throwable e)
                                {
                                    LogWrapper.e(TAG, "sql", e);
                                }
                                return null;
                            }
                        };
                    }

                    @Override
                    public void onLoadFinished(Loader<Void> loader, Void data)
                    {
                        try
                        {
                            // The finished loader is destroyed so its result is not handed back a
                            // second time.
                            LoaderManager.getInstance(RouteMapsFragment.this).destroyLoader(15844785);
                        }
                        catch (Throwable e)
                        {
                            e.printStackTrace();
                        }
                        emptyView.setVisibility(View.GONE);
                        // Reopens whatever map is at currentMapPage, now steered by the updated
                        // isDownloaded and isAvailable flags.
                        openNewMap();
                    }

                    @Override
                    public void onLoaderReset(Loader<Void> loader)
                    {
                    }
                }
        );
    }

    public final void showOnlineAccess(DbRouteMap lastOnlineRM)
    {
        // Kept for online, which streams this map when the user asks for it.
        this.lastOnlineRM = lastOnlineRM;
        routeMapName.setText(lastOnlineRM.name);
        onlineMode.setVisibility(View.VISIBLE);
    }

    @Override
    public void updateAlarmDetails()
    {
        // nothing to do
    }

}
