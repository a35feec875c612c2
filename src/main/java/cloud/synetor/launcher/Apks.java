/*
 * Exposes cached APK files to other apps through a read-only content provider. Both openFile and
 * query turn the URI's last path segment into a file through file(), which accepts only names
 * matching a fixed pattern that exist as regular files in the cache directory. Insert, update and
 * delete always throw.
 */
package cloud.synetor.launcher;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class Apks extends ContentProvider {
    // Only serves cached game/launcher APKs named by their 64-hex-digit hash.
    private File file(Uri uri) throws FileNotFoundException {
        String path = uri.getLastPathSegment();
        // matches() must match the whole segment, so a name containing a slash or "..", or
        // uppercase hex, is rejected, and the lookup stays inside the cache directory.
        if (path == null || !path.matches("(?:game|launcher)-[a-f0-9]{64}\\.apk"))
            throw new FileNotFoundException();
        File file = new File(getContext().getCacheDir(), path);
        if (!file.isFile())
            throw new FileNotFoundException();
        return file;
    }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r", such as "rw" or "w", is refused.
        if (!mode.equals("r"))
            throw new FileNotFoundException();
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] cols, String predicate, String[] args, String order) {
        try {
            File file = file(uri);
            // With no projection given, the cursor reports display name and size.
            if (cols == null)
                cols = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
            MatrixCursor cursor = new MatrixCursor(cols);
            Object[] vals = new Object[cols.length];
            // Columns other than size and display name get null; every APK shows the same display
            // name.
            for (int i = 0; i < cols.length; i++)
                vals[i] = cols[i].equals(OpenableColumns.SIZE) ? file.length() :
                    cols[i].equals(OpenableColumns.DISPLAY_NAME) ? "SyneTor.apk" : null;
            cursor.addRow(vals);
            return cursor;
        } catch (Exception ex) {
            // Any failure, including a rejected or missing file, returns null instead of throwing.
            return null;
        }
    }

    @Override public int delete(Uri uri, String predicate, String[] args) { throw new UnsupportedOperationException(); }
    @Override public Uri insert(Uri uri, ContentValues cv) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues cv, String predicate, String[] args) { throw new UnsupportedOperationException(); }
    @Override public boolean onCreate() { return true; }
}
