package com.gardevo.eva.events;

/**
 * Plain class with no base type and no fields; type is the message.
 */
public class Event$DisconnectWSS {

    }
