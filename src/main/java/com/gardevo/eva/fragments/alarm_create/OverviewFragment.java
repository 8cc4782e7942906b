/*
 * Shows the last, summary page of an alarm-creation wizard from the values held in an
 * AlarmCreateBuilder, and writes this page's own choices back into it. loadPageDataFromBuilder
 * shows or hides the type, level, location, title, message and status cells. It numbers each shown
 * cell's badge from one running counter and lists level and location ids that could not be
 * resolved in red. commitPageDataToBuilder marks the alarm confirmed and copies the email switch
 * and, for RFID clients, the manual-create checkbox. The database helper is fetched in
 * onActivityCreated; while it is null the level query fails inside its try block and the level
 * cell stays hidden.
 */
package com.gardevo.eva.fragments.alarm_create;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.controllers.SectorsController;
import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.database.model.DbAlarmLevel;
import com.gardevo.eva.database.model.DbAlarmType;
import com.gardevo.eva.database.model.DbAttachment;
import com.gardevo.eva.database.model.DbInfoItem;
import com.gardevo.eva.database.model.relation.LnkAlarmLevel_AlarmType;
import com.gardevo.eva.dto.AlarmCreateDTO;
import com.gardevo.eva.fragments.InfoDialogFragment;
import com.gardevo.eva.ui.TextViewAbel;
import com.gardevo.eva.utils.AlarmUtils;
import com.gardevo.eva.utils.EVAUtils;
import com.gardevo.eva.utils.LogWrapper;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

@EFragment(value = R.layout.fragment_alarm_create_overview)
public class OverviewFragment extends AbsAlarmCreateWizardPageBaseFragment implements IAlarmCreateWizardPage{

	public static final String TAG = "OverviewFragment";

	@ViewById(R.id.cell_type)
	public RelativeLayout cellType;

	@ViewById(R.id.cell_level)
	public RelativeLayout cellLevel;

	@ViewById(R.id.cell_location)
	public RelativeLayout cellLocation;

	@ViewById(R.id.cell_status)
	public RelativeLayout cellStatus;

	@ViewById(R.id.cell_message)
	public RelativeLayout cellMessage;

	@ViewById(R.id.title_badge)
	public TextView titleBadge;

	@ViewById(R.id.cell_level_title_badge)
	public TextView cellLevelTitleBadge;

	@ViewById(R.id.cell_level_title)
	public TextView cellLevelTitle;

	@ViewById(R.id.cell_location_title_badge)
	public TextView cellLocationTitleBadge;

	@ViewById(R.id.cell_status_title_badge)
	public TextView cellStatusTitleBadge;

	@ViewById(R.id.cell_message_title_badge)
	public TextView cellMessageTitleBadge;

	@ViewById(R.id.cell_message_title)
	public TextView cellMessageTitle;

	@ViewById(R.id.cell_title_badge)
	public TextView cellTitleBadge;

	@ViewById(R.id.cell_location_title)
	public TextView cellLocationTitle;

	@ViewById(R.id.cell_level_value)
	public TextView cellLevelValue;

	@ViewById(R.id.cell_status_value)
	public TextView cellStatusValue;

	@ViewById(R.id.cell_location_value)
	public TextView cellLocationValue;

	@ViewById(R.id.cell_message_value)
	public TextView cellMessageValue;

	@ViewById(R.id.cell_type_value)
	public TextView cellTypeValue;

	@ViewById(R.id.cell_title_value)
	public TextView cellTitleValue;

	@ViewById(R.id.sectors_pavement)
	public ViewGroup sectorsPavement;

	@ViewById(R.id.confirmed_alarm_container)
	public ViewGroup confirmedAlarmContainer;

	@ViewById(R.id.cell_title_container)
	public ViewGroup cellTitleContainer;

	@ViewById(R.id.cell_type_icon)
	public ImageView cellTypeIcon;

	@ViewById(R.id.email_switch)
	public Switch emailSwitch;

	@ViewById(R.id.manual_create_check)
	public CheckBox manualCreateCheck;

