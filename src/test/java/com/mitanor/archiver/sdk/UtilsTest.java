/*
 * The helpers that the signed download request rests on: the MD5 of the ext and sign fields, and
 * the address handed to the downloader; the date helpers beside the play-time check.
 */
package com.mitanor.archiver.sdk;

import com.mitanor.archiver.sdk.util.DateTimeUtils;
import com.mitanor.archiver.sdk.util.Utils;

import org.junit.Test;

import java.util.Calendar;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class UtilsTest extends SdkTestBase {

    @Test
    public void md5IsLowercaseHex() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Utils.getMD5String("abc"));
    }

    @Test
    public void addressEscapesOnlyWhatAUrlCannotCarry() {
        assertEquals("https://dl.archiver.example/app/%E5%AD%98%E6%A1%A3%20v2.zip?a=1&b=%20",
                Utils.replaceString("https://dl.archiver.example/app/存档 v2.zip?a=1&b=%20"));
    }

    @Test
    public void unsignedPackageHasEmptySignature() {
        assertEquals("", Utils.getSignMd5Str(app, app.getPackageName()));
    }

    @Test
    public void dateHelpersCountMinutesAndMidnights() {
        assertEquals(90, DateTimeUtils.getTimeMinute(System.currentTimeMillis() - 90 * 60 * 1000));
        assertEquals("2026/12/01", DateTimeUtils.dateStr2Str("2026-12-01 20:30:00", null, "yyyy/MM/dd"));
        assertNull(DateTimeUtils.dateStr2Str("20:30", "yyyy-MM-dd", "yyyy/MM/dd"));
        assertEquals(new GregorianCalendar(2027, Calendar.JANUARY, 1).getTime(),
                DateTimeUtils.getMonthLastDay24(new GregorianCalendar(2026, Calendar.DECEMBER, 17, 20, 30).getTime()));
    }
}
