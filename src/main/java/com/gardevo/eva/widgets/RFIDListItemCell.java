package com.gardevo.eva.widgets;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardevo.eva.database.model.DbRFIDCreations;
import com.gardevo.eva.ui.VerticalLabelView;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Row for one RFID chip entry; its view fields are filled by the subclass after inflation.
 */
public class RFIDListItemCell extends RelativeLayout {

    /**
     * Day-first numeric date followed by 24-hour time. The default locale is read once, when the
     * cell is created.
     */
    public SimpleDateFormat mDateFormater = new SimpleDateFormat("dd.MM.yyyy, HH:mm", Locale.getDefault());

    public ImageView icon;
    public ImageView arrow;
    public VerticalLabelView state;
    public TextView sectorOne;
    public TextView location;
    public TextView sectorTwo;
    public TextView datetime;
    public TextView sectorThree;
    public ViewGroup sectorTopContainer;
    public ViewGroup verticalCentered;

    public Context mContext;

    public RFIDListItemCell(Context context) {
        super(context);
        this.mContext = context;
    }

    public void setData(DbRFIDCreations chip) {
    }
}
