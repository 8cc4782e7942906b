package com.gardevo.eva.fragments.evacuation_process;

import android.os.Bundle;
import android.view.View;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.database.model.DbEvacuation;
import com.gardevo.eva.database.model.DbEvacuation.EvacuationStatus;
import com.gardevo.eva.utils.LogWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Missed persons tab of the evacuation alarm: lists the persons marked missed. Checked persons
 * can be evacuated from here; marking them missed again is not offered.
 */
public class MissedPersonsFragment extends AbstractEvacuationProcess {

	public final int MISSED_PERSONS_FRAGMENT_VALUE = 3;

	/**
	 * The null key is the "no filter chosen" case, as in the evacuation list.
	 */
	public static final HashMap<UIFilter, List<EvacuationStatus>> uiStateToDbStateMap = new HashMap<UIFilter, List<EvacuationStatus>>();
	static {
		uiStateToDbStateMap.put(null, Arrays.asList(EvacuationStatus.MISSED_PERSON));
		uiStateToDbStateMap.put(UIFilter.MISSED_PERSONS, Arrays.asList(EvacuationStatus.MISSED_PERSON));
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (btnMiss != null) {
			btnMiss.setVisibility(View.GONE);
		}
	}

	@Override
	public Map<UIFilter, List<EvacuationStatus>> getFilterItemsToDbStatusMap() {
		return uiStateToDbStateMap;
	}

	@Override
	public List<Pair<UIFilter, String>> getStateFilter() {
		final List<Pair<UIFilter, String>> result = new ArrayList<Pair<UIFilter, String>>();
		if (isAdded()) {
			result.add(new Pair<UIFilter, String>(UIFilter.MISSED_PERSONS, getString(R.string.alarm_tab_ev_missed_persons)));
		}
		return result;
	}

	/** One filter, so no status ranks: the missed persons by name. */
	@Override
	public String buildOrderByClause() {
		return "last_name COLLATE NOCASE, first_name COLLATE NOCASE";
	}

	@Override
	public String getSectionString(final DbEvacuation evacuation) {
		return evacuation.evacuationStatus == EvacuationStatus.MISSED_PERSON
				? getResources().getString(R.string.alarm_tab_ev_missed_persons) : null;
	}

	@Override
	public int getExpectedTabNumber() {
		int result = MISSED_PERSONS_FRAGMENT_VALUE;
		try {
			// Without the receivers tab every later tab moves one to the left.
			result = wizard.getAlarmPermission().viewRecipients ? MISSED_PERSONS_FRAGMENT_VALUE : MISSED_PERSONS_FRAGMENT_VALUE - 1;
		} catch (final Exception e) {
			LogWrapper.e(TAG, "tabNumber", e);
		}
		return result;
	}

	@Override
	public String getClassName() {
		return MissedPersonsFragment.class.getName();
	}

	public enum UIFilter {
		MISSED_PERSONS
	}
}
