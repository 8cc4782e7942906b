/*
 * Table of room sector ids for a DbAlarmCreate, one row per id.
 */
package com.gardevo.eva.database.model.outgoing;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class DbAlarmCreate_RoomSectorIds extends AbsAlarmCreate_AssociatedIds {

}
