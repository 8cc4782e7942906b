/*
 * Info item question with localized text, a sort key and a list of answers, plus a custom Gson
 * deserializer that fills it by hand. The deserializer reads id, question, sort_key and the
 * deleted flag inherited from the base class. It replaces the answers list only when an array is
 * present.
 */
package com.gardevo.eva.network.model.response.alarm;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.gardevo.eva.network.model.EvaNetBaseObject;
import com.gardevo.eva.network.model.i18n.I18nString;
import com.gardevo.eva.network.webservices.WebServicesFactory;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class NetExternalAlarmInfoItem extends EvaNetBaseObject
{

  public String id;
  public I18nString question;
  @SerializedName("sort_key") public int sortKey;
  @SerializedName("answers")
  private List<NetAlarmInfoItemAnswer> answers = new ArrayList<>();

  public List<NetAlarmInfoItemAnswer> getAnswers() {
    return answers;
  }

  public static class NetExternalAlarmInfoDeserializer implements JsonDeserializer<NetExternalAlarmInfoItem>
  {
    @Override
    public NetExternalAlarmInfoItem deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException
    {
      NetExternalAlarmInfoItem result = new NetExternalAlarmInfoItem();

      // Any element that is not a JSON object yields a default item whose answers list is empty.
      if (jsonElement instanceof JsonObject)
      {
        final Gson gson = WebServicesFactory.getBaseGson();
        final JsonObject jsonObject = (JsonObject) jsonElement;

        // id, sort_key and deleted must be present: for a missing key get returns null, and the
        // following getAs call then throws.
        result.id = jsonObject.get("id").getAsString();

        // question is parsed by the shared Gson instance, so I18nString follows whatever adapters
        // that instance has registered.
        result.question = gson.fromJson(jsonObject.get("question"), I18nString.class);
        result.sortKey = jsonObject.get("sort_key").getAsInt();
        result.deleted=jsonObject.get("deleted").getAsBoolean();

        final JsonElement answerArray = jsonObject.get("answers");
        // If "answers" is missing or not an array, the empty list from the field initializer is
        // kept.
        if (answerArray instanceof JsonArray)
        {
          result.answers = gson.fromJson(answerArray, new TypeToken<List<NetAlarmInfoItemAnswer>>()
          {
          }.getType());
        }
      }

      return result;
    }
  }
}
