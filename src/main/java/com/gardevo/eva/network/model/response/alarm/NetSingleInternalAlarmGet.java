/*
 * Envelope for a response that carries one alarm under the "alarm" key.
 */
package com.gardevo.eva.network.model.response.alarm;

import com.gardevo.eva.network.model.EvaNetBaseObject;

import java.io.Serializable;

public class NetSingleInternalAlarmGet extends EvaNetBaseObject implements Serializable
{
  public NetInternalAlarmGet alarm;
}
