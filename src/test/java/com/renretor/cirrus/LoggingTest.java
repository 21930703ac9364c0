/*
 * Checks that log lines from JavaScript pass through the module's level filter into icmobile.log
 * and that bundleLogs shares them as a zip. bundleAndShare follows the share path the way a
 * receiving app would: from the chooser intent to the stream URI, from the URI's display name to
 * the zip in the cache dir, and then it reads each entry as UTF-8 text. Before each test
 * FileProvider's static root cache is cleared, so the provider resolves against this test's cache
 * dir.
 */
package com.renretor.cirrus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;

/** Logging from JavaScript and the shared bundle of the log files. */
public class LoggingTest extends AppTestBase {

    /** FileProvider keeps each authority's roots in a static: drop the previous test's cache dir. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // The field is private, so reflection is needed to reach it, and get(null) reads it as a
        // static.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Bundles the logs with share on, resolves the chooser's URI through the FileProvider to the file
     * in the cache dir and reads the zip's entries.
     */
    private Map<String, String> bundleAndShare(String extra) throws Exception {
        assertEquals(true, call(p -> icm.bundleLogs(extra, true, p)).value);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent in EXTRA_INTENT, and the shared file's URI is that
        // inner intent's EXTRA_STREAM.
        Uri uri = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        String name;
        // The provider's row gives the file's DISPLAY_NAME, and the zip is then opened directly by
        // that name under the cache dir.
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            name = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
        }
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(app.getCacheDir(), name)))) {
            // readAllBytes stops at the end of the current entry, so each entry's own text is
            // stored under its name.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                entries.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    @Test
    public void bundleHoldsLinesAtTheLevelAndTheExtraText() throws Exception {
        // At INFO level the INFO line is kept and the DEBUG line dropped; the extra text is a
        // separate entry and is found by its value.
        call(p -> icm.setLogLevel("INFO", p));
        call(p -> icm.log("INFO", "info line", p));
        call(p -> icm.log("DEBUG", "debug line", p));

        Map<String, String> entries = bundleAndShare("js text");
        assertTrue(entries.get("icmobile.log").contains("info line"));
        assertFalse(entries.get("icmobile.log").contains("debug line"));
        assertTrue(entries.containsValue("js text"));
    }

    @Test
    public void debugLevelKeepsDebugLines() throws Exception {
        call(p -> icm.setLogLevel("DEBUG", p));
        call(p -> icm.log("DEBUG", "debug line", p));
        String log = bundleAndShare("").get("icmobile.log");
        // A kept line holds the level, the logging class and the message, as in "DEBUG
        // com.renretor.cirrus.ICMModule - debug line".
        assertTrue(log.contains("DEBUG com.renretor.cirrus.ICMModule - debug line"));
    }
}
