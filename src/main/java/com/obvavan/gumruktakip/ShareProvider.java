/*
 * Serves files from the paylas directory under the app cache to other apps as read-only content
 * URIs. uriFor builds the URI for a file name, and getType, openFile and query all resolve it back
 * through fileFor, which accepts only a single plain name. Writes are refused: insert throws,
 * while delete and update change nothing and return 0.
 */
package com.obvavan.gumruktakip;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Önbellekteki paylaşım dizinindeki geçici dosyaları salt okunur sunan
 * ContentProvider. Yalnızca tek parçalı dosya adları kabul edilir; "/",
 * ".." ve "." içeren adlar reddedilir.
 */
public class ShareProvider extends ContentProvider {

    static final String DIR = "paylas";
    static final String AUTHORITY = "com.obvavan.gumruktakip.paylas";

    /** Paylaşım dizinindeki bir dosya adını içerik URI'sine dönüştürür. */
    static Uri uriFor(String ad) {
        // appendPath encodes the name, so one name becomes exactly one path segment.
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(AUTHORITY).appendPath(ad).build();
    }

    /** URI yolunu cache/DIR altindaki gerçek dosyaya cozer; gecersizse null. */
    private File fileFor(Uri uri) {
        // getLastPathSegment returns the decoded segment, so an encoded slash shows up as "/" and
        // is refused below.
        String name = uri.getLastPathSegment();
        if (name == null || name.isEmpty()
                || name.contains("/")
                || name.equals("..") || name.equals(".")) return null;
        // The directory is not created here; a missing file is handled by each caller.
        File root = new File(getContext().getCacheDir(), DIR);
        return new File(root, name);
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public String getType(Uri uri) {
        File f = fileFor(uri);
        if (f == null) return null;
        String ext = "";
        String nm = f.getName();
        int dot = nm.lastIndexOf('.');
        // Example: "Rapor.PDF" gives "pdf"; a name without a dot looks up an empty extension and
        // falls back to application/octet-stream.
        if (dot >= 0) ext = nm.substring(dot + 1).toLowerCase();
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return mime != null ? mime : "application/octet-stream";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        File f = fileFor(uri);
        if (f == null || !f.exists()) throw new FileNotFoundException(String.valueOf(uri));
        // The requested mode is not consulted; the file is always opened read-only.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        File f = fileFor(uri);
        if (f == null || !f.exists()) return null;
        // Without a projection the cursor reports the display name and size.
        String[] cols = projection != null ? projection
                : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor mc = new MatrixCursor(cols, 1);
        Object[] row = new Object[cols.length];
        for (int i = 0; i < cols.length; i++) {
            // Columns other than the two openable ones are returned as null.
            if (OpenableColumns.DISPLAY_NAME.equals(cols[i])) row[i] = f.getName();
            else if (OpenableColumns.SIZE.equals(cols[i])) row[i] = f.length();
            else row[i] = null;
        }
        mc.addRow(row);
        return mc;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
