/*
 * Shows the conference call tied to one alarm inside the alarm-details screen. onCreate takes the
 * wizard, database helper and event bus and registers with the bus, and onResume puts the views
 * into a loading state. Member lists arrive through updateTelcoMemberList, hop to the UI thread
 * and feed reloadTelcoData. That method fills the online and offline groups, sets the join and
 * add-member buttons, and starts or stops an elapsed-time counter. The counter's state (seconds,
 * runningTime, handler, runnable) is shared by startTimer, stopTimer and onPause. The join,
 * add-member and stop actions, plus bus requests to call a member, each send their network request
 * on a single-use background executor.
 */
package com.gardevo.eva.fragments.alarm_details;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.adapters.ExpandableTelcoMemberListAdapter;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.database.model.DbUser;
import com.gardevo.eva.database.model.contacts.DbContact;
import com.gardevo.eva.database.model.location.DbLocationSettings;
import com.gardevo.eva.events.Event;
import com.gardevo.eva.fragments.ProfileEditDialogFragment;
import com.gardevo.eva.fragments.ProfileEditDialogFragment_;
import com.gardevo.eva.interfaces.ITelco;
import com.gardevo.eva.model.ModelConverter;
import com.gardevo.eva.network.model.request.NetMemberToCallList;
import com.gardevo.eva.network.model.response.alarm.NetAlarmTelcoMember;
import com.gardevo.eva.network.model.response.alarm.NetAlarmTelcoMemberList;
import com.gardevo.eva.network.webservices.WebServicesFactory;
import com.gardevo.eva.ui.CheckBoxAble;
import com.gardevo.eva.utils.LogWrapper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ConferenceCallTabFragment extends Fragment implements IAlarmDetails, ITelco {

    public static final String TAG = "ConferenceCallTabFragment";

    public ViewGroup activeTimeLayout;
    public ViewGroup actionsLayout;

    public Button join;
    public Button addMember;
    public ImageButton stopTelco;

    public TextView callTime;
    public TextView callTypeMissing;
    public TextView listEmptyView;

    public ExpandableListView list;
    public ExpandableTelcoMemberListAdapter expandableListAdapter;

    public EventBus mEventBus;
    public EVADatabaseHelper mHelper;
    public IAlarmDetailsWizard wizard;
    public ContactDetailsDialogFragment detailsDialog;

    public DbAlarm alarm;

    /**
     * Each group is auto-expanded at most once; later refreshes leave it alone, so a group the
     * user collapsed stays collapsed.
     */
    public boolean inCallUserOpen = false;
    public boolean offlineUserOpen = false;

    /**
     * Holds the online list from the last response; getPlivoUsers uses it to leave people already
     * in the call out of the add-member picker.
     */
    public List<NetAlarmTelcoMember> currentMemberInCallList = new ArrayList<>();
    public List<NetAlarmTelcoMember> allMemberList = new ArrayList<>();

    /**
     * seconds is the elapsed call time on display; runningTime stops each refresh from restarting
     * the counter and resetting it to the server value.
     */
    public int seconds = 0;
    public boolean runningTime = false;

    public Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Each run shows the current value, schedules itself 1000 ms later, then increments. With a
     * start of 75 the label shows 01:15 at once and 01:16 a second later. If setText throws,
     * postDelayed is never reached and the loop ends.
     */
    public Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                //noinspection ConstantConditions
                callTime.setText(convertTime(seconds));
                handler.postDelayed(this, 1000);
                seconds++;
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    };

    @Override
    public String getClassName() {
        return ConferenceCallTabFragment.class.getName();
    }

    @Override
    public void updateAlarmDetails() {
        // nothing to do here
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity act = getActivity();
        // The host activity is expected to implement IAlarmDetailsWizard, since onActivityCreated
        // and updateTelcoMemberList call wizard without a null check.
        if (act instanceof IAlarmDetailsWizard) {
            wizard = (IAlarmDetailsWizard) act;
        }
        mHelper = EVApplication.mInstance.getDatabaseHelper();
        mEventBus = EVApplication.mInstance.getEventBus();
        // Paired with the unregister in onDestroy, so events reach this fragment for its whole
        // lifetime, including while it is paused.
        mEventBus.register(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        alarm = wizard.getDbAlarm();

    }

    @Override
    public void onResume() {
        super.onResume();
        setData();
    }

    public void setData() {
        // setData dereferences the view fields, so they must already be bound when onResume runs.
        // The time and action rows stay hidden until the first member response, and the empty view
        // shows the loading text until reloadTelcoData replaces it.
        activeTimeLayout.setVisibility(View.GONE);
        actionsLayout.setVisibility(View.GONE);
        listEmptyView.setText(getString(R.string.syncadapter_status_loading_from_network));
        list.setEmptyView(listEmptyView);
        list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                try {
                    // The child is converted to a contact and shown in a details dialog, which is
                    // kept in detailsDialog so dismissDialogs can close it. Returning false
                    // reports the click as not consumed.
                    DbContact contact = ModelConverter.convertTelcoMemberToContact((NetAlarmTelcoMember) expandableListAdapter.getChild(groupPosition, childPosition));
                    detailsDialog = ContactDetailsDialogFragment_.builder().build();
                    detailsDialog.setContact(contact);
                    detailsDialog.show(getFragmentManager(), "contact_details");
                } catch (Throwable t) {
                    LogWrapper.e(TAG, "showDialog", t);
                }
                return false;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Open dialogs are closed before the bus registration is dropped.
        dismissDialogs();
        if (mEventBus != null) {
            try {
                mEventBus.unregister(this);
            } catch (Throwable t) {
                LogWrapper.e(TAG, "mEventBus.unregister", t);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopTimer();
    }

    public final void dismissDialogs() {
        try {
            // Only a visible dialog is dismissed; dismissAllowingStateLoss avoids the exception a
            // plain dismiss throws once the activity state has been saved.
            if (detailsDialog != null && detailsDialog.isVisible()) {
                detailsDialog.dismissAllowingStateLoss();
                detailsDialog = null;
            }
        } catch (Throwable t) {
            LogWrapper.e(TAG, "dismissDialogs", t);
        }
    }


    // ------ ITelco Impl ------

    @Override
    public void updateTelcoMemberList(final NetAlarmTelcoMemberList response) {
        // This may be called off the main thread. It returns early if onCreate has not yet set the
        // helper or the fragment is detached.
        if (mHelper == null) {
            return;
        }
        Activity ac = getActivity();
        if (ac == null || !isAdded()) {
            return;
        }
        ac.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // isAdded is checked again because the fragment can detach before the posted
                // runnable runs. The alarm is re-read so that telcoState changes show up in the
                // button visibility.
                if (isAdded()) {
                    try {
                        alarm = wizard.getDbAlarm();
                        reloadTelcoData(response);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }
        });
    }


    // ------ Telco Main Layout ------

    public final void reloadTelcoData(NetAlarmTelcoMemberList response) {
        if (isAdded()) {
            // Group 0 is ONLINE and group 1 is OFFLINE; expandGroup(0) and expandGroup(1) below
            // rely on that order.
            allMemberList = response.allMemberList;
            activeTimeLayout.setVisibility(View.VISIBLE);
            actionsLayout.setVisibility(View.VISIBLE);
            List<NetAlarmTelcoMember.TelcoMemberState> groupList = new ArrayList<>();
            List<NetAlarmTelcoMember> onlineList = response.telcoMemberOnlineList;
            currentMemberInCallList = onlineList;
            List<NetAlarmTelcoMember> offlineList = response.telcoMemberOfflineList;
            HashMap<NetAlarmTelcoMember.TelcoMemberState, List<NetAlarmTelcoMember>> childList = new HashMap<>();
            groupList.add(NetAlarmTelcoMember.TelcoMemberState.ONLINE);
            childList.put(NetAlarmTelcoMember.TelcoMemberState.ONLINE, onlineList);
            groupList.add(NetAlarmTelcoMember.TelcoMemberState.OFFLINE);
            childList.put(NetAlarmTelcoMember.TelcoMemberState.OFFLINE, offlineList);
            // Total number of members shown, for example 3 online plus 2 offline gives 5.
            int maxUsers = response.telcoMemberOfflineList.size() + response.telcoMemberOnlineList.size();
            // The adapter is created only once; later responses hand it fresh copies of the header
            // list and child map and then notify it.
            if (expandableListAdapter == null) {
                expandableListAdapter = new ExpandableTelcoMemberListAdapter(getContext(), groupList, childList, maxUsers, alarm._id);
                list.setAdapter(expandableListAdapter);
            } else {
                expandableListAdapter.listDataHeader = new ArrayList<>(groupList);
                expandableListAdapter.listDataChild = new HashMap<>(childList);
                expandableListAdapter.maxUser = maxUsers;
                expandableListAdapter.notifyDataSetChanged();
            }
            if (!onlineList.isEmpty() && !inCallUserOpen) {
                inCallUserOpen = true;
                list.expandGroup(0);
            }
            if (!offlineList.isEmpty() && !offlineUserOpen) {
                offlineUserOpen = true;
                list.expandGroup(1);
            }
            // Join appears only when the server allows joining and the telco is not INACTIVE;
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            join.setVisibility(response.ableToJoin && (alarm.telcoState != DbAlarm.TelcoState.INACTIVE) ?
                    View.VISIBLE : View.INVISIBLE);
            addMember.setVisibility(alarm.telcoState != DbAlarm.TelcoState.INACTIVE ? View.VISIBLE : View.INVISIBLE);
            // runTime is a count of seconds sent as a string, so "125" starts the label at 02:05.
            // A non-numeric value makes parseInt throw, which the catch in updateTelcoMemberList
            // logs.
            if (response.runTime != null && !response.runTime.isEmpty()) {
                activeTimeLayout.setVisibility(View.VISIBLE);
                if (!runningTime) {
                    startTimer(Integer.parseInt(response.runTime));
                }
                actionsLayout.setVisibility(View.VISIBLE);
            } else {
                // Without a run time, the counter is reset and the empty view switches to the
                // no-telco text. The action row stays available only while the alarm is not
                // archived under the configured archive age.
                stopTimer();
                listEmptyView.setText(getString(R.string.no_telco_running));
                list.setEmptyView(listEmptyView);
                activeTimeLayout.setVisibility(View.GONE);
                if (alarm != null && !alarm.isArchived(EVApplication.mInstance.getLocationSettings().getAlarmArchiveAge())) {
                    actionsLayout.setVisibility(View.VISIBLE);
                } else {
                    actionsLayout.setVisibility(View.GONE);
                }
            }
            // The call-type hint appears when the app user has no call number to be dialled on.
            callTypeMissing.setVisibility(EVApplication.mInstance.getAppUser().hasCallNumber() ? View.GONE : View.VISIBLE);
        }
    }

    public final void startTimer(int initSeconds) {
        runningTime = true;
        seconds = initSeconds;
        // stopTimer nulls the handler, so a fresh one is made on the main looper; post runs the
        // first tick without delay.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.post(runnable);
    }

    public final String convertTime(int seconds) {
        // Minutes are not wrapped into hours, so 3725 seconds gives 62:05. String.format uses the
        // default locale.
        int minutes = (seconds / 60);
        int secondsLeft = (seconds % 60);
        return String.format("%02d:%02d", minutes, secondsLeft);
    }

    public final void stopTimer() {
        if (handler != null) {
            // Pending ticks are removed, and the reset lets the next response that carries a run
            // time start the counter again.
            handler.removeCallbacks(runnable);
            handler = null;
        }
        runningTime = false;
        seconds = 0;
    }

    // ------ Stop Telco ------

    public void stopTelco(View view) {

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.telco_stop);
            builder.setMessage(R.string.telco_stop_desc);
            // Only the positive answer ends the conference; the negative one just closes the
            // confirmation.
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    stopConference();
                }
            }).setNegativeButton(R.string.notification_self_out_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();

        } catch (Throwable t) {
            t.printStackTrace();
        }

    }

    // ------ Join Telco ------

    public void joinClick(View view) {
        DbUser user = EVApplication.mInstance.getAppUser();

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.alarm_tab_telco);
            builder.setMessage(getJoinTitle(user));
            View dialogContainer = getLayoutInflater().inflate(R.layout.telco_join_dialog, null);
            builder.setView(dialogContainer);
            CheckBoxAble phone = dialogContainer.findViewById(R.id.phone);
            CheckBoxAble cell = dialogContainer.findViewById(R.id.cell);
            // call type 0: none set, 3: user chooses between phone and cell
            if (user.callType == 3) {
                phone.setText(user.phone);
                cell.setText(user.cell);
            } else {
                phone.setVisibility(View.GONE);
                cell.setVisibility(View.GONE);
            }
            // The positive label is profile_title for call type 0, join for 3 and yes otherwise.
            // Its listener is null here and is set on the button after show(), because a builder
            // listener would always dismiss the dialog, while the validation branch below must
            // keep it open.
            builder.setPositiveButton(user.callType == 0 ? R.string.profile_title :
                    (user.callType ==
                            3 ? R.string.join : R.string.yes), null);
            builder.setNegativeButton(
                    (user.callType == 0 ||
                            user.callType == 3) ?
                            R.string.notification_self_out_cancel : R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            final AlertDialog dialog = builder.create();
            // getButton returns the button only after show() has built the dialog, hence the
            // order.
            dialog.show();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (user.callType == 0) {
                        ProfileEditDialogFragment fragment = ProfileEditDialogFragment_.builder().build();
                        fragment.setData(EVApplication.mInstance.getAppUser());
                        dialog.dismiss();
                        try {
                            fragment.show(getActivity().getSupportFragmentManager(), "profile_edit_dialog");
                        } catch (Throwable t) {
                            LogWrapper.e(TAG, "showProfileEditDialog", t);
                        }
                    } else if (user.callType == 3 && !phone.isChecked() && !cell.isChecked()) {
                        try {
                            Toast.makeText(getContext(), getContext().getString(R.string.select_call_number), Toast.LENGTH_LONG).show();
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    } else {
                        // Join is hidden at once so it can't be pressed again before the next
                        // refresh. The dialled number comes from getCallNumber with the ticked
                        // boxes.
                        dialog.dismiss();
                        join.setVisibility(View.INVISIBLE);
                        addMemberToConference(user.getCallNumber(phone.isChecked(), cell.isChecked()));
                    }
                }
            });

        } catch (Throwable t) {
            t.printStackTrace();
        }

    }

    public final String getJoinTitle(DbUser user) {
        // The default no_call_type_set text covers type 0 and any value other than 1, 2 or 3; type
        // 1 dials the phone number and type 2 the cell number.
        String title = getString(R.string.no_call_type_set);
        switch (user.callType) {
            case 1:
                title = getString(R.string.join_telco, user.phone);
                break;
            case 2:
                title = getString(R.string.join_telco, user.cell);
                break;
            case 3:
                title = getString(R.string.select_call_number);
                break;
        }
        return title;
    }


    // ------ Add Member to Conference ------

    public void addMemberClick(View view) {
        AlarmUserListDialogFragment secondFragment = null;
        try {
            // The picker lists only members who are not already in the call; the chosen items go
            // straight to addMemberToConference.
            secondFragment = new AlarmUserListDialogFragment(getPlivoUsers(allMemberList, currentMemberInCallList));
            secondFragment.setListener(new AlarmUserListDialogFragment.IOnCompletionListener() {
                @Override
                public void onApplyDialogResults(List items) {
                    addMemberToConference(items);
                }
            });

            secondFragment.show(getParentFragmentManager(), "userListDialog");
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Returns every member of allMemberList whose call number matches no one in currentMember. For
     * example, with A 111, B 222 and C 333 and only B in the call, it yields A and C.
     * Objects.equals treats two null numbers as a match, so such a member is left out.
     * currentMember must not be null; it starts as an empty list.
     */
    public final List<NetAlarmTelcoMember> getPlivoUsers(List<NetAlarmTelcoMember> allMemberList, List<NetAlarmTelcoMember> currentMember) {
        List<NetAlarmTelcoMember> plivoTelco = new ArrayList<>();
        if (allMemberList != null && !allMemberList.isEmpty()) {
            for (NetAlarmTelcoMember item : allMemberList) {
                boolean inCall = false;
                for (NetAlarmTelcoMember member : currentMember) {
                    if (Objects.equals(member.getCallNumber(), item.getCallNumber())) {
                        inCall = true;
                        break;
                    }
                }
                if (!inCall) {
                    plivoTelco.add(item);
                }
            }
        }
        return plivoTelco;
    }

    // ---- Add Member Events ----

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final Event.CallTelcoMember event) {
        try {
            // ThreadMode.MAIN already delivers on the main thread, so runOnUiThread runs the body
            // at once. A null activity throws here and is caught below.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.alarm_tab_telco);
                        // The message names only the first number, while a yes answer passes the
                        // whole numbers list on.
                        builder.setMessage(getString(R.string.call_member, event.singleName, event.numbers.get(0)));
                        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                addMemberToConference(event.numbers);
                            }
                        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            });
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void addMemberToConference(List items) {

        // A null or empty selection sends nothing. Each call creates its own single-thread
        // executor; shutdown after execute lets the queued request finish and then ends the
        // thread. Failures are only printed, and the UI waits for the next member update.
        if (items != null && !items.isEmpty()) {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        WebServicesFactory.getInstance().getWsTas().addMemberToConference(alarm.id, new NetMemberToCallList(items));
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            });
            executor.shutdown();
        }

    }

    public void stopConference() {

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {

                // The first stored location settings row supplies the telco base URL, account id
                // and API key.
                DbLocationSettings cfg = mHelper.getDao(DbLocationSettings.class).queryBuilder().queryForFirst();
                String bTelcoUrl = cfg.telcoUrl;
                String sep = "";
                // A slash is added only when the base lacks one, so bases ending "api" and "api/"
                // both become "api/" followed by account id, "/Conference/" and the alarm id.
                if (!bTelcoUrl.endsWith("/")) {
                    sep = "/";
                }
                String apiUrl = bTelcoUrl + sep + cfg.telcoAccountId + "/Conference/" + alarm.id;
                URL urlObj = new URL(apiUrl);
                HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();
                connection.setRequestMethod("DELETE");
                String credentials = cfg.telcoAccountId + ":" + cfg.telcoApiKey;
                // The Basic credentials are "accountId:apiKey" in Base64. NO_WRAP keeps the header
                // value on one line, and getBytes uses the platform's default charset.
                String authHeader = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                connection.setRequestProperty("Authorization", authHeader);
                // Set connect timeout and read timeout values to customize connection behavior
                connection.setConnectTimeout(30000); // 30 seconds
                connection.setReadTimeout(30000);    // 30 seconds

                try {
                    // Get the response code
                    int responseCode = connection.getResponseCode();

                    // Only 204 No Content counts as success. Either way the result is just
                    // printed; the screen changes only through later member updates.
                    if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                        System.out.println("Conference deleted successfully.");
                    } else {
                        System.err.println("Failed to delete the conference. Response Code: " + responseCode);
                    }
                } finally {
                    // Disconnect the connection
                    connection.disconnect();
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        });
        executor.shutdown();
    }
}
