/*
 * A list row for a saved RFID chip. setData turns the alarm stored in the chip's JSON into the
 * row: the creation time, the alarm type's icon and name from the database, the location name, and
 * up to three sector names. The state label says whether the chip raises the alarm at once or
 * opens the wizard. Any failure after the date is logged, and the row is left partly filled.
 */
package com.gardevo.eva.widgets;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.database.model.DbAlarmType;
import com.gardevo.eva.database.model.DbRFIDCreations;
import com.gardevo.eva.database.model.location.DbLocation;
import com.gardevo.eva.database.model.sectors.AbsSector;
import com.gardevo.eva.database.model.sectors.DbAlarmSector;
import com.gardevo.eva.database.model.sectors.DbBuildingSector;
import com.gardevo.eva.database.model.sectors.DbRoomSector;
import com.gardevo.eva.network.model.request.NetAlarmCreate;
import com.gardevo.eva.ui.VerticalLabelView;
import com.gardevo.eva.utils.AlarmUtils;
import com.gardevo.eva.utils.LogWrapper;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class RFIDListItemCell extends RelativeLayout {

    /**
     * Formats as day.month.year, then a comma and a 24-hour time, for example 07.11.2021, 09:05.
     */
    public SimpleDateFormat mDateFormater = new SimpleDateFormat("dd.MM.yyyy, HH:mm", Locale.getDefault());

    public ImageView icon;
    public ImageView arrow;
    public VerticalLabelView state;
    public TextView typeName;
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

    /**
     * Fills the row from the chip's JSON as AlarmCreateActivity wrote it ({"alarm": <the alarm's
     * JSON>}): the type, location and up to three sector names come from the database, the state
     * tells whether the chip raises the alarm at once or opens the wizard.
     */
    public void setData(DbRFIDCreations chip) {
        // Set before the try block, so the date still shows when the JSON or a database query
        // fails.
        datetime.setText(mDateFormater.format(chip.timestamp));
        try {
            // The outer JSON object is parsed only to pull out the "alarm" string, and Gson then
            // maps that string onto NetAlarmCreate.
            NetAlarmCreate alarm = EVApplication.mInstance.getGson().fromJson(new JSONObject(chip.jsonString).getString("alarm"), NetAlarmCreate.class);
            EVADatabaseHelper helper = EVApplication.mInstance.getDatabaseHelper();

            DbAlarmType alarmType = helper.getDao(DbAlarmType.class).queryBuilder().where().eq("id", alarm.alarmTypeId).queryForFirst();
            // When the type is not found, the icon and name keep whatever the views already
            // showed.
            if (alarmType != null) {
                icon.setImageDrawable(AlarmUtils.getBlueAlarmIcon(mContext, alarmType.icon));
                typeName.setText(alarmType.name);
            }

            DbLocation dbLocation = helper.getDao(DbLocation.class).queryBuilder().where().eq("id", alarm.locationId).queryForFirst();
            location.setText(dbLocation != null ? dbLocation.name : "");

            List<String> names = new ArrayList<>();
            // Building sectors come first, then alarm sectors, then room sectors. With two
            // building ids and three room ids, the row shows both building names and the first
            // room name.
            addSectorNames(names, helper, DbBuildingSector.class, alarm.buildingSectorIds);
            addSectorNames(names, helper, DbAlarmSector.class, alarm.alarmSectorIds);
            addSectorNames(names, helper, DbRoomSector.class, alarm.roomSectorIds);
            TextView[] sectors = {sectorOne, sectorTwo, sectorThree};
            // Unused slots are blanked and hidden. With one name, sectorOne is shown, and
            // sectorTwo and sectorThree are GONE.
            for (int i = 0; i < sectors.length; i++) {
                sectors[i].setText(i < names.size() ? names.get(i) : "");
                sectors[i].setVisibility(i < names.size() ? VISIBLE : GONE);
            }
            // With no sector names, the whole top container is hidden.
            sectorTopContainer.setVisibility(names.isEmpty() ? GONE : VISIBLE);

            state.setText(getResources().getString(alarm.alarmManualCreate ? R.string.rfid_opens_wizard : R.string.alarm_auto_create));
        } catch (Throwable e) {
            LogWrapper.e("RFIDListItemCell", "setData", e);
        }
    }

    /**
     * Adds the names of the sectors with these ids, in their order, until there are three.
     */
    private static void addSectorNames(List<String> names, EVADatabaseHelper helper, Class<? extends AbsSector> table, List<String> ids) throws SQLException {
        for (String id : ids) {
            AbsSector sector = helper.getDao(table).queryBuilder().where().eq("id", id).queryForFirst();
            // A sector that is not found takes no slot. With ids [a, b] where a is missing, b
            // becomes the first name. Ids past the limit are still queried but not added.
            if (sector != null && names.size() < 3) names.add(sector.getName());
        }
    }
}
