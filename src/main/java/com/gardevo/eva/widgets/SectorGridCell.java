/*
 * Holds a sector and its views for a grid cell and reports taps on its close icon to a listener.
 * The views are public fields assigned from outside and no layout is inflated here, so close and
 * line must be set before setLineVisible or setOnCloseClickListener is called.
 */
package com.gardevo.eva.widgets;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardevo.eva.database.model.sectors.DbSectorsMapEntry;

public class SectorGridCell extends RelativeLayout {

    public interface OnSectorClickListener {
    }

    public OnClickListener onCloseClickListener;

    public boolean afterViews = false;
    public ImageView close;
    public TextView sectorName;
    public View line;

    public DbSectorsMapEntry sector;

    public void setLineVisible() {
        line.setVisibility(VISIBLE);
    }

    public SectorGridCell(Context context) {
        super(context);
        init();
    }

    /**
     * Clears all padding so the content sits flush with the cell's edges.
     */
    public final void init() {
        setPadding(0, 0, 0, 0);
    }

    /**
     * Returns null while the name view has not been assigned.
     */
    public String getSectorTitle() {
        if (sectorName != null) {
            return sectorName.getText().toString();
        }
        return null;
    }


    public void setOnSectorClickListener(OnSectorClickListener lis) {
    }


    public DbSectorsMapEntry getSector() {
        return sector;
    }

    public void setOnCloseClickListener(final OnClickListener closeClickListener) {
        onCloseClickListener = closeClickListener;
        if (onCloseClickListener != null) {
            close.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener receives the whole cell, not the close icon, so it can read the
                    // sector through getSector.
                    onCloseClickListener.onClick(SectorGridCell.this);
                }
            });
        }
    }

}
