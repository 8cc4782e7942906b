/*
 * Shows the terms of use in the WebViewFragment base and picks the page from mWizard's extras and
 * the device language. Inside the menu activity it also shows a data-policy checkbox. Unchecking
 * the box opens a dialog that either restores agreement or records refusal and logs the user out.
 * The stored agreement flag is written back into the box on every resume, and the menu title is
 * announced over the EventBus between onCreate and onDestroy.
 */
package com.gardevo.eva.fragments.menu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.events.Event;
import com.gardevo.eva.interfaces.IMenuParent;
import com.gardevo.eva.utils.LogWrapper;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TermsFragment
        extends WebViewFragment {

    public IMenuParent mWizard;
    public EventBus mEventBus;
    public int fragmentPosition;
    public RelativeLayout dataPolicy;
    public CheckBox agreeDataPolicy;
    public AlertDialog mAlertDialog;
    /**
     * getUrl and getRawResourceId compare mWizard.getExtras() against this value to choose the
     * alternate terms.
     */
    public final String UNI_BIELEFELD = "unibi.hg";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEventBus = EVApplication.mInstance.getEventBus();
        mEventBus.register(this);

        try {
            // Announces the title and the "TermsOfUse" key as soon as the fragment is created, as
            // the GetMenuData handler does later.
            mEventBus.post(new Event.UpdateMenuData(getString(R.string.terms_title), "TermsOfUse", fragmentPosition));
        } catch (Throwable ex) {
            LogWrapper.e("Imprint", "Imprint", ex);
        }
    }

    @Override
    public String getUrl() {
        // mWizard is only set in onActivityCreated, so the base class must not call this earlier.
        // TextUtils.isEmpty is true for null, which keeps equals from running on a null value.
        if (!TextUtils.isEmpty(mWizard.getExtras()) && mWizard.getExtras().equals(UNI_BIELEFELD)) {
            return "https://portal.example/static/terms/uni.html";
        }
        // Only the language code counts, so "de" matches every German region; any other language
        // gets the default page.
        if (Locale.getDefault().getLanguage().equals("de")) return "https://portal.example/static/terms/default_de.html";
        else return "https://portal.example/static/terms/default.html";
    }

    @Override
    public int getRawResourceId() {
        if (!TextUtils.isEmpty(mWizard.getExtras()) && mWizard.getExtras().equals(UNI_BIELEFELD)) {
            // Uses the same UNI_BIELEFELD test as getUrl, so the bundled page and the URL always
            // pick the same variant.
            return R.raw.terms_uni_bielefeld;
        }
        return R.raw.terms;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Unlike in RFIDFragment, this cast is not guarded, so a host that does not implement
        // IMenuParent throws here.
        mWizard = (IMenuParent) getActivity();

        // The policy row and its listener exist only inside the menu activity; onResume makes the
        // same check before touching the checkbox.
        if (mWizard.isMenuActivity()) {
            dataPolicy.setVisibility(View.VISIBLE);
            float scale = getResources().getDisplayMetrics().density;
            // Only the left padding is replaced, with 10 dp in pixels: at a density of 3.0 it
            // becomes (int) 30.0 = 30 px.
            agreeDataPolicy.setPadding((int) ((scale * 10.0f)), agreeDataPolicy.getPaddingTop(),
                    agreeDataPolicy.getPaddingRight(), agreeDataPolicy.getPaddingBottom());

            agreeDataPolicy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // Only unchecking is handled. The setChecked(true) calls in the dialog
                    // handlers re-enter this method with true and do nothing.
                    if (!isChecked) {
                        try {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                            mAlertDialog = alertDialogBuilder
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialogInterface) {
                                            agreeDataPolicy.setChecked(true);
                                            EVApplication.mInstance.setUserAgreeDataPolicy(true);
                                        }
                                    })
                                    .setMessage(getString(R.string.term_agree_title))
                                    .setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            agreeDataPolicy.setChecked(true);
                                            EVApplication.mInstance.setUserAgreeDataPolicy(true);
                                            if (mAlertDialog != null) {
                                                mAlertDialog.dismiss();
                                                mAlertDialog = null;
                                            }
                                        }
                                    })
                                    .setNegativeButton(R.string.alarm_btn_reject_participate, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Refusal is stored before logout, so the flag is
                                            // already false when the logout runs.
                                            EVApplication.mInstance.setUserAgreeDataPolicy(false);
                                            // If no host is available, a RequestLogout event is
                                            // posted instead, so some other subscriber can perform
                                            // the logout.
                                            if (mWizard != null) {
                                                mWizard.doLogout();
                                            } else
                                                EVApplication.mInstance.getEventBus().post(new Event.RequestLogout());
                                            if (mAlertDialog != null) {
                                                mAlertDialog.dismiss();
                                                mAlertDialog = null;
                                            }
                                        }
                                    })
                                    .show();

                        } catch (Throwable e) {
                            LogWrapper.e("Terms", "showDialog", e);
                        }
                    }

                }
            });

        }
        // Runs last; the page is the bundled one (getRawResourceId), which needs mWizard.
        loadHTMLFile();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mWizard.isMenuActivity())
            agreeDataPolicy.setChecked(EVApplication.mInstance.userAgreeDataPolicy());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Event.GetMenuData event) {
        // getString needs an attached fragment, so requests that arrive while detached get no
        // reply.
        if (isAdded()) {
            try {
                mEventBus.post(new Event.UpdateMenuData(getString(R.string.terms_title), "TermsOfUse", fragmentPosition));
            } catch (Throwable e) {
                LogWrapper.e("Imprint", "Imprint", e);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mEventBus != null) mEventBus.unregister(this);

        try {
            // The null check and isShowing guard cover an agreement dialog that was never created
            // or is already closed.
            if (mAlertDialog != null && mAlertDialog.isShowing()) {
                mAlertDialog.dismiss();
                mAlertDialog = null;
            }
        } catch (Throwable e) {
            LogWrapper.e("TErms", "dismiss", e);
        }
    }

}
