/*
 * A content provider that keeps no data and builds every answer from its own arguments, so a
 * caller reaching it through a forwarding provider can check exactly what arrived.
 */
package com.iqiyi.iflex.sample;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/** Answers every call from its input. */
public class SampleProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"path", "selection"});
        cursor.addRow(new Object[]{uri.getPath(), selection});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.item/sample" + uri.getPath();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Appends the "name" value as a path segment, e.g. name "a" on /items gives /items/a.
        return uri.buildUpon().appendPath(values.getAsString("name")).build();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Reports the number of selection arguments, with null counting as zero.
        return selectionArgs == null ? 0 : selectionArgs.length;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return values.size();
    }
}
