/*
 * Wraps the participation_options array from JSON as the wrapper's item list.
 */
package com.gardevo.eva.network.model.response;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseListWrapper;

import java.util.List;

public class NetParticipationOptionList extends EvaNetBaseListWrapper<NetParticipationOption> {
    @SerializedName("participation_options")
    public List<NetParticipationOption> items;

    /**
     * Returns the field itself, which is null when the key was absent.
     */
    @Override
    public List<NetParticipationOption> getItemsList() {
        return items;
    }
}
