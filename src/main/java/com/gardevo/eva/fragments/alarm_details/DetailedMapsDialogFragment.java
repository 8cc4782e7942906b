/*
 * Dialog that shows an alarm's detailed maps as PDFs and downloads any map not yet stored. Data
 * arrives through setData and readiness of the views through afterViews; tryToSetDataToUI acts
 * only when both are in place, opens the first map, and adds a sliding chooser when there is more
 * than one. openNewMap opens a stored map with openDetailedMap or starts downloadMapsAsync, whose
 * background loader asks the wizard to download, saves the result through detailedMapDao, and
 * reopens the current page. Each map is read from path + id + ".pdf" with the map's key into the
 * single mDocument, which resetPDFSettings closes before each open and on view destruction.
 */
package com.gardevo.eva.fragments.alarm_details;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.controllers.MapsController;
import com.gardevo.eva.database.EVABaseDaoImpl;
import com.gardevo.eva.database.model.maps.DbFDDetailedMap;
import com.gardevo.eva.ui.SlidingLayer;
import com.gardevo.eva.utils.EVAUtils;
import com.gardevo.eva.utils.LogWrapper;
import com.gardevo.eva.utils.PDFUtil;
import com.radaee.pdf.Document;
import com.radaee.reader.PDFLayoutView;

import java.util.ArrayList;
import java.util.List;

