/*
 * Encrypts an alarm JSON with the RFID key from the location settings set on the application, then
 * checks the round trip and that one changed character makes decrypt return null.
 */
package com.gardevo.eva.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.database.model.location.DbLocationSettings;
import com.gardevo.eva.host.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class AESTest {

    @Test
    public void sealsWithTheLocationKeyAndRefusesAlteredText() {
        DbLocationSettings settings = new DbLocationSettings();
        // Set before encrypt, because AES reads its key through the application.
        settings.setRFIDKey("04A1B2C3D4");
        ((EVApplication) RuntimeEnvironment.getApplication()).setLocationSettings(settings);
        String alarm = "{\"alarm\":\"{\\\"alarm_type\\\":\\\"1000000000\\\"}\"}";

        String sealed = AES.encrypt(alarm);
        assertFalse(sealed.contains("alarm_type"));
        assertEquals(alarm, AES.decrypt(sealed));
        char[] altered = sealed.toCharArray();
        // Index 20 always changes: an A becomes B, and any other character becomes A.
        altered[20] = altered[20] == 'A' ? 'B' : 'A';
        assertNull(AES.decrypt(new String(altered)));
    }
}
