/*
 * Wizard page where the user types the alarm or announcement message, plus an optional title and
 * attachment. loadPageDataFromBuilder fills the fields from the shared builder, gives one field
 * focus and forces the keyboard open; commitPageDataToBuilder writes them back. A global layout
 * listener compares the wizard's anchor Y position with the display height to switch between the
 * wizard navigation and an action-bar check item, whose action view is active only while the
 * message is non-empty. The view fields and checkMenuItem are assigned by
 * InfoAlarmMessageFragment_, and canMoveForward refuses an empty message with an alert.
 */
package com.gardevo.eva.fragments.alarm_create;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.dto.AlarmCreateDTO;
import com.gardevo.eva.fragments.AttachmentCellView;
import com.gardevo.eva.utils.FocusUtils;
import com.gardevo.eva.utils.LogWrapper;

import java.io.File;

public class InfoAlarmMessageFragment extends AbsAlarmCreateWizardPageBaseFragment implements IAlarmCreateWizardPage {

    /**
     * Log tag for this page's error reports.
     */
    public final String TAG = InfoAlarmMessageFragment.class.getSimpleName();

    /**
     * Registered in onCreate and handed to attachmentCellView in myAfterViews so the cell can
     * start the picker and get its result back here.
     */
    public ActivityResultLauncher attachmentPickerLauncher;
    public AttachmentCellView attachmentCellView;
    public EditText messageText;
    public EditText titleText;

    public ViewGroup rootView;
    public ViewGroup titleCell;
    public TextView enteredChars;
    /**
     * Stays null until the options menu is created, so every use checks for null first.
     */
    public MenuItem checkMenuItem;
    /**
     * Kept so the OK button and onDestroy can dismiss the empty-message alert; null when no alert
     * is open.
     */
    public AlertDialog mAlertDialog;

    /**
     * Last message and title read from the builder in loadPageDataFromBuilder.
     */
    public String message;
    public String title;

