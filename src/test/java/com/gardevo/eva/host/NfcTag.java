package com.gardevo.eva.host;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part of NFC: a device with an NFC adapter, and a tag held to it. The tag is an
 * NTAG216 (MIFARE Ultralight family, NFC Forum type 2): 231 pages of 4 bytes that answer READ
 * (0x30, four pages) and WRITE (0xA2, one page); its NDEF message sits as a TLV from page 4 on.
 * Presenting it sends the foreground-dispatch intent with the tag, as Android's NFC service does.
 * Test classes that hold tags to the device run with {@code @Config(shadows = NfcTag.Connection.class)}.
 */
public final class NfcTag extends INfcTag.Stub {

    private static final int PAGES = 231, FIRST_USER_PAGE = 4, MAX_NDEF = 868;
    private static final int NFC_A = 1, NDEF = 6, MIFARE_ULTRALIGHT = 9;
    private final byte[] memory = new byte[PAGES * 4];
    private final byte[] id;

    /** A tag with this UID as the chip sends it (NXP's are 7 bytes, the first 0x04); the app shows it byte-reversed in hex. */
    public NfcTag(byte... id) {
        this.id = id;
        for (int i = 0; i < Math.min(id.length, 7); i++) memory[i < 3 ? i : i + 1] = id[i];
        memory[12] = (byte) 0xE1;
        memory[13] = 0x10;
        memory[14] = 0x6D;
        memory[16] = (byte) 0xFE;
    }

    /** The device has NFC, switched on. Call before the activities are created. */
    public static void deviceHasNfc(Context context) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);
    }

    /** The tag as Android hands it to the app. */
    public Tag tag() {
        Bundle nfcA = new Bundle();
        nfcA.putShort("sak", (short) 0);
        nfcA.putByteArray("atqa", new byte[]{0x44, 0x00});
        Bundle ndef = new Bundle();
        ndef.putParcelable("ndefmsg", ndefRead(0));
        ndef.putInt("ndefmaxlength", MAX_NDEF);
        ndef.putInt("ndefcardstate", 2);
        ndef.putInt("ndeftype", 2);
        return new Tag(id, new int[]{NFC_A, MIFARE_ULTRALIGHT, NDEF}, new Bundle[]{nfcA, new Bundle(), ndef}, 1, 0L, this);
    }

    /**
     * Holds the tag to the device while the activity is in front: the NFC service fills the
     * activity's foreground-dispatch intent with the tag and sends it. Returns the intent started.
     */
    public Intent presentTo(Activity activity) throws PendingIntent.CanceledException {
        PendingIntent dispatch = shadowOf(NfcAdapter.getDefaultAdapter(activity)).getIntent();
        if (dispatch == null) throw new AssertionError("no foreground dispatch enabled");
        Tag tag = tag();
        Intent fill = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, tag)
                .putExtra(NfcAdapter.EXTRA_ID, id);
        NdefMessage message = ndefRead(0);
        if (message != null) fill.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{message});
        dispatch.send(activity, 0, fill);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** What Android hands the foreground activity when the tag is discovered. */
    public Intent intent() {
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag()).putExtra(NfcAdapter.EXTRA_ID, id);
    }

    /** The user memory, from page 4 on, as text. */
    public String text() {
        return new String(memory, FIRST_USER_PAGE * 4, memory.length - FIRST_USER_PAGE * 4, StandardCharsets.ISO_8859_1);
    }

    @Override
    public int connect(int handle, int technology) {
        return 0;
    }

    @Override
    public int reconnect(int handle) {
        return 0;
    }

    @Override
    public int[] getTechList(int handle) {
        return new int[]{NFC_A, MIFARE_ULTRALIGHT, NDEF};
    }

    @Override
    public boolean isNdef(int handle) {
        return true;
    }

    @Override
    public boolean isPresent(int handle) {
        return true;
    }

    @Override
    public TransceiveResult transceive(int handle, byte[] data, boolean raw) {
        int page = data.length > 1 ? data[1] & 0xFF : PAGES;
        if (data[0] == 0x30 && page < PAGES) {
            byte[] out = new byte[16];
            for (int i = 0; i < 16; i++) out[i] = memory[(page * 4 + i) % memory.length];
            return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, out);
        }
        if (data[0] == (byte) 0xA2 && page >= FIRST_USER_PAGE && page < PAGES && data.length == 6) {
            System.arraycopy(data, 2, memory, page * 4, 4);
            return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, new byte[]{0x0A});
        }
        return new TransceiveResult(TransceiveResult.RESULT_FAILURE, null);
    }

    @Override
    public NdefMessage ndefRead(int handle) {
        int at = FIRST_USER_PAGE * 4;
        if (memory[at] != 0x03) return null;
        int length = memory[at + 1] & 0xFF;
        int start = at + 2;
        if (length == 0xFF) {
            length = ((memory[at + 2] & 0xFF) << 8) | (memory[at + 3] & 0xFF);
            start = at + 4;
        }
        try {
            return length == 0 ? null : new NdefMessage(Arrays.copyOfRange(memory, start, start + length));
        } catch (android.nfc.FormatException e) {
            return null;
        }
    }

    @Override
    public int ndefWrite(int handle, NdefMessage message) {
        byte[] bytes = message.toByteArray();
        if (bytes.length > MAX_NDEF) return -8;
        int at = FIRST_USER_PAGE * 4;
        Arrays.fill(memory, at, memory.length, (byte) 0);
        memory[at++] = 0x03;
        if (bytes.length < 0xFF) {
            memory[at++] = (byte) bytes.length;
        } else {
            memory[at++] = (byte) 0xFF;
            memory[at++] = (byte) (bytes.length >> 8);
            memory[at++] = (byte) bytes.length;
        }
        System.arraycopy(bytes, 0, memory, at, bytes.length);
        memory[at + bytes.length] = (byte) 0xFE;
        return 0;
    }

    @Override
    public int ndefMakeReadOnly(int handle) {
        return -21;
    }

    @Override
    public boolean ndefIsWritable(int handle) {
        return true;
    }

    @Override
    public int formatNdef(int handle, byte[] key) {
        return -21;
    }

    @Override
    public Tag rediscover(int handle) {
        return tag();
    }

    @Override
    public int setTimeout(int technology, int timeout) {
        return 0;
    }

    @Override
    public int getTimeout(int technology) {
        return 0;
    }

    @Override
    public void resetTimeouts() {
    }

    @Override
    public boolean canMakeReadOnly(int ndefType) {
        return false;
    }

    @Override
    public int getMaxTransceiveLength(int technology) {
        return 253;
    }

    @Override
    public boolean getExtendedLengthApdusSupported() {
        return false;
    }

    @Override
    public boolean isTagUpToDate(long cookie) {
        return true;
    }

    /**
     * Robolectric's stand-in for a tag technology's connection only flips a flag; this lets
     * connect() and close() go to the tag, as on a device.
     */
    @Implements(className = "android.nfc.tech.BasicTagTechnology")
    public static class Connection {
        @RealObject
        private Object technology;

        @Implementation
        protected void connect() throws java.io.IOException {
            reflector(Real.class, technology).connect();
        }

        @Implementation
        protected boolean isConnected() {
            return reflector(Real.class, technology).isConnected();
        }

        @Implementation
        protected void close() throws java.io.IOException {
            reflector(Real.class, technology).close();
        }

        @ForType(className = "android.nfc.tech.BasicTagTechnology")
        interface Real {
            @Direct
            void connect() throws java.io.IOException;

            @Direct
            boolean isConnected();

            @Direct
            void close() throws java.io.IOException;
        }
    }
}
