package com.gardevo.eva.events;

/**
 * Plain class without the event base, matching its start counterpart.
 */
public class Event$StopLocationListeningForInterventionAlarm {

    }
