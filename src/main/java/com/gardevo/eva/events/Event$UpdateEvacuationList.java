package com.gardevo.eva.events;

/**
 * No fields; the updated list itself is not carried along.
 */
public class Event$UpdateEvacuationList extends EVABaseEvent {

    }
