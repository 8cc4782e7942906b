/*
 * Shows a near-full-screen dialog that lists alarm members, filters them by name as the user
 * types, and hands the call numbers of the selected members to a listener after a yes/no
 * confirmation. onCreateDialog works out the window size from the display metrics, onStart applies
 * it, and onCreateView builds the list, the search bar and the buttons. The list given to the
 * constructor is passed to the adapter and also kept as the unfiltered source that filter
 * searches. Apply does nothing unless a listener has been set through setListener.
 */
package com.gardevo.eva.fragments.alarm_details;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.adapters.AlarmUserListAdapter;
import com.gardevo.eva.network.model.response.alarm.NetAlarmTelcoMember;

import java.util.ArrayList;
import java.util.List;

public class AlarmUserListDialogFragment extends DialogFragment {
    /**
     * Raw list of members; filter casts every item to NetAlarmTelcoMember, so any other element
     * type fails during a search.
     */
    public List allUsers;
    /**
     * Computed in onCreateDialog and read in onStart; both stay zero until onCreateDialog has run.
     */
    public int screenHeight, screenWidth;
    public AlarmUserListAdapter adapter;
    public IOnCompletionListener mListener;
    public void setListener(IOnCompletionListener listener) {
        mListener = listener;
    }
    @Override
    public void onStart() {
        super.onStart();

        int dialogWidth = screenWidth;
        int dialogHeight = screenHeight;

        try {
            // If the dialog or its window is missing, the resulting NullPointerException is caught
            // and printed, and the window keeps its default size.
            getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }
    public AlarmUserListDialogFragment() {
        // With no arguments the dialog starts with an empty member list, so nothing is shown until
        // a list is supplied.
        this(new ArrayList());
    }
    public AlarmUserListDialogFragment(List users) {
        super();
        this.allUsers = users;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
        // Scales the screen to 95% width and 90% height, truncated to whole pixels; for example, a
        // 1080 by 2340 screen gives a 1026 by 2106 window.
        screenWidth = (int) (metrics.widthPixels * 0.95);
        screenHeight = (int) (metrics.heightPixels * 0.9);


        return dialog;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        final AlarmUserListDialogFragment fragment = this;
        rootView = inflater.inflate(R.layout.dialog_alarm_user_list, container, false);

        RecyclerView messengerListRecyclerView;
        messengerListRecyclerView = rootView.findViewById(R.id.user_list_recycler_view);

        messengerListRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new AlarmUserListAdapter(allUsers, getContext());
        messengerListRecyclerView.setAdapter(adapter);

        ImageButton closeButton = rootView.findViewById(R.id.button_bar_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        ViewGroup searchBar = rootView.findViewById(R.id.search_layout);
        searchBar.setVisibility(View.VISIBLE);

        EditText searchUser = rootView.findViewById(R.id.search_text);
        searchUser.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {

            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
               // Filters on every text change using the whole current text, not just the
               // characters that changed.
               filter(charSequence.toString());
            }
        });

        ImageButton closButton = rootView.findViewById(R.id.search_bar_button);
        closButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text fires onTextChanged with an empty string, which every name
                // contains, so the full list comes back.
                searchUser.setText("");
            }
        });


        Button applyButton = rootView.findViewById(R.id.apply);
        applyButton.setOnClickListener(view -> {
            // With no listener set, pressing apply neither confirms nor dismisses; the dialog
            // stays open.
            if (mListener != null) {
                List<NetAlarmTelcoMember> rawList = adapter.getSelectedUsers();
                List<String> callList = new ArrayList<>();

                rawList.forEach(user -> {
                    String user_id = user.getCallNumber();
                    callList.add(user_id);
                });

                // An empty selection closes the dialog without asking for confirmation and without
                // calling the listener.
                if(!callList.isEmpty() ) {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                        builder.setTitle(R.string.alarm_tab_telco);
                        builder.setMessage(fragment.getDialogMessage(rawList))
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                        // "Yes" closes the confirmation and the list dialog, then
                                        // passes the call numbers to the listener; "No" closes
                                        // only the confirmation and leaves the list open.
                                        fragment.dismiss();
                                        mListener.onApplyDialogResults(callList);
                                    }
                                })
                                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    } catch (Throwable e) {
                        // Any error while building or showing the confirmation is printed and
                        // swallowed, and the list dialog stays open.
                        e.printStackTrace();
                    }
                } else {
                    dismiss();
                }
            }
        });
        return rootView;
    }

    /**
     * Exactly one selected member produces a message with that member's full last name and call
     * number; zero or two or more members use the generic text.
     */
    public final String getDialogMessage(List<NetAlarmTelcoMember> userList) {

        String dialogMessage = getString(R.string.call_members_from_list);
        if(userList.size() == 1) {
            dialogMessage = getString(R.string.call_member,
                    userList.get(0).getFullLastName(),
                    userList.get(0).getCallNumber());
        }

        return dialogMessage;
    }

    public interface IOnCompletionListener {
        void onApplyDialogResults(List callList);
    }

    /**
     * Matches the search text against getFullLastName as a case-insensitive substring, so "an"
     * matches names containing "AN" or "an". Only the adapter receives the filtered list; allUsers
     * is left untouched, so each new search starts again from every member.
     */
    public final void filter(String text) {
        List filteredList = new ArrayList();
        for (Object item : allUsers) {
            NetAlarmTelcoMember user = (NetAlarmTelcoMember) item;
            String user_name = user.getFullLastName();
            if (user_name.toLowerCase().contains(text.toLowerCase())) {
                filteredList.add(item);
            }
        }
        adapter.filterList(filteredList);

    }
}
