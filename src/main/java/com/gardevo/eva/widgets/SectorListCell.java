/*
 * Renders one sector row in a checkable list and passes user actions on to the list adapter. Each
 * time the row is shown, setData sets the name and its weight and the checkbox state without
 * notifying the adapter, and installs click handlers. It then builds either a title layout, with a
 * type label and building/alarm path, or a row layout, where checkbox indent, subtitle and action
 * arrow depend on sector type and alarm context. Row and checkbox-area taps both go through the
 * checkbox's performClick.
 */
package com.gardevo.eva.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.adapters.SectorBaseListAdapter;
import com.gardevo.eva.database.model.sectors.DbSectorsMapEntry;
import com.gardevo.eva.utils.ConversionUtils;

public class SectorListCell extends LinearLayout {

    public CheckBox check;
    public TextView name;
    public TextView subtitle;
    public ImageView action;
    public View checkboxArea;

    public TextView sector_path;
    public ImageView path_line;



    public DbSectorsMapEntry sector;

    // Suppresses adapter callbacks while the checked state is set programmatically
    public volatile boolean selfCheck = false;

    public SectorListCell(Context context) {
        super(context);
    }

    /**
     * Views must already be bound. checked drives the checkbox and activated state, and titleMode
     * picks the header layout. inAlarm selects nested-alarm styling, hasAction allows the action
     * arrow, and isSelected picks its direction.
     */
    public void setData(final SectorBaseListAdapter adapter, DbSectorsMapEntry obj, final boolean checked, Integer buildingAlarmsCount, boolean hasAction, boolean titleMode, boolean inAlarm, boolean isSelected) {
        this.sector = obj;

        name.setText(obj.getName());

        if (inAlarm) {
            name.setTypeface(name.getTypeface(), Typeface.NORMAL);
        } else {
            if (obj.highlight || obj.isAlarmSector()) {
                name.setTypeface(name.getTypeface(), Typeface.BOLD);
            }
            else {
                name.setTypeface(name.getTypeface(), Typeface.NORMAL);
            }
        }

        // A listener from an earlier bind is still attached at this point, so the flag stops
        // setChecked from reporting the change to the adapter.
        selfCheck = true;

        check.setChecked(checked);
        selfCheck = false;

        // Reads the sector field rather than obj, so callbacks refer to the sector bound most
        // recently.
        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (selfCheck) return;
                if (isChecked) {
                    adapter.checkItem(sector);
                }
                else {
                    adapter.unCheckItem(sector);
                }
            }
        });

        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going through the checkbox toggles it and fires the listener above, so row taps
                // and checkbox taps behave the same.
                check.performClick();
            }
        });

        action.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the checked value captured at bind time, not the checkbox's current
                // state.
                adapter.onSecondaryActionClicked(0, sector, checked);
            }
        });
        getResources();


        if (titleMode) {
            action.setVisibility(GONE);
            subtitle.setVisibility(VISIBLE);

            String state = "";
            String path = "";

            // The path is empty for a building, the building name for an alarm, and "building -
            // alarm" for a room. A sector of none of these types gets an empty label and path.
            if (obj.isBuildingSector()) {
                state = getContext().getString(R.string.sector_title_building);
                path = "";
            } else if (obj.isAlarmSector()) {
                state = getContext().getString(R.string.sector_title_alarm);

                path = obj.buildingName;
            } else if (obj.isRoomSector()) {
                state = getContext().getString(R.string.sector_title_room);
                path = obj.buildingName+" - " + obj.alarmName;
            }

            name.setText(state);
            name.setTextSize(17);
            sector_path.setText(path);
            sector_path.setVisibility(!path.isEmpty() ? VISIBLE : GONE);
            path_line.setVisibility(VISIBLE);
            path_line.setImageResource(obj.isBuildingSector() ? R.drawable.pfad01 : R.drawable.pfad02);

            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)path_line.getLayoutParams();
            // The connector image is 40 dp tall when a path is shown and 20 dp otherwise,
            // converted to pixels for this screen.
            lp.height = ConversionUtils.convertDpToPixel(!path.isEmpty() ? 40 : 20, path_line.getContext());
            path_line.setLayoutParams(lp);

            LayoutParams lp1 = (LayoutParams)subtitle.getLayoutParams();
            lp1.leftMargin = ConversionUtils.convertDpToPixel(24, subtitle.getContext());
            subtitle.setLayoutParams(lp1);

            subtitle.setText(obj.getName());
            subtitle.setTextSize(24);
            subtitle.setSingleLine(false);
            subtitle.setEllipsize(null);
        }
        else {
            // The checkbox indent grows with depth. An alarm sector gets 40 px inside an alarm and
            // 0 outside. A room gets 40 px outside an alarm and 120 px inside one. A building
            // outside an alarm gets 0.
            if (obj.isAlarmSector()) {
                if (inAlarm) {
                    check.setButtonDrawable(R.drawable.checkbox_nested_selector_blue);
                    shiftCheckboxForRoom(40);
                }
                else {
                    check.setButtonDrawable(R.drawable.checkbox_selector_blue_wireframe);
                    shiftCheckboxForRoom(0);
                }

                action.setVisibility(GONE);
                subtitle.setVisibility(GONE);
            } else if (obj.isRoomSector()) {
                check.setButtonDrawable(R.drawable.checkbox_nested_selector_blue);
                if (!inAlarm) {
                    shiftCheckboxForRoom(40);
                }
                else {
                    shiftCheckboxForRoom(120);
                }

                action.setVisibility(GONE);
                subtitle.setVisibility(GONE);
            } else if (obj.isBuildingSector() && !inAlarm) {
                check.setButtonDrawable(R.drawable.checkbox_selector_blue_wireframe);
                shiftCheckboxForRoom(0);
                if (checked) {
                    if (hasAction) {
                        // The plural subtitle is set only for a non-zero count; with null or zero
                        // the subtitle keeps its earlier text but is still shown.
                        if (buildingAlarmsCount != null && buildingAlarmsCount != 0) {
                            subtitle.setText(getContext().getResources().getQuantityString(R.plurals.building_sector_subtitle_added, buildingAlarmsCount, buildingAlarmsCount));
                        }
                        action.setVisibility(VISIBLE);
                        subtitle.setVisibility(VISIBLE);
                    } else {
                        subtitle.setText("");
                        subtitle.setVisibility(GONE);
                        action.setVisibility(GONE);
                    }
                } else {
                    action.setVisibility(GONE);
                    subtitle.setVisibility(GONE);
                }
            }
            // Inside an alarm this block overrides the visibility set above: the action arrow
            // appears only with hasAction, and the subtitle is hidden.
            if (inAlarm) {
                if (hasAction) {
                    action.setVisibility(VISIBLE);
                    action.setEnabled(true);
                    action.setClickable(true);

                    if (isSelected) {
                        action.setImageResource(R.drawable.arrow_down);
                        action.setContentDescription(getResources().getString(R.string.accessibility_open));
                    } else {
                        action.setImageResource(R.drawable.arrow_up_small);
                        action.setContentDescription(getResources().getString(R.string.accessibility_close));
                    }
                } else {
                    action.setVisibility(GONE);
                }

                subtitle.setVisibility(GONE);
            }

        }

        // Activated mirrors checked, so state-based backgrounds follow the selection.
        setActivated(checked);
    }

    /**
     * Params built from a plain ViewGroup.LayoutParams keep only width and height, so leftMargin
     * starts at 0 and the other margins become 0. The shift is therefore absolute: 40 gives a
     * 40-pixel left margin however often the row is rebound.
     */
    public void shiftCheckboxForRoom(int  shiftPx) {
        ViewGroup.LayoutParams currentLp = check.getLayoutParams();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(currentLp);
        lp.setMargins(lp.leftMargin + shiftPx, lp.topMargin, lp.rightMargin, lp.bottomMargin);
        check.setLayoutParams(lp);
    }

    /**
     * Click target for the checkbox area; it goes through the checkbox so the adapter hears the
     * toggle.
     */
    public void checkBoxArea(View view) {
        check.performClick();
    }

}