    public InfoAlarmMessageFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Activity Result API needs registration before the fragment is started, hence
        // onCreate. Only RESULT_OK hands the returned Intent to the attachment cell; a cancelled
        // pick leaves it unchanged.
        attachmentPickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK) {
                // Handle the Intent.
                attachmentCellView.handleActivityResult(result.getData());
            }
        });
    }


    @Override
    public void setInitialSavedState(Fragment.SavedState state) {
        super.setInitialSavedState(state);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are bound during onViewCreated, which runs before this callback, so myAfterViews
        // can use them here.
        myAfterViews();

        // The host must be an AppCompatActivity for this cast; a missing action bar just skips the
        // background colour.
        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        ActionBar actionBar = appCompatActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(),
                    R.color.light_grey_custom)));
        }
    }

    public void onStop() {
        super.onStop();
        // Closes the keyboard when the page leaves the screen.
        hideKeyboard();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        try {
            // An alert still showing at destruction is dismissed; any failure is logged rather
            // than thrown.
            if (mAlertDialog != null && mAlertDialog.isShowing()) {
                mAlertDialog.dismiss();
                mAlertDialog = null;
                return;
            }
        } catch (Throwable exc) {
            LogWrapper.e("LoginMain", "dismiss", exc);
        }
    }

    /**
     * Wires attachment, title and message behaviour once views exist. The attachment cell is set
     * up only for non-RFID clients, and the title cell is shown only in announcement mode,
     * otherwise removed from layout with GONE.
     */
    public void myAfterViews() {
        if (!wizard.isRFIDClient()) {
            attachmentCellView.setFragment(this);
            attachmentCellView.setAttachmentPickerLauncher(attachmentPickerLauncher);
        }

        if (wizard.isAnnouncements()) {
            titleCell.setVisibility(View.VISIBLE);
            titleText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        // Once the title holds text, the hint is set to the title hint string.
                        if (titleText != null && titleText.getText().length() != 0) {
                            titleText.setHint(getString(R.string.alarm_create_title_hint));
                        }
                    } catch (Throwable exc) {
                        exc.printStackTrace();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        } else {
            titleCell.setVisibility(View.GONE);
        }

        messageText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Each edit sets the check action view active exactly when the message is
                    // non-empty and refreshes the counter, for example 12 characters shows "12 /
                    // 2500", the same limit passed into the hint in loadPageDataFromBuilder.
                    if (messageText != null && messageText.getText().length() != 0) {
                        changeMenuItemView(true);
                    } else {
                        changeMenuItemView(false);
                    }
                    enteredChars.setText(messageText.getText().length() + " / 2500");
                } catch (Throwable exc) {
                    exc.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The display size is read once here and reused by every later layout pass of the listener
        // below.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            try {
                // Layout passes can arrive while the fragment is not added or before the wizard is
                // set, so those are ignored.
                if (wizard == null || !isAdded()) {
                    return;
                }
                int bottomAnchorInfoMessageViewYPosition = wizard.getBottomAnchorInfoMessageViewYPosition();
                // -1 means the host has no position to report and nothing changes. Example: anchor
                // at 1200 on a 2000-pixel display gives 0.6, below 0.85, so navigation is hidden,
                // the right button is GONE and the check item shown; at 1800 the ratio 0.9 shows
                // navigation, makes the right button INVISIBLE, keeping its space, and hides the
                // check item.
                if (bottomAnchorInfoMessageViewYPosition != -1) {
                    float percentage = (float) bottomAnchorInfoMessageViewYPosition / size.y;
                    if (percentage < 0.85f) {
                        wizard.hideNavigation();
                        wizard.setVisibilityOfRightButton(View.GONE);
                        checkMenuItem.setVisible(true);
                    } else {
                        wizard.showNavigation();
                        wizard.setVisibilityOfRightButton(View.INVISIBLE);
                        checkMenuItem.setVisible(false);
                    }
                }
            } catch (Exception exc) {
                // A failure here, including a null checkMenuItem before the menu exists, is logged
                // and the pass is skipped.
                LogWrapper.e(TAG, "onGlobalLayout", exc);
            }
        });

        // Brings the check item in line with any text already present; does nothing while the menu
        // is not yet created.
        if (messageText.getText().length() == 0) {
            changeMenuItemView(false);
        } else {
            changeMenuItemView(true);
        }
    }

    @Override
    public boolean isAlarmTypeView() {
        // These three flags mark this page as the info-message page.
        return false;
    }

    @Override
    public boolean isInfoMessageView() {
        return true;
    }

    @Override
    public boolean isSpecifyLocationView() {
        return false;
    }

    @Override
    public long getPageId() {
        // Fixed id of this page; the levels questionnaire uses 1.
        return 3;
    }

    @Override
    public void commitPageDataToBuilder(String crc, AlarmCreateBuilder builder) {
        super.commitPageDataToBuilder(crc, builder);

        if (messageText != null) {
            builder.setAlarmMessage(messageText.getText().toString());
        }

        // The title is committed only in announcement mode, so a hidden title field never reaches
        // the builder.
        if (titleText != null && wizard.isAnnouncements()) {
            builder.setAnnouncementsTitle(titleText.getText().toString());
        }

        // Attachments apply only to non-RFID clients and only once a file has been picked.
        if (!wizard.isRFIDClient()) {
            if (attachmentCellView != null && attachmentCellView.getAttachmentFile() != null) {
                builder.addAttachment(attachmentCellView.getAttachmentFile());
            }
        }
    }

    @Override
    public void loadPageDataFromBuilder(String crc, AlarmCreateDTO dto, AlarmCreateBuilder builder) {
        super.loadPageDataFromBuilder(crc, dto, builder);

        // Saved text is restored; an empty message instead gets the hint with its 2500-character
        // limit.
        message = builder.getAlarmMessage();
        title = builder.getAnnouncementsTitle();

        if (!TextUtils.isEmpty(message)) {
            messageText.setText(message);
        }
        else {
            messageText.setHint(getString(R.string.alarm_create_message_hint, 2500));
        }
        if (!TextUtils.isEmpty(title)) {
            titleText.setText(title);
        } else {
            titleText.setHint(getString(R.string.alarm_create_title_hint));
        }

        // Announcement mode focuses the title, otherwise the message; either way the keyboard is
        // forced open and failures are logged so loading continues.
        if (wizard.isAnnouncements()) {

            try {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.toggleSoftInputFromWindow(titleText.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
                // request the focus and set the selection
                FocusUtils.safeRequestFocus(titleText);
            } catch (Exception e) {
                LogWrapper.e(TAG, "showKeyboard", e);
            }

            try {
                // Putting the caret at the text length places it after any restored text.
                titleText.setSelection(titleText.getText().length());
            } catch (IndexOutOfBoundsException e) {
                LogWrapper.e(TAG, "setSelection", e);
            }
        } else {
            try {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.toggleSoftInputFromWindow(messageText.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
                // request the focus and set the selection
                FocusUtils.safeRequestFocus(messageText);
            } catch (Exception e) {
                LogWrapper.e(TAG, "showKeyboard", e);
            }

            try {
                messageText.setSelection(messageText.getText().length());
            } catch (IndexOutOfBoundsException e) {
                LogWrapper.e(TAG, "setSelection", e);
            }
        }

        // The attachment cell learns the alarm type, and only the first saved attachment is shown
        // again.
        if (!wizard.isRFIDClient()) {
            attachmentCellView.setAlarmType(builder.getAlarmType());
            if (!builder.getAttachments().isEmpty()) {
                attachmentCellView.updateAttachment((File) builder.getAttachments().get(0));
            }
        }

        // Navigation starts hidden on every load; the check item or a layout pass brings it back.
        wizard.hideNavigation();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // InfoAlarmMessageFragment_ inflates the menu and assigns checkMenuItem before calling
        // this, so the action view here matches the current message state.
        if (checkMenuItem != null && messageText != null && messageText.getText().length() != 0) {
            checkMenuItem.setActionView(R.layout.menu_check_item);
            checkMenuItem.getActionView().setOnClickListener(view -> onActionBarCheckClicked());
        } else if (checkMenuItem != null) {
            checkMenuItem.setActionView(R.layout.menu_check_item_deactive);
            checkMenuItem.getActionView().setOnClickListener(null);
        }
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    /**
     * Swaps the check item's action layout; the inactive layout gets no click listener, so tapping
     * it does nothing.
     */
    public final void changeMenuItemView(boolean isActive) {
        if (checkMenuItem != null) {
            if (isActive) {
                checkMenuItem.setActionView(R.layout.menu_check_item);
                checkMenuItem.getActionView().setOnClickListener(view -> {
                    onActionBarCheckClicked();
                });
            } else {
                checkMenuItem.setActionView(R.layout.menu_check_item_deactive);
                checkMenuItem.getActionView().setOnClickListener(null);
            }
        }
    }

    public void onActionBarCheckClicked() {
        // Closes the keyboard and shows the wizard navigation again so the user can move on.
        hideKeyboard();
        wizard.showNavigation();
    }

    @Override
    public void hideKeyboard() {
        try {
            // Uses the message field's window token; skipped once views are cleared in
            // onDestroyView.
            if(messageText != null) {
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(messageText.getWindowToken(), 0);
                }
            }

        } catch (Throwable exc) {
            LogWrapper.e(TAG, "hideKeyboard", exc);
        }
    }

    /**
     * Click handler of the message field, attached in InfoAlarmMessageFragment_: hides navigation
     * again while the user edits.
     */
    public void messageText() {
        wizard.hideNavigation();
    }

    @Override
    public boolean canMoveForward() {
        // Any non-empty text passes, whitespace included; passing also closes the keyboard,
        // failing opens the empty-message alert and blocks the move.
        if (!messageText.getText().toString().isEmpty()) {
            hideKeyboard();
            return true;
        }
        showAlertDialog();
        return false;
    }

    public final void showAlertDialog() {
        try {
            // The OK button dismisses the alert and clears the reference so onDestroy finds
            // nothing to dismiss.
            mAlertDialog = new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.alarm_message_empty)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        if (mAlertDialog != null) {
                            mAlertDialog.dismiss();
                            mAlertDialog = null;
                        }
                    }).show();
        } catch (Throwable exc) {
            LogWrapper.e(TAG, "showDialog", exc);
        }
    }

    @Override
    public boolean canMoveBackward() {
        // Moving back is never blocked; the keyboard is closed first.
        hideKeyboard();
        return true;
    }

    @Override
    public String getPageTitle() {
        // Title follows the mode: announcement title in announcement mode, SOS message title
        // otherwise.
        return getString(wizard.isAnnouncements() ? R.string.announcement : R.string.sos_message);
    }

}
