/*
 * Stand-in for Android's media store provider (authority "media"), which Robolectric lacks in the
 * legacy form that the app uses: an in-memory SQLite table of images that runs the selection,
 * arguments and sort order it is given. Only what MediaStorage and BitmapProvider call.
 */
package com.torvato.guncamera.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;

public class MediaStoreProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT,"
                + " description TEXT, datetaken INTEGER, mime_type TEXT, bucket_id TEXT, bucket_display_name TEXT)");
        // The picture file itself serves as its MINI_KIND (1) thumbnail.
        db.execSQL("CREATE VIEW thumbnails AS SELECT _id AS image_id, 1 AS kind, _data FROM images");
        return true;
    }

    /** .../images/media or .../images/thumbnails */
    private static String table(Uri uri) {
        return "thumbnails".equals(uri.getLastPathSegment()) ? "thumbnails" : "images";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    /** As Android does, the bucket is the folder that holds _data. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        File folder = new File(values.getAsString("_data")).getParentFile();
        values.put("bucket_display_name", folder.getName());
        values.put("bucket_id", String.valueOf(folder.getAbsolutePath().toLowerCase().hashCode()));
        return ContentUris.withAppendedId(uri, db.insert("images", null, values));
    }

    /** As Android does, deleting an image row also deletes its file. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try (Cursor rows = db.query("images", new String[] {"_data"}, selection, selectionArgs, null, null, null)) {
            while (rows.moveToNext()) {
                new File(rows.getString(0)).delete();
            }
        }
        return db.delete("images", selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
