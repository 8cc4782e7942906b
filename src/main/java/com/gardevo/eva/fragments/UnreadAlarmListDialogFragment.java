package com.gardevo.eva.fragments;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.activities.AlarmDetailsActivity_;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.utils.LogWrapper;
import com.gardevo.eva.widgets.AlarmListCell;
import com.gardevo.eva.widgets.AlarmListCell_;

import java.util.List;

/**
 * Lists the unread alarms (opened from the home screen's unread notice); a tap opens the alarm's
 * details and closes the list.
 */
public class UnreadAlarmListDialogFragment extends DialogFragment {

	public static final String TAG = "UnreadAlarmListDialogFragment";

	public TextView title;
	public ListView list;
	public Button close;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.Theme_Eva_Dialog);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (getDialog() != null && getDialog().getWindow() != null) {
			getDialog().getWindow()
					.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		}
	}

	public void afterViews() {
		List<DbAlarm> alarms = EVApplication.mInstance.getDatabaseHelper().getUnreadAlarms();
		title.setText(getString(R.string.unreaded_alarms, String.valueOf(alarms.size())));
		list.setAdapter(new ArrayAdapter<DbAlarm>(requireContext(), 0, alarms) {
			@Override
			public View getView(int position, View cellView, ViewGroup parent) {
				AlarmListCell cell = cellView instanceof AlarmListCell ? (AlarmListCell) cellView : AlarmListCell_.build(getContext());
				cell.setAlarm(getItem(position));
				return cell;
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					DbAlarm alarm = (DbAlarm) parent.getItemAtPosition(position);
					AlarmDetailsActivity_.intent(getActivity()).alarmId(alarm.id).start();
					requireActivity().overridePendingTransition(R.anim.slide_out_to_left, R.anim.slide_in_from_right);
				} catch (Throwable e) {
					LogWrapper.e(TAG, "openAlarm", e);
				}
				dismissAllowingStateLoss();
			}
		});
	}

	public void close(View view) {
		dismissAllowingStateLoss();
	}
}
