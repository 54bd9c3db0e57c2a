/*
 * Plays a song list through one MediaPlayer, reached by the music page through MusicServiceBinder.
 * startPlayback resets the player, loads the song at currentIndex from the media store by its id,
 * prepares it synchronously, starts it and broadcasts the new position. next, prev and
 * onCompletion move currentIndex by the stored play mode and then call startPlayback. The static
 * prepared flag, cleared on create, before each load and on destroy, guards every read of position
 * and duration and every seek.
 */
package com.cyvirel.app.service;

import android.app.Service;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;

import com.cyvirel.sort.SongItem;

import java.util.ArrayList;
import java.util.Random;

/**
 * Plays the music page's song list in the background. Play modes: 11234 in order, 12341 random,
 * 12312 repeat one, 12123 repeat all; the mode is kept in playModelSetting/playModel.
 */
public class MusicBackgroundService extends Service implements MediaPlayer.OnCompletionListener {
    /**
     * Static, so isPrepared can answer through the binder class without a service instance; every
     * instance in the process shares it.
     */
    private static boolean prepared = false;
    private final MusicServiceBinder binder = new MusicServiceBinder();
    private final Random random = new Random();
    private MediaPlayer player;
    private ArrayList<SongItem> playList = new ArrayList<SongItem>();
    private int currentIndex = 0;
    private SharedPreferences prefs;

    public class MusicServiceBinder extends Binder {
        public MusicBackgroundService getService() {
            return MusicBackgroundService.this;
        }

        /**
         * True once a song is loaded, so position and duration can be read.
         */
        public static boolean isPrepared() {
            return prepared;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prepared = false;
        prefs = getSharedPreferences("playModelSetting", Context.MODE_PRIVATE);
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        prepared = false;
        player.release();
        super.onDestroy();
    }

    public void setPlayList(ArrayList<SongItem> songs) {
        playList = songs;
    }

    /**
     * Only moves the index: play resumes the loaded song while one is prepared, so the new
     * position plays only through startPlayback.
     */
    public void setPosition(int position) {
        currentIndex = position;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public int getPlayMode() {
        // With nothing stored the mode is 11234, playing in order.
        return prefs.getInt("playModel", 11234);
    }

    public void setPlayMode(int mode) {
        prefs.edit().putInt("playModel", mode).apply();
    }

    /**
     * Loads the song at the current position and plays it from the start.
     */
    public void startPlayback() {
        // An index outside the list, which includes every index on an empty list, returns without
        // touching the player.
        if (currentIndex < 0 || currentIndex >= playList.size()) {
            return;
        }
        try {
            // MediaPlayer takes a data source only after reset, and clearing prepared first means
            // a failed load leaves position and duration at 0.
            player.reset();
            prepared = false;
            player.setDataSource(this, ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, playList.get(currentIndex).getId()));
            // Blocks the calling thread until the song is loaded.
            player.prepare();
            prepared = true;
            player.start();
            Intent intent = new Intent("com.example.app.server.music.media.change");
            intent.putExtra("position", currentIndex);
            sendBroadcast(intent);
        } catch (Exception e) {
            // After a failure prepared stays false, so the next play call tries startPlayback
            // again.
            Log.e("MusicService", "cannot play " + playList.get(currentIndex).getTitle(), e);
        }
    }

    public void play() {
        if (prepared) {
            player.start();
        } else {
            startPlayback();
        }
    }

    public void pause() {
        if (isPlaying()) {
            player.pause();
        }
    }

    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    public void next() {
        if (playList.isEmpty()) {
            return;
        }
        // In order with 5 songs, index 4 becomes (4 + 1) % 5 = 0 and wraps; in random mode any
        // index 0 to 4 can come, the current one included.
        currentIndex = getPlayMode() == 12341 ? random.nextInt(playList.size()) : (currentIndex + 1) % playList.size();
        startPlayback();
    }

    public void prev() {
        if (playList.isEmpty()) {
            return;
        }
        // Adding the size keeps the operand non-negative: index 0 of 5 gives (0 - 1 + 5) % 5 = 4,
        // the last song.
        currentIndex = (currentIndex - 1 + playList.size()) % playList.size();
        startPlayback();
    }

    public long getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    public long getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    public void seekTo(long position) {
        if (prepared) {
            player.seekTo((int) position);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Repeat one reloads the same index. In order stops after the last song: index 4 of 5
        // gives 5 < 5, false, so nothing plays. Random, repeat all and any other stored value call
        // next.
        switch (getPlayMode()) {
            case 12312:
                startPlayback();
                break;
            case 11234:
                if (currentIndex + 1 < playList.size()) {
                    next();
                }
                break;
            default:
                next();
                break;
        }
    }
}
