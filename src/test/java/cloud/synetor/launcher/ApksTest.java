/*
 * Tests a read-only content provider at the cloud.synetor.launcher.apks authority through the
 * app's ContentResolver under Robolectric. Each test writes a cache file whose bytes are its own
 * name, so reads and sizes can be checked against the name.
 */
package cloud.synetor.launcher;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public final class ApksTest {
    /**
     * Accepted name shape: "game-", exactly 64 lowercase hex digits and ".apk", 73 characters in
     * all.
     */
    private static final String APK = "game-" + "0123456789abcdef".repeat(4) + ".apk";
    /**
     * Swaps "game" for "launcher" but keeps the dash, the digits and the suffix.
     */
    private static final String LAUNCHER_APK = "launcher" + APK.substring(4);
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private static Uri uri(String name) {
        return Uri.parse("content://cloud.synetor.launcher.apks/" + name);
    }

    private static Uri cache(String name) throws Exception {
        Uri uri = uri(name);
        // The file is named by the URI's decoded last segment, so an encoded slash such as "..%2F"
        // lands one level above the cache directory.
        Files.write(RuntimeEnvironment.getApplication().getCacheDir().toPath().resolve(uri.getLastPathSegment()), name.getBytes());
        return uri;
    }

    @Test
    public void servesApkToInstaller() throws Exception {
        for (String name : new String[] { APK, LAUNCHER_APK })
            assertArrayEquals(name.getBytes(), resolver.openInputStream(cache(name)).readAllBytes());
        assertEquals("application/vnd.android.package-archive", resolver.getType(uri(APK)));
    }

    @Test
    public void describesApk() throws Exception {
        Cursor cursor = resolver.query(cache(APK), null, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        // The display name is fixed rather than taken from the stored file, and the size is the 73
        // bytes written.
        assertEquals("SyneTor.apk", cursor.getString(0));
        assertEquals(APK.length(), cursor.getLong(1));
    }

    @Test
    public void staysReadOnly() {
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(uri(APK), null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.update(uri(APK), null, null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(uri(APK), null, null));
    }

    @Test
    public void refusesWritesBadNamesAndMissingFiles() throws Exception {
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(cache(APK), "rw"));
        // Uppercase hex, only 63 digits, and an encoded "../" prefix must each be refused by both
        // open and query.
        for (String name : new String[] { APK.replace("abc", "ABC"), APK.replace("f.apk", ".apk"), "..%2F" + APK }) {
            assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(cache(name), "r"));
            assertNull(resolver.query(uri(name), null, null, null, null));
        }
        // Launcher files can be opened, as the first test shows, but query does not describe them.
        assertNull(resolver.query(uri(LAUNCHER_APK), null, null, null, null));
        // A column such as "_data" comes back null, so no file path is exposed.
        Cursor cursor = resolver.query(uri(APK), new String[] { "_data" }, null, null, null);
        cursor.moveToFirst();
        assertNull(cursor.getString(0));
    }
}
