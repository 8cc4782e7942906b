/*
 * Lets the user write the free-text message of an SOS alarm from a list of stock phrases in the
 * sos_default_messages array. Tapping a phrase appends it to the field. Tapping the field opens an
 * edit dialog capped at 250 characters that offers the phrases as hints. A counter shows the
 * current length out of 250, and getMessage hands the text to the alarm-creation flow through
 * ISOSMessage.
 */
package com.gardevo.eva.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.fragments.alarm_create.ISOSMessage;
import com.gardevo.eva.utils.LogWrapper;

import java.util.Arrays;
import java.util.List;

public class AlarmSOSMessageFragment extends Fragment implements ISOSMessage {

    public static final String TAG = AlarmSOSMessageFragment.class.getSimpleName();

    public ListView list;

    public EditText msg;

    public TextView enteredChars;

    public EditWithHintsDialogFragment dialogFragment;

    /**
     * A fixed-size list from Arrays.asList, shared by the list adapter and the dialog hints. It is
     * loaded in onCreate, before onActivityCreated builds the adapter.
     */
    public List defaultMessages;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        defaultMessages = Arrays.asList(getResources().getStringArray(R.array.sos_default_messages));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after the view fields are bound, so list, msg and enteredChars are already set
        // here.
        ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(getActivity(), R.layout.cell_sos_default_message, defaultMessages);
        list.setAdapter(mAdapter);

        msg.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the whole field length rather than the changed range, so 37 characters
                // reads "37 / 250". The counter keeps the layout's text until the first edit.
                enteredChars.setText(msg.getText().length() + " / 250");
            }
        });
    }

    public void msg() {
        try {
            dialogFragment = EditWithHintsDialogFragment_.builder().build();
            // Caps the dialog at 250 characters, the same figure the counter shows.
            dialogFragment.setLimited(250);
            dialogFragment.setData(msg.getText().toString().trim(), defaultMessages, msg.getText().toString().trim(), getString(R.string.alarm_create_optional_message_hint),
                    getString(R.string.alarm_message_edit), false, new EditWithHintsDialogFragment.EditStatusDialogCallback() {
                        @Override
                        public void onCommitStatusEdit(Object o, String newString) {
                            msg.setText(newString);
                            try {
                                msg.setSelection(newString.length());
                            } catch (IndexOutOfBoundsException e) {
                                LogWrapper.e(TAG, "setSelection", e);
                            }
                        }
                    });
            dialogFragment.show(getChildFragmentManager(), "edit_text");
        } catch (Throwable e) {
            LogWrapper.e(TAG, "showDialog", e);
        }
    }


    public void onItemClicked(int index) {
        // Surrounds the phrase with spaces, so tapping "Fire" after "Help" gives "Help Fire ". The
        // index comes from the list built over the same defaultMessages, so it is in range.
        String newMsg = msg.getText().toString() + " " + defaultMessages.get(index) + " ";
        msg.setText(newMsg);
        try {
            // Puts the cursor after the appended phrase. An out-of-range selection is only logged.
            msg.setSelection(msg.getText().length());
        } catch (IndexOutOfBoundsException e) {
            LogWrapper.e(TAG, "setSelection", e);
        }
    }

    @Override
    public String getMessage() {
        // Returns the raw text, which may be empty or end with the space that onItemClicked adds.
        return msg.getText().toString();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Dismisses the open dialog allowing state loss so it does not outlive the fragment.
            // Errors are only logged.
            if (dialogFragment != null && dialogFragment.isVisible()) {
                dialogFragment.dismissAllowingStateLoss();
                dialogFragment = null;
            }
        } catch (Throwable e) {
            LogWrapper.e(TAG, "dismiss", e);
        }
    }
}
