package com.gardevo.eva.events;

/**
 * No fields; which attachment finished is not carried along.
 */
public class Event$UploadAttachmentDone extends EVABaseEvent {

    }
