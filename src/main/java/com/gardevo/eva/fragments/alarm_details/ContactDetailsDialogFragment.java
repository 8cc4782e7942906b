/*
 * Shows one person's details in a dialog. The person is held as an untyped object that may be a
 * DbContact, DbVisitor or DbSectorInsider. onCreateDialog computes the dialog size and onStart
 * applies it to the window. The subclass ContactDetailsDialogFragment_ binds the widget fields and
 * then calls initViews. The data may arrive through setContact before or after that point:
 * trySetDataToUI fills the UI only when the data is set and initViews has run, so whichever
 * happens second triggers the fill. The per-field getters dispatch on the runtime type and return
 * an empty string when that type has no such field.
 */
package com.gardevo.eva.fragments.alarm_details;

import android.app.Dialog;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.database.model.DbSectorInsider;
import com.gardevo.eva.database.model.contacts.DbContact;
import com.gardevo.eva.database.model.visitor.DbVisitor;
import com.gardevo.eva.utils.InsetsUtils;
import com.luseen.autolinklibrary.AutoLinkTextView;

public class ContactDetailsDialogFragment extends DialogFragment{

    /**
     * Dialog width and height in pixels from onCreateDialog, applied to the window in onStart.
     */
    public int screenWidth;
    public int screenHeight;

    // Contact, visitor or sector insider shown in the dialog
    public Object data;

    public TextView profileName;

    public TextView appVersion;

    public TextView title;

    public TextView profileDepartment;

    public TextView profileRole;

    public TextView profileEmail;

    public TextView profileCompany;

    public TextView emailHint;

    public TextView companyName;

    public TextView locationName;

    public AutoLinkTextView profileInformation;

    public AutoLinkTextView profilePhone;

    public AutoLinkTextView profileMobile;

    public ImageView profileUserAvatar;

    public ImageButton buttonBarClose;

    public View profilePhoneContainer;

    public View profileMobileContainer;

    public View profileEmailContainer;

    public View profileInformationContainer;

    /**
     * Drawable resource id for the close button; 0 keeps the layout's own image.
     */
    public int mCloseRessource;

