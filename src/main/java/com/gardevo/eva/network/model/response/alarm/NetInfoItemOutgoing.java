/*
 * Outgoing answer to one info item, holding its id and the answer text.
 */
package com.gardevo.eva.network.model.response.alarm;

import com.gardevo.eva.network.model.EvaNetBaseObject;

public class NetInfoItemOutgoing extends EvaNetBaseObject
{

  public String id;
  public String answer;
}
