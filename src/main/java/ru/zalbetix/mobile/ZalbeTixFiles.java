/*
 * Serves two kinds of app-private files, update packages and screen recordings, to other apps as
 * read-only content URIs. Each URI's authority is the package name plus ".files", and its path is
 * a kind followed by a file name. uri builds these URIs, and every provider entry point passes
 * them back through resolve. resolve maps a URI to a file only for known kinds and name patterns,
 * and writes are unsupported.
 */
package ru.zalbetix.mobile;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public final class ZalbeTixFiles extends ContentProvider {
    static final String APK = "application/vnd.android.package-archive";

    static Uri uri(Context context, String kind, String name) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(context.getPackageName() + ".files")
                .appendPath(kind).appendPath(name).build();
    }
    private File resolve(Uri uri) {
        List<String> path = uri.getPathSegments();
        // Exactly two segments, kind then name, are required; anything else, including extra
        // nesting, is refused.
        if (path.size() != 2) throw new IllegalArgumentException("Invalid document");
        String kind = path.get(0), name = path.get(1);
        File root;
        if (kind.equals("update")
                && name.matches("ZalbeTix-Android-[0-9.]+-preview\\.apk")) root = MobileUpdates.folder(getContext());
        else if (kind.equals("recording") && name.matches("DeskBridge-[0-9]+\\.mp4")) root = ScreenRecordingService.folder(getContext().getFilesDir());
        else throw new IllegalArgumentException("Invalid document");
        File document = new File(root, name);
        // Even after the name pattern passes, the file's canonical parent must equal the canonical
        // folder, so the resolved file must sit directly inside that folder.
        try { if (!document.getCanonicalFile().getParentFile().equals(root.getCanonicalFile())) throw new IllegalArgumentException("Invalid document"); }
        catch (IOException exc) { throw new IllegalArgumentException("Invalid document", exc); }
        return document;
    }
    @Override public boolean onCreate() { return true; }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only plain read mode is accepted; "rw", "w" and "r" with extra flags are all refused.
        if (!"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(resolve(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public String getType(Uri uri) { return resolve(uri).getName().endsWith(".apk") ? APK : "video/mp4"; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        File file = resolve(uri);
        // Without a projection, the display name and size columns are returned.
        if (projection == null) projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        // A missing file yields an empty cursor rather than an error, and unknown requested
        // columns get null.
        if (file.isFile()) {
            MatrixCursor.RowBuilder row = cursor.newRow();
            for (String column : projection) row.add(OpenableColumns.DISPLAY_NAME.equals(column) ? file.getName()
                    : OpenableColumns.SIZE.equals(column) ? file.length() : null);
        }
        return cursor;
    }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
