package com.gardevo.eva.utils;

/**
 * Constant values shared by the app's screens.
 */
public final class EVAConstants {
    /**
     * Attachment kinds of the evacuation operation center: the plan of the alarm's level, its
     * escape route and its room. Lower case, as the kinds are lowercased before they are matched.
     */
    public static final String EOC_ALARM_LEVEL_ATTACHMENT_TYPE = "eoc_alarm_level";
    public static final String EOC_ROUTING_ATTACHMENT_TYPE = "eoc_routing";
    public static final String EOC_ROOM_ATTACHMENT_TYPE = "eoc_room";

    /** Names the caller of a sync forced to fetch marked downloads. */
    public static final String SYNC_FORCE_SYNC = "force_sync";

    private EVAConstants() {
    }
}
