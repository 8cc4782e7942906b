/*
 * Maps each attachment kind to a fixed int id from 600 to 604, and back again.
 */
package com.gardevo.eva.ui.filepicker.enums;

public enum AttachmentType {
    None(600),
    Photo(601),
    Camera(602),
    SoundRecorder(603),
    File(604);

    private int value;
    AttachmentType(int value) {
        this.value = value;
    }

    public int id() {
        return value;
    }

    /**
     * Linear search over all values; an unknown id returns None rather than null.
     */
    public static AttachmentType fromId(int id){
        for (AttachmentType authProvider : AttachmentType.values()) {
            if (authProvider.value == id) {
                return authProvider;
            }
        }
        return None;
    }
}
