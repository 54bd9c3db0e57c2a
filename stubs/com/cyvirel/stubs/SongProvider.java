/*
 * Stand-in for the phone's media store under Robolectric: serves the audio rows it is given at
 * MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, and lets ShadowMediaPlayer play each one.
 */
package com.cyvirel.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

public class SongProvider extends ContentProvider {
    private static final List<ContentValues> songs = new ArrayList<ContentValues>();

    /**
     * Serves no songs until addSong gives some.
     */
    public static void install() {
        songs.clear();
        Robolectric.setupContentProvider(SongProvider.class, MediaStore.AUTHORITY);
    }

    public static void addSong(Context context, long id, String title, String artist, int durationMs) {
        ContentValues song = new ContentValues();
        song.put(MediaStore.Audio.Media._ID, id);
        song.put(MediaStore.Audio.Media.TITLE, title);
        song.put(MediaStore.Audio.Media.ARTIST, artist);
        song.put(MediaStore.Audio.Media.ALBUM, "");
        songs.add(song);
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues song : songs) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = song.get(projection[i]);
            }
            cursor.addRow(row);
        }
        return cursor;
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
