/*
 * Runs a guest sign-up screen: it checks the namespace, email, first name, last name, phone and
 * terms box, then asks the CAS service for server hosts for the namespace and sends the
 * registration to the resulting session service. Control runs loginLoginGuestButton →
 * doRegistration → CasLoginCallback → GuestLoginCallbackImplementation. The outcome swaps
 * registerLayout for registerDoneLayout. mCredentials and lastResultGl carry data between these
 * steps, so a failed attempt can be retried, and a connect failure or 502 can be retried once
 * after saving the endpoint again. progressDialog, mAlertDialog and isActive are shared by the UI
 * thread, the worker threads and the callbacks. All view fields must be assigned before
 * onActivityCreated.
 */
package com.gardevo.eva.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.activities.TermsActivity_;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.controllers.ServerErrorMessage;
import com.gardevo.eva.network.model.request.NetGuestRegisterCredentials;
import com.gardevo.eva.network.model.response.NetServerHosts;
import com.gardevo.eva.network.webservices.ServerSettings;
import com.gardevo.eva.network.webservices.WebServicesFactory;
import com.gardevo.eva.utils.EVAUtils;
import com.gardevo.eva.utils.FocusUtils;
import com.gardevo.eva.utils.LogWrapper;
import com.gardevo.eva.utils.MyProgressDialog;
import com.gardevo.eva.widgets.ClearButtonAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedInput;

/**
 * isActive is true only between onResume and onPause; the callbacks check it before dismissing the
 * progress dialog.
 */
public class LoginGuestFragment extends Fragment {
    public static final String TAG = LoginGuestFragment.class.getSimpleName();
    public EventBus mEventBus;

    // UI references
    public EditText loginEmailInput;
    public EditText loginCodeInput;
    public EditText loginFirstnameInput;
    public EditText loginLastnameInput;
    public EditText loginPhoneInput;

    public View clearEmail;
    public View clearCode;
    public View clearFirstname;
    public View clearLastname;
    public View clearPhone;

    public ViewGroup registerLayout;
    public ViewGroup registerDoneLayout;

    public ImageView registerDoneStatusIcon;
    public TextView registerTitle;
    public TextView registerSubTitle;

    public Button registerTryAgain;

    public Button backToRegistration;

    public CheckBox termsAgree;

    public TextView termsMsg;

    public TextView appVersion;

    public TextView buildFlavor;

    /**
     * Set by a successful CAS lookup and cleared by the first connect/502 fallback, so each CAS
     * lookup gives at most one fallback retry.
     */
    public ServerSettings lastResultGl;                            // needed for serverList selection
    /**
     * Written in doRegistration before the CAS request starts, then read by the registration
     * threads and by the try-again button, which passes it back into doRegistration.
     */
    public NetGuestRegisterCredentials mCredentials;        // needed to redo the registration when it fails after CAS returned a valid url

    public boolean isActive;
    public AlertDialog mAlertDialog;
    public MyProgressDialog progressDialog;

    /**
     * Backed by the private "login.settings" store. temp_namespace and temp_email prefill the form
     * and are written back only when a successful registration is confirmed with OK; firstname,
     * lastname and phone are only read here.
     */
    public SharedPreferences prefs;

