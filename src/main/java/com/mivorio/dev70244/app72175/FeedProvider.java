/*
 * ContentProvider over one private SQLite database with a channels table and an items table. The
 * table name comes from the URI path, so CHANNELS_URI and ITEMS_URI select the tables directly.
 * The database is opened and both tables are created in onCreate, so every later call relies on
 * that. Duplicate rows are handled by SQLite conflict clauses rather than in Java.
 */
package com.mivorio.dev70244.app72175;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/** The channels and their feed items, in SQLite; the path's first segment names the table. */
public class FeedProvider extends ContentProvider
{
    static final Uri CHANNELS_URI = Uri.parse("content://com.mivorio.dev70244.app72175/channels");
    static final Uri ITEMS_URI = Uri.parse("content://com.mivorio.dev70244.app72175/items");

    private SQLiteDatabase db;

    @Override
    public boolean onCreate()
    {
        // Opened once per provider instance; CREATE TABLE IF NOT EXISTS makes repeat starts keep
        // the existing data.
        db = getContext().openOrCreateDatabase("feeds.db", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS channels (_id INTEGER PRIMARY KEY ON CONFLICT REPLACE, title TEXT, link TEXT, description TEXT)");
        // A second fetch of the same feed adds nothing for links already stored under that
        // channel. SQLite treats NULLs as distinct, so items without a link are never
        // deduplicated.
        db.execSQL("CREATE TABLE IF NOT EXISTS items (_id INTEGER PRIMARY KEY, channel_id INTEGER, title TEXT, link TEXT,"
                + " description TEXT, date TEXT, media TEXT, UNIQUE (channel_id, link) ON CONFLICT IGNORE)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        // Selection and selectionArgs go to SQLite unchanged, with no grouping.
        return db.query(uri.getPathSegments().get(0), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        // The new row id from db.insert is appended to the table URI.
        return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }
}
