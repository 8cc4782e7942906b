package com.gardevo.eva.database.model;

/**
 * Kinds of alarm attachments, by the name the server gives them in an attachment's kind.
 */
public enum EnumAttachmentType {
    /** A file a user added to the alarm. */
    CUSTOM("custom");

    private final String name;

    EnumAttachmentType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
