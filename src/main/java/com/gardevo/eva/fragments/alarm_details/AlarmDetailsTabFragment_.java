/*
 * Backs the alarm-details tab fragment. It inflates the tab layout when the parent creates no
 * view, binds the parent's view fields by id and attaches click handlers that forward to the
 * parent's methods. It clears all of those fields when the view is destroyed. Calls come in this
 * order: onCreate registers this object with its own notifier, onCreateView stores the root in
 * contentView_, onViewCreated fires the notifier, and onViewChanged does the lookups, wires
 * listeners and ends with myAfterViews. Lookups read contentView_, so the bound fields only hold
 * views between onCreateView and onDestroyView.
 */
package com.gardevo.eva.fragments.alarm_details;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.widgets.InlineNotificationCell;
import com.gardevo.eva.widgets.SOSAffectedPersonCell;
import com.luseen.autolinklibrary.AutoLinkTextView;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Acts as its own view source (HasViews) and as the listener that receives the view-ready
 * notification, so binding reads views from this fragment's own content view.
 */
public final class AlarmDetailsTabFragment_
  extends AlarmDetailsTabFragment
  implements HasViews, OnViewChangedListener
{

  /**
   * Owned by this instance; any listener registered while this notifier is current is called back
   * when onViewCreated fires it.
   */
  public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
  /**
   * Root view of the fragment, set in onCreateView and cleared in onDestroyView;
   * internalFindViewById treats null as "no view yet".
   */
  public View contentView_;
  public final Map<Class<?>, Object> beans_ = new HashMap<Class<?> , Object>();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Makes this fragment's notifier current so the registration inside init_ attaches to it and
    // not to another notifier; init_ runs before super.onCreate, and the previous notifier is
    // restored afterwards so other components see their own again.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  @Override
  public View internalFindViewById(int id) {
    // Before onCreateView or after onDestroyView there is nothing to search, so every lookup
    // returns null instead of throwing.
    if (contentView_ == null) {
      return null;
    }
    return contentView_.findViewById(id);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The parent's view takes precedence; the tab layout is inflated only when the parent returns
    // null, with attachToRoot false because the fragment manager adds the returned view to the
    // container itself.
    contentView_ = super.onCreateView(inflater, container, savedInstanceState);
    if (contentView_ == null) {
      contentView_ = inflater.inflate(R.layout.fragment_alarm_details_tab, container, false);
    }
    return contentView_;
  }

  @Override
  public void onDestroyView() {
    // Runs after the parent's teardown and drops every view reference bound in onViewChanged,
    // including alarmDetailsRoot, so a fragment that outlives its view holds no views from the
    // destroyed hierarchy.
    super.onDestroyView();
    contentView_ = null;
    alarmsDetailsUpdateStatus = null;
    contentView = null;
    alarmLevelChanged = null;
    alarmMessageChanged = null;
    alarmTitleChanged = null;
    alarmLocationChanged = null;
    alarmAttachmentsChanged = null;
    alarmInfoItemsChanged = null;
    alarmCoordinatesChanged = null;
    cellLevel = null;
    cellTitle = null;
    cellStatus = null;
    cellProgress = null;
    cellAttachments = null;
    participationAnswer = null;
    unknownLocation = null;
    cellLevelTitleBadge = null;
    cellLocationTitleBadge = null;
    cellStatusTitleBadge = null;
    cellLocationName = null;
    emptyAttach = null;
    cellLevelTitle = null;
    cellLocationTitle = null;
    cellStatusTitle = null;
    cellLevelValue = null;
    cellTitleTitle = null;
    cellTitleValue = null;
    cellMessageTitle = null;
    cellSosLocationTitle = null;
    cellSosLocationValue = null;
    cellAttachmentTitle = null;
    participationOption = null;
    cellMessageValue = null;
    cellTypeValue = null;
    cellStatusValue = null;
    cellStatusContainer = null;
    cellMessage = null;
    cellTypeIcon = null;
    participationEdit = null;
    cellLevelEdit = null;
    cellLocationEdit = null;
    cellAttachAdd = null;
    cellStatusEdit = null;
    cellMessageEdit = null;
    cellTitleEdit = null;
    cellSosLocationDetails = null;
    cellAttachEdit = null;
    cellLocationRoute = null;
    sectorsPavement = null;
    cellSosAffected = null;
    cellSosLocation = null;
    cellLocation = null;
    beginEvacuationButton = null;
    cellLogsList = null;
    cellAttachmentList = null;
    cellLevelsList = null;
    alarmDetailsRoot = null;
    participateSeparator = null;
    participationView = null;
    participationState = null;
    affectedPersonCell = null;
    acceptParticipate = null;
    rejectParticipate = null;
    descLink = null;
    participateLoad = null;
    attachmentUpload = null;
  }

  private void init_(Bundle savedInstanceState) {
    // Registers with whichever notifier is current; onCreate has made that this fragment's own
    // notifier just before calling here.
    OnViewChangedNotifier.registerOnViewChangedListener(this);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The parent's onViewCreated runs first; then the notifier calls onViewChanged on this
    // fragment, which is when the fields below get bound.
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  /**
   * Every lookup goes through internalFindViewById and so searches contentView_; an id absent from
   * the layout leaves its field null, while a view of another type makes the cast throw
   * ClassCastException.
   */
  public void onViewChanged(HasViews hasViews) {
    alarmsDetailsUpdateStatus = ((InlineNotificationCell) hasViews.internalFindViewById(R.id.alarms_details_update_status));
    contentView = hasViews.internalFindViewById(R.id.content);
    alarmLevelChanged = hasViews.internalFindViewById(R.id.alarm_level_changed);
    alarmMessageChanged = hasViews.internalFindViewById(R.id.alarm_message_changed);
    alarmTitleChanged = hasViews.internalFindViewById(R.id.alarm_title_changed);
    alarmLocationChanged = hasViews.internalFindViewById(R.id.alarm_location_changed);
    alarmAttachmentsChanged = hasViews.internalFindViewById(R.id.alarm_attachments_changed);
    alarmInfoItemsChanged = hasViews.internalFindViewById(R.id.alarm_info_items_changed);
    alarmCoordinatesChanged = hasViews.internalFindViewById(R.id.alarm_coordinates_changed);
    cellLevel = ((RelativeLayout) hasViews.internalFindViewById(R.id.cell_level));
    cellTitle = ((RelativeLayout) hasViews.internalFindViewById(R.id.cell_title));
    cellStatus = ((RelativeLayout) hasViews.internalFindViewById(R.id.cell_status));
    cellProgress = ((RelativeLayout) hasViews.internalFindViewById(R.id.cell_progress));
    cellAttachments = ((RelativeLayout) hasViews.internalFindViewById(R.id.cell_attachments));
    participationAnswer = ((RelativeLayout) hasViews.internalFindViewById(R.id.participation_answer));
    unknownLocation = ((TextView) hasViews.internalFindViewById(R.id.cell_unknown_location));
    cellLevelTitleBadge = ((TextView) hasViews.internalFindViewById(R.id.cell_level_title_badge));
    cellLocationTitleBadge = ((TextView) hasViews.internalFindViewById(R.id.cell_location_title_badge));
    cellStatusTitleBadge = ((TextView) hasViews.internalFindViewById(R.id.cell_status_title_badge));
    cellLocationName = ((TextView) hasViews.internalFindViewById(R.id.cell_location_name));
    emptyAttach = ((TextView) hasViews.internalFindViewById(R.id.empty_attach));
    cellLevelTitle = ((TextView) hasViews.internalFindViewById(R.id.cell_level_title));
    cellLocationTitle = ((TextView) hasViews.internalFindViewById(R.id.cell_location_title));
    cellStatusTitle = ((TextView) hasViews.internalFindViewById(R.id.cell_status_title));
    cellLevelValue = ((TextView) hasViews.internalFindViewById(R.id.cell_level_value));
    cellTitleTitle = ((TextView) hasViews.internalFindViewById(R.id.cell_title_title));
    cellTitleValue = ((TextView) hasViews.internalFindViewById(R.id.cell_title_value));
    cellMessageTitle = ((TextView) hasViews.internalFindViewById(R.id.cell_message_title));
    cellSosLocationTitle = ((TextView) hasViews.internalFindViewById(R.id.cell_sos_location_title));
    cellSosLocationValue = ((TextView) hasViews.internalFindViewById(R.id.cell_sos_location_value));
    cellAttachmentTitle = ((TextView) hasViews.internalFindViewById(R.id.cell_attachment_title));
    participationOption = ((TextView) hasViews.internalFindViewById(R.id.participation_option));
    // The message and status values are bound as AutoLinkTextView, so the layout must use that
    // widget for these two ids or the cast fails.
    cellMessageValue = ((AutoLinkTextView) hasViews.internalFindViewById(R.id.cell_message_value));
    cellTypeValue = ((TextView) hasViews.internalFindViewById(R.id.cell_type_value));
    cellStatusValue = ((AutoLinkTextView) hasViews.internalFindViewById(R.id.cell_status_value));
    cellStatusContainer = ((ViewGroup) hasViews.internalFindViewById(R.id.cell_status_container));
    cellMessage = ((ViewGroup) hasViews.internalFindViewById(R.id.cell_message));
    cellTypeIcon = ((ImageView) hasViews.internalFindViewById(R.id.cell_type_icon));
    participationEdit = ((ImageView) hasViews.internalFindViewById(R.id.participation_edit));
    cellLevelEdit = ((ImageButton) hasViews.internalFindViewById(R.id.cell_level_edit));
    cellLocationEdit = ((ImageButton) hasViews.internalFindViewById(R.id.cell_location_edit));
    cellAttachAdd = ((ImageButton) hasViews.internalFindViewById(R.id.cell_attach_add));
    cellStatusEdit = ((ImageButton) hasViews.internalFindViewById(R.id.cell_status_edit));
    cellMessageEdit = ((ImageButton) hasViews.internalFindViewById(R.id.cell_message_edit));
    cellTitleEdit = ((ImageButton) hasViews.internalFindViewById(R.id.cell_title_edit));
    cellSosLocationDetails = ((ImageButton) hasViews.internalFindViewById(R.id.cell_sos_location_details));
    cellAttachEdit = ((ImageButton) hasViews.internalFindViewById(R.id.cell_attach_edit));
    cellLocationRoute = ((ImageButton) hasViews.internalFindViewById(R.id.cell_location_route));
    sectorsPavement = ((ViewGroup) hasViews.internalFindViewById(R.id.sectors_pavement));
    cellSosAffected = ((ViewGroup) hasViews.internalFindViewById(R.id.cell_sos_affected));
    cellSosLocation = ((ViewGroup) hasViews.internalFindViewById(R.id.cell_sos_location));
    cellLocation = ((ViewGroup) hasViews.internalFindViewById(R.id.cell_location));
    beginEvacuationButton = ((Button) hasViews.internalFindViewById(R.id.begin_evacuation_button));
    cellLogsList = ((ViewGroup) hasViews.internalFindViewById(R.id.cell_logs_list));
    cellAttachmentList = ((ViewGroup) hasViews.internalFindViewById(R.id.cell_attachment_list));
    cellLevelsList = ((ViewGroup) hasViews.internalFindViewById(R.id.cell_level_list));
    // The separator is kept as a plain View since only generic View operations are available on
    // it.
    participateSeparator = hasViews.internalFindViewById(R.id.participate_separator);
    participationView = ((ViewGroup) hasViews.internalFindViewById(R.id.participation_view));
    participationState = ((TextView) hasViews.internalFindViewById(R.id.participation_state));
    affectedPersonCell = ((SOSAffectedPersonCell) hasViews.internalFindViewById(R.id.affected_person_cell));
    acceptParticipate = ((Button) hasViews.internalFindViewById(R.id.accept_participate));
    rejectParticipate = ((Button) hasViews.internalFindViewById(R.id.reject_participate));
    descLink = ((Button) hasViews.internalFindViewById(R.id.desc_link));
    participateLoad = ((ProgressBar) hasViews.internalFindViewById(R.id.participate_load));
    attachmentUpload = ((ProgressBar) hasViews.internalFindViewById(R.id.attachment_upload));
    {
      // Each block looks the view up again and attaches a listener only when it exists, so a
      // layout without that id silently skips the handler.
      View view = hasViews.internalFindViewById(R.id.cell_sos_location_details);
      if (view!= null) {
        view.setOnClickListener(new View.OnClickListener() {


          @Override
          public void onClick(View view) {
            AlarmDetailsTabFragment_.this.cellSosLocationDetails();
          }

        }
        );
      }
    }
    {
      View view = hasViews.internalFindViewById(R.id.begin_evacuation_button);
      if (view!= null) {
        view.setOnClickListener(new View.OnClickListener() {


          @Override
          public void onClick(View view) {
            // Unlike most handlers here, this one passes the clicked view on to the parent method.
            AlarmDetailsTabFragment_.this.beginEvacuationForCurrentAlarm(view);
          }

        }
        );
      }
    }
    {
      View view = hasViews.internalFindViewById(R.id.accept_participate);
      if (view!= null) {
        view.setOnClickListener(new View.OnClickListener() {


          @Override
          public void onClick(View view) {
            // Accept and reject call the same parent method, so the view argument is the only
            // thing in the call that tells the two buttons apart.
            AlarmDetailsTabFragment_.this.setAlarmParticipateStatusButtons(view);
          }

        }
        );
      }
    }
    {
      View view = hasViews.internalFindViewById(R.id.reject_participate);
      if (view!= null) {
        view.setOnClickListener(new View.OnClickListener() {


          @Override
          public void onClick(View view) {
            AlarmDetailsTabFragment_.this.setAlarmParticipateStatusButtons(view);
          }

        }
        );
      }
    }
    {
      // The whole participation_answer row is clickable, not an inner button, and its handler
      // takes no argument.
      View view = hasViews.internalFindViewById(R.id.participation_answer);
      if (view!= null) {
        view.setOnClickListener(new View.OnClickListener() {


          @Override
          public void onClick(View view) {
            AlarmDetailsTabFragment_.this.participationAnswer();
          }

        }
        );
      }
    }
    {
      View view = hasViews.internalFindViewById(R.id.cell_level_edit);
      if (view!= null) {
        view.setOnClickListener(new View.OnClickListener() {


          @Override
          public void onClick(View view) {
            AlarmDetailsTabFragment_.this.cellLevelEdit();
          }

        }
        );
      }
    }
    {
      View view = hasViews.internalFindViewById(R.id.cell_message_edit);
      if (view!= null) {
        view.setOnClickListener(new View.OnClickListener() {


          @Override
          public void onClick(View view) {
            AlarmDetailsTabFragment_.this.cellMessageEdit();
          }

        }
        );
      }
    }
    {
      View view = hasViews.internalFindViewById(R.id.cell_title_edit);
      if (view!= null) {
        view.setOnClickListener(new View.OnClickListener() {


          @Override
          public void onClick(View view) {
            AlarmDetailsTabFragment_.this.cellTitleEdit();
          }

        }
        );
      }
    }
    {
      View view = hasViews.internalFindViewById(R.id.cell_attach_add);
      if (view!= null) {
        view.setOnClickListener(new View.OnClickListener() {


          @Override
          public void onClick(View view) {
            AlarmDetailsTabFragment_.this.cellAttachAdd();
          }

        }
        );
      }
    }
    {
      View view = hasViews.internalFindViewById(R.id.cell_location_route);
      if (view!= null) {
        view.setOnClickListener(new View.OnClickListener() {


          @Override
          public void onClick(View view) {
            AlarmDetailsTabFragment_.this.cellLocationRoute();
          }

        }
        );
      }
    }
    {
      View view = hasViews.internalFindViewById(R.id.cell_location_edit);
      if (view!= null) {
        view.setOnClickListener(new View.OnClickListener() {


          @Override
          public void onClick(View view) {
            AlarmDetailsTabFragment_.this.cellLocationEdit();
          }

        }
        );
      }
    }
    {
      View view = hasViews.internalFindViewById(R.id.cell_status_edit);
      if (view!= null) {
        view.setOnClickListener(new View.OnClickListener() {


          @Override
          public void onClick(View view) {
            AlarmDetailsTabFragment_.this.cellStatusEdit();
          }

        }
        );
      }
    }
    // Makes alarmDetailsRoot refer to the same view just bound to contentView, so both fields
    // point at one object.
    alarmDetailsRoot = contentView;
    // Runs last, after every field is bound and every listener attached, so the parent's setup
    // code can rely on them.
    myAfterViews();
  }

}
