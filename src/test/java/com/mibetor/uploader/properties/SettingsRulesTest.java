/*
 * Tests the session settings parsed from an upload link, the parameter and value parsers, image
 * converter descriptions, version numbers and the licence check. Each session is built by feeding
 * a link Uri to Settings.update, and the getters read back the parsed values, defaults or
 * warnings. The parser and converter tests call the static helpers and the Converter constructor
 * directly without any session.
 */
package com.mibetor.uploader.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.mibetor.uploader.licensing.StandardLicenseVerifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.prefs.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {

    /**
     * A new Settings reads and replaces what an earlier update left, so each call sets up the
     * session fresh.
     */
    private static Settings session(String link) {
        Settings settings = new Settings(RuntimeEnvironment.getApplication());
        settings.update(Uri.parse(link));
        return settings;
    }

    @Test
    public void queryKeysMatchWholeAndIgnoringCaseAndValuesAreDecoded() {
        Settings settings = session("mibetoruploader:?xmaximagecount=9&UploadURL=%20up.example/u%3Fa%3D1%20&MaxImageCount=4");
        assertFalse(settings.hasWarning());
        assertEquals("http://up.example/u?a=1", settings.getUploadUrl());
        assertEquals(4, settings.getMaxImageCount());
        // With no maxvideocount in the link, the limit is Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, settings.getMaxVideoCount());
        assertTrue(settings.isMultiselection());
        assertFalse(session("mibetoruploader://?uploadurl=up.example&multiselection=false").isMultiselection());

        // A negative count is not accepted and raises a warning.
        assertTrue(session("mibetoruploader://?uploadurl=https://up.example/&maxvideocount=-1").hasWarning());
        assertEquals("", UrlEditTextPreference.normalizeUrl("  "));
        // A URL that already has a scheme, even a non-HTTP one, is left unchanged.
        assertEquals("ftp://up.example", UrlEditTextPreference.normalizeUrl("ftp://up.example"));
    }

    @Test
    public void parameterAndValueStringsHonourQuotes() {
        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();
        // Spaces around the names and the equals sign are dropped, the ';' inside the quotes does
        // not split, and the escaped quotes become plain quotes in the value.
        Settings.parseParamString("a = 1; b='x; \\'y\\''; c=\"z\"", names, values, ";");
        assertEquals(Arrays.asList("a", "b", "c"), names);
        assertEquals(Arrays.asList("1", "x; 'y'", "z"), values);

        // A value string splits on ';' outside quotes, and the quotes around the second part are
        // removed.
        assertEquals(Arrays.asList("source", "mode=thumbnail;x"),
                Settings.parseValueString("source; \"mode=thumbnail;x\""));
    }

    @Test
    public void converterDescriptions() {
        Converter thumbnail = new Converter("mode=thumbnail, autorotate=true, size=120x80, jpegquality=70");
        assertEquals(Converter.Mode.THUMBNAIL, thumbnail.getMode());
        assertTrue(thumbnail.getAutorotate());
        assertEquals(120, thumbnail.getWidth());
        assertEquals(80, thumbnail.getHeight());
        assertEquals(70, thumbnail.getQuality());
        // A thumbnail mode needs the pro version even without other options.
        assertTrue(thumbnail.requiresProVersion());

        // A bare word is read as the mode name, in any case.
        Converter source = new Converter("Source");
        assertEquals(Converter.Mode.SOURCE, source.getMode());
        // A source converter has no size limit, so its width is Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, source.getWidth());
        assertFalse(source.requiresProVersion());
        // Setting a JPEG quality makes even the source mode need the pro version.
        assertTrue(new Converter("mode=source,jpegquality=90").requiresProVersion());
        assertEquals(Converter.Mode.OFF, new Converter("unknown").getMode());
        // A size that does not parse falls back to a width of 96.
        assertEquals(96, new Converter("mode=thumbnail,size=big").getWidth());
    }

    @Test
    public void versionsCompareAsNumbers() {
        // Digits after the first dot are joined into the fraction, so "1.2.3" becomes 1.23 and
        // "2.0" (2.0) ranks above "1.9.9" (1.99).
        assertEquals(1.23f, Settings.versionToFloat("1.2.3"), 0.0001f);
        assertTrue(Settings.versionToFloat("2.0") > Settings.versionToFloat("1.9.9"));
    }

    @Test
    public void licenceRefusesMissingMalformedAndDeniedHosts() {
        // The denied list stored by an earlier check is dropped, so the built-in list applies.
        Preferences.userNodeForPackage(StandardLicenseVerifier.class).remove("hashVal0");
        // The three links differ by one point each: a listed host in a different case with a key,
        // no key, and a key of another form; each expects its own result.
        assertEquals(5, StandardLicenseVerifier.verify(session("mibetoruploader://?uploadurl=https://WWW.Denied-Two.example/&licensekey=ABCD")));
        assertEquals(4, StandardLicenseVerifier.verify(session("mibetoruploader://?uploadurl=https://up.example/")));
        assertEquals(3, StandardLicenseVerifier.verify(session("mibetoruploader://?uploadurl=https://up.example/&licensekey=ABCD-EFGH")));
        assertFalse(StandardLicenseVerifier.isDevelopment("ABCD-EFGH"));
    }
}
