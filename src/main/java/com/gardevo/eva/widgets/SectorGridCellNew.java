/*
 * Draws one sector in a tree-like grid: its name, a coloured start point, and connector lines
 * whose placement depends on whether it is an alarm sector, a room sector or neither, plus a close
 * icon shown by mode. Data arrive through setSectorData, and view binding ends with afterViews.
 * Both call trySetDataToUI, which renders only once both have happened, so either may come first.
 * A tap on the close icon goes through close and reports the sector and mode to the registered
 * listener.
 */
package com.gardevo.eva.widgets;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.controllers.SectorsController;
import com.gardevo.eva.database.model.sectors.DbSectorsMapEntry;
import com.gardevo.eva.utils.LogWrapper;

public class SectorGridCellNew extends RelativeLayout {

    public interface OnCloseClickListener {
        void onCloseClickListener(DbSectorsMapEntry sectorInfo, SectorsController.Mode mode);
    }

    public ImageView close;

    public TextView sectorName;

    public View startPoint;

    public View horizontalLine;

    public View verticalTopLine;

    public View bottomLineStartPoint;

    public View bottomLineToAlarm;

    /**
     * Set by afterViews once the view fields are bound; rendering waits for it.
     */
    public boolean afterViews = false;

    public DbSectorsMapEntry sector;
    public SectorsController.Mode mode;
    public OnCloseClickListener onCloseClickListener;


    /**
     * needBottomLine makes the vertical line run to the bottom of the name area instead of
     * stopping at the horizontal line. needLineForAlarm controls the bottom line under the start
     * point, or for rooms the one at the alarm inset.
     */
    public boolean needBottomLine;
    public boolean needLineForAlarm;

    public SectorGridCellNew(Context context) {
        super(context);
    }

    public void setSectorData(DbSectorsMapEntry sectorsInfo, SectorsController.Mode mode, boolean needBottomLine, boolean needLineForAlarm) {
        this.sector = sectorsInfo;
        this.mode = mode;
        this.needBottomLine = needBottomLine;
        this.needLineForAlarm = needLineForAlarm;
        trySetDataToUI();
    }

    public void afterViews() {
        afterViews = true;
        trySetDataToUI();
    }

    /**
     * Does nothing until the views are bound and a sector is set. Any exception while rendering is
     * logged under the class name and swallowed, which can leave the cell partly updated.
     */
    public final void trySetDataToUI() {
        if (afterViews && sector != null) {
            try {
                sectorName.setText(sector.getName());

                horizontalLine.setVisibility(VISIBLE);
                verticalTopLine.setVisibility(VISIBLE);

                // REMOVE shows the close icon, and VIEW_ONLY hides it while keeping its space; any
                // other mode leaves its visibility unchanged.
                switch (mode) {
                    case REMOVE:
                        close.setVisibility(VISIBLE);
                        break;
                    case VIEW_ONLY:
                        close.setVisibility(INVISIBLE);
                        break;
                    default:
                        break;
                }


                if (sector.isAlarmSector()) {
                    sectorName.setTextColor(ContextCompat.getColor(getContext(), R.color.light_blue));
                    startPoint.setBackgroundResource(R.drawable.light_blue_circle);

                    // Params built from a plain ViewGroup.LayoutParams carry only width and
                    // height, so rules and margins from an earlier bind are dropped and set again
                    // here.
                    LayoutParams lp = new LayoutParams(verticalTopLine.getLayoutParams());
                    lp.setMargins(getResources().getDimensionPixelSize(R.dimen.padding_left_alarm_sectors), 0, 0, 0);
                    lp.addRule(RelativeLayout.ALIGN_TOP, R.id.name_layout);

                    if (needBottomLine) {
                        lp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.name_layout);
                    }
                    else {
                        lp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.horizontal_line);
                    }

                    verticalTopLine.setLayoutParams(lp);

                    bottomLineStartPoint.setVisibility(needLineForAlarm ? View.VISIBLE: View.GONE);
                    bottomLineToAlarm.setVisibility(GONE);

                }
                else if (sector.isRoomSector()) {
                    sectorName.setTextColor(ContextCompat.getColor(getContext(), R.color.aluminium));
                    startPoint.setBackgroundResource(R.drawable.grey_circle);
                    bottomLineStartPoint.setVisibility(GONE);

                    LayoutParams lp = new LayoutParams(verticalTopLine.getLayoutParams());
                    lp.setMargins(getResources().getDimensionPixelSize(R.dimen.padding_left_room_sectors), 0, 0, 0);
                    lp.addRule(RelativeLayout.ALIGN_TOP, R.id.name_layout);
                    if (needBottomLine) {
                        lp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.name_layout);
                    }
                    else {
                        lp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.horizontal_line);
                    }

                    verticalTopLine.setLayoutParams(lp);

                    // The room's bottom line sits at the alarm-sector inset, not the room inset,
                    // and spans the height of the name area.
                    LayoutParams bottomLineRoomLp = new LayoutParams(bottomLineToAlarm.getLayoutParams());
                    bottomLineRoomLp.setMargins(getResources().getDimensionPixelSize(R.dimen.padding_left_alarm_sectors), 0, 0, 0);
                    bottomLineRoomLp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.name_layout);
                    bottomLineRoomLp.addRule(RelativeLayout.ALIGN_TOP, R.id.name_layout);

                    bottomLineToAlarm.setLayoutParams(bottomLineRoomLp);
                    bottomLineToAlarm.setVisibility(needLineForAlarm ? View.VISIBLE: View.GONE);
                }
                else {
                    // Any other sector hides both connector lines and is drawn in dark blue; only
                    // the start-point bottom line can still show.
                    bottomLineStartPoint.setVisibility(needLineForAlarm ? View.VISIBLE: View.GONE);
                    bottomLineToAlarm.setVisibility(GONE);
                    horizontalLine.setVisibility(INVISIBLE);
                    verticalTopLine.setVisibility(GONE);
                    sectorName.setTextColor(ContextCompat.getColor(getContext(), R.color.dark_blue));
                    startPoint.setBackgroundResource(R.drawable.dark_blue_circle);
                }



                // Requests a layout pass so the replaced layout params take effect.
                requestLayout();
            }
            catch (Throwable e) {
                LogWrapper.e(this.getClass().getSimpleName(), "AfterViews", e);
            }
        }
    }

    /**
     * Expects a listener to have been set through setOnCloseClickListener before the close icon is
     * tapped.
     */
    public void close(View view) {
        onCloseClickListener.onCloseClickListener(sector, mode);
    }

    public DbSectorsMapEntry getSector() {
        return sector;
    }

    public void setOnCloseClickListener(final OnCloseClickListener closeClickListener) {
        onCloseClickListener = closeClickListener;
    }

}
