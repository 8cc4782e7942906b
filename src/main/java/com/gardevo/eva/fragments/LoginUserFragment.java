/*
 * Drives the user login screen: it fills the namespace, email and password fields from stored
 * credentials and preferences, checks the input, and starts a background request that resolves the
 * namespace's server and logs in. Results come back through a CallbackHelper that calls the
 * ICallbackHelper methods here to show or close dialogs and read the fields, and through EventBus
 * events, where LoginCompleted opens the home screen. The "login.settings" preferences are shared
 * state: onPause and onResume use them to carry half-typed input across pauses, and doLogin uses
 * them to spot a change of namespace or email. The isInit flag stops the text watchers from
 * clearing a saved password while the fields are filled programmatically.
 */
package com.gardevo.eva.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.activities.HomeActivity_;
import com.gardevo.eva.activities.TermsActivity_;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.events.Event;
import com.gardevo.eva.helper.CallbackHelper;
import com.gardevo.eva.interfaces.ICallbackHelper;
import com.gardevo.eva.network.model.request.NetLoginCredentials;
import com.gardevo.eva.network.webservices.WebServicesFactory;
import com.gardevo.eva.utils.ApplicationUtils;
import com.gardevo.eva.utils.EVAUtils;
import com.gardevo.eva.utils.FocusUtils;
import com.gardevo.eva.utils.LogWrapper;
import com.gardevo.eva.utils.MyProgressDialog;
import com.gardevo.eva.widgets.ClearButtonAdapter;

import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragment with login and forgot-password actions; the callback methods it implements let
 * CallbackHelper drive dialogs and read the inputs while a request runs.
 */
public class LoginUserFragment extends Fragment implements ICallbackHelper{
    public static final String TAG = "LoginUserFragment";
    /**
     * Copied from the save-password checkbox when a login starts, so getSavePassword reports the
     * choice made for that request even if the box changes later.
     */
    public boolean mSavePassword;

    @ViewById(R.id.app_build_info_root)
    public ViewGroup rootView;

    @ViewById(R.id.login_logo)
    public ImageView loginLogoImage;

    @ViewById(R.id.app_buildInfoContainer)
    public ViewGroup infoContainer;

    @ViewById(R.id.app_version)
    public TextView appVersion;

    @ViewById(R.id.app_buildFlavor)
    public TextView buildFlavor;


    @ViewById(R.id.login_namespace_input)
    public EditText loginNamespaceInput;
    @ViewById(R.id.login_namespace)
    public ImageButton clearNamespace;
    @ViewById(R.id.login_login_input)
    public EditText loginLoginInput;
    @ViewById(R.id.login_login)
    public ImageButton clearEmail;
    @ViewById(R.id.login_password_input)
    public EditText loginPasswordInput;
    @ViewById(R.id.login_password)
    public ImageButton clearPassword;
    @ViewById(R.id.loginSavePassword)
    public CheckBox savePassword;
    @ViewById(R.id.loginShowPassword)
    public CheckBox showPassword;
    @ViewById(R.id.terms_agree)
    public CheckBox termsAgree;
    @ViewById(R.id.terms_msg)
    public TextView termsMsg;
    @ViewById(R.id.login_forgot_password)
    public TextView forgotPassword;


    /**
     * Created in onCreate with this fragment as its ICallbackHelper; supplies the callbacks handed
     * to the CAS web service calls.
     */
    public CallbackHelper mCallbackHelper;
    /**
     * Taken from the application in the constructor, so it exists before onCreate registers this
     * fragment as a subscriber.
     */
    public EventBus mEventBus;
    /**
     * Holds the loading dialog of the current request; doLogin treats a showing dialog as a login
     * in progress and returns early.
     */
    public MyProgressDialog progressDialog;
    /**
     * True from construction or onPause until the end of onResume, while field text is set
     * programmatically, so the email and namespace watchers leave the password field alone.
     */
    public boolean isInit=true;
    public AlertDialog mAlertDialog;
    /**
     * True only between onResume and onPause; closeDialog and hideKeyboard act only while it is
     * set.
     */
    public boolean isActive;
    public Dialog dialogDataPolicy;
    /**
     * The private "login.settings" store, opened in onCreate; onResume and the watchers depend on
     * it being set before they run.
     */
    public SharedPreferences prefs;