public class DetailedMapsDialogFragment
                extends DialogFragment {

    public static final String TAG = "DetailedMapsDialogFragment";
    public String SCREEN_NAME = "Alarm Detailed Maps";
    /**
     * Computed in onCreateDialog and applied to the window in onStart.
     */
    public int screenWidth;
    public int screenHeight;

    public SlidingLayer mSlidingMapList;
    public ListView mFilterList;
    public EVABaseDaoImpl detailedMapDao;
    public DbFDDetailedMap lastDownloadedMap;
    public TextView title;
    public TextView emptyView;
    public ImageButton detailedMapSlider;
    public ImageButton buttonBarClose;
    public PDFLayoutView pdfView;
    public Document mDocument;
    /**
     * Holds DbFDDetailedMap objects; positions in this list are the page numbers used by
     * currentMapPage, lastPosition and the chooser rows.
     */
    public List detailedMaps;
    public boolean afterViews = false;
    public int currentMapPage;
    /**
     * -1 means no map has been opened yet, so the first openNewMap never matches the repeat check.
     */
    public int lastPosition = -1;
    public String path;

    public IAlarmDetailsWizard wizard;
    public IOnCloseListener dialogListener;

    @Override
    public void onStart() {
        super.onStart();
        // onCreateDialog runs before onStart, so the size is already computed when it is applied
        // here.
        getDialog().getWindow().setLayout(screenWidth, screenHeight);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
        // With a 1080x1920 display, the window becomes 1026 wide (1080 * 0.95) by 1728 high (1920
        // * 0.9), with fractions truncated.
        screenWidth = (int) (metrics.widthPixels * 0.95);
        screenHeight = (int) (metrics.heightPixels * 0.9);
        return d;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One Document is created per fragment and reused; every map opens into this same
        // instance.
        mDocument = new Document();
        setStyle(STYLE_NO_TITLE, R.style.Theme_Eva_Dialog);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentActivity activity = getActivity();
        if (activity instanceof IAlarmDetailsWizard) {
            wizard = (IAlarmDetailsWizard) activity;
        }
    }

    @Override
    public void onDestroyView() {
        // The PDF view and document are closed before super.onDestroyView, while the view still
        // exists.
        resetPDFSettings();
        super.onDestroyView();
    }

    private void resetPDFSettings() {
        if (pdfView != null) {
            pdfView.PDFClose();
        }
        if (mDocument != null) {
            mDocument.Close();
        }
    }

    public void onActionBarMapListClicked() {
        if (mSlidingMapList != null) {
            if (mSlidingMapList.isOpened()) {
                mSlidingMapList.closeLayer(false);
            } else {
                mSlidingMapList.openLayer(false);
            }
        }
    }

    private void initFilter() {
        //If there is two or more detailed maps show the detailed map list filter
        detailedMapSlider.setVisibility(View.VISIBLE);
        List<String> names = new ArrayList<>();
        DbFDDetailedMap map;
        for (Object currentMap : detailedMaps) {
            map = (DbFDDetailedMap) currentMap;
            names.add(map.name);
        }
        // Names are added in detailedMaps order, so a row position is also the index of its map.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.cell_item, R.id.text1, names);
        RelativeLayout.LayoutParams layoutParams = ((RelativeLayout.LayoutParams) mSlidingMapList.getLayoutParams());
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        mSlidingMapList.setLayoutParams(layoutParams);
        mFilterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the map that is already shown only toggles the layer, without reloading
                // the PDF.
                if (currentMapPage != position) {
                    currentMapPage = position;
                    openNewMap(currentMapPage);
                }
                onActionBarMapListClicked();
            }
        });
        mFilterList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mFilterList.setAdapter(adapter);
        // tryToSetDataToUI has already set currentMapPage to 0, so this simulated click on row 0
        // only marks it checked and toggles the layer, which closeLayer then shuts.
        mFilterList.performItemClick(mFilterList.getAdapter().getView(0, null, null), 0,
                        mFilterList.getItemIdAtPosition(0));
        mSlidingMapList.closeLayer(true);
    }

    public void setData(List detailedMaps, EVABaseDaoImpl dao) {
        this.detailedMaps = detailedMaps;
        detailedMapDao = dao;
        // Before the fragment is added, the data is only stored; afterViews later pushes it to the
        // UI.
        if (isAdded()) {
            tryToSetDataToUI();
        }
    }

    public void afterViews() {
        afterViews = true;
        if (isAdded()) {
            // path is set only here, and openDetailedMap builds each file name from it.
            path = EVAUtils.getMapsFolderPath() + getActivity().getString(R.string.storage_path_detailed_maps);
            tryToSetDataToUI();
        }
    }

    private void tryToSetDataToUI() {
        if (afterViews) {
            // The not-available text is the default state and is hidden only when there is at
            // least one map to open.
            emptyView.setText(R.string.detailed_map_na);
            emptyView.setVisibility(View.VISIBLE);
            if ((detailedMaps != null) && !detailedMaps.isEmpty()) {
                emptyView.setVisibility(View.GONE);
                currentMapPage = 0;
                openNewMap(currentMapPage);

                // With exactly one map the slider button and chooser stay hidden.
                if (detailedMaps.size() > 1) {
                    initFilter();
                }
            }
        }
    }

    //Open the detailed map
    public final void openNewMap(int position) {
        // position must be a valid index into detailedMaps.
        DbFDDetailedMap detailedMap = (DbFDDetailedMap) detailedMaps.get(position);
        title.setText(detailedMap.name);
        if (detailedMap.isDownloaded) {
            openDetailedMap(detailedMap);
        } else {
            // A map that is not stored is downloaded only when online and when it is not the page
            // opened last. After a download finishes, onLoadFinished reopens the same page; if
            // that download failed, position equals lastPosition and the not-available text is
            // shown instead of another download.
            if (!EVApplication.mInstance.hasInternetConnection() || (position == lastPosition)) {
                emptyView.setText(R.string.detailed_map_na);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                downloadMapsAsync(detailedMap);
            }
        }
        // lastPosition records the last page opened.
        lastPosition = position;
    }

    public final void openDetailedMap(DbFDDetailedMap detailedMap) {
        try {
            emptyView.setVisibility(View.GONE);
            // The previous PDF is closed before the shared document is reused for the next file.
            resetPDFSettings();
            // A return of 0 means the document opened; every other value takes the failure branch
            // below.
            int ret = mDocument.Open(path + detailedMap.id + ".pdf", detailedMap.key);

            switch (ret) {
                case 0:
                    break;
                case -1:
                    LogWrapper.e(TAG, "need input password");
                    break;
                case -2:
                    LogWrapper.e(TAG, "unknown encryption");
                    break;
                case -3:
                    LogWrapper.e(TAG, "damaged or invalid format");
                    // falls through: a damaged file is handled like an unreadable one
                case -10:
                    LogWrapper.e(TAG, "access denied or invalid file path");
                    // The flag is cleared and saved so this map counts as not stored from now on
                    // and can be downloaded again.
                    detailedMap.isDownloaded = false;
                    detailedMapDao.update(detailedMap);
                    break;
                default:
                    LogWrapper.e(TAG, "unknown error");
                    break;
            }
            if (ret == 0) {
                emptyView.setVisibility(View.GONE);
                PDFUtil.PDFOpen(pdfView, mDocument);
                pdfView.setVisibility(View.VISIBLE);
            } else {
                resetPDFSettings();
                emptyView.setText(R.string.fire_department_plan_na);
                emptyView.setVisibility(View.VISIBLE);
                // Within this class only maps marked as downloaded reach this method, so a new
                // download starts here only after the two cases above that clear the flag.
                if (!detailedMap.isDownloaded && EVApplication.mInstance.hasInternetConnection()) {
                    downloadMapsAsync(detailedMap);
                }
            }
        } catch (Exception e) {
            // Any exception leaves both the view and the document closed and shows the
            // not-available text.
            resetPDFSettings();
            LogWrapper.e(TAG, "open detailed map", e);
            emptyView.setText(R.string.detailed_map_na);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    public void buttonBarClose(View v) {
        // The listener runs from onDismiss once the dismiss goes through, so it is called here
        // only when no dismiss happens.
        if ((dialogListener != null) && !isAdded()) {
            // Once the fragment is added, the listener is called from onDismiss after the dismiss
            // completes, so calling it here as well would report the close twice.
            dialogListener.onCloseDialog();
        }
        if (isAdded()) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Each dismissal reports through this listener, whatever triggered it.
        if (dialogListener != null) {
            dialogListener.onCloseDialog();
        }
    }

    public final void downloadMapsAsync(final DbFDDetailedMap detailedMap) {
        // The reference check keeps the same map object from starting a second download while its
        // loader is already set up.
        if (isAdded() && (detailedMap != lastDownloadedMap)) {
            emptyView.setText(R.string.detailed_map_download);
            emptyView.setVisibility(View.VISIBLE);
            lastDownloadedMap = detailedMap;
            // Index taken when the download starts; the background step writes the map back at
            // this index.
            final int downloadPosition = detailedMaps.indexOf(detailedMap);
            // Reusing one loader id means a new download replaces any earlier loader registered
            // under that id in this fragment.
            LoaderManager.getInstance(this).restartLoader(15844, null, new LoaderManager.LoaderCallbacks<Void>() {
                @Override
                public Loader<Void> onCreateLoader(int id, Bundle args) {
                    return new AsyncTaskLoader<Void>(getActivity()) {
                        @Override
                        public void onStartLoading() {
                            super.onStartLoading();
                            // AsyncTaskLoader does not start work on its own, so forceLoad is
                            // needed to run loadInBackground.
                            forceLoad();
                        }

                        @Override
                        public Void loadInBackground() {
                            // Without a wizard nothing is downloaded, but onLoadFinished still
                            // runs and reopens the current page.
                            if (wizard != null) {
                                try {
                                    if (wizard.startDownload(getActivity(), MapsController.DownloadType.FDDM,
                                                    detailedMap.id).success) {
                                        detailedMap.isDownloaded = true;
                                    } else {
                                        detailedMap.isDownloaded = false;
                                    }
                                    // The outcome is stored whether the download succeeded or
                                    // failed.
                                    detailedMapDao.update(detailedMap);
                                    // Stored at the position of the map that started this
                                    // download, taken when the download started.
                                    detailedMaps.set(downloadPosition, detailedMap);
                                    // If checkMapDownloads returns an empty collection,
                                    // markDownloadForLater(false) is called.
                                    if (EVApplication.mInstance
                                                    .getDatabaseHelper().checkMapDownloads(getActivity()).isEmpty()) {
                                        EVApplication.mInstance.markDownloadForLater(false);
                                    }
                                } catch (Exception e) {
                                    LogWrapper.e(TAG, "downloadMapsAsync", e);
                                }
                            }
                            return null;
                        }
                    };
                }

                @Override
                public void onLoadFinished(Loader<Void> loader, Void data) {
                    if (isAdded()) {
                        try {
                            // The finished loader is destroyed so that the LoaderManager no longer
                            // holds it.
                            LoaderManager.getInstance(DetailedMapsDialogFragment.this).destroyLoader(15844);
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    }
                    emptyView.setVisibility(View.GONE);
                    // Reopens the page shown now, which may differ from the downloaded map if the
                    // user switched maps during the download.
                    openNewMap(currentMapPage);
                }

                @Override
                public void onLoaderReset(Loader<Void> loader) {
                }
            });
        }
    }

    public void setDismissListener(IOnCloseListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    public interface IOnCloseListener {
        void onCloseDialog();
    }

}
