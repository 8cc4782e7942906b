/*
 * Binds one sector entry to a list cell with a checkbox, name, subtitle, path line, action icon
 * and progress bar, and forwards user toggles and action taps back to the owning adapter. setData
 * picks fonts, checkbox drawables, indents and visibility from the sector kind (alarm, room or
 * building), from whether the row is nested, and from a separate path mode that shows the sector's
 * location. The view fields start out null and must be bound by the subclass before setData runs.
 * The selfCheck flag and the sector field are shared with the listeners that setData installs.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.adapters.SectorBaseRecyclerAdapter;
import com.gardevo.eva.database.model.sectors.DbSectorsMapEntry;
import com.gardevo.eva.utils.ConversionUtils;

public class SectorRecyclerListCell extends LinearLayout {


    public ImageView action;
    public TextView name;
    public TextView subtitle;
    public CheckBox check;
    public View checkboxArea;
    public TextView sector_path;
    public ImageView path_line;
    public ProgressBar progressBar;

    // Suppresses the checked listener while the state is set programmatically
    public volatile boolean selfCheck = false;
    /**
     * Listeners read this field when they fire instead of capturing a value, so a listener left
     * over from an earlier bind acts on the sector bound most recently.
     */
    public DbSectorsMapEntry sector;

    public SectorRecyclerListCell(Context context) {
        super(context);
    }

    /**
     * Each call fully rebinds a recycled cell. The checked, showAction, nested and nestedExpanded
     * flags choose which views show, and count only feeds the building subtitle.
     */
    public void setData(final SectorBaseRecyclerAdapter adapter, DbSectorsMapEntry sector, final boolean checked,
                        Integer count, boolean showAction, boolean nestedPathMode, final boolean nested, boolean nestedExpanded, boolean isLoading) {
        this.sector = sector;
        name.setText(sector.getName());
        // Nested rows are always plain. Top-level rows are bold only when the sector is
        // highlighted or is an alarm sector.
        if (!nested) {
            if (sector.highlight || sector.isAlarmSector()) {
                name.setTypeface(name.getTypeface(), Typeface.BOLD);
            } else {
                name.setTypeface(name.getTypeface(), Typeface.NORMAL);
            }
        } else {
            name.setTypeface(name.getTypeface(), Typeface.NORMAL);
        }
        // Raising the flag around setChecked keeps any listener already attached, including one
        // from the previous bind, from reporting this programmatic change to the adapter as a user
        // toggle.
        selfCheck = true;
        check.setChecked(checked);
        selfCheck = false;
        // A fresh listener is installed on every bind, so only the adapter passed to the latest
        // setData call receives check and uncheck events.
        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (!selfCheck) {
                    if (b) {
                        adapter.checkItem(SectorRecyclerListCell.this.sector);
                    } else {
                        adapter.unCheckItem(SectorRecyclerListCell.this.sector);
                    }
                }
            }
        });
        // Tapping anywhere on the row performs a checkbox click, which toggles the box and runs
        // the checked listener above with selfCheck false.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                check.performClick();
            }
        });
        action.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checked value passed here is the one captured at bind time, not the
                // checkbox's current state.
                adapter.onSecondaryActionClicked(0, SectorRecyclerListCell.this.sector, checked);
            }
        });
        if (isLoading) {
            progressBar.setVisibility(VISIBLE);
        } else {
            progressBar.setVisibility(GONE);
        }

        if (!nestedPathMode) {
            if (sector.isAlarmSector()) {
                if (!nested) {
                    check.setButtonDrawable(R.drawable.checkbox_selector_blue_wireframe);
                    // Shift values are raw pixels, because setMargins receives them without dp
                    // conversion: 0 for top-level alarms, 40 for nested alarms and top-level
                    // rooms, 120 for nested rooms.
                    shiftCheckboxForRoom(0);
                } else {
                    check.setButtonDrawable(R.drawable.checkbox_nested_selector_blue);
                    shiftCheckboxForRoom(40);
                }
                action.setVisibility(GONE);
                subtitle.setVisibility(GONE);
            } else if (sector.isRoomSector()) {
                check.setButtonDrawable(R.drawable.checkbox_nested_selector_blue);
                if (!nested) {
                    shiftCheckboxForRoom(40);
                } else {
                    shiftCheckboxForRoom(120);
                }
                action.setVisibility(GONE);
                subtitle.setVisibility(GONE);
            } else if (sector.isBuildingSector()) {
                if (!nested) {
                    check.setButtonDrawable(R.drawable.checkbox_selector_blue_wireframe);
                    shiftCheckboxForRoom(0);
                    if (checked) {
                        if (showAction) {
                            // When count is null or zero the subtitle keeps whatever text it
                            // already had and is still made visible.
                            if (count != null && count != 0) {
                                subtitle.setText(getContext().getResources().getQuantityString(R.plurals.building_sector_subtitle_added, count, count));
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
                } else {
                    check.setButtonDrawable(R.drawable.checkbox_selector_blue_wireframe);
                    shiftCheckboxForRoom(0);
                }
            }
            // Runs after the per-kind block and overrides its action and subtitle visibility for
            // nested rows, whatever the sector kind.
            if (nested) {
                if (showAction) {
                    action.setVisibility(VISIBLE);
                    action.setEnabled(true);
                    action.setClickable(true);
                    if (nestedExpanded) {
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
        } else {  //nestedPathMode
            // Path mode replaces the name with a kind title, puts the sector name in the enlarged
            // subtitle and shows its parents in sector_path.
            action.setVisibility(GONE);
            subtitle.setVisibility(VISIBLE);
            String title = "";
            String path = "";
            if (sector.isBuildingSector()) {
                title = getContext().getString(R.string.sector_title_building);
            } else if (sector.isAlarmSector()) {
                title = getContext().getString(R.string.sector_title_alarm);
                path = sector.buildingName;
            } else if (sector.isRoomSector()) {
                title = getContext().getString(R.string.sector_title_room);
                // A room in building A under alarm B gets the path "A - B". A building gets an
                // empty path, so sector_path is hidden.
                path = sector.buildingName + " - " + sector.alarmName;
            }

            name.setText(title);
            name.setTextSize(17f);
            sector_path.setText(path);
            sector_path.setVisibility(path.isEmpty() ? GONE : VISIBLE);

            path_line.setVisibility(VISIBLE);
            path_line.setImageResource(sector.isBuildingSector() ? R.drawable.pfad01 : R.drawable.pfad02);
            FrameLayout.LayoutParams frLp = (FrameLayout.LayoutParams) path_line.getLayoutParams();
            // The connector is 20dp tall when there is no path line to reach and 40dp when
            // sector_path is shown.
            frLp.height = ConversionUtils.convertDpToPixel(path.isEmpty() ? 20f : 40f, path_line.getContext());
            path_line.setLayoutParams(frLp);

            LinearLayout.LayoutParams llLp = (LinearLayout.LayoutParams) subtitle.getLayoutParams();
            llLp.leftMargin = ConversionUtils.convertDpToPixel(24f, subtitle.getContext());
            subtitle.setLayoutParams(llLp);
            subtitle.setText(sector.getName());
            subtitle.setTextSize(24f);
            subtitle.setSingleLine(false);
            subtitle.setEllipsize(null);
        }


        // The activated state follows checked in every mode, so state-based backgrounds track the
        // selection.
        setActivated(checked);
    }


    /**
     * Builds new FrameLayout params from the checkbox's current params and adds the shift, in
     * pixels, to the left margin of that copy.
     */
    public void shiftCheckboxForRoom(int shift) {
        ViewGroup.LayoutParams cbLp = check.getLayoutParams();
        FrameLayout.LayoutParams frLp = new FrameLayout.LayoutParams(cbLp);
        frLp.setMargins(frLp.leftMargin + shift, frLp.topMargin, frLp.rightMargin, frLp.bottomMargin);
        check.setLayoutParams(frLp);
    }

    /**
     * Bound by the subclass as the click handler of checkbox_area, so taps on that area toggle the
     * checkbox like a row tap.
     */
    public void checkBoxArea(View view) {
        check.performClick();
    }
}