    /**
     * Set by initViews so that trySetDataToUI never writes into widgets that are not yet bound.
     */
    public boolean afterViews;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int theme = R.style.Theme_Eva_Dialog;
        // Hides the title area and applies the app's dialog theme to the dialog this fragment
        // creates.
        setStyle(DialogFragment.STYLE_NO_TITLE, theme);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Size comes from the activity with fractions 0.95 for width and 0.90 for height; it is
        // only stored here because the window layout is set later in onStart.
        Point outputSize = InsetsUtils.dialogSize(getActivity(), 0.95, 0.90);
        screenWidth = outputSize.x;
        screenHeight = outputSize.y;
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // If getDialog() or its window is null, the catch only logs and the dialog keeps its
            // default size.
            getDialog().getWindow().setLayout(screenWidth, screenHeight);
        }catch (NullPointerException ex){
            ex.printStackTrace();
        }
    }

    public void initViews(){
        afterViews = true;

        // Default header text; trySetDataToUI replaces it with the label from getKind once data is
        // shown.
        title.setText(getActivity().getString(R.string.contact_details_title));

        // 0 acts as "no override"; setCloseBtn has to be called before this runs to take effect.
        if (mCloseRessource != 0){
            buttonBarClose.setImageDrawable(ContextCompat.getDrawable(getContext(), mCloseRessource));
        }

        // Covers the case where setContact stored data before the views existed.
        if (isAdded()){
            trySetDataToUI();
        }
    }

    private void trySetDataToUI() {
        // Both conditions are needed: data without bound views would dereference null widgets, and
        // bound views without data have nothing to show.
        if (data != null && afterViews){
            // Title
            String title = getTitle();
            String firstname = getFirstName() == null ? "" : getFirstName();
            String lastname = getLastName() == null ? "" : getLastName();

            String locationNameString = getLocationName();
            String companyNameString = getCompanyName();

            // The literal "undefined" is treated like a missing title.
            title = (title == null || title.equals("undefined")) ? "" : title;
            // The two separators are always kept, so blank parts leave extra spaces: no title,
            // first name "Jo" and last name "Doe" give " Jo Doe".
            String fullName = String.format("%s %s %s", title, firstname ,lastname);
            profileName.setText(fullName);

            if (!TextUtils.isEmpty(locationNameString)){
                locationName.setText(locationNameString);
                locationName.setVisibility(View.VISIBLE);
            } else {
                locationName.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(companyNameString)){
                companyName.setText(companyNameString);
                companyName.setVisibility(View.VISIBLE);
            } else {
                companyName.setVisibility(View.GONE);
            }

            // The three contact rows are always visible; an empty value shows the not_available
            // text instead of hiding its row.
            profileMobileContainer.setVisibility(View.VISIBLE);
            profileEmailContainer.setVisibility(View.VISIBLE);
            profilePhoneContainer.setVisibility(View.VISIBLE);

            // position
            String position = getPosition();
            if (!TextUtils.isEmpty(position)){
                profileRole.setText(position);
                profileRole.setVisibility(View.VISIBLE);
            } else {
                profileRole.setVisibility(View.GONE);
            }

            // This row is always hidden; the company appears only through companyName above.
            profileCompany.setVisibility(View.GONE);

            //Department
            String department = getDepartment();
            // Like the title, a department of "undefined" counts as absent.
            if (!TextUtils.isEmpty(department) && !department.equals("undefined")){
                profileDepartment.setText(department);
                profileDepartment.setVisibility(View.VISIBLE);
            } else {
                profileDepartment.setVisibility(View.GONE);
            }

            // Email
            String emailAddress = getEmailAdress();
            if (!TextUtils.isEmpty(emailAddress)){
                profileEmail.setText(emailAddress);
            } else {
                profileEmail.setText(R.string.not_available);
            }
            // Phone
            String phone = getPhone();
            if (!TextUtils.isEmpty(phone)){
                profilePhone.setAutoLinkText(phone, getString(R.string.info_alarm_apply));
            } else {
                profilePhone.setText(R.string.not_available);
            }
            // Cell
            String cell = getCell();
            if (!TextUtils.isEmpty(cell)){
                profileMobile.setAutoLinkText(cell, getString(R.string.info_alarm_apply));
            } else {
                profileMobile.setText(R.string.not_available);
            }

            // Additional
            String additionalInformation = getAdditionalInformation();
            // There is no else branch, so an empty value leaves the container's visibility as the
            // layout or an earlier fill set it.
            if (!TextUtils.isEmpty(additionalInformation)){
                profileInformation.setAutoLinkText(additionalInformation, getString(R.string.info_alarm_apply));
                profileInformationContainer.setVisibility(View.VISIBLE);
            }

            String kind = getKind();
            if (!TextUtils.isEmpty(kind)){
                // Overrides the default header that initViews set, choosing the label by the
                // record's type.
                this.title.setText(kind);
            }
        }
    }

    /**
     * Stores the record; if the fragment is not yet added, filling waits for initViews. A later
     * call on a shown dialog refills the UI in place.
     */
    public void setContact(Object data){
        this.data = data;
        if (isAdded()){
            trySetDataToUI();
        }
    }

    /**
     * Returns the record's field as is, which can be null; only an unrecognised or null data
     * object yields "".
     */
    public final String getAdditionalInformation() {
        String information = "";
        if (data instanceof DbContact){
            information = ((DbContact) data).additionalInformation;
        } else if(data instanceof DbVisitor){
            information = ((DbVisitor) data).additionalInformation;
        } else if(data instanceof DbSectorInsider){
            information = ((DbSectorInsider) data).additionalInformation;
        }
        return information;
    }

    @Nullable
    public final String getTitle() {
        if (data instanceof DbContact){
            return ((DbContact) data).title;
        } else if(data instanceof DbSectorInsider){
            return ((DbSectorInsider) data).title;
        } else if(data instanceof DbVisitor) {
            return ((DbVisitor) data).title;
        }
        return "";
    }

    @Nullable
    public final String getFirstName() {
        if (data instanceof DbContact){
            return ((DbContact) data).firstName;
        } else if(data instanceof DbSectorInsider){
            return ((DbSectorInsider) data).firstName;
        } else if(data instanceof DbVisitor) {
            return ((DbVisitor) data).firstName;
        }
        return "";
    }

    @Nullable
    public final String getLastName() {
        if (data instanceof DbContact){
            return ((DbContact) data).lastName;
        } else if(data instanceof DbSectorInsider){
            return ((DbSectorInsider) data).lastName;
        } else if(data instanceof DbVisitor) {
            return ((DbVisitor) data).lastName;
        }
        return "";
    }

    @Nullable
    public final String getPosition() {
        if (data instanceof DbContact){
            return ((DbContact) data).position;
        } else if(data instanceof DbSectorInsider){
            return ((DbSectorInsider) data).position;
        }
        return "";
    }

    @Nullable
    public final String getCompanyName() {
        if (data instanceof DbContact){
            return ((DbContact) data).companyName;
        }
        return "";
    }

    @Nullable
    public final String getLocationName() {
        if (data instanceof DbContact){
            return ((DbContact) data).locationName;
        }
        return "";
    }

    @Nullable
    public final String getDepartment() {
        if (data instanceof DbContact){
            return ((DbContact) data).department;
        } else if(data instanceof DbSectorInsider){
            return ((DbSectorInsider) data).department;
        }
        return "";
    }

    @Nullable
    public final String getPhone() {
        if (data instanceof DbContact){
            return ((DbContact) data).phone;
        } else if(data instanceof DbSectorInsider){
            return ((DbSectorInsider) data).phone;
        } else if(data instanceof DbVisitor) {
            return ((DbVisitor) data).phone;
        }
        return "";

    }

    @Nullable
    public final String getCell() {
        if (data instanceof DbContact){
            return ((DbContact) data).cell;
        } else if(data instanceof DbSectorInsider){
            return ((DbSectorInsider) data).cell;
        } else if(data instanceof DbVisitor) {
            return ((DbVisitor) data).cell;
        }
        return "";
    }

    @Nullable
    public final String getEmailAdress() {
        if (data instanceof DbContact){
            return ((DbContact) data).email;
        }
        return "";
    }

    /**
     * getString needs an attached fragment; every caller reaches this through an isAdded check.
     * Any type other than contact or sector insider, including null, gets the visitor label.
     */
    public final String getKind(){
        if (data instanceof DbContact){
            return getString(R.string.contact_details_title);
        } else if (data instanceof DbSectorInsider){
            return getString(R.string.employee);
        }
        return getString(R.string.visitor);
    }

    public void buttonBarClose(View view){
        if (isAdded()) {
            // The isAdded guard avoids dismissing a detached fragment. The state-loss variant does
            // not throw if the activity has already saved its state.
            dismissAllowingStateLoss();
        }
    }

    /**
     * Takes effect only if called before initViews, which reads the value once.
     */
    public void setCloseBtn(int drawable) {
        this.mCloseRessource = drawable;
    }
}