    /**
     * The bus comes from the application singleton, so EVApplication.mInstance must exist before
     * the fragment is built.
     */
    public LoginUserFragment() {
        if(mEventBus==null){
            mEventBus = EVApplication.mInstance.getEventBus();
        }
    }


    @Override
    public void onResume() {
        // Runs after onActivityCreated, so the temporary values below overwrite any text taken
        // from stored credentials.
        super.onResume();
        isActive = true;
        // A loading dialog left from before the pause is either shown again through
        // ApplicationUtils or dismissed, depending on what shouldShowLoadingPopup reports for its
        // context.
        if (progressDialog != null) {
            if (ApplicationUtils.shouldShowLoadingPopup(progressDialog.getContext())) {
                ApplicationUtils.showLoadingPopup(progressDialog.getContext(), false);
            }else {
                progressDialog.dismiss();
            }
        }
        // Restores what was typed before the last onPause; since isInit is still true here, the
        // watchers do not clear a saved password when this text changes.
        loginNamespaceInput.setText(prefs.getString("temp_namespace", ""));
        loginLoginInput.setText(prefs.getString("temp_email", ""));

        // Log focus state when resuming
        if (rootView != null) {
            com.gardevo.eva.utils.FocusExceptionHandler.logFocusState(rootView, "LoginUserFragment.onResume");
        }

        // From here on, edits to namespace or email clear a password that was filled from saved
        // credentials.
        isInit=false;
    }

    /**
     * Keeps email and password disabled while the namespace is empty; called on each namespace
     * edit and once when the views are set up.
     */
    public final void checkNamespaceEntry() {
        if (TextUtils.isEmpty(loginNamespaceInput.getText())) {
            disableEnableInputFields(false);
        } else {
            disableEnableInputFields(true);
        }
    }



    public final void disableEnableInputFields(boolean set){
        loginLoginInput.setEnabled(set);
        loginPasswordInput.setEnabled(set);
    }


