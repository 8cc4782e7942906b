/*
 * Gson model of an alarm type, holding category, localized name and description, building sector
 * ids, priority and sort keys, behaviour flags and nested settings. The language helpers delegate
 * to the localized name. getObjectWrapperFieldName supplies "alarm_type" for
 * IEvaNetCreateObjectWrapper.
 */
package com.gardevo.eva.network.model.response.alarm;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseObject;
import com.gardevo.eva.network.model.IEvaNetCreateObjectWrapper;
import com.gardevo.eva.network.model.i18n.I18nString;

import java.io.Serializable;
import java.util.Set;

public class NetAlarmType extends EvaNetBaseObject implements
  IEvaNetCreateObjectWrapper,
  Serializable
{
  /**
   * The known values that category is compared against.
   */
  public final static String CATEGORY_ALARM="alarm";
  public final static String CATEGORY_ANNOUNCEMENT="announcement";
  public final static String CATEGORY_INFO="info";

  public String id;
  public String category;
  @SerializedName("short_key") public String shortKey;
  public I18nString name;
  @SerializedName("descr")  public I18nString description;
  public String icon;
  public boolean active;
  @SerializedName("building_sectors") public String[] buildingIds;
  @SerializedName("prio_key") public int prioKey;
  @SerializedName("sort_key") public int sortKey;
  @SerializedName("allow_duplicates") public boolean allowDuplicates;
  @SerializedName("fold_alarms") public boolean foldAlarms;
  @SerializedName("gps_tracking") public boolean gpsTracking;
  public NetAlarmTypeSettings settings;

  /**
   * Counts only the languages of name, not description; a null name throws NullPointerException.
   */
  public int getLanguagesCount()
  {
    return name.getLanguagesCount();
  }

  public Set<String> getLanguageCodes() {
    return name.getLanguageCodes();
  }

  @Override
  public String getObjectWrapperFieldName()
  {
    return "alarm_type";
  }

  /**
   * Calls equals on category, so a null category throws NullPointerException, and the match is
   * case-sensitive.
   */
  public boolean isCategoryAlarm()
  {
    return category.equals(CATEGORY_ALARM);
  }
}
