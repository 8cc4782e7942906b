/*
 * Records which participation option was chosen and when, mapped to participation_option and
 * action_at.
 */
package com.gardevo.eva.network.model.response;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseObject;

import java.util.Date;

public class NetParticipationOptionAnswer extends EvaNetBaseObject {
    @SerializedName("participation_option")
    public String participationOption;
    @SerializedName("action_at")
    public Date actionAt;

    public NetParticipationOptionAnswer() {
    }

    /**
     * The id argument is the chosen option's id and is stored in participationOption; it is not an
     * id for this answer.
     */
    public NetParticipationOptionAnswer(String id, Date actionAt) {
        this.participationOption = id;
        this.actionAt = actionAt;
    }
}
