/*
 * Models one external service read by Gson and answers questions about it based on its type
 * string, "espa" or "transducer". An espa service keeps rule groups in its own regexps, while a
 * transducer keeps raw handler objects whose espa entries carry their own regexps. The query
 * methods look in whichever place fits the type. Most queries call equals on type, so it must be
 * non-null before they run. Rules added through addRule go to a separate list that the regexps
 * checks never read.
 */
package com.gardevo.eva.network.model.response.services;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NetExternalService extends EvaNetBaseObject {

    /**
     * Handlers are read through their "type", "regexps" and "name" members, and only those typed
     * espa carry rules.
     */
    @SerializedName("handlers")
    public List<JsonObject> handlers;

    public String id;
    public String name;
    public String type;
    /**
     * Maps rule group titles to arrays of rule objects, and each rule is checked for its "status"
     * string.
     */
    public JsonObject regexps;
    public boolean active;
    public List<NetRule> rules;
    public boolean autostart;

    public boolean hasActiveRules = false;
    public boolean maintenance = false;

    public class NetRule  {
        public String alarmTypeId;
        public String rule;
        public String status;
        public Boolean isHeader;

        public NetRule(String alarmTypeId, String rule, String status) {
            this(alarmTypeId, rule, status, Boolean.FALSE);
        }
        public NetRule(String alarmTypeId, String rule, String status, Boolean isHeader) {
            this.alarmTypeId = alarmTypeId;
            this.rule = rule;
            this.status = status;
            this.isHeader = isHeader;
        }
    }

    public void addRule(String alarmTypeId, String rule, String status) {
        addRule(alarmTypeId, rule, status, Boolean.FALSE);
    }

    /**
     * Creates the list on first use; status must be non-null, and a "maintenance" status also sets
     * hasActiveRules.
     */
    public void addRule(String alarmTypeId, String rule, String status, Boolean isHeader) {
        if(rules == null)
            rules = new ArrayList<>();

        rules.add(new NetRule(alarmTypeId, rule, status, isHeader));
        if (status.equals("maintenance"))
            hasActiveRules = true;
    }

    /**
     * The maintenance flag wins outright; after that, a transducer consults only the first espa
     * handler with regexps and returns its answer, ignoring later handlers.
     */
    public boolean isInMaintenanceMode() {
        if (maintenance)
            return true;

        if (type.equals("espa") && regexps != null && regexps.size() != 0)
            return hasActiveMaintenanceRule(regexps, regexps.keySet().iterator());

        if (type.equals("transducer") && handlers != null && handlers.size() != 0) {
            for (int i = 0; i < handlers.size(); i++) {
                if (handlers.get(i).has("type") && handlers.get(i).get("type").getAsString().equals("espa") && handlers.get(i).get("regexps") != null) {
                    return hasActiveMaintenanceRule((JsonObject) handlers.get(i).get("regexps"), handlers.get(i).get("regexps").getAsJsonObject().keySet().iterator());
                }
            }

        }
        return false;
    }

    /**
     * Returns true at the first rule whose status is "maintenance" and skips groups that are not
     * arrays. A rule without status, or an element that is not an object, throws; the catch turns
     * that into false even if a later group would match.
     */
    private boolean hasActiveMaintenanceRule(JsonObject regexps, Iterator<String> ruleGroupTitles)  {
        try {
            while (ruleGroupTitles.hasNext()) {
                String ruleGroupTitle = ruleGroupTitles.next();
                if (regexps.get(ruleGroupTitle) instanceof JsonArray) {
                    for (JsonObject rule : (Iterable<JsonObject>) (Iterable) regexps.getAsJsonArray(ruleGroupTitle)) {
                        if (rule.get("status").getAsString().equals("maintenance"))
                            return true;
                    }
                }
            }
        }catch (Throwable t) {
            t.printStackTrace();
        }
        return false;
    }

    /**
     * A transducer counts as active whatever its active field holds, and types other than the two
     * known ones are inactive.
     */
    public boolean isActive() {
        if (type.equals("espa"))
            return active;
        else if (type.equals("transducer"))
            return true;
        else return false;
    }

    /**
     * One espa handler is enough even without regexps, e.g. handlers [{type:x},{type:espa}] gives
     * true.
     */
    public boolean isValidType() {
        if (type.equals("espa")) return true;

        if (type.equals("transducer") && handlers != null && handlers.size() != 0)
            for (int i = 0; i < handlers.size(); i++) {
                if ( handlers.get(i).has("type") && handlers.get(i).get("type").getAsString().equals("espa")) return true;
            }
        return false;
    }

    public boolean isTransducerType()  {
        return type.equals("transducer");
    }

    public boolean hasMultipleHandlers() {
        if (isTransducerType() && handlers != null && handlers.size() > 1) return true;
        return false;
    }

    /**
     * Top-level regexps count for any type here, whereas getRegexRules reads them only for espa.
     */
    public boolean hasRegexRules() {
        if (regexps != null && regexps.size() != 0) return true;
        if (type.equals("transducer") && handlers != null && handlers.size() != 0)
            for (int i = 0; i < handlers.size(); i++) {
                if ( handlers.get(i).has("type") && handlers.get(i).get("type").getAsString().equals("espa") && handlers.get(i).get("regexps") != null) return true;
            }

        return false;
    }


    /**
     * Names of the espa handlers of a transducer that carry regexps.
     */
    public List<String> getEspaHandlerNames() {
        List<String> handlerNames = new ArrayList<>();

        if (isTransducerType() && handlers != null && handlers.size() != 0) {
            for (int i = 0; i < handlers.size(); i++) {
                // A matching handler without a "name" string makes getAsString run on null and
                // throw.
                if (handlers.get(i).has("type") && handlers.get(i).get("type").getAsString().equals("espa") && handlers.get(i).get("regexps") != null)
                    handlerNames.add(handlers.get(i).get("name").getAsString());
            }
        }

        return handlerNames;
    }

    /**
     * Rebuilds each rule set as an org.json object by serializing and reparsing, so the result is
     * detached from the Gson tree. An espa service gives one object, and a transducer gives one
     * per espa handler with regexps, in handler order.
     */
    public List<JSONObject> getRegexRules() throws JSONException {

        List<JSONObject> rules = new ArrayList<>();

        if (type.equals("espa") && regexps != null && regexps.size() != 0) {
            JSONObject jsonObject = new JSONObject(regexps.toString());
            rules.add(jsonObject);
            return rules;
        }

        if (type.equals("transducer") && handlers != null && handlers.size() != 0) {
            for (int i = 0; i < handlers.size(); i++) {
                if (handlers.get(i).has("type") && handlers.get(i).get("type").getAsString().equals("espa") && handlers.get(i).get("regexps") != null) {
                    JSONObject jsonObject = new JSONObject(handlers.get(i).get("regexps").getAsJsonObject().toString());
                    rules.add(jsonObject);
                }
            }

        }

        return rules;
    }


}
