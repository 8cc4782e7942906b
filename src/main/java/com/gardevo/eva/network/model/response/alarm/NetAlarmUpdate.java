/*
 * Outgoing alarm payload made of the base alarm fields plus answered info items under
 * "info_items", declared under the wrapper field name "alarm".
 */
package com.gardevo.eva.network.model.response.alarm;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.IEvaNetCreateObjectWrapper;

import java.util.ArrayList;
import java.util.List;

public class NetAlarmUpdate extends NetAlarmBase implements IEvaNetCreateObjectWrapper
{
  /**
   * Starts as an empty list rather than null, so answers can be added without a null check.
   */
  @SerializedName("info_items") public List<NetInfoItemOutgoing> infoItemsList = new ArrayList<>();

  @Override
  public String getObjectWrapperFieldName()
  {
    return "alarm";
  }
}