    @Override
    public void onPause() {
        super.onPause();
        isActive = false;
        isInit=true;
        // The namespace is trimmed and the email is trimmed and lowercased with the English
        // locale, matching how loginLoginButton normalises them; onResume reads both back.
        prefs.edit().putString("temp_namespace", loginNamespaceInput.getText().toString().trim()).apply();
        prefs.edit().putString("temp_email", loginLoginInput.getText().toString().trim().toLowerCase(Locale.ENGLISH)).apply();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEventBus.register(this);
        prefs = getActivity().getSharedPreferences("login.settings", Context.MODE_PRIVATE);
        if(mCallbackHelper==null){
            mCallbackHelper = new CallbackHelper(this,getContext());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Sets up the views before the credentials below are loaded, so checkNamespaceEntry and
        // the clear buttons are wired first.
        initLoginViews();

        // After a demo session, the bus is asked to clear the user data before a real login.
        if (EVApplication.mInstance.wasDemo()) {
            mEventBus.post(new Event.ClearUserData());
        }

        // Converts 10 dp to pixels for the checkbox left padding; at density 2.0, for example,
        // this gives (int)(10 * 2.0) = 20 px.
        final float scale = getResources().getDisplayMetrics().density;
        savePassword.setPadding((int)(10 * scale),savePassword.getPaddingTop(), savePassword.getPaddingRight(), savePassword.getPaddingBottom());
        showPassword.setPadding((int)(10 * scale),showPassword.getPaddingTop(), showPassword.getPaddingRight(), showPassword.getPaddingBottom());
        termsAgree.setPadding((int)(10 * scale),termsAgree.getPaddingTop(), termsAgree.getPaddingRight(), termsAgree.getPaddingBottom());



        Spannable termsSpannable = null;
        // Only part of the terms text is clickable; tapping it opens the terms for the entered
        // namespace, or shows an error if no namespace is set yet.
        termsSpannable = new SpannableString(getString(R.string.terms_agree));
        ClickableSpan termsSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (!TextUtils.isEmpty(getNamespace())) {
                    TermsActivity_
                            .intent(getActivity())
                            .namespace(getNamespace())
                            .start();
                } else {
                    showErrorDialog(getString(R.string.set_namespace_first));
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Drops the underline the span would normally draw.
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };

        // The clickable range depends on the language: for German it is characters 0 to 37,
        // otherwise from index 9 to the end of the string.
        if (getResources().getConfiguration().locale.getLanguage().toLowerCase(Locale.ENGLISH).equals("de")) {
            termsSpannable.setSpan(termsSpan, 0, 37, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            termsSpannable.setSpan(termsSpan, 9, termsSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        termsMsg.setText(termsSpannable);
        // LinkMovementMethod lets the ClickableSpan get taps; a transparent highlight hides the
        // colour flash when it is pressed.
        termsMsg.setMovementMethod(LinkMovementMethod.getInstance());
        termsMsg.setHighlightColor(Color.TRANSPARENT);


        // Stored credentials prefill the form; any failure while reading them is only logged, and
        // the form stays empty.
        try {
            NetLoginCredentials user = EVApplication.mInstance.getConnection().getLoginCredentials();
            if (user != null) {
                loginNamespaceInput.setText(user.namespace);
                loginLoginInput.setText(user.email);
                // A saved password is filled in and the show-password box is disabled and greyed,
                // so the stored value cannot be revealed.
                if (user.savePW) {
                    loginPasswordInput.setText(user.password);
                    showPassword.setEnabled(false);
                    showPassword.setTextColor(Color.GRAY);
                }
                // Restores the saved-password choice whether or not a password was filled in.
                savePassword.setChecked(user.savePW);
            }
        } catch (Throwable e) {
            LogWrapper.e(TAG, "getUSer", e);
        }


        loginPasswordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Once the password field is empty, the show-password box is enabled again, since
                // no stored password is left to reveal.
                if(s.length()==0){
                    showPassword.setEnabled(true);
                    showPassword.setTextColor(ContextCompat.getColor(getContext(), R.color.light_blue));
                }
            }
        });
        loginNamespaceInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // If the password came from storage (show-password disabled), editing the
                // namespace outside init clears it so it is not sent with other details.
                if(!showPassword.isEnabled()&& !isInit){
                    loginPasswordInput.setText("");
                }
            }
        });
        loginLoginInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same rule for the email field: changing the user outside init drops the password
                // that was filled from storage.
                if(!showPassword.isEnabled()&& !isInit){
                    loginPasswordInput.setText("");
                }
            }
        });


        // A sticky DoRelogin event asks for an automatic login; it is removed first so it runs
        // only once, and the terms box is ticked so doLogin does not stop at the terms check.
        Event.DoRelogin stickyEvent = mEventBus.getStickyEvent(Event.DoRelogin.class);
        if (stickyEvent != null) {
            mEventBus.removeStickyEvent(stickyEvent);
            termsAgree.setChecked(true);
            // Uses the connection's current credentials rather than the stored login credentials
            // read above; with none, no login is tried.
            NetLoginCredentials credentials = EVApplication.mInstance.getConnection().getCredentials();

            if (credentials != null) {
                savePassword.setChecked(credentials.savePW);
                doLogin(credentials);
            }
        }


    }


    /**
     * Runs both when the views are injected and from onActivityCreated; it resets the
     * waitingForPermission flag and sets the build labels.
     */
    @AfterViews
    public final void initLoginViews() {
        EVApplication.mInstance.waitingForPermission=false;
        appVersion.setText(getString(R.string.version_string, "2.1.23 (#250, API 2.1.8)"));

        buildFlavor.setText("production, ");

        // Each clear button is tied to its field and reports on the bus with the given screen and
        // action labels.
        ClearButtonAdapter.setup(loginNamespaceInput, clearNamespace, mEventBus, "Login", "Clear Namespace input");
        ClearButtonAdapter.setup(loginLoginInput, clearEmail, mEventBus, "Login", "Clear Email input");
        ClearButtonAdapter.setup(loginPasswordInput, clearPassword, mEventBus, "Login", "Clear Password input");

        forgotPassword.setText(EVAUtils.fromHtml(getString(R.string.login_forgot_password)));

        // Fragment-safe IME action handling - focus the login input when Next is pressed
        final LoginUserFragment fragment = this;
        // On Next, focus moves from namespace to email through FocusUtils, and the result of the
        // focus request is returned; every other action is consumed by returning true.
        loginNamespaceInput.setOnEditorActionListener((v, actionId, event) -> {
            String TAG = LoginUserFragment.TAG;
            LogWrapper.d(TAG, "onEditorAction: actionId=" + actionId + ", event=" + (event != null ? event.getAction() : "null"));

            if (actionId == EditorInfo.IME_ACTION_NEXT && fragment.loginLoginInput != null) {
                LogWrapper.d(TAG, "onEditorAction: handling IME_ACTION_NEXT");

                // Safely clear focus from namespace input
                FocusUtils.safeClearFocus(fragment.loginNamespaceInput);

                // Safely request focus on the login input
                boolean focusResult = FocusUtils.safeRequestFocus(fragment.loginLoginInput);
                LogWrapper.d(TAG, "onEditorAction: focus request result=" + focusResult);

                return focusResult;
            }

            return true; // Return true to indicate the action was handled
        });

        // The display size is read here but not used below.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        showPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Changing the input type moves the cursor to the start, so the selection is set
                // back to the end in both branches.
                if (isChecked) {
                    loginPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT);
                    loginPasswordInput.setSelection(loginPasswordInput.length());
                } else {
                    loginPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    loginPasswordInput.setSelection(loginPasswordInput.length());
                }
            }
        });
        // Re-checks on every namespace edit, so emptying the namespace disables email and password
        // straight away.
        loginNamespaceInput.addTextChangedListener(new TextWatcher() {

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
        checkNamespaceEntry();
        // Keeps the soft keyboard hidden when the screen opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering is wrapped in a try because a failure here must not stop the dialog
        // cleanup below.
        if (mEventBus != null) {
            try {
                mEventBus.unregister(this);
            } catch (Throwable e) {
                LogWrapper.e(TAG, "mEventBus.unregister", e);
            }
        }
        // Each dialog is dismissed only if showing, and field references are cleared, so callbacks
        // after destruction find no dialog.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        try {
            if (mAlertDialog != null && mAlertDialog.isShowing()) {
                mAlertDialog.dismiss();
                mAlertDialog = null;
            }
        } catch (Throwable e) {
            LogWrapper.e("LoginMain", "dismiss", e);
        }

        try {
            if (dialogDataPolicy != null && dialogDataPolicy.isShowing()) {
                dialogDataPolicy.dismiss();
                dialogDataPolicy = null;
            }
        } catch (Throwable e) {
            LogWrapper.e("LoginMain", "dismiss", e);
        }

    }
    /**
     * Fields are normalised (trimmed, email and namespace lowercased in English); if any is empty
     * after that, each empty one gets a required-field error and no login starts.
     */
    @Click(R.id.loginButton)
    public void loginLoginButton(View view){
        String email = loginLoginInput.getText().toString().trim().toLowerCase(Locale.ENGLISH);
        String password = loginPasswordInput.getText().toString().trim();
        String namespace = loginNamespaceInput.getText().toString().trim().toLowerCase(Locale.ENGLISH);
        NetLoginCredentials credentials = new NetLoginCredentials(email, password, namespace);
        if (validateCredentials(credentials)) {
            // Clears errors left from an earlier failed attempt before logging in.
            loginNamespaceInput.setError(null);
            loginLoginInput.setError(null);
            loginPasswordInput.setError(null);
            doLogin(credentials);
        } else {
            if (TextUtils.isEmpty(credentials.namespace)) {
                loginNamespaceInput.setError(getActivity().getString(R.string.login_hint_required_field));
            }
            if (TextUtils.isEmpty(credentials.email)) {
                loginLoginInput.setError(getActivity().getString(R.string.login_hint_required_field));
            }
            if (TextUtils.isEmpty(credentials.password)) {
                loginPasswordInput.setError(getActivity().getString(R.string.login_hint_required_field));
            }
        }
    }

    @Click(R.id.login_forgot_password)
    public void forgotPassword(){
        String email = loginLoginInput.getText().toString().trim().toLowerCase(Locale.ENGLISH);
        String namespace = loginNamespaceInput.getText().toString().trim().toLowerCase(Locale.ENGLISH);
        if (TextUtils.isEmpty(email) && TextUtils.isEmpty(namespace)) {
            Toast.makeText(getActivity(), getString(R.string.enter_namespace_email), Toast.LENGTH_SHORT).show();
            return;
        } else if (TextUtils.isEmpty(email)) {
            Toast.makeText(getActivity(), getString(R.string.enter_email), Toast.LENGTH_SHORT).show();
            return;
        } else if (TextUtils.isEmpty(namespace)) {
            Toast.makeText(getActivity(), getString(R.string.enter_namespace), Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            progressDialog = new MyProgressDialog(getContext()).getDialog();
            progressDialog.show();
        } catch (Throwable e) {
            LogWrapper.e(TAG, "showDialog", e);
        }

        // The network call runs on a new thread; the callback from CallbackHelper is built for
        // this namespace and email and handles the reply.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    WebServicesFactory.getInstance().getWsCas().getServerTWSUrl(namespace, mCallbackHelper.getCasNamespaceCallback(namespace, email));
                } catch (Throwable e) {
                    LogWrapper.e(TAG, "doRegistration", e);
                }
            }
        }).start();
    }

    /**
     * True only when namespace, email and password are all non-empty; an all-whitespace value
     * already counts as empty because callers trim first.
     */
    public final boolean validateCredentials(NetLoginCredentials credentials) {
        return !TextUtils.isEmpty(credentials.namespace) && !TextUtils.isEmpty(credentials.email) && !TextUtils.isEmpty(credentials.password);
    }

    /**
     * Entry point for both the button and the automatic relogin.
     */
    public final void doLogin(NetLoginCredentials credentials) {
        if (progressDialog != null && progressDialog.isShowing()) {
            // a login is already in progress
            return;
        }


        // The namespace and email of the last login attempt, written by tryToDoLogin; null means
        // there was none.
        String orig_namespace = prefs.getString("namespace", null);
        String orig_email = prefs.getString("email", null);

        // Without agreeing to the terms, no request is made, even when the relogin path calls
        // this.
        if (!termsAgree.isChecked()) {
            showErrorDialog(getString(R.string.terms_agree_hint));
            return;
        }

        // A different namespace or email than last time asks before clearing local data; for
        // example, last namespace "ns1" and now "ns2" opens the dialog, while the same values or
        // no stored values log in directly.
        if (credentials != null && ((orig_namespace != null && !credentials.namespace.equals(orig_namespace))
                || (orig_email != null && !credentials.email.equals(orig_email)))) {
            showClearDBDialog(credentials);
        } else {
            if (credentials != null) {
                tryToDoLogin(credentials, savePassword.isChecked());
            }
        }
    }

    /**
     * Records this attempt as the reference for the next doLogin comparison before the request
     * starts, so a failed login still updates it.
     */
    public final void tryToDoLogin(final NetLoginCredentials credentials, boolean savePassword) {
        prefs.edit().putString("namespace", credentials.namespace).apply();
        prefs.edit().putString("email", credentials.email).apply();
        prefs.edit().putString("login_type", "user").apply();

        mSavePassword = savePassword;


        // The flag travels with the credentials object into the login callback.
        credentials.savePW = savePassword;

        try {
            // The dialog is created on the calling thread; a failure is only logged, and the
            // request below still runs.
            progressDialog = new MyProgressDialog(getActivity()).getDialog();
            progressDialog.show();
        } catch (Throwable e) {
            LogWrapper.e(TAG, "showDialog", e);
        }


        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Resets the logout flag before asking the CAS service for this namespace's
                    // server; the login callback takes over from there.
                    EVApplication.mInstance.getConnection().setLogoutRequested(false);
                    WebServicesFactory.getInstance().getWsCas().getServerUrl(credentials.namespace, mCallbackHelper.getCasLoginCallback(credentials));
                } catch (Throwable e) {
                    LogWrapper.e(TAG, "doRegistration", e);
                }
            }
        }).start();
    }



    /**
     * Normalised the same way as in loginLoginButton, so the terms screen gets the same namespace
     * a login would use.
     */
    public final String getNamespace() {
        return loginNamespaceInput.getText().toString().trim().toLowerCase(Locale.ENGLISH);
    }


    /**
     * Yes posts ClearUserData and then logs in with the current save-password choice; No just
     * closes, and no login starts.
     */
    public final void showClearDBDialog(final NetLoginCredentials credentials) {
        try {
            mAlertDialog = new AlertDialog.Builder(getActivity()).setMessage(R.string.clear_db_info)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (mAlertDialog != null) {
                                mAlertDialog.dismiss();
                                mAlertDialog = null;
                            }
                            mEventBus.post(new Event.ClearUserData());
                            if (credentials != null) {
                                tryToDoLogin(credentials, savePassword.isChecked());
                            }
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (mAlertDialog != null) {
                                mAlertDialog.dismiss();
                                mAlertDialog = null;
                            }
                        }
                    })
                    .show();
        } catch (Throwable e) {
            LogWrapper.e(TAG, "showDialog", e);
        }
    }

    /**
     * Delivered on the main thread; opens the home screen and finishes the login activity, and
     * does nothing if the fragment is detached.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Event.LoginCompleted e) {
        Activity activity = getActivity();
        if (activity != null) {
            HomeActivity_.intent(activity).start();
            activity.finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Event.DatabaseInitCompleted e) {
    }


    @Override
    public void hideKeyboard() {
        if (getActivity() != null && isActive && isAdded()) {
            try {
                View view = getActivity().getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            } catch (IllegalArgumentException e) {
                LogWrapper.e(TAG, "hideKeyboard", e);
            }
        }
    }

    @Override
    public SharedPreferences getSharedPref() {
        return prefs;
    }

    @Override
    public void showErrorDialog(String error) {
        final Activity activity = getActivity();
        if (!isAdded() || activity == null) {
            return;
        }
        if (error == null) {
            error = getString(R.string.error_general_server);
        }

        // With no connection, any message is replaced by the no-connection text; a message
        // containing "Unable to resolve host" is replaced by the general server error.
        if (!EVApplication.mInstance.hasInternet) {
            error = getString(R.string.guest_registration_not_successful_no_connection);
        } else if (error.contains("Unable to resolve host")) {
            error = getString(R.string.error_general_server);
        }
        try {
            mAlertDialog = new AlertDialog.Builder(activity).setMessage(error)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mAlertDialog != null) {
                                mAlertDialog.dismiss();
                                mAlertDialog = null;
                            }
                        }
                    }).show();
        } catch (Throwable e) {
            LogWrapper.e(TAG, "showDialog", e);
        }
    }

    @Override
    public void showAppUpdateDialog() {
        final Activity activity = getActivity();
        if (!isAdded() || activity == null) {
            return;
        }
        String error = getString(R.string.error_tas_app_update);
        try {
            mAlertDialog = new AlertDialog.Builder(activity).setMessage(error)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mAlertDialog != null) {
                                mAlertDialog.dismiss();
                                mAlertDialog = null;
                            }
                        }
                    })
                    .setNegativeButton(R.string.update, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mAlertDialog != null) {
                                mAlertDialog.dismiss();
                                mAlertDialog = null;
                            }

                            String appPackageName = activity.getPackageName();
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                            } catch (ActivityNotFoundException anfe) {
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                            }
                        }
                    }).show();
        } catch (Throwable e) {
            LogWrapper.e(TAG, "showDialog", e);
        }

    }

    @Override
    public TextView getNamespaceInput() {
        return loginNamespaceInput;
    }

    @Override
    public TextView getEmailInput() {
        return loginLoginInput;
    }

    @Override
    public TextView getPasswordInput() {
        return loginPasswordInput;
    }

    /**
     * Reports the choice stored by the last tryToDoLogin, not the checkbox's current state.
     */
    @Override
    public boolean getSavePassword() {
        return mSavePassword;
    }

    @Override
    public void closeDialog() {
        if (progressDialog != null && progressDialog.isShowing() && isActive) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void showCustomDialog(final String msg) {
        closeDialog();
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog = new MyProgressDialog(getContext()).getDialog(msg);
                    progressDialog.show();
                }
            });
        } catch (Throwable e) {
            LogWrapper.e(TAG, "showDialog", e);
        }
    }

    @Override
    public boolean isClassAdded() {
        return this.isAdded() && getActivity() != null && !getActivity().isFinishing();
    }
}
