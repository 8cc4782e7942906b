package com.gardevo.eva.nfc;

import android.content.Context;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;

import com.gardevo.eva.utils.LogWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads and writes the RFID tags (MIFARE Ultralight / NTAG) that carry an alarm. A tag holds an
 * NDEF message with a text record, the payload between the markers
 * "---BEGIN_EVALARM---" and "--END_EVALARM---", and the app's record so the tag opens the app.
 * Reading takes the tag's user pages as they are and looks for the markers in them.
 */
public final class NfcUtils {

    private static final String TAG = "NfcUtils";
    private static final Pattern PAYLOAD = Pattern.compile("---BEGIN_EVALARM---.*?--END_EVALARM---", Pattern.DOTALL);
    /** The first user page of MIFARE Ultralight and NTAG tags. */
    private static final int FIRST_USER_PAGE = 4;
    private static final int LAST_PAGE = 255;

    public enum NfcReadResult {
        SUCCESS,
        FORMAT_INCORRECT,
        SCAN_INTERRUPTED
    }

    private NfcUtils() {
    }

    /**
     * The tag's user memory as text, or null when the tag could not be read at all. Reading stops
     * at the end marker or at the end of the tag.
     */
    public static String readTag(Tag tag) {
        MifareUltralight ultralight = MifareUltralight.get(tag);
        if (ultralight == null) {
            return null;
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try {
            ultralight.connect();
            for (int page = FIRST_USER_PAGE; page <= LAST_PAGE; page += 4) {
                // readPages returns four pages (16 bytes); past the end the tag refuses to answer.
                data.write(ultralight.readPages(page));
                if (new String(data.toByteArray(), StandardCharsets.ISO_8859_1).contains("--END_EVALARM---")) {
                    break;
                }
            }
        } catch (IOException e) {
            if (data.size() == 0) {
                LogWrapper.e(TAG, "readTag", e);
                return null;
            }
        } finally {
            close(ultralight);
        }
        return new String(data.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    public static Matcher findPattern(String text) {
        return PAYLOAD.matcher(text);
    }

    public static NfcWriteResult writeTag(Context context, Tag tag, String text) {
        if (text == null) {
            return NfcWriteResult.FAILED;
        }
        NdefMessage message = new NdefMessage(NdefRecord.createTextRecord("en", text),
                NdefRecord.createApplicationRecord(context.getPackageName()));
        return write(tag, message);
    }

    /**
     * Erases the tag: it then holds an empty NDEF message.
     */
    public static NfcWriteResult resetTag(Tag tag) {
        return write(tag, new NdefMessage(new NdefRecord(NdefRecord.TNF_EMPTY, null, null, null)));
    }

    private static NfcWriteResult write(Tag tag, NdefMessage message) {
        Ndef ndef = Ndef.get(tag);
        if (ndef != null) {
            try {
                ndef.connect();
                if (!ndef.isWritable()) {
                    return NfcWriteResult.READ_ONLY;
                }
                if (message.getByteArrayLength() > ndef.getMaxSize()) {
                    return NfcWriteResult.TOO_SMALL;
                }
                ndef.writeNdefMessage(message);
                return NfcWriteResult.SUCCESS;
            } catch (IOException | FormatException e) {
                LogWrapper.e(TAG, "writeNdefMessage", e);
                return NfcWriteResult.FAILED;
            } finally {
                close(ndef);
            }
        }
        NdefFormatable formatable = NdefFormatable.get(tag);
        if (formatable != null) {
            try {
                formatable.connect();
                formatable.format(message);
                return NfcWriteResult.SUCCESS;
            } catch (IOException | FormatException e) {
                LogWrapper.e(TAG, "format", e);
                return NfcWriteResult.FAILED;
            } finally {
                close(formatable);
            }
        }
        return NfcWriteResult.NOT_SUPPORTED;
    }

    private static void close(android.nfc.tech.TagTechnology technology) {
        try {
            technology.close();
        } catch (IOException e) {
            LogWrapper.e(TAG, "close", e);
        }
    }
}
