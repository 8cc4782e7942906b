package com.gardevo.eva.fragments.menu;

import android.content.Intent;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The host's part of an NFC tag held to the device: an NTAG216-like chip (NFC-A, MIFARE
 * Ultralight commands, NDEF) whose memory is 231 pages of four bytes, user data from page 4. An
 * NDEF write lands there as its TLV, as on the real chip, and page reads return what it holds.
 */
public final class NfcChip extends INfcTag.Stub {
    private static final int PAGES = 231;
    private static final int READ = 0x30;

    public final byte[] memory = new byte[PAGES * 4];
    public NdefMessage ndef;
    public final Tag tag;

    /** id as the chip sends it (the app shows it byte-reversed in hex). */
    public NfcChip(byte... id) {
        Bundle nfcA = new Bundle();
        nfcA.putShort(NfcA.EXTRA_SAK, (short) 0);
        nfcA.putByteArray(NfcA.EXTRA_ATQA, new byte[]{0x44, 0x00});
        Bundle ultralight = new Bundle();
        ultralight.putBoolean(MifareUltralight.EXTRA_IS_UL_C, false);
        Bundle ndefExtras = new Bundle();
        ndefExtras.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 868);
        ndefExtras.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        ndefExtras.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        tag = new Tag(id, new int[]{TagTechnology.NFC_A, TagTechnology.MIFARE_ULTRALIGHT, TagTechnology.NDEF},
                new Bundle[]{nfcA, ultralight, ndefExtras}, 1, 0L, this);
    }

    /** What Android hands the foreground activity when the tag is discovered. */
    public Intent intent() {
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, tag.getId());
    }

    /** The user memory as text. */
    public String text() {
        return new String(memory, 16, memory.length - 16, StandardCharsets.ISO_8859_1);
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
        return tag.getTechCodeList();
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
        int page = data[1] & 0xff;
        if ((data[0] & 0xff) != READ || page >= PAGES) return new TransceiveResult(TransceiveResult.RESULT_FAILURE, null);
        byte[] out = new byte[16];
        for (int i = 0; i < 16; i++) out[i] = memory[((page * 4) + i) % memory.length];
        return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, out);
    }

    @Override
    public NdefMessage ndefRead(int handle) {
        return ndef;
    }

    @Override
    public int ndefWrite(int handle, NdefMessage message) {
        byte[] bytes = message.toByteArray();
        Arrays.fill(memory, 16, memory.length, (byte) 0);
        int at = 16;
        memory[at++] = 0x03;
        if (bytes.length < 0xff) {
            memory[at++] = (byte) bytes.length;
        } else {
            memory[at++] = (byte) 0xff;
            memory[at++] = (byte) (bytes.length >> 8);
            memory[at++] = (byte) bytes.length;
        }
        System.arraycopy(bytes, 0, memory, at, bytes.length);
        memory[at + bytes.length] = (byte) 0xfe;
        ndef = message;
        return 0;
    }

    @Override
    public int ndefMakeReadOnly(int handle) {
        return -1;
    }

    @Override
    public boolean ndefIsWritable(int handle) {
        return true;
    }

    @Override
    public int formatNdef(int handle, byte[] key) {
        return 0;
    }

    @Override
    public Tag rediscover(int handle) {
        return tag;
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
     * Robolectric's own shadow of the tag technologies only flips a flag on connect(), so reads and
     * writes then fail; with this one (no methods) they run Android's code against the chip's
     * INfcTag, as on a device. Use with @Config(shadows = NfcChip.Technology.class).
     */
    @Implements(className = "android.nfc.tech.BasicTagTechnology")
    public static class Technology {
    }
}
