package com.gardevo.eva.nfc;

import android.text.TextUtils;
import android.util.Base64;

import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.database.model.location.DbLocationSettings;
import com.gardevo.eva.utils.LogWrapper;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the alarm that an RFID tag carries with the location's RFID key (the setting the sync
 * stores from GET /locations/current/rfid_key). The cipher is AES-256 in GCM mode, keyed with the
 * SHA-256 of that key; the text is Base64 of a fresh 12-byte IV followed by the ciphertext, so a
 * tag written for another location or altered on the way does not decrypt. Both methods return
 * null when there is no key or the text can't be processed.
 */
public final class AES {

    private static final String TAG = "AES";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private AES() {
    }

    public static String encrypt(String text) {
        try {
            SecretKeySpec key = locationKey();
            if (key == null || text == null) {
                return null;
            }
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] out = ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array();
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Throwable t) {
            LogWrapper.e(TAG, "encrypt", t);
            return null;
        }
    }

    public static String decrypt(String text) {
        try {
            SecretKeySpec key = locationKey();
            if (key == null || text == null) {
                return null;
            }
            byte[] in = Base64.decode(text.trim(), Base64.DEFAULT);
            if (in.length <= IV_LENGTH) {
                return null;
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Throwable t) {
            LogWrapper.e(TAG, "decrypt", t);
            return null;
        }
    }

    private static SecretKeySpec locationKey() throws Exception {
        DbLocationSettings settings = EVApplication.mInstance.getLocationSettings();
        String rfidKey = settings == null ? null : settings.getRFIDKey();
        if (TextUtils.isEmpty(rfidKey)) {
            return null;
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(rfidKey.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, "AES");
    }
}
