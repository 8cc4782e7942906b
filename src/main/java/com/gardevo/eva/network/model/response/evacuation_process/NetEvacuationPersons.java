package com.gardevo.eva.network.model.response.evacuation_process;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Net object containing a list of user ids.
 */
public class NetEvacuationPersons extends EvaNetBaseObject {
    @SerializedName("user_ids")
    public List<String> userIds;

    public NetEvacuationPersons() {
        userIds = new ArrayList<>();
    }

    /**
     * Keeps the given list itself, so later add calls also change the caller's list.
     */
    public NetEvacuationPersons(List<String> userIds) {
        this.userIds = userIds;
    }

    /**
     * Starts a fresh list holding just this one id.
     */
    public NetEvacuationPersons(String userId) {
        userIds = new ArrayList<>();
        userIds.add(userId);
    }

    /**
     * Method for adding new user id in list
     * @param userId - user id String
     */
    public void add(String userId) {
        userIds.add(userId);
    }

    @Override
    public String toString() {
        // Every id is followed by a comma, so ids a and b give "a,b,"; no ids give an empty
        // string.
        StringBuilder sb = new StringBuilder();
        for(String userId : userIds) {
            sb.append(userId);
            sb.append(",");
        }
        return sb.toString();
    }
}
