/*
 * Shows one scanned visitor's details and keeps the menu title in sync over the application's
 * event bus. A ScanResponse event, handled only while the fragment is visible, restarts a loader
 * whose callbacks look the scanned ID up in the background. A visitor that is found and not
 * deleted is posted back as a VisitorResponse event, whose handler stores it in mVisitor and fills
 * the views through setVisitorData. initViews runs on every resume and shows either the stored
 * visitor or the empty state with the scan button. The fragment joins the bus in onCreate and
 * leaves it in onDestroy, where it also dismisses any dialog still open.
 */
package com.gardevo.eva.fragments.menu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.database.model.sectors.DbBuildingSector;
import com.gardevo.eva.events.Event;
import com.gardevo.eva.interfaces.IMenuParent;
import com.gardevo.eva.network.model.response.user.NetVisitor;
import com.gardevo.eva.ui.ButtonAbel;
import com.gardevo.eva.utils.EVAUtils;
import com.gardevo.eva.utils.LogWrapper;
import com.gardevo.eva.utils.MyProgressDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements the visitor management
 */
public class VisitorManagementFragment extends Fragment {

    public static final String TAG = VisitorManagementFragment.class.getSimpleName() ;
    public IMenuParent wizard;
    public int fragmentPosition;
    public EventBus mEventBus;
    public Dialog mDialog;
    public TextView visitorPlate;
    public TextView safetyBriefing;
    public TextView secrecyAgreement;
    public MyProgressDialog progressDialog;
    public ViewGroup visitorContainer;
    public TextView visitorBuilding;
    public TextView visitorContact;
    public ButtonAbel scan;
    public ButtonAbel checkInBtn;
    public ButtonAbel checkOutBtn;
    public TextView emptyView;
    public TextView visitorName;
    public TextView visitorCell;
    public TextView visitorPhone;
    public TextView visitorFrom;
    public TextView visitorTill;
    public TextView visitorCompany;
    public AlertDialog mAlertDialog;
    /**
     * The full pattern renders the start of a visit with its time; the short one renders dates
     * only, for the planned end, the briefing and the agreement. Both are passed to
     * EVAUtils.convertDate.
     */
    public SimpleDateFormat mDateFullFormatter = new SimpleDateFormat("dd.MM.yyyy, HH:mm", Locale.getDefault());
    public SimpleDateFormat mDateFormatter = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
    /**
     * Scan lookups start under this ID, and onLoadFinished destroys the loader with the same ID.
     */
    public final int LOADER_VISITOR_MANAGER_ID = 55;
    public NetVisitor mVisitor;
    /**
     * Becomes true only when a planned end time is shown underlined with a pen icon. Every other
     * branch of setVisitorData resets it to false.
     */
    public boolean tillClickable = false;
    public final int LOADER_ID_CHECKOUT = 125;
    public final int LOADER_ID_CHECKIN = 126;
    public final int LOADER_ID_TIME_CHANGE = 254;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Joining the bus in onCreate pairs with leaving it in onDestroy, so the subscribers below
        // get events for the whole lifetime, including while hidden. That is why each handler
        // checks isAdded or visibility itself.
        mEventBus = EVApplication.mInstance.getEventBus();
        mEventBus.register(this);
        try {
            // Sends the title, the key "VisitorManagement" and fragmentPosition to the menu host.
            // The GetMenuData handler sends the same data again on request.
            mEventBus.post(new Event.UpdateMenuData(getString(R.string.visitor_management_title), "VisitorManagement", fragmentPosition));
        } catch (Throwable e) {
            LogWrapper.e("Imprint", "Imprint", e);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // If the host activity does not implement IMenuParent, the cast throws; the error is
            // logged and wizard stays null.
            wizard = (IMenuParent) getActivity();
        } catch (Throwable e) {
            LogWrapper.e(TAG, "IMenuParent", e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A progress dialog left open before the pause is hidden before the views are rebuilt.
        if (progressDialog != null) {
            progressDialog.hide();
        }
        initViews();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Event.GetMenuData event) {
        // isAdded guards getString, which needs an attached context.
        if (isAdded()) {
            try {
                mEventBus.post(new Event.UpdateMenuData(getString(R.string.visitor_management_title), "VisitorManagement", fragmentPosition));
            } catch (Throwable e) {
                LogWrapper.e("Imprint", "Imprint", e);
            }
        }
    }

    /**
     * Each instance serves one lookup and is bound to the scanned chip ID. A new instance is made
     * for every scan, so each load uses its own ID.
     */
    public class VisitorLoaderCallbacks implements LoaderManager.LoaderCallbacks {
        public String chipID;

        public VisitorLoaderCallbacks (String chipID) {
            this.chipID = chipID;
        }

        @Override
        public Loader onCreateLoader(int id, Bundle args) {

            return new AsyncTaskLoader(getActivity()) {
                @Override
                public void onStartLoading() {
                    super.onStartLoading();
                    // AsyncTaskLoader does not start loading by itself on start, so forceLoad is
                    // needed here; without it no lookup would run.
                    forceLoad();
                }

                @Override
                public Object loadInBackground() {

                    // Runs off the main thread. The ID is trimmed before the lookup, and the
                    // result is returned as Object and cast in onLoadFinished.
                    return BarcodeQRScanDialogFragment.getVisitorByScanID(chipID.trim());
                }
            };
        }

        @Override
        public void onLoadFinished(Loader loader, Object data) {
            // The fragment may have been detached while the lookup ran; without an activity,
            // getString and the toast would fail.
            if (getActivity() == null)
                return;
            // The not-found message is formatted with the untrimmed chip ID as it arrived in the
            // event.
            final String status = getString(R.string.nfc_chip_not_found, this.chipID);
            final NetVisitor visitor = (NetVisitor) data;
            // A missing visitor and one flagged as deleted are treated the same way: both only
            // show the not-found toast.
            if (visitor == null || visitor.deleted) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(), status, Toast.LENGTH_LONG).show();
                    }
                });
            } else {
                // The result goes back through the bus rather than to the views, so the
                // VisitorResponse handler is the one place that stores and shows a visitor.
                mEventBus.post(new Event.VisitorResponse(visitor));
            }
            try {
                // Destroying the loader after delivery keeps a finished result from being
                // delivered again. A failure here is only printed.
                LoaderManager.getInstance(VisitorManagementFragment.this).destroyLoader(LOADER_VISITOR_MANAGER_ID);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        @Override
        public void onLoaderReset(Loader loader) {

        }
    }

    @Override
    public void onDestroy() {
        // Leaves the bus first so no event reaches a destroyed fragment. Each dialog is then
        // dismissed in its own try block, so one failed dismissal does not skip the others.
        super.onDestroy();
        if (mEventBus != null) {
            mEventBus.unregister(this);
        }
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Throwable t) {
            LogWrapper.e(TAG, "dismiss", t);
        }
        try {
            if (mAlertDialog != null && mAlertDialog.isShowing()) {
                mAlertDialog.dismiss();
                mAlertDialog = null;
            }
        } catch (Throwable t) {
            LogWrapper.e(TAG, "dismiss", t);
        }
        try {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
                mDialog = null;
            }
        } catch (Throwable t) {
            LogWrapper.e(TAG, "dismiss", t);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Event.ScanResponse response) {
        // Only the fragment the user currently sees reacts to a scan. restartLoader drops any
        // lookup still running for an earlier scan.
        if (isAdded() && isVisible() && getUserVisibleHint()) {
            LoaderManager.getInstance(VisitorManagementFragment.this).restartLoader(LOADER_VISITOR_MANAGER_ID,
                    null,
                    new VisitorLoaderCallbacks(response.id));
        }
    }

    public void initViews() {
        // With a stored visitor, setVisitorData redraws it and switches the containers itself.
        // Without one, only the empty view and the scan button show.
        if (mVisitor != null) {
            scan.setVisibility(View.GONE);
            setVisitorData(mVisitor);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            scan.setVisibility(View.VISIBLE);
            visitorContainer.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final Event.VisitorResponse event) {
        if (isAdded()) {
            try {
                // If getActivity() is null or the update throws, the error is logged and the
                // visitor may not be stored.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mVisitor = event.visitor;
                        setVisitorData(event.visitor);
                    }
                });
            } catch (Throwable t) {
                LogWrapper.e(TAG, "setVisitorData", t);
            }
        }
    }

    /**
     * Stores the visitor and fills every view from it. Each optional text field falls back to
     * not_available when it is null or empty.
     */
    public final void setVisitorData(NetVisitor visitor) {
        mVisitor = visitor;
        // Title, first name and last name are joined by single spaces, and missing parts become
        // empty strings. For example, a visitor with only the first name "Ann" yields " Ann ",
        // with a blank on each side.
        final String name = String.format("%s %s %s", (TextUtils.isEmpty(mVisitor.title) ? "" : mVisitor.title),
                (mVisitor.firstName == null ? "" : mVisitor.firstName), (mVisitor.lastName == null ? "" : mVisitor.lastName));
        visitorName.setText(name);
        visitorCompany.setText(visitor.company);
        if (!TextUtils.isEmpty(visitor.phone)) {
            visitorPhone.setText(visitor.phone);
        } else {
            visitorPhone.setText(getString(R.string.not_available));
        }
        if (!TextUtils.isEmpty(visitor.cell)) {
            visitorCell.setText(visitor.cell);
        } else {
            visitorCell.setText(getString(R.string.not_available));
        }
        if (!TextUtils.isEmpty(visitor.numberPlate)) {
            visitorPlate.setText(visitor.numberPlate);
        } else {
            visitorPlate.setText(getString(R.string.not_available));
        }
        if (!TextUtils.isEmpty(visitor.companyContact)) {
            visitorContact.setText(visitor.companyContact);
        } else {
            visitorContact.setText(getString(R.string.not_available));
        }

        // The building name is read from the local database by sector ID. No match and a query
        // error both show not_available.
        if (!TextUtils.isEmpty(visitor.visitBuildingSectorID)) {
            try {
                DbBuildingSector building = (DbBuildingSector) EVApplication.mInstance.getDatabaseHelper().
                        getDao(DbBuildingSector.class).queryBuilder().where().eq("id", visitor.visitBuildingSectorID).queryForFirst();

                if (building != null)
                    visitorBuilding.setText(building.name);
                else
                    visitorBuilding.setText(getString(R.string.not_available));
            } catch (Throwable t) {
                LogWrapper.e(TAG, "getBuilding", t);
                visitorBuilding.setText(getString(R.string.not_available));
            }
        } else {
            visitorBuilding.setText(getString(R.string.not_available));
        }
        // The colour is reset to dark blue first, so red from an earlier overdue visitor does not
        // carry over.
        visitorTill.setTextColor(ContextCompat.getColor(getContext(), R.color.dark_blue));
        if (visitor.checkedIn) {
            checkInBtn.setVisibility(View.GONE);
            checkOutBtn.setVisibility(View.VISIBLE);
            if (visitor.startTime != null) {
                visitorFrom.setText(EVAUtils.convertDate(getActivity(), mDateFullFormatter, visitor.startTime));
            } else {
                visitorFrom.setText(getString(R.string.not_available));
            }
            if (visitor.planedEndTime != null && visitor.startTime != null) {
                // Hours and minutes are zero-padded by hand, e.g. hh 9 and mm 5 give "09:05".
                String hours = visitor.planedEndTime.hh < 10 ? "0" + visitor.planedEndTime.hh : "" + visitor.planedEndTime.hh;
                String mins = visitor.planedEndTime.mm < 10 ? "0" + visitor.planedEndTime.mm : "" + visitor.planedEndTime.mm;
                String time = hours + ":" + mins;
                // The end date starts as a copy of the start time. When nextDay is set,
                // 1000*60*60*24 = 86,400,000 ms (one day) is added.
                Date endDate = new Date(visitor.startTime.getTime());
                if (visitor.planedEndTime.nextDay) {
                    endDate = new Date(endDate.getTime() + (1000 * 60 * 60 * 24));
                }
                // The shown text is the end date plus the padded time, underlined and marked with
                // a pen icon.
                SpannableString formatterdTime = new SpannableString(EVAUtils.convertDate(getActivity(), mDateFormatter, endDate) + ", " + time);

                formatterdTime.setSpan(new UnderlineSpan(), 0, formatterdTime.length(), 0);
                tillClickable = true;
                visitorTill.setText(formatterdTime);
                visitorTill.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_pen, 0, 0, 0);

                // The time of day is set only after the text is built, so the comparison uses the
                // planned end. For example, a start at 22:00 with an end of 01:30 and nextDay set
                // compares against 01:30 on the following day.
                endDate.setHours(visitor.planedEndTime.hh);
                endDate.setMinutes(visitor.planedEndTime.mm);

                // A planned end that is already past turns the text red.
                if (endDate.getTime() < EVAUtils.getCurrentTime()) {
                    visitorTill.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
                }
            } else {
                tillClickable = false;
                visitorTill.setText(getString(R.string.not_available));
                visitorTill.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        } else {
            // A visitor who is not checked in has no start or planned end, so both read
            // not_available and the end is not editable.
            tillClickable = false;
            visitorFrom.setText(getString(R.string.not_available));
            visitorTill.setText(getString(R.string.not_available));
            visitorTill.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            checkOutBtn.setVisibility(View.GONE);
            // Check-in is offered only to permanent visitors. For everyone else the button is
            // hidden.
            if (visitor.isPermanentVisitor()) {
                checkInBtn.setVisibility(View.VISIBLE);
            } else {
                checkInBtn.setVisibility(View.GONE);
            }
        }

        // The briefing and agreement fields show only the date.
        if (visitor.briefingAt != null) {
            safetyBriefing.setText(EVAUtils.convertDate(getActivity(), mDateFormatter, visitor.briefingAt));
        } else {
            safetyBriefing.setText(getString(R.string.not_available));
        }

        if (visitor.ndaAt != null) {
            secrecyAgreement.setText(EVAUtils.convertDate(getActivity(), mDateFormatter, visitor.ndaAt));
        } else {
            secrecyAgreement.setText(getString(R.string.not_available));
        }

        // Switches from the empty state to the details view; initViews relies on this for the
        // stored-visitor case.
        emptyView.setVisibility(View.GONE);
        scan.setVisibility(View.GONE);
        visitorContainer.setVisibility(View.VISIBLE);
    }
}
