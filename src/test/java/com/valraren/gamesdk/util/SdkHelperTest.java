package com.valraren.gamesdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkHelperTest {

    @Test
    public void configFileIsWrittenEncryptedAndReadBack() {
        String pkg = "com.example.game";
        String config = "{\"app_status\":\"Release\",\"login_methods\":[\"LOGIN_SCOIN\"],\"ten\":\"Trò chơi\"}";
        // Nothing written yet reads as null, not an exception.
        assertNull(SdkHelper.readEncryptedFromFolder(pkg, "config.sdk"));

        SdkHelper.writeEncryptedToFolder(config, pkg, "config.sdk");

        String onDisk = SdkHelper.readFile(pkg, "config.sdk");
        assertNotNull(onDisk);
        // Plain field names must not show in the file.
        assertFalse(onDisk.contains("app_status"));
        // The round trip keeps non-ASCII text intact.
        assertEquals(config, SdkHelper.readEncryptedFromFolder(pkg, "config.sdk"));
    }

    @Test
    public void formatsNumbersMasksAndDates() {
        assertEquals("1.000.000", SdkHelper.formatNumberGerman(1000000d));
        // A dot groups thousands and a comma marks decimals: 1234.5 gives "1.234,5".
        assertEquals("1.234,5", SdkHelper.formatNumberGerman(1234.5));
        assertEquals("-20.000", SdkHelper.formatMoney(-20000L).toString());

        assertEquals("*******678", SdkHelper.maskAllButLastThree("0912345678"));
        // Three characters or fewer stay unmasked.
        assertEquals("12", SdkHelper.maskAllButLastThree("12"));

        assertEquals("14:07 05/03/2019", SdkHelper.convertDateFormat("2019-03-05 14:07:00"));
        assertEquals("14:07 05/03/2019", SdkHelper.formatDate("2019-03-05T14:07:00").toString());
        // Text that is no date comes back unchanged.
        assertEquals("hôm qua", SdkHelper.convertDateFormat("hôm qua"));
    }
}