    public LoginGuestFragment() {
        // The event bus comes from the application singleton, so EVApplication.mInstance must
        // already exist when the fragment is constructed.
        mEventBus = EVApplication.mInstance.getEventBus();
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before initLoginViews, which reads the prefill values from prefs; onCreate
        // precedes onActivityCreated in the fragment lifecycle.
        prefs = getActivity().getSharedPreferences("login.settings", Context.MODE_PRIVATE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoginViews dereferences every view field, so all of them must be bound by this point
        // or it throws a NullPointerException.
        initLoginViews();
    }

    private void initLoginViews() {
        // Converts 10 dp to pixels for the left padding only; for example, a density of 2.0 gives
        // 20 px, and the other three paddings keep their current values.
        int padding_in_dp = (int) (10 * getResources().getDisplayMetrics().density);
        termsAgree.setPadding(padding_in_dp, termsAgree.getPaddingTop(), termsAgree.getPaddingRight(), termsAgree.getPaddingBottom());

        //Interactive Text
        SpannableString ss = new SpannableString(getString(R.string.terms_agree));
        // Tapping the link opens the terms screen for the namespace typed so far; with an empty or
        // blank namespace an error dialog asks for the namespace first.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                String namespace = getNamespace();
                if (!TextUtils.isEmpty(namespace)) {
                    TermsActivity_.intent(getActivity())
                            .namespace(namespace)
                            .start();
                } else {
                    showErrorDialog(getString(R.string.set_namespace_first));
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Keeps the link's default colour but drops the underline.
                ds.setUnderlineText(false);
            }
        };

        // Lowercasing with the English locale makes the "de" comparison independent of the
        // device's default locale rules.
        String languageCode = getResources().getConfiguration().locale.getLanguage().toLowerCase(Locale.ENGLISH);
        // The clickable range depends on the language: German text gets characters 0 up to 37 (end
        // exclusive), and every other language gets index 9 to the end of the string.
        if (languageCode.equals("de")) {
            ss.setSpan(clickableSpan, 0, 37, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            ss.setSpan(clickableSpan, 9, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        termsMsg.setText(ss);
        // The LinkMovementMethod is required for the ClickableSpan to receive taps, and the
        // transparent highlight hides the pressed-state colour.
        termsMsg.setMovementMethod(LinkMovementMethod.getInstance());
        termsMsg.setHighlightColor(Color.TRANSPARENT);

        appVersion.setText(getString(R.string.version_string, "2.1.23 (#250, API 2.1.8)"));

        buildFlavor.setText("production, ");

        // Each call pairs one input with its clear view and passes the event bus plus two label
        // strings; the five calls differ only in the field and its label.
        ClearButtonAdapter.setup(loginCodeInput, clearCode, mEventBus, "Register_Guest", "Clear Namespace input");
        ClearButtonAdapter.setup(loginEmailInput, clearEmail, mEventBus, "Register_Guest", "Clear Email input");
        ClearButtonAdapter.setup(loginFirstnameInput, clearFirstname, mEventBus, "Register_Guest", "Clear Firstname input");
        ClearButtonAdapter.setup(loginLastnameInput, clearLastname, mEventBus, "Register_Guest", "Clear Lastname input");
        ClearButtonAdapter.setup(loginPhoneInput, clearPhone, mEventBus, "Register_Guest", "Clear Phone input");

        // read data from prefs
        loginCodeInput.setText(prefs.getString("temp_namespace", ""));
        loginEmailInput.setText(prefs.getString("temp_email", ""));
        loginFirstnameInput.setText(prefs.getString("firstname", ""));
        loginLastnameInput.setText(prefs.getString("lastname", ""));
        loginPhoneInput.setText(prefs.getString("phone", ""));

        // set focus
        FocusUtils.safeRequestFocus(loginCodeInput);
        // Focus goes to the namespace field, but the soft keyboard stays hidden until the user
        // taps.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Disable below fields if Code is empty
        loginCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkNamespaceEntry();
            }
        });
        // The initial call lets a namespace restored from prefs enable the fields without waiting
        // for an edit.
        checkNamespaceEntry();
    }

    /**
     * TextUtils.isEmpty does not trim, so a namespace of only spaces enables the other fields,
     * while loginLoginGuestButton trims it and reports it as missing.
     */
    private void checkNamespaceEntry() {
        if (TextUtils.isEmpty(loginCodeInput.getText())) {
            disableEnableInputFields(false);
        } else {
            disableEnableInputFields(true);
        }
    }

    private void disableEnableInputFields(boolean enable) {
        loginEmailInput.setEnabled(enable);
        loginFirstnameInput.setEnabled(enable);
        loginLastnameInput.setEnabled(enable);
        loginPhoneInput.setEnabled(enable);
    }