	/**
	 * Used only for the level-link query; set in onActivityCreated.
	 */
	public EVADatabaseHelper helper;

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		helper = EVApplication.mInstance.getDatabaseHelper();
	}

	@Override
	public void commitPageDataToBuilder(String tag, AlarmCreateBuilder b){
		super.commitPageDataToBuilder(tag, b);
		// Reaching this page always counts as confirming the alarm, whatever the user touched.
		b.setAlarmConfirmed(true);
		if (emailSwitch != null) {
			b.setSendEmail(emailSwitch.isChecked());
		}
		// The checkbox value is stored only for RFID clients, matching the container that is shown
		// only for them; the null checks cover a view that is not inflated or already destroyed.
		if (manualCreateCheck != null && wizard.isRFIDClient()) {
			b.setAlarmManualCreate(manualCreateCheck.isChecked());
		}
	}

	@Override
	public void loadPageDataFromBuilder(String tag, AlarmCreateDTO dto, AlarmCreateBuilder b){
		super.loadPageDataFromBuilder(tag, dto, b);

		// running number shown in the badge of each visible cell
		int section = 1;
		if(emailSwitch != null)
			emailSwitch.setChecked(b.getSendEmail());

		// Nearly every cell depends on the type; a null type hides type, level, location and
		// message, while status can still show.
		DbAlarmType type = b.getAlarmType();

		boolean isInfo = type != null && type.category == DbAlarmType.Category.INFO;
		boolean isAnnouncement = type != null && type.category == DbAlarmType.Category.ANNOUNCEMENT;



		if(type != null){
			// Post-increment gives the badge the current number and then advances it: with type,
			// level and location shown they read 1, 2 and 3, and a hidden cell uses no number.
			titleBadge.setText(String.valueOf(section++));
			cellTypeValue.setText(type.name);
			cellTypeIcon.setImageDrawable(AlarmUtils.getAlarmIcon(getActivity(), type.icon));
			cellType.setVisibility(View.VISIBLE);
		}
		else
			cellType.setVisibility(View.GONE);

		if(type != null){
			LnkAlarmLevel_AlarmType alarmTypeToLevels = null;
			try{
				// Only the first link row whose entity_id is this type is fetched, and its
				// presence alone decides whether the level cell shows; a failed query is logged
				// and treated as no link.
				alarmTypeToLevels = helper.getDao(LnkAlarmLevel_AlarmType.class).queryBuilder().where().eq("entity_id", type).queryForFirst();
			} catch(Throwable e){
				LogWrapper.e(TAG, "sql", e);
			}

			if(alarmTypeToLevels != null){
				cellLevelTitleBadge.setText(String.valueOf(section++));
				cellLevel.setVisibility(View.VISIBLE);
				cellLevelTitle.setText(getString(isInfo ? R.string.alarm_level_info : R.string.alarm_level));

				List<DbAlarmLevel> alarmLevels = b.getAlarmLevelAnswers();
				if(alarmLevels != null && !alarmLevels.isEmpty()){
					// The last element is compared by reference so the CRLF separator is skipped
					// only after it: levels A, B become "A\r\nB".
					DbAlarmLevel lastAlarmLevel = alarmLevels.get(alarmLevels.size() - 1);
					StringBuilder levelsBuilder = new StringBuilder();

					for(DbAlarmLevel level : alarmLevels){
						levelsBuilder.append(String.valueOf(level.name));
						if(level != lastAlarmLevel)
							levelsBuilder.append("\r\n");
					}

					cellLevelValue.setText(levelsBuilder.toString());
				}
				else
					cellLevelValue.setText(getString(isInfo ? R.string.no_info_level : R.string.no_alarm_level));

				// Unresolved level ids are appended as red HTML below the normal text, whose CRLFs
				// are first turned into <br> because HTML rendering would fold them into spaces.
				if(!b.missedLevels.isEmpty()){

					StringBuilder levels = new StringBuilder();
					levels.append(cellLevelValue.getText().toString().replace("\r\n", "<br>"));
					levels.append("<br>");
					levels.append("<font color='#CF1D1D'>");

					levels.append(getString(R.string.alarm_id_not_found));
					levels.append("<br>");
					for(String missedId: b.missedLevels){
						levels.append(String.valueOf(missedId));
						levels.append("<br>");
					}
					levels.append("</font>");
					cellLevelTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
					cellLevelValue.setText(EVAUtils.fromHtml(levels.toString()), TextView.BufferType.SPANNABLE);
				}

			}
			else
				cellLevel.setVisibility(View.GONE);
		}
		else
			cellLevel.setVisibility(View.GONE);

		// Both cells start hidden so that a null type, or an empty message, leaves them hidden.
		cellLocation.setVisibility(View.GONE);
		cellMessage.setVisibility(View.GONE);

		if(type != null){
			cellLocation.setVisibility(View.VISIBLE);
			List sectors= null;

			try{
				SectorsController controller = SectorsController.getInstance(EVApplication.mInstance.getDatabaseHelper());
				// Any exception while loading or laying out sectors is printed and leaves sectors
				// null, which takes the branch below for no sectors.
				sectors = controller.loadSectorsForIds(b.getBuildingSectorIds(), b.getAlarmSectorIds(), b.getRoomSectorIds(), -1L);
				controller.populateAlarmCreateSectorsLayout(getActivity(), sectorsPavement, sectors, SectorsController.Mode.VIEW_ONLY, null);
			} catch(Throwable t){
				t.printStackTrace();
			}

			if(sectors != null && !sectors.isEmpty()){
				cellLocationTitleBadge.setText(String.valueOf(section++));
				sectorsPavement.setVisibility(View.VISIBLE);
				cellLocationValue.setVisibility(View.GONE);
			} else{
				sectorsPavement.setVisibility(View.GONE);
				cellLocationValue.setVisibility(View.VISIBLE);
				// With no sectors, the cell still shows plain text and takes a badge number when
				// the type has building ids; with none, the whole cell is hidden.
				if(type.buildingIds.length == 0){
					cellLocation.setVisibility(View.GONE);
				}else{
					cellLocationTitleBadge.setText(String.valueOf(section++));
				}
			}
			// Each non-empty group of missed building, alarm-sector or room ids adds its own red
			// TextView to sectorsPavement and makes the pavement visible, even when no sectors
			// were loaded; the shared builder is cleared between groups.
			if(!b.missedBuildings.isEmpty() || !b.missedAlarms.isEmpty() || !b.missedRooms.isEmpty()){
				StringBuilder locations = new StringBuilder();
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				// Left, top and right margins use the cell padding; bottom is zero so stacked
				// lists sit close together.
				param.setMargins(
						(int)getResources().getDimension(R.dimen.location_cell_padding),
						(int)getResources().getDimension(R.dimen.location_cell_padding),
						(int)getResources().getDimension(R.dimen.location_cell_padding),
						0);

				if(!b.missedBuildings.isEmpty()){
					sectorsPavement.setVisibility(View.VISIBLE);
					cellLocationTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
					TextView figo = getTextView();
					locations.append(getString(R.string.building_id_not_found));
					locations.append("\r\n");
					for(String missedId: b.missedBuildings){
						locations.append(String.valueOf(missedId));
						locations.append("\r\n");
					}
					figo.setText(locations.toString());
					sectorsPavement.addView(figo, param);

				}
				if(!b.missedAlarms.isEmpty()){
					sectorsPavement.setVisibility(View.VISIBLE);
					cellLocationTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
					TextView figo = getTextView();
					locations.setLength(0);
					locations.append(getString(R.string.alarm_sector_id_not_found));
					locations.append("\r\n");
					for(String missedId: b.missedAlarms){
						locations.append(String.valueOf(missedId));
						locations.append("\r\n");
					}
					figo.setText(locations.toString());
					sectorsPavement.addView(figo, param);
				}
				if(!b.missedRooms.isEmpty()){
					sectorsPavement.setVisibility(View.VISIBLE);
					cellLocationTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
					TextView figo = getTextView();
					locations.setLength(0);
					locations.append(getString(R.string.room_id_not_found));
					locations.append("\r\n");
					for(String missedId: b.missedRooms){
						locations.append(String.valueOf(missedId));
						locations.append("\r\n");
					}
					figo.setText(locations.toString());
					sectorsPavement.addView(figo, param);
				}
			}
			// The message cell, and the announcement title cell before it, appear only for a
			// non-empty message; the title cell takes its badge number first and falls back to a
			// placeholder title.
			if(!TextUtils.isEmpty(b.getAlarmMessage())){
				if (wizard.isAnnouncements()) {
					cellTitleContainer.setVisibility(View.VISIBLE);
					cellTitleValue.setText(!TextUtils.isEmpty(b.getAnnouncementsTitle()) ? b.getAnnouncementsTitle() : getString(R.string.no_title_available));
					cellTitleBadge.setText(String.valueOf(section++));
				}
				StringBuilder message = new StringBuilder();
				cellMessage.setVisibility(View.VISIBLE);
				cellMessageTitleBadge.setText(String.valueOf(section++));
				message.append(b.getAlarmMessage());

				// For info and announcement types, attachments are listed under the message by
				// file name, the last "/" segment of the path, with a blank line between
				// consecutive names.
				if(isInfo || isAnnouncement){
					ArrayList<File> attachments = b.getAttachments();
					if(!attachments.isEmpty()){
						message.append("<br /><br />");
						message.append("<font color=\"#1a9af1\">");
						message.append(getResources().getString(R.string.attachment_title));
						message.append("</font><br />");
						for(File att : attachments){
							DbAttachment dbAttachment = new DbAttachment();
							String[] split = att.getPath().split("/");
							dbAttachment.filename = split[split.length - 1];
							dbAttachment.kind = "";
							message.append(dbAttachment.filename).append("<br />");
							if(attachments.indexOf(att) < attachments.size() - 1) message.append("<br />");
						}
					}
				}
				cellMessageValue.setText(EVAUtils.fromHtml(message.toString()));
			}
		}

		Map<DbInfoItem, String> additionalInfo = b.getAdditionalInfoMap();
		// The status cell is for other types only and needs a non-null info map that is non-empty
		// or has attachments; a null map hides it even when files are attached.
		if(additionalInfo != null && (!additionalInfo.isEmpty() || !b.getAttachments().isEmpty()) && !isInfo && !isAnnouncement){
			cellStatusTitleBadge.setText(String.valueOf(section++));
			List<DbInfoItem> keys = new ArrayList<>(additionalInfo.keySet());
			// Sorts by descending sortKey: keys 1, 3, 2 come out as 3, 2, 1.
			Collections.sort(keys, new Comparator<DbInfoItem>(){
				@Override
				public int compare(DbInfoItem lhs, DbInfoItem rhs){
					return rhs.sortKey - lhs.sortKey;
				}
			});
			StringBuilder statusBuilder = new StringBuilder();
			// Counts attachments plus non-null info values; it decides when a separator is needed
			// before an item and whether the placeholder text replaces the HTML.
			int notEmptyItems = 0;

			ArrayList<File> attachments = b.getAttachments();
			if(!attachments.isEmpty()){
				statusBuilder.append("<font color=\"#1a9af1\">");
				statusBuilder.append(getResources().getString(R.string.attachment_title));
				statusBuilder.append("</font><br />");
				for(File att : attachments){
					DbAttachment dbAttachment = new DbAttachment();
					String[] split = att.getPath().split("/");
					dbAttachment.filename = split[split.length - 1];
					dbAttachment.kind = "";
					statusBuilder.append(dbAttachment.filename).append("<br />");
					notEmptyItems++;
					if(attachments.indexOf(att) < attachments.size() - 1) statusBuilder.append("<br />");
				}
			}
			for(DbInfoItem item : keys){
				String value = additionalInfo.get(item);
				// A key present with a null value is neither shown nor counted.
				if(value == null){
					continue;
				}

				notEmptyItems++;
				if(notEmptyItems > 1){
					statusBuilder.append("<br />");
				}
				statusBuilder.append("<font color=\"#1a9af1\">");
				statusBuilder.append(item.name);
				statusBuilder.append("</font><br />");
				statusBuilder.append(value);
				if(keys.indexOf(item) < keys.size() - 1) statusBuilder.append("<br />");
			}

			// A map holding only null values and no attachments yields a visible cell with the
			// placeholder text.
			cellStatusValue.setText(notEmptyItems > 0 ? EVAUtils.fromHtml(statusBuilder.toString()) : getString(R.string.no_info_items_specified));
			cellStatus.setVisibility(View.VISIBLE);
		}
		else
			cellStatus.setVisibility(View.GONE);

		if(wizard.isRFIDClient()){
			manualCreateCheck.setChecked(b.isAlarmManualCreated());
		}

		// The manual-create option is offered only to RFID clients.
		confirmedAlarmContainer.setVisibility(wizard.isRFIDClient() ? View.VISIBLE : View.GONE);
	}

	/**
	 * Builds a new red 18-size TextView for each list of missed ids, because each one is added as
	 * a separate child of sectorsPavement.
	 */
	public final TextViewAbel getTextView(){
		TextViewAbel figo = new TextViewAbel(getActivity());
		figo.setPadding(10,5,10,0);
		figo.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
		figo.setTextSize(18);
		return figo;
	}

	/**
	 * Bound by the generated subclass to the view with id auto_create_info; opens an info dialog
	 * explaining automatic creation.
	 */
	@Click(R.id.auto_create_info)
	public void autoCreateInfo(){
		InfoDialogFragment
				.newInstance(getString(R.string.alarm_auto_create), getString(R.string.alarm_auto_create_info))
				.show(getFragmentManager(), "info_dialog");
	}

	@Override
	public String getPageTitle(){
		return getString(R.string.alarm_new_summery);
	}

	/**
	 * This page never blocks navigation in either direction.
	 */
	@Override
	public boolean canMoveBackward(){
		return true;
	}

	@Override
	public boolean canMoveForward(){
		return true;
	}

	@Override
	public long getPageId(){
		// Fixed id by which the wizard tells this page apart; it is page 4.
		return 4L;
	}

	@Override
	public boolean isAlarmTypeView(){
		return false;
	}

	@Override
	public boolean isInfoMessageView(){
		return false;
	}

	@Override
	public boolean isSpecifyLocationView(){
		return false;
	}

}
