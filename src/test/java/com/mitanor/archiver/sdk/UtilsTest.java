/*
 * The helpers that the signed download request rests on: the MD5 of the ext and sign fields, and
 * the address handed to the downloader.
 */
package com.mitanor.archiver.sdk;

import com.mitanor.archiver.sdk.util.Utils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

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
}
