/*
 * Shows the fire department plan PDF for the current alarm inside a tab and highlights the alarm's
 * grid cells on it. onCreate picks the plan from the alarm's building sector, or the default plan,
 * and loads the sector entries. onActivityCreated then opens the local PDF, or starts a background
 * download whose completion calls openFDPlan. A tap is turned into a 1-based column/row that looks
 * up detailed maps; when none exist, a Timer blinks red cells over the sector's positions.
 * mDocument, pdfView and m_stream are shared by every open path and are released together by
 * resetPDFSettings.
 */
package com.gardevo.eva.fragments.alarm_details;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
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
import com.gardevo.eva.database.model.maps.DbFDDetailedMap;
import com.gardevo.eva.database.model.maps.DbFireDepartmentPlan;
import com.gardevo.eva.database.model.maps.DbMapPosition;
import com.gardevo.eva.database.model.sectors.DbBuildingSector;
import com.gardevo.eva.database.model.sectors.DbSectorsMapEntry;
import com.gardevo.eva.utils.EVAPDFHttpStream;
import com.gardevo.eva.utils.EVAUtils;
import com.gardevo.eva.utils.LogWrapper;
import com.gardevo.eva.utils.PDFUtil;
import com.radaee.pdf.Document;
import com.radaee.reader.PDFLayoutView;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@EFragment(R.layout.fragment_fire_department_tab)
public class FireDepartmentTabFragment extends Fragment implements IAlarmDetails {
    public final String TAG = FireDepartmentTabFragment.class.getSimpleName();

    /**
     * Static handle to one live tab. onCreate replaces it only when it is empty or the previous
     * fragment is detached or removing, and onDestroyView clears it only when it still points to
     * this fragment.
     */
    public static FireDepartmentTabFragment Instance = null;

    /**
     * Timer period in milliseconds. Each tick flips the cells between red and transparent, so a
     * full on/off cycle takes two ticks.
     */
    public final long BLINKING_TIMER = 1000;
    /**
     * The running flag and the four previous* values let showBlinkingArea skip rebuilding the
     * overlay when it is already blinking with the same cell size and scroll offset.
     */
    public boolean blickingIsRunning = false;
    public float previousCellWidth = -1;
    public float previousCellHeight = -1;
    public float previousX = -1;
    public float previousY = -1;

    /**
     * Scratch values written for each position inside the overlay-building runnable; after a
     * rebuild they hold the last drawn cell.
     */
    public float cell_x_start;
    public float cell_y_start;
    public float cell_x_end;
    public float cell_y_end;

    @ViewById(R.id.alarm_details_fd_pdf_layout)
    public PDFLayoutView pdfView;

    @ViewById(R.id.alarm_details_fd_view_layout)
    public RelativeLayout blinkingWrapper;

    @ViewById(R.id.alarm_details_fd_online_layout)
    public RelativeLayout onlineMode;

    @ViewById(R.id.alarm_details_fd_empty_layout)
    public TextView emptyView;

    public IAlarmDetailsWizard wizard;
    public EVADatabaseHelper mHelper;
    public EVABaseDaoImpl fdpDao;
    public DbFireDepartmentPlan fdPlan;
    /**
     * Raw list that showBlinkingArea casts to List<DbSectorsMapEntry>.
     */
    public List sectorList; /* type = DbSectorsMapEntry */
    public EVABaseDaoImpl mPositionsDao;
    public EVABaseDaoImpl mDetailedMapDao;
    public DbBuildingSector dbBuildingSector;

    /**
     * When true, the next timer tick paints the cells red; every tick toggles it.
     */
    public boolean blinkingStateChange;
    public Timer timer;
    public DetailedMapsDialogFragment detailDialog;
    /**
     * Compared by reference in downloadMapsAsync, so the same plan object is downloaded at most
     * once while this field holds it.
     */
    public DbFireDepartmentPlan lastDownloadedFdp;

    /**
     * Created in onActivityCreated and reused for every open; m_stream is only created by the
     * online handler.
     */
    public Document mDocument;
    public EVAPDFHttpStream m_stream;

    public FireDepartmentTabFragment() {
        // Required empty public constructor
    }

