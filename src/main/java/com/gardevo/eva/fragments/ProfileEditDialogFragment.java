/*
 * Dialog for editing a DbUser's profile fields and, where the current location has voice or SMS
 * modules, for choosing which of the entered numbers receives calls or SMS. Saving copies the
 * fields into the user on a background loader, sends them to the web service and, on success,
 * forces a sync and closes the dialog. onCreate builds deviceList, whose order defines the stored
 * type codes. onCreateDialog records the screen size, which onStart applies to the window. setData
 * and afterViews can arrive in either order, and tryToSetDataToUI fills the views only once both
 * the views and the user are present. mAlertDialog holds the confirmation or error alert shown
 * most recently.
 */
package com.gardevo.eva.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.database.model.DbUser;
import com.gardevo.eva.database.model.location.DbLocation;
import com.gardevo.eva.model.ModelConverter;
import com.gardevo.eva.network.webservices.WebServicesFactory;
import com.gardevo.eva.syncadapter.SyncAdapter;
import com.gardevo.eva.utils.EVAUtils;
import com.gardevo.eva.utils.LogWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ProfileEditDialogFragment
        extends DialogFragment {
    public EventBus mEventBus;

    public TextView title;
    public EditText firstnameEdit;
    public EditText lastnameEdit;
    public EditText positionEdit;
    public EditText departmentEdit;
    public EditText phoneEdit;
    public EditText cellEdit;
    public EditText informationEdit;
    public Spinner smsTypeEdit;
    public Spinner callTypeEdit;
    public ImageButton closeBtn;
    public ImageButton applyBtn;
    public Spinner titleSpinner;

    public LinearLayout callTypeContainer;

    public LinearLayout smsTypeContainer;

    /**
     * Filled from R.array.title_list in afterViews and null before that, which tryToSetDataToUI
     * checks.
     */
    public List titleList;

    public String TAG = ProfileEditDialogFragment.class.getSimpleName();

    public DbUser mUser;
    public DbLocation mLocation;

    /**
     * The two positions index into pickerList; the screen size comes from the display metrics in
     * onCreateDialog.
     */
    public int smsTypePosition, callTypePosition, screenWidth, screenHeight;
    /**
     * Backing list shared by both type adapters; updatePickerAdapters changes it in place and then
     * notifies, so the adapters must wrap this same instance.
     */
    public List pickerList = new ArrayList();
    /**
     * Fixed order: none, phone, mobile phone, both. The user's smsType and callType are indices
     * into it, so 2 means mobile phone.
     */
    public List deviceList;
    public ArrayAdapter smsTypeAdapter;
    public ArrayAdapter callTypeAdapter;
    /**
     * Set once afterViews runs; until then setData only stores the user.
     */
    public boolean afterViews;

    public AlertDialog mAlertDialog;

    @Override
    public void onStart() {
        super.onStart();
        try {
            // getDialog or getWindow can be null, and catching that lets the fragment still start;
            // the full pixel size makes the dialog cover the display.
            getDialog().getWindow().setLayout(screenWidth, screenHeight);
        }catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set here, before the dialog is created.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.CustomDialog);
        deviceList = new ArrayList(Arrays.asList(getString(R.string.profile_call_type_none),getString(R.string.login_guest_phone_hint),
                getString(R.string.profile_call_type_mobile_phone), getString(R.string.profile_call_type_both)));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog mDialog = super.onCreateDialog(savedInstanceState);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mEventBus = EVApplication.mInstance.getEventBus();
        DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        return mDialog;
    }

    public void closeBtn(View view) {
        showAbortDialog();
    }

    public void applyBtn(View view) {
        if (isAdded()) {
            updateUserData();
        }
    }


    public final void updateUserData() {
        final FragmentActivity mActivity = getActivity();

        // The loader needs a live activity as its context and the fragment's LoaderManager.
        if (mActivity == null || mActivity.isFinishing() || !isAdded())
            return;

        // restartLoader drops any earlier loader with id 1, so each press of apply starts a fresh
        // save instead of reusing a cached result.
        LoaderManager.getInstance(ProfileEditDialogFragment.this).restartLoader(1, null, new LoaderManager.LoaderCallbacks<Boolean>() {

            @Override
            public Loader onCreateLoader(int id, Bundle args) {
                Loader loader = new AsyncTaskLoader(mActivity) {
                    @Override
                    protected void onStartLoading() {
                        super.onStartLoading();
                        // An AsyncTaskLoader does not begin work on its own, so forceLoad starts
                        // loadInBackground.
                        forceLoad();
                    }

                    @Override
                    public Boolean loadInBackground() {
                        // Fields copied before a failure stay changed on mUser; any Throwable
                        // yields FALSE and then the error alert.
                        try {
                            mUser.title = (String) titleList.get(titleSpinner.getSelectedItemPosition());
                            mUser.firstName = firstnameEdit.getText().toString();
                            mUser.lastName = lastnameEdit.getText().toString();
                            mUser.position = positionEdit.getText().toString();
                            mUser.department = departmentEdit.getText().toString();
                            mUser.phone = EVAUtils.replacePhoneNumber(phoneEdit.getText().toString());
                            mUser.cell = EVAUtils.replacePhoneNumber(cellEdit.getText().toString());
                            mUser.additionalInformation = informationEdit.getText().toString();
                            // Stored types are indices into the full device list, not the filtered picker list
                            if (callTypeEdit.getSelectedItem() != null)
                                mUser.callType = deviceList.indexOf(callTypeEdit.getSelectedItem());
                            // A spinner without an adapter has no selected item, and then the
                            // stored type is kept.
                            if (smsTypeEdit.getSelectedItem() != null)
                                mUser.smsType = deviceList.indexOf(smsTypeEdit.getSelectedItem());
                            // Success means only that this call returned without throwing.
                            WebServicesFactory.getInstance().getWsTas().updateProfileData(mUser.id, ModelConverter.convertUserToNetUser(mUser));
                            return Boolean.TRUE;
                        } catch (Throwable exception) {
                            LogWrapper.e("ProfileEditDialog", "editProfile", exception);
                            return Boolean.FALSE;
                        }
                    }
                };
                return loader;
            }

            @Override
            public void onLoadFinished(Loader loader, Boolean success) {
                try {
                    // Destroying the finished loader keeps its result from being delivered again
                    // later.
                    LoaderManager.getInstance(ProfileEditDialogFragment.this).destroyLoader(1);
                } catch (Throwable exception) {
                    exception.printStackTrace();
                }

                if (success) {
                    SyncAdapter.forceSync(getContext(), null, TAG);
                    if (isAdded()) {
                        try {
                            // Allowing state loss lets the dismissal go through even if the result
                            // arrives after the activity saved its state.
                            dismissAllowingStateLoss();

                        } catch (Throwable exception) {
                            exception.printStackTrace();
                        }
                    }
                } else {
                    // The edit dialog stays open, so the user can try again.
                    showError();
                }
            }

            @Override
            public void onLoaderReset(Loader loader) {
            }
        });
    }

    private void showError() {
        try {

                // OK only closes the alert and clears the reference.
                mAlertDialog = new AlertDialog.Builder(getContext()).setMessage(R.string.error_server_unavailable).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mAlertDialog != null) {
                            mAlertDialog.dismiss();
                            mAlertDialog = null;
                        }
                    }
                }).show();


        } catch (Throwable exception) {
            LogWrapper.e("ProfileEditDialog", "showDialog", exception);
        }
    }

    private void showAbortDialog() {
        try {

                // Yes closes both the alert and this dialog, discarding the edits; No closes only
                // the alert and keeps them.
                mAlertDialog = new AlertDialog.Builder(getContext()).setMessage(R.string.abort_progress).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mAlertDialog != null) {
                            mAlertDialog.dismiss();
                            mAlertDialog = null;
                        }

                        if (isAdded()) {
                            try {
                                dismissAllowingStateLoss();

                            } catch (Throwable exception) {
                                exception.printStackTrace();
                            }
                        }
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mAlertDialog != null) {
                            mAlertDialog.dismiss();
                            mAlertDialog = null;
                        }
                    }
                }).show();


        } catch (Throwable exception) {
            LogWrapper.e("ProfileEditDialog", "showDialog", exception);
        }
    }

    /**
     * May run before the views exist; the user is then kept and shown later, when afterViews calls
     * tryToSetDataToUI.
     */
    public void setData(DbUser mUser) {
        this.mUser = mUser;
        try {
            tryToSetDataToUI();
        } catch (Throwable exception) {
            LogWrapper.e("LocationListDialogFragment", "tryToSetDataToUI", exception);
        }
    }

    private void tryToSetDataToUI() {
        // All three are needed: attached for getString, views bound, and a user to show.
        if (isAdded() && afterViews && mUser != null) {
            title.setText(getString(R.string.profile_title));
            // A title not in title_list leaves the spinner's selection unchanged.
            if (titleList != null && titleList.contains(mUser.title))
                titleSpinner.setSelection(titleList.indexOf(mUser.title));
            firstnameEdit.setText(mUser.firstName);
            lastnameEdit.setText(mUser.lastName);
            positionEdit.setText(mUser.position);
            departmentEdit.setText(mUser.department);
            phoneEdit.setText(mUser.phone);
            // Each change to the phone or cell number rebuilds the choices, so clearing the cell
            // at once removes mobile phone and both.
            phoneEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    updatePickerAdapters();
                }
            });
            cellEdit.setText(mUser.cell);
            cellEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    updatePickerAdapters();
                }
            });

            informationEdit.setText(mUser.additionalInformation);

            // The type spinners get adapters and become visible only when the location reports the
            // matching module; both adapters wrap pickerList.
            if (mLocation != null) {
                if (mLocation.hasVoiceModule) {
                    callTypeAdapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, pickerList);
                    callTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    callTypeEdit.setAdapter(callTypeAdapter);
                    callTypeContainer.setVisibility(View.VISIBLE);
                }

                if (mLocation.hasSMSModule) {
                    smsTypeAdapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, pickerList);
                    smsTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    smsTypeEdit.setAdapter(smsTypeAdapter);
                    smsTypeContainer.setVisibility(View.VISIBLE);
                }
            }

            // Runs after the numbers are set, so the first choices match them.
            updatePickerAdapters();
        }


    }

    /**
     * Rebuilds the choices from the numbers entered and reselects the stored type. mLocation may
     * be null, and the stored types must be valid deviceList indices (0–3). Example: phone
     * filled, cell empty gives [none, phone]. A stored callType of 3 ("both") is then not offered,
     * so position 0 is selected.
     */
    public final void updatePickerAdapters() {
        // Offer only the device types whose numbers are filled in
        pickerList.clear();
        pickerList.add(getString(R.string.profile_call_type_none));
        // The phone entry is added only for a non-empty phone number.
        if (!phoneEdit.getText().toString().isEmpty()) {
            pickerList.add(getString(R.string.login_guest_phone_hint));
        }
        if (!cellEdit.getText().toString().isEmpty()) {
            pickerList.add(getString(R.string.profile_call_type_mobile_phone));
        }
        // Both is offered only when both numbers are filled in.
        if (!phoneEdit.getText().toString().isEmpty() && !cellEdit.getText().toString().isEmpty()) {
            pickerList.add(getString(R.string.profile_call_type_both));
        }
        // tryToSetDataToUI creates the adapters under the same flags, so this check keeps them
        // from being null here.
        if (mLocation != null && mLocation.hasSMSModule) {
            smsTypeAdapter.notifyDataSetChanged();
            // The stored index maps to a label and the label to its place in the filtered list;
            // for example, smsType 2 (mobile) with the phone empty and the cell filled gives
            // [none, mobile] and position 1.
            if (pickerList.contains(deviceList.get(mUser.smsType))) {
                smsTypePosition = pickerList.indexOf(deviceList.get(mUser.smsType));
            } else {
                smsTypePosition = 0;
            }
            smsTypeEdit.setSelection(smsTypePosition);
        }
        if (mLocation != null && mLocation.hasVoiceModule) {
            callTypeAdapter.notifyDataSetChanged();
            if (pickerList.contains(deviceList.get(mUser.callType))) {
                callTypePosition = pickerList.indexOf(deviceList.get(mUser.callType));
            } else {
                callTypePosition = 0;
            }
            callTypeEdit.setSelection(callTypePosition);
        }
    }


    /**
     * Runs once the views are bound, and loads the current location first, because
     * tryToSetDataToUI and updatePickerAdapters read mLocation.
     */
    public void afterViews() {
        afterViews = true;
        if (isAdded()) {
            mLocation = EVApplication.mInstance.getLocation();
            applyBtn.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.check));
            applyBtn.setVisibility(View.VISIBLE);
            closeBtn.setVisibility(View.VISIBLE);
            titleList = Arrays.asList(getResources().getStringArray(R.array.title_list));
            ArrayAdapter titleAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, titleList);
            titleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            titleSpinner.setAdapter(titleAdapter);
            try {
                // If mUser is still null this throws, and the exception is only logged so the rest
                // of the setup still runs.
                titleSpinner.setSelection(titleAdapter.getPosition(mUser.title));
            } catch (Throwable e) {
                LogWrapper.e("ProfileEdit", "set Spinner", e);
            }
            try {
                // Does nothing until setData supplies a user, and setData then fills the views
                // itself.
                tryToSetDataToUI();
            } catch (Throwable exception) {
                LogWrapper.e("ProfileEdit", "tryToSetDataToUI", exception);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Closes a confirmation or error alert that is still showing, so it is not left on screen
        // after the fragment is destroyed.
        super.onDestroy();

        try {
            if (mAlertDialog != null && mAlertDialog.isShowing()) {
                mAlertDialog.dismiss();
                mAlertDialog = null;
            }
        } catch (Throwable exception) {
            LogWrapper.e("ProfileEditDialog", "dialogFragment.dismiss()", exception);
        }


    }
}
