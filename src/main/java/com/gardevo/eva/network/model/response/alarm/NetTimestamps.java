/*
 * Holds timestamps parsed from JSON, one Date per kind of data such as alarm types, documents,
 * contacts, tasks and users. It is a plain Serializable holder rather than an EvaNetBaseObject,
 * and the announcement list wrappers carry it. A field stays null when its key is missing from the
 * response.
 */
package com.gardevo.eva.network.model.response.alarm;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class NetTimestamps implements Serializable
{
  @SerializedName("alarm_type") public Date alarmType;
  @SerializedName("alarm_level") public Date alarmLevel;
  /**
   * Several Java names differ from their JSON keys, for example "rbac" maps to
   * roleBaseAccessControl and "map" to detailedMap. The Java field can be renamed while the
   * annotation keeps the key that is read.
   */
  @SerializedName("rbac") public Date roleBaseAccessControl;
  @SerializedName("room_sector") public Date roomSector;
  @SerializedName("building_sector") public Date buildingSector;
  @SerializedName("external_alarm") public Date externalAlarms;
  @SerializedName("map") public Date detailedMap;
  @SerializedName("document") public Date document;
  @SerializedName("document_group") public Date documentGroup;
  @SerializedName("contact_list") public Date contactList;
  @SerializedName("contact") public Date contact;
  @SerializedName("task_list") public Date taskList;
  @SerializedName("task") public Date task;
  @SerializedName("responsibility") public Date responsibility;
  @SerializedName("location") public Date location;
  @SerializedName("alarm_sector") public Date alarmSector;
  @SerializedName("route_map") public Date routeMap;
  @SerializedName("info_item") public Date infoItem;
  @SerializedName("user") public Date user;
  @SerializedName("visitor") public Date visitor;
  @SerializedName("participation_option") public Date participationOption;
  @SerializedName("fdp") public Date fdp;
  @SerializedName("sector_insider") public Date sectorInsider;
}