    @Override
    public String getClassName() {
        return FireDepartmentTabFragment.class.getName();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity activity = getActivity();
        // wizard stays null if the host does not implement the interface. The wizard.getDbAlarm()
        // calls below then throw inside the try, and fdPlan and the DAOs stay null.
        if (activity instanceof IAlarmDetailsWizard) {
            wizard = (IAlarmDetailsWizard) activity;
        }

        mHelper = EVApplication.mInstance.getDatabaseHelper();

        // Adopts this fragment as Instance when there is none or the old one is going away; a
        // different live instance is kept and only a warning is logged.
        if (Instance == null || Instance.isDetached() || Instance.isRemoving()) {
            Instance = this;
            LogWrapper.d(TAG, "FireDepartmentTabFragment instance set");
        } else if (Instance != this) {
            LogWrapper.w(TAG, "FireDepartmentTabFragment instance already exists, not overwriting");
        }

        // All lookups share one try, so a failure part way leaves the later fields null. For
        // example, a null mPositionsDao makes onMapPositionClick fall into its catch.
        try {
            fdpDao = (EVABaseDaoImpl) mHelper.getDao(DbFireDepartmentPlan.class);

            // get sector of the alarm to determine possible fd plan id
            dbBuildingSector = SectorsController.getInstance(mHelper).loadBuildingSectorForAlarm(wizard.getDbAlarm());
            // A sector with a non-empty fdpID selects that plan by id. If no row has that id,
            // queryForFirst gives null and the default plan is not tried. Without a sector or id,
            // the row flagged is_default is used.
            if(dbBuildingSector != null && !TextUtils.isEmpty(dbBuildingSector.fdpID)){
                // if possible get fire department plan from id
                this.fdPlan = (DbFireDepartmentPlan) fdpDao.queryBuilder().where().eq("id", dbBuildingSector.fdpID).queryForFirst();
            } else {
                // load standard fire department plan if no id set
                this.fdPlan = (DbFireDepartmentPlan) fdpDao.queryBuilder().where().eq("is_default", true).queryForFirst();
            }
            sectorList = SectorsController.getInstance(mHelper).loadSectorsForAlarm(wizard.getDbAlarm());
            mPositionsDao = (EVABaseDaoImpl) mHelper.getDao(DbMapPosition.class);
            mDetailedMapDao = (EVABaseDaoImpl) mHelper.getDao(DbFDDetailedMap.class);
        } catch (Throwable e) {
            LogWrapper.e(TAG, "sql", e);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created here so that openFDPlan and downloadMapsAsync (whose completion calls
        // openFDPlan) always have a Document to open into.
        mDocument = new Document();

        // The "not available" text is the default state. It stays visible when there is no plan or
        // the plan is not marked existing.
        emptyView.setText(R.string.fire_department_plan_na);
        emptyView.setVisibility(View.VISIBLE);

        // A plan not yet on disk is downloaded first. The loader's onLoadFinished then calls
        // openFDPlan, so both branches end in the same open path.
        if (fdPlan != null && fdPlan.isExisting) {
            if (!fdPlan.isDownloaded) {
                downloadMapsAsync(fdPlan);
            } else {
                emptyView.setVisibility(View.GONE);
                openFDPlan();
            }
        }
    }

    /**
     * Open the downloaded fire department plan and shows it
     */
    public final void openFDPlan() {
        try {
            // The file is the maps folder plus the plan sub-path plus "<id>.pdf", and fdPlan.key
            // is passed to Open as its password.
            final String mapsFolder = EVAUtils.getMapsFolderPath() + getActivity().getString(R.string.storage_path_fdplan);
            hideBlinkingArea();
            emptyView.setVisibility(View.GONE);
            // Closes any earlier view, document and stream so the shared Document can be opened
            // again.
            resetPDFSettings();

            int ret = mDocument.Open(mapsFolder + fdPlan.id + ".pdf", fdPlan.key);

            // The log texts give the meaning of each return code. A damaged file (-3) falls
            // through into -10, and both mark the plan as not downloaded and save it, so the else
            // branch below can fetch it again.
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
                    // fall through
                case -10:
                    LogWrapper.e(TAG, "access denied or invalid file path");
                    // lets try again
                    fdPlan.isDownloaded = false;
                    fdpDao.update(fdPlan);
                    break;
                default:
                    LogWrapper.e(TAG, "unknown error");
                    break;
            }

            // Only a zero result hands the document to the PDF view and hides the online and empty
            // layouts.
            if (ret == 0) {
                onlineMode.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                PDFUtil.PDFOpen(pdfView, mDocument, getActivity());
                pdfView.setVisibility(View.VISIBLE);
            } else {
                resetPDFSettings();
                emptyView.setText(R.string.fire_department_plan_na);
                emptyView.setVisibility(View.VISIBLE);
                // A re-download starts only after -3/-10 cleared isDownloaded and a connection
                // exists. The reference check in downloadMapsAsync stops a loop: download, open
                // fails, download again with the same fdPlan object does nothing.
                if (!this.fdPlan.isDownloaded && EVApplication.mInstance.hasInternetConnection()) {
                    downloadMapsAsync(fdPlan);
                }
            }

        } catch (Exception e) {
            resetPDFSettings();
            LogWrapper.e(TAG, "open Fire Department Plan", e);
            emptyView.setText(R.string.fire_department_plan_na);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A cancelled Timer cannot be rescheduled, so showBlinkingArea always builds a new one.
     * Clearing the running flag forces the next showBlinkingArea to redraw instead of skipping.
     */
    public void hideBlinkingArea() {
        if (timer != null) {
            timer.cancel();
        }
        blickingIsRunning = false;
        Activity activity = getActivity();
        // The view change is posted only while the fragment is attached; runOnUiThread runs it at
        // once when already on the UI thread.
        if (activity != null && isAdded()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    blinkingWrapper.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        // Clears the static handle only if it still refers to this fragment, so a newer instance
        // is not unset.
        if (Instance == this) {
            Instance = null;
            LogWrapper.d(TAG, "FireDepartmentTabFragment instance cleared");
        }
        // Stops the blink ticks before the views they touch are torn down.
        if (timer != null) {
            timer.cancel();
        }
        resetPDFSettings();
        super.onDestroyView();
        dismissDialogs();
    }

    /**
     * Only a dialog that is currently shown is dismissed. Allowing state loss lets this run during
     * teardown, after state may already have been saved; errors are only logged.
     */
    private void dismissDialogs() {
        try {
            if (detailDialog != null && detailDialog.isVisible()) {
                detailDialog.dismissAllowingStateLoss();
            }
        } catch (Throwable e) {
            LogWrapper.e(TAG, "dismissDialogs", e);
        }
    }

    /**
     * Releases the view first, then the document, then any HTTP stream. Each step is skipped when
     * its object is null, so this can be called repeatedly from any path.
     */
    public final void resetPDFSettings() {
        if (pdfView != null) {
            pdfView.PDFClose();
        }
        if (mDocument != null) {
            mDocument.Close();
        }
        if (m_stream != null) {
            m_stream.close();
        }
    }

    /**
     * x and y are touch coordinates in the view. Blinking stops first; it restarts either when the
     * detailed-map dialog closes or when no map exists for the tapped cell.
     */
    public void onMapPositionClick(int x, int y) {
        hideBlinkingArea();
        final int[] matrix = getMatrix(x, y);
        try {
            // These two counts are only written to the log.
            long pos = mPositionsDao.queryBuilder().where().isNotNull("detailed_map_id").countOf();
            long mp = mDetailedMapDao.queryBuilder().countOf();
            LogWrapper.i("POS: " + pos, "MAPS: " + mp);
            // Finds the positions of this plan at the tapped 1-based column and row that link to a
            // detailed map.
            List<DbMapPosition> positions = mPositionsDao.queryBuilder().where()
                    .isNotNull("detailed_map_id")
                    .and().eq("fdp_id", fdPlan.id)
                    .and().eq("col", matrix[0])
                    .and().eq("row", matrix[1])
                    .query();
            if (positions != null && !positions.isEmpty()) {
                // Each position's detailed map is loaded by its id, then the maps are sorted by
                // name so the dialog lists them alphabetically.
                List<DbFDDetailedMap> detailedMaps = new ArrayList<>(positions.size());
                for (DbMapPosition position : positions) {
                    detailedMaps.add((DbFDDetailedMap) mDetailedMapDao.queryForSameId(position.detailedMap));
                }
                Collections.sort(detailedMaps, new Comparator<DbFDDetailedMap>() {
                    @Override
                    public int compare(DbFDDetailedMap o1, DbFDDetailedMap o2) {
                        return o1.name.compareTo(o2.name);
                    }
                });
                openDetailedMaps(detailedMaps);
            } else {
                // No detailed map at this cell, so the alarm highlight is resumed instead.
                showBlinkingArea();
            }
        } catch (Throwable e) {
            LogWrapper.e(TAG, "sql", e);
            showBlinkingArea();
        }
    }

    /**
     * Despite its name, the list holds DbFDDetailedMap rows. The dialog is kept in detailDialog so
     * dismissDialogs can close it, and closing it restarts the blinking.
     */
    public final void openDetailedMaps(List positions) {
        try {
            detailDialog = DetailedMapsDialogFragment_.builder().build();
            detailDialog.setData(positions, mDetailedMapDao);
            detailDialog.setDismissListener(new DetailedMapsDialogFragment.IOnCloseListener() {
                @Override
                public void onCloseDialog() {
                    showBlinkingArea();
                }
            });
            detailDialog.show(getChildFragmentManager(), "detailed_map_dialog");
        } catch (Throwable e) {
            LogWrapper.e(TAG, "showDialog", e);
        }
    }

    /**
     * Nothing is highlighted when onCreate found no building sector for the alarm.
     */
    public void showBlinkingArea() {
        if (dbBuildingSector == null) {
            return;
        }

        List<DbMapPosition> buildingPositions = null;
        try {
            // search for a sector
            if (sectorList != null && !sectorList.isEmpty()) {

                List<DbMapPosition> roomPositions = new ArrayList<>();
                List<DbMapPosition> alarmPositions = new ArrayList<>();

                // search for all positions in all sectors
                for (DbSectorsMapEntry ent : (List<DbSectorsMapEntry>) sectorList) {
                    if (ent.isRoomSector()) {
                        roomPositions.addAll(EVADatabaseHelper.extractLazyCollection(ent.roomSector.positions));
                    } else if (ent.isAlarmSector()) {
                        alarmPositions.addAll(EVADatabaseHelper.extractLazyCollection(ent.alarmSector.positions));
                    }
                }

                // room positions have priority over alarm
                if (!roomPositions.isEmpty()) {
                    buildingPositions = roomPositions;
                }
                if(buildingPositions != null) {
                    // no positions, try next
                    if(buildingPositions.isEmpty() &&  // room positions are empty
                            !alarmPositions.isEmpty()) { // alarm positions are NOT empty
                        buildingPositions = alarmPositions;
                    }
                } else {
                    // no positions, try next
                    buildingPositions = alarmPositions;
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // try to get zoom positions from sector search or if not available from complete building
            if (buildingPositions == null || buildingPositions.isEmpty()) {
                buildingPositions = EVADatabaseHelper.extractLazyCollection(dbBuildingSector.positions);
            }
        } catch (SQLiteException | NullPointerException e) {
            e.printStackTrace();
        }

        // With no cell to show, no overlay is built and no timer is started.
        if(buildingPositions == null || buildingPositions.isEmpty()){
            return;
        }

        try {
            // Cell size is the rendered PDF size divided by the plan's grid. For example, a width
            // of 1200 with 12 columns gives 100 per column.
            final float cellWidth = pdfView.PDFGetWidth() / fdPlan.cols;
            final float cellHeight = pdfView.PDFGetHeight() / fdPlan.rows;

            float x = pdfView.PDFGetX();
            float y = pdfView.PDFGetY();

            // skip if the cell size is unknown or the area is already blinking at the same place
            if (cellWidth == 0 || cellHeight == 0 ||
                    (blickingIsRunning && previousCellWidth == cellWidth
                            && previousCellHeight == cellHeight
                            && x == previousX
                            && y == previousY)) {
                return;
            }

            // Remembers this geometry so a repeated call at the same zoom and scroll is skipped.
            blickingIsRunning = true;
            previousCellWidth = cellWidth;
            previousCellHeight = cellHeight;
            previousX = x;
            previousY = y;

            Activity activity = getActivity();
            // The overlay is built only while the activity is alive and the fragment attached; the
            // timer below is still started.
            if (activity != null && !activity.isFinishing() && isAdded()) {
                final List<DbMapPosition> finalBuildingPositions = buildingPositions;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            blinkingWrapper.removeAllViews();
                            for (DbMapPosition position : finalBuildingPositions) {
                                float x = pdfView.PDFGetX();
                                float y = pdfView.PDFGetY();

                                // Columns and rows are 1-based, and the scroll offset is
                                // subtracted to get view coordinates. For example, col 3 with
                                // width 100 and x 50 gives start 150 and end 250.
                                cell_x_start = (position.col - 1) * cellWidth - x;
                                cell_x_end = cell_x_start + cellWidth;
                                cell_y_start = (position.row - 1) * cellHeight - y;
                                cell_y_end = cell_y_start + cellHeight;

                                RelativeLayout.LayoutParams cellParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                                /* helper calculating using string */
                                String helper = String.valueOf((cell_y_end - cell_y_start));
                                String helperRight = helper.split("\\.", 2)[0];
                                int rightHeight = Integer.parseInt(helperRight);

                                cellParams.height = rightHeight + (1);

                                String helper2 = String.valueOf((cell_x_end - cell_x_start));
                                String helperRight2 = helper2.split("\\.", 2)[0];
                                int rightWidth = Integer.parseInt(helperRight2);
                                cellParams.width = rightWidth + (1);

                                // Each cell view starts red, matching the first timer tick.
                                View child = new View(getActivity());
                                child.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.red_blink));

                                // Margins use the same truncation plus one pixel. For example, x
                                // start 150.4 gives a left margin of 151, and -20.5 gives -19.
                                String leftMargin = String.valueOf(cell_x_start);
                                String leftMarginLeft = leftMargin.split("\\.", 2)[0];
                                int rightMargin = Integer.parseInt(leftMarginLeft);

                                leftMargin = String.valueOf(cell_y_start);
                                leftMarginLeft = leftMargin.split("\\.", 2)[0];
                                int topMargin = Integer.parseInt(leftMarginLeft);
                                int topMarginFixed = topMargin + 1;

                                cellParams.setMargins(rightMargin + 1, topMarginFixed, 0, 0);

                                blinkingWrapper.addView(child, cellParams);
                            }
                        } catch (Exception e) {
                            LogWrapper.e(TAG, "Exception", e);
                            hideBlinkingArea();
                        }
                    }
                });
            }

            // Replaces any earlier timer so only one set of ticks drives the cells.
            if (timer != null) {
                timer.cancel();
            }

            // Starting at true with a zero delay means the first tick paints red at once, the tick
            // one second later paints transparent, and so on.
            blinkingStateChange = true;
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on a background thread, so the colour changes are posted to
                    // the UI thread. Ticks while detached do nothing but keep firing until the
                    // timer is cancelled.
                    Activity activity = getActivity();
                    if (activity != null && isAdded()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                try {
                                    blinkingWrapper.setVisibility(View.VISIBLE);
                                    for (int i = 0; i < blinkingWrapper.getChildCount(); i++) {
                                        View child = blinkingWrapper.getChildAt(i);
                                        if (child != null && getActivity() != null) {
                                            if (blinkingStateChange) {
                                                child.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.red_blink));
                                            } else {
                                                child.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));
                                            }
                                        }
                                    }
                                } catch (Throwable e) {
                                    LogWrapper.e(TAG, "blinking change", e);
                                    hideBlinkingArea();
                                }

                                // Toggled outside the try, so the phase still alternates after a
                                // failed tick.
                                blinkingStateChange = !blinkingStateChange;
                            }
                        });
                    }
                }
            }, 0, BLINKING_TIMER);
        } catch (Exception e) {
            LogWrapper.e(TAG, "blinking area", e);
            hideBlinkingArea();
        }
    }

    @Override
    public void updateAlarmDetails() {
        // nothing to do here
    }

    /*
     * Helper methods
     */
    public final int[] getMatrix(int x, int y) {
        int[] toReturn = new int[2];
        float cellWidth = pdfView.PDFGetWidth() / fdPlan.cols;
        float cellHeight = pdfView.PDFGetHeight() / fdPlan.rows;

        float modifiedX = (x + pdfView.PDFGetX()) / cellWidth;
        float modifiedY = (y + pdfView.PDFGetY()) / cellHeight;

        String helper = String.valueOf(modifiedX);
        String helperRight = helper.split("\\.", 2)[0];

        int rightX = Integer.parseInt(helperRight);

        helper = String.valueOf(modifiedY);
        helperRight = helper.split("\\.", 2)[0];

        int rightY = Integer.parseInt(helperRight);
        toReturn[0] = rightX + 1;
        toReturn[1] = rightY + 1;
        return toReturn;
    }

    /**
     * Runs only while attached. Without storage permission it reveals the online layout instead.
     * The reference guard keeps a failed open from starting the same download again.
     */
    public final void downloadMapsAsync(final DbFireDepartmentPlan fdp) {
        if (isAdded()) {
            if (!EVApplication.storageGranted()) {
                showOnlineAccess();
            } else if (fdp != lastDownloadedFdp) {
                emptyView.setText(R.string.download_process_start);
                emptyView.setVisibility(View.VISIBLE);
                lastDownloadedFdp = fdp;
                // restartLoader replaces any running loader with this id, so only one plan
                // download runs through this fragment at a time.
                LoaderManager.getInstance(this).restartLoader(5487441, null, new LoaderManager.LoaderCallbacks<Void>() {
                    @Override
                    public Loader<Void> onCreateLoader(int id, Bundle args) {
                        return new AsyncTaskLoader<Void>(getActivity()) {
                            @Override
                            public void onStartLoading() {
                                // AsyncTaskLoader does not load by itself when started, so
                                // forceLoad starts loadInBackground.
                                super.onStartLoading();
                                forceLoad();
                            }

                            @Override
                            public Void loadInBackground() {
                                // Runs on the loader's background thread. The download result is
                                // saved as isDownloaded, and when checkMapDownloads returns an
                                // empty list the application is told to clear its
                                // deferred-download mark.
                                fdp.isDownloaded = wizard.startDownload(getActivity(), MapsController.DownloadType.FDP, fdp.id).success;
                                try {
                                    fdpDao.update(fdp);
                                    if (EVApplication.mInstance.getDatabaseHelper().checkMapDownloads(getActivity()).isEmpty()) {
                                        EVApplication.mInstance.markDownloadForLater(false);
                                    }
                                } catch (Throwable e) {
                                    LogWrapper.e(TAG, "sql", e);
                                }
                                return null;
                            }
                        };
                    }

                    @Override
                    public void onLoadFinished(Loader<Void> loader, Void data) {
                        try {
                            // Destroying the loader keeps LoaderManager from delivering this
                            // result again later, which would re-run openFDPlan.
                            LoaderManager.getInstance(FireDepartmentTabFragment.this).destroyLoader(5487441);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        emptyView.setVisibility(View.GONE);
                        // Opens whether or not the download succeeded. On failure openFDPlan shows
                        // the empty text, and its retry is blocked by lastDownloadedFdp.
                        openFDPlan();
                    }

                    @Override
                    public void onLoaderReset(Loader<Void> loader) {
                        // nothing to do here
                    }
                });
            }
        }
    }

    @Click(R.id.alarm_details_permissions_text)
    public void permissions(View view) {
        // Opens this app's system settings page so storage permission can be granted there.
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Streams the plan PDF from the server with the active session id instead of reading a local
     * file.
     */
    @Click(R.id.alarm_details_online_text)
    public void online(View view) {
        int ret = 0;
        int retry_cnt = 0;
        try {
            hideBlinkingArea();
            resetPDFSettings();
            if (mDocument == null) {
                mDocument = new Document();
            }

            if(m_stream == null){
                m_stream = new EVAPDFHttpStream();
            }

            String url = EVApplication.mInstance.getConnection().getTasEndpoint() + "/files/fire_department_plans/" + fdPlan.id + "/file";
            // The loop always runs at least once, and only -3 is retried. Two -3 results end with
            // retry_cnt 2; any other code stops after the first attempt.
            ret = -3;
            do {
                m_stream.open(url, EVApplication.mInstance.getConnection().getActiveSession().id);
                ret = mDocument.OpenStream(m_stream, null);
                // A failed attempt closes both stream and document so the next attempt opens them
                // fresh.
                if (ret != 0) {
                    m_stream.close();
                    mDocument.Close();
                }
                LogWrapper.e("RET", "" + retry_cnt);
                retry_cnt++;

            } while (ret == -3 && retry_cnt < 2);

        } catch (Throwable e) {
            resetPDFSettings();
            LogWrapper.e(TAG, "open Fire Department Plan", e);
            try {
                emptyView.setText(R.string.fire_department_plan_na);
                emptyView.setVisibility(View.VISIBLE);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
        // Uses the same code mapping as openFDPlan, but no download is started from here.
        try {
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
                    // fall through
                case -10:
                    LogWrapper.e(TAG, "access denied or invalid file path");

                    // lets try again
                    fdPlan.isDownloaded = false;
                    try {
                        fdpDao.update(fdPlan);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                    break;
                default:
                    LogWrapper.e(TAG, "unknown error");
                    break;
            }

            // On success the streamed document is shown exactly like a local one; otherwise
            // resources are released and the empty text returns.
            if (ret == 0) {
                onlineMode.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);

                PDFUtil.PDFOpen(pdfView, mDocument, getActivity());
                pdfView.setVisibility(View.VISIBLE);
            } else {
                resetPDFSettings();

                emptyView.setText(R.string.fire_department_plan_na);
                emptyView.setVisibility(View.VISIBLE);
            }
        } catch (Throwable e) {
            LogWrapper.e(TAG, "error", e);
        }
    }

    /**
     * Only reveals the online layout; emptyView keeps its current text and visibility.
     */
    public final void showOnlineAccess() {
        onlineMode.setVisibility(View.VISIBLE);
    }
}
