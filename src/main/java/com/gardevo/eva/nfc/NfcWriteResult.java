package com.gardevo.eva.nfc;

/**
 * How writing or erasing an RFID tag ended.
 */
public enum NfcWriteResult {
    SUCCESS,
    /** The tag holds no NDEF data and can't be formatted for it. */
    NOT_SUPPORTED,
    READ_ONLY,
    /** The data is larger than the tag. */
    TOO_SMALL,
    /** The tag left the field or did not answer. */
    FAILED
}
