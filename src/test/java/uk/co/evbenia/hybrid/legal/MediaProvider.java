/*
 * Acts as a media store provider in tests: any query returns a one-row cursor whose single image
 * data column holds the static path, inserts return the given Uri with "1" appended, and deletes
 * and updates change nothing.
 */
package uk.co.evbenia.hybrid.legal;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

/** The device's media store in tests: every image Uri stands for the file in {@link #path}. */
public class MediaProvider extends ContentProvider {
    /**
     * Static, so every instance and every query shares it; set it before anything queries, since
     * an unset value yields a row holding null.
     */
    static String path;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // The Uri, projection, selection and sort order are all ignored, so the cursor always has
        // exactly this one column and one row.
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
        cursor.addRow(new Object[]{path});
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return Uri.withAppendedPath(uri, "1");
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
