package com.gardevo.eva.events;

/**
 * Plain class without the event base, unlike the SOS counterpart.
 */
public class Event$StartLocationListeningForInterventionAlarm {

    }