    private String getNamespace() {
        return loginCodeInput.getText().toString().trim();
    }

    @Override
    public void onResume() {
        super.onResume();
        isActive = true;
        if (progressDialog != null) {
            // hide() leaves progressDialog non-null but not showing, so the next doRegistration
            // builds a fresh dialog instead of returning early.
            progressDialog.hide();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isActive = false;
    }

    /**
     * Checks run in a fixed order: namespace, email present, email format, first name, last name,
     * phone, terms box. Only the first failure is reported, and registration starts only when all
     * of them pass. The email is lowercased with the English locale, and the phone is checked
     * after EVAUtils.replacePhoneNumber has transformed it.
     */
    public void loginLoginGuestButton(View v) {
        String email = loginEmailInput.getText().toString().trim().toLowerCase(Locale.ENGLISH);
        String namespace = loginCodeInput.getText().toString().trim();
        String firstname = loginFirstnameInput.getText().toString().trim();
        String lastname = loginLastnameInput.getText().toString().trim();
        String phone = EVAUtils.replacePhoneNumber(loginPhoneInput.getText().toString().trim());

        if (namespace.isEmpty()) {
            loginCodeInput.setError(getString(R.string.login_hint_required_field));
        } else {
            if (email.isEmpty()) {
                loginEmailInput.setError(getString(R.string.login_hint_required_field));
            } else {
                if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    loginEmailInput.setError(getString(R.string.login_hint_email_not_vaild));
                } else {
                    if (firstname.isEmpty()) {
                        loginFirstnameInput.setError(getString(R.string.login_hint_required_field));
                    } else {
                        if (lastname.isEmpty()) {
                            loginLastnameInput.setError(getString(R.string.login_hint_required_field));
                        } else {
                            if (phone.isEmpty()) {
                                loginPhoneInput.setError(getString(R.string.login_hint_required_field));
                            } else {
                                if (!termsAgree.isChecked()) {
                                    showErrorDialog(getString(R.string.terms_agree_hint));
                                } else doRegistration(new NetGuestRegisterCredentials(namespace, email, firstname, lastname, phone));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A showing progress dialog serves as the in-flight flag: a second tap during a request
     * returns here without sending anything. If creating the dialog throws, the error is logged
     * and the request still goes ahead.
     */
    public final void doRegistration(final NetGuestRegisterCredentials credentials) {
        if (progressDialog == null || !progressDialog.isShowing()) {
            try{
                progressDialog = new MyProgressDialog(getContext()).getDialog();
                progressDialog.show();
            } catch (Throwable t){
                LogWrapper.e(TAG, "showDialog", t);
            }
        } else {
            return;
        }

        //we have to save this instance for the case, if some error occurs after CAS, so we can (re-)do the registration
        mCredentials = credentials;
        new Thread(new Runnable() {
            public void run() {
                try {
                    // The CAS lookup uses only the namespace; CasLoginCallback continues the chain
                    // from its result.
                    WebServicesFactory.getInstance().getWsCas().getServerUrl(credentials.namespace, new CasLoginCallback());
                } catch (Throwable t) {
                    LogWrapper.e(TAG, "doRegistration", t);
                }
            }
        }).start();
    }

    /**
     * Does nothing when the fragment is detached. A null message becomes the general server error.
     * With no internet, every message is replaced by the no-connection text; otherwise any text
     * containing "Unable to resolve host" is replaced by the general server error.
     */
    private void showErrorDialog(String message) {
        FragmentActivity activity = getActivity();
        if (!isAdded() || activity == null) {
            return;
        }

        message = message != null ? message : getString(R.string.error_general_server);

        if (!EVApplication.mInstance.hasInternet) {
            message = getString(R.string.guest_registration_not_successful_no_connection);
        } else {
            if (message.contains("Unable to resolve host")) {
                message = getString(R.string.error_general_server);
            }
        }

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // mAlertDialog holds the latest dialog. The OK handler dismisses and nulls it, so
            // onDestroy does not act on a closed dialog.
            mAlertDialog = builder.setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (mAlertDialog != null) {
                                mAlertDialog.dismiss();
                                mAlertDialog = null;
                            }
                        }
                    })
                    .show();
        } catch (Throwable t){
            LogWrapper.e(TAG, "showDialog", t);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Each dialog is dismissed in its own try block, so a failure with the alert still lets
        // the progress dialog be dismissed.
        try{
            if(mAlertDialog != null && mAlertDialog.isShowing()) {
                mAlertDialog.dismiss();
                mAlertDialog = null;
            }
        }catch (Throwable t){
            LogWrapper.e(TAG, "dismiss", t);
        }

        try{
            if(progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
                progressDialog = null;
            }
        }catch (Throwable t){
            LogWrapper.e(TAG, "dismiss", t);
        }
    }

    private void hideKeyboard() {
        if (getActivity() == null || !isAdded()) {
            return;
        }
        // The token of the focused view identifies the window; with no focused view there is no
        // keyboard to hide, so nothing happens.
        View view = getActivity().getCurrentFocus();
        // only if some view has focus
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 2);
        }
    }

    /**
     * Only swaps the two layouts back; the input fields keep whatever they held.
     */
    public void backToRegistration(View view) {
        registerDoneLayout.setVisibility(View.GONE);
        registerLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Offers OK, which just closes the dialog, or Update, which opens the app's store page through
     * the market: scheme. If no activity handles that scheme, it falls back to the https Google
     * Play page, and a failure there is only printed.
     */
    private void showAppUpdateDialog() {
        final Activity activity = getActivity();
        if (!isAdded() || activity == null) {
            return;
        }

        String message = getString(R.string.error_tas_app_update);
        try{
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            mAlertDialog = builder.setMessage(message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    if(mAlertDialog != null) {
                                        mAlertDialog.dismiss();
                                        mAlertDialog = null;
                                    }
                                }
                            }
                    ).setNegativeButton(R.string.update, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if(mAlertDialog != null) {
                                mAlertDialog.dismiss();
                                mAlertDialog = null;
                            }
                            String applicationPackageName = activity.getPackageName();
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + applicationPackageName)));
                            } catch (ActivityNotFoundException anfe) {
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + applicationPackageName)));
                                }catch (Throwable ignore){
                                    ignore.printStackTrace();
                                }
                            }
                        }
                    }).show();
        }catch (Throwable t){
            LogWrapper.e(TAG, "showDialog", t);
        }
    }

    /**
     * Reads the whole body line by line and appends the platform line separator after every line,
     * the last one included; it returns null on an IOException.
     */
    public final String convertResponse(TypedInput body) {
        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();

        try {
            reader = new BufferedReader(new InputStreamReader(body.in()));
            String line;

            String LINE_SEPARATOR = System.getProperty("line.separator");
            while ((line = reader.readLine()) != null) {
                sb.append(line).append(LINE_SEPARATOR);
            }
            return sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public final class GuestLoginCallbackImplementation implements Callback<JsonObject> {

        private GuestLoginCallbackImplementation() {
        }

        @Override
        public void success(JsonObject jsonObject, Response response) {
            // The progress dialog is dismissed only while the fragment is resumed; otherwise
            // onResume hides it later.
            if(progressDialog != null && progressDialog.isShowing() && isActive) {
                progressDialog.dismiss();
            }

            // Runs before the isAdded check, so the server setup is cleaned even when the fragment
            // has already been detached.
            EVApplication.mInstance.getConnection().cleanServerSetup();
            if (!isAdded()) {
                return;
            }
            // Success view: the status icon is shown, the title is hidden, and the back button is
            // removed, leaving OK as the only way on.
            registerLayout.setVisibility(View.GONE);
            registerDoneLayout.setVisibility(View.VISIBLE);
            if (isAdded()) {
                registerDoneStatusIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.registration_success));
            }
            registerTitle.setVisibility(View.GONE);
            registerSubTitle.setText(getString(R.string.guest_registration_successful_subtitle));
            registerTryAgain.setText(getString(R.string.ok));
            backToRegistration.setVisibility(View.GONE);
            registerTryAgain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // save data to prefs
                    prefs.edit()
                            .putString("temp_namespace", loginCodeInput.getText().toString().trim())
                            .putString("temp_email", loginEmailInput.getText().toString().trim().toLowerCase(Locale.ENGLISH))
                            .apply();
                    getActivity().onBackPressed();
                }
            });
        }

        @Override
        public void failure(RetrofitError error) {
            // Only errors that carry a message can trigger the fallback.
            if (error != null && error.getMessage() != null) {
                // The fallback needs an error message containing "Failed to connect to", or an
                // HTTP 502, plus a pending lastResultGl. It saves that endpoint with the true
                // flag, clears lastResultGl, and resends mCredentials while the progress dialog
                // stays open. A second such failure finds lastResultGl null and falls through to
                // the error view.
                if (error.getMessage().contains("Failed to connect to") || (error.getResponse() != null && error.getResponse().getStatus() == 502)) {
                    if (lastResultGl != null) {
                        EVApplication.mInstance.saveTasEndpoint(lastResultGl, true);
                        lastResultGl = null;
                        //in this case we do not have to reset the progress dialog, because we do the registration again, just on other network
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    WebServicesFactory.getInstance().getWsTasSession().doGuestRegistrationAsync(mCredentials, new GuestLoginCallbackImplementation());
                                } catch (Throwable t) {
                                    LogWrapper.e(TAG, "doRegistration", t);
                                }
                            }
                        }).start();
                        return;
                    }
                }
            }
            if(progressDialog != null && progressDialog.isShowing() && isActive) {
                progressDialog.dismiss();
            }

            // Runs for every failure that does not take the fallback, before the detach check,
            // mirroring success.
            EVApplication.mInstance.getConnection().cleanServerSetup();
            if (!isAdded()) {
                return;
            }
            registerLayout.setVisibility(View.GONE);
            registerDoneLayout.setVisibility(View.VISIBLE);
            if (isAdded()) {
                registerDoneStatusIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.registration_no_success));
            }

            // The raw body is the default message, but status 500 always becomes the
            // internal-error text. Known JSON fragments map to specific texts; for example, a body
            // containing "email":"used" shows the not-unique text. Both "invalid_format" and
            // "non_conforming" map to the same invalid-email text, and an unrecognised body is
            // shown verbatim.
            String tempMsg = null;
            // Deal with error message
            if (error != null && error.getResponse() != null && error.getResponse().getBody() != null) {
                tempMsg = convertResponse(error.getResponse().getBody());
                final int statusCode = error.getResponse().getStatus();
                if(statusCode == 500){
                    tempMsg = getString(R.string.internal_server_error);
                } else if(tempMsg != null) {
                    if (tempMsg.contains("{\"location\":\"prohibited\"}")) {
                        tempMsg = getString(R.string.register_prohibited);
                    } else if (tempMsg.contains("\"email\":\"used\"")) {
                        tempMsg = getString(R.string.guest_registration_email_not_unique);
                    } else if (tempMsg.contains("\"email\":\"invalid_format\"")) {
                        tempMsg = getString(R.string.guest_registration_email_not_valid);
                    } else if (tempMsg.contains("\"email\":\"non_conforming\"")) {
                        tempMsg = getString(R.string.guest_registration_email_not_valid);
                    }
                }
            }

            registerTitle.setVisibility(View.VISIBLE);
            registerTitle.setText(getString(R.string.guest_registration_not_successful));
            // A null or empty message, such as a failure with no response body, or one containing
            // "504 Gateway", shows the no-connection text instead.
            registerSubTitle.setText(TextUtils.isEmpty(tempMsg) || tempMsg.contains("504 Gateway") ? getString(R.string.guest_registration_not_successful_no_connection) : tempMsg);
            registerTryAgain.setText(getString(R.string.register_try_again));
            backToRegistration.setVisibility(View.VISIBLE);
            backToRegistration.setText(getString(R.string.back_to_registration));
            registerTryAgain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Try-again restarts the whole chain, including a new CAS lookup, so
                    // lastResultGl and the one-time fallback are set up again.
                    doRegistration(mCredentials);
                }
            });
        }
    }

    /**
     * Holds the CAS failure handling in one final method, so subclasses supply only success.
     */
    public abstract class AbsLoginCallback implements Callback<NetServerHosts> {
        private AbsLoginCallback() {
        }

        @Override
        public final void failure(RetrofitError error) {
            LogWrapper.w(TAG, "failure()", error);
            if(progressDialog != null && progressDialog.isShowing() && isActive) {
                progressDialog.dismiss();
            }

            // ServerErrorMessage turns the error into a readable text and a map of error keys, and
            // both are used below.
            ServerErrorMessage errorMessage = new ServerErrorMessage(error);
            String humanFriendlyTxt = errorMessage.getHumanFriendlyErrorMessage(EVApplication.mInstance);

            if (isAdded()) {
                TextView focusV = null;
                final Map<String, ?> errors = errorMessage.getErrorsMap();

                final Set<String> keys = errors.keySet();
                // "namespace" points at the code field, and "user" or "email" point at the email
                // field. If several keys match, the one iterated last decides which field shows
                // the error.
                for (final String key : keys) {
                    switch (key) {
                        case "namespace":
                            focusV = loginCodeInput;
                            break;
                        case "user":
                        case "email":
                            focusV = loginEmailInput;
                            break;
                    }
                }
                if (focusV != null) {
                    focusV.setError(humanFriendlyTxt);
                } else {
                    // check here if it's app update error
                    if (!TextUtils.isEmpty(humanFriendlyTxt)
                            && humanFriendlyTxt.equals(getString(R.string.error_tas_app_update))) {
                        showAppUpdateDialog();
                    } else {
                        showErrorDialog(humanFriendlyTxt);
                    }
                }
            } else {
                showErrorDialog(humanFriendlyTxt);
            }
            LogWrapper.w(TAG, humanFriendlyTxt, error);
        }
    }

    /**
     * Callback of the CAS server url request.
     * On success the guest registration is started, otherwise an error dialog is shown.
     */
    public class CasLoginCallback extends AbsLoginCallback {

        private CasLoginCallback() {
            super();
        }

        @Override
        public void success(NetServerHosts netServerHosts, Response response) {
            ServerSettings result = new ServerSettings();
            // A null response body leaves a freshly constructed ServerSettings, and its default
            // fields then decide the branch below.
            if (netServerHosts != null) {
                result = netServerHosts.toServerSettings(true);
            }

            // Registration continues only when the lookup reports success with at least one
            // server. Otherwise the progress dialog is closed and the wrong-location error is
            // shown.
            if(result.success && !result.serverList.isEmpty()){
                //Remove keyboard before starting dialog
                hideKeyboard();
                // The endpoint is saved with the false flag, and the same result is kept in
                // lastResultGl so a connect/502 failure can save it again with true and retry.
                EVApplication.mInstance.saveTasEndpoint(result, false);
                lastResultGl = result;

                //the progress dialog stays open while the registration is running
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            // Sends mCredentials, the field set in doRegistration, rather than a
                            // captured copy.
                            WebServicesFactory.getInstance().getWsTasSession().doGuestRegistrationAsync(mCredentials, new GuestLoginCallbackImplementation());
                        } catch (Throwable t) {
                            LogWrapper.e(TAG, "doRegistration", t);
                        }
                    }
                }).start();
            } else {
                if(progressDialog != null && progressDialog.isShowing() && isActive) {
                    progressDialog.dismiss();
                }
                showErrorDialog(getString(R.string.error_cas_wrong_location_settings));
            }
        }
    }
}
