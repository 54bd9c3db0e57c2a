/*
 * Stand-in for the phone's media store under Robolectric: keeps the audio rows it is given in an
 * SQLite table, answers queries on MediaStore.Audio.Media.EXTERNAL_CONTENT_URI from it, and lets
 * ShadowMediaPlayer play each song.
 */
package com.cyvirel.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Keeps audio rows in an in-memory SQLite table that install replaces, and registers this class
 * for the MediaStore authority so queries read it.
 */
public class SongProvider extends ContentProvider {
    private static SQLiteDatabase songs;

    /**
     * Serves no songs until addSong gives some.
     */
    public static void install() {
        if (songs != null) {
            songs.close();
        }
        songs = SQLiteDatabase.create(null);
        songs.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, title_key TEXT, artist TEXT,"
                + " album TEXT, is_music INTEGER)");
        Robolectric.setupContentProvider(SongProvider.class, MediaStore.AUTHORITY);
    }

    public static void addSong(Context context, long id, String title, String artist, int durationMs) {
        ContentValues song = new ContentValues();
        song.put(MediaStore.Audio.Media._ID, id);
        song.put(MediaStore.Audio.Media.TITLE, title);
        song.put(MediaStore.Audio.Media.ARTIST, artist);
        song.put(MediaStore.Audio.Media.TITLE_KEY, title.toLowerCase());
        song.put(MediaStore.Audio.Media.ALBUM, "");
        song.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        songs.insert("audio", null, song);
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    /**
     * A sound that is no music, such as a ringtone.
     */
    public static void addRingtone(Context context, long id, String title) {
        addSong(context, id, title, "Phone", 3000);
        songs.execSQL("UPDATE audio SET is_music = 0 WHERE _id = ?", new Object[]{id});
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Unlike the real media store, which tells tables and single items apart by uri, this
        // ignores the uri and always reads the one audio table.
        return songs.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
