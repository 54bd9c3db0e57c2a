/*
 * write() stores a PCM buffer and a sample count, can save and raise stream volumes, and then
 * starts a PlaybackTask. While holding lock, the task creates or reuses a MusicStreamTrack and
 * copies samples into it in chunks until the buffer runs out or stop() changes playState.
 * playState is shared between the caller's thread and the task: startTask sets it to 2, the task
 * sets it to 3 while copying and to 0 when it ends, and isIdle reports 0. stop() releases the
 * track under the same lock, so the release waits for a running task to leave its locked block.
 */
package com.cyvirel.bluetooth.playback;

import android.content.Context;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.cyvirel.app.preset.PresetStore;
import com.cyvirel.bluetooth.DeviceFilter;
import com.cyvirel.bluetooth.signal.AudioSink;
import com.cyvirel.bluetooth.volume.VolumeController;
import com.cyvirel.sound.tone.AssetSoundLoader;
import com.cyvirel.sound.tone.SbitSoundLoader;

import java.nio.ShortBuffer;

/**
 * Plays a PCM ShortBuffer on an AsyncTask. When write() gets changeVolumes, it also saves the
 * voice-call (0) and music (3) stream volumes and raises them. flush() restores them.
 */
public class AudioPlayer extends AudioSink {
    private Context context = null;
    /**
     * Used only as a monitor that serializes playback tasks with stop().
     */
    private int[] lock = new int[]{0};
    /**
     * Read only when a new track is made: 0 passes true to the MusicStreamTrack constructor, and
     * any other value passes false.
     */
    private int channelMode = 1;
    private int sampleRate = 44100;
    private int playState = 0;
    private int musicVolumeBefore = 0;
    private int callVolumeBefore = 0;
    /**
     * The music volume that volumeHandler steps toward while restoring.
     */
    private int targetVolume = 0;
    /**
     * volumesSaved means the "before" volumes are held and not yet restored. volumesRestoring
     * means volumeHandler is still stepping the music volume.
     */
    private boolean volumesSaved = false;
    private boolean volumesRestoring = false;
    /**
     * How many samples of pcmBuffer to play, counted from position 0.
     */
    private int sampleCount = 0;
    private ShortBuffer pcmBuffer = null;
    private PlaybackTask playTask = null;
    private MusicStreamTrack pcmTrack = null;
    // Steps the music volume one notch at a time until it reaches targetVolume.
    private Handler volumeHandler = new Handler(){
        // Each 0x64 message moves the music volume one step and posts itself again 40 ms later.
        // When the target is reached, or no step is taken, both flags are cleared. For example,
        // going from 9 back to a saved 5 takes four steps, about 160 ms. An exception ends the
        // stepping without clearing the flags.
        public void handleMessage(Message msg) {
            if (msg.what == 0x64) {
                try {
                    if(VolumeController.getVolume(AudioManager.STREAM_MUSIC) != targetVolume) {
                        if (VolumeController.adjustVolume(AudioManager.STREAM_MUSIC, targetVolume)) {
                            volumeHandler.sendEmptyMessageDelayed(0x64, 40);
                        } else {
                            volumesRestoring = false;
                            volumesSaved = false;
                        }
                    } else {
                        volumesRestoring = false;
                        volumesSaved = false;
                    }
                } catch (Exception ex) {

                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Creating a player also hands this context's assets to both static sound loaders.
     */
    public AudioPlayer(Context context) {
        this.context = context;
        AssetSoundLoader.setAssets(context.getAssets());
        SbitSoundLoader.setAssets(context.getAssets());
    }

    private class PlaybackTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            return playInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onPlaybackFinished(result);
        }

        protected Void playInBackground(Void... params) {
            synchronized (lock) {
                // Set to 3 so that stop(), which writes 0, ends the copy loop at its next check.
                playState = 3;

                try {
                    // A track survives between writes until it is released, so a change to
                    // channelMode takes effect only after a release.
                    if (pcmTrack == null) {
                        if (channelMode == 0) {
                            pcmTrack = new MusicStreamTrack(sampleRate, true);
                            pcmTrack.setVolume(1.0F);
                        } else {
                            pcmTrack = new MusicStreamTrack(sampleRate, false);
                            pcmTrack.setVolume(1.0F);
                        }
                    } else {
                        pcmTrack.setVolume(1.0F);
                    }

                    // The chunk length is a quarter of the frame size, counted in shorts. For
                    // example, a frame size of 4096 gives 1024 shorts. A frame size under 4 gives
                    // an empty array, so fillFromBuffer returns 0 and the loop ends.
                    short[] tmpBuffer = new short[pcmTrack.getFrameSize() / 4];

                    while (playState == 3) {
                        if (pcmTrack.getFrameSize() <= 0) {
                            break;
                        }
                        // Returns 0 once sampleCount samples have been read or no buffer is set,
                        // which ends the loop.
                        int count = fillFromBuffer(tmpBuffer);
                        if (count <= 0) {
                            break;
                        }
                        pcmTrack.write(tmpBuffer, 0, count);
                    }

                    // Only a stop() during playback leaves playState at 0 here. When the buffer
                    // simply runs out, the state is still 3, so the track is kept for the next
                    // write.
                    if (playState == 0) {
                        pcmTrack.setVolume(0);
                        pcmTrack.flush();
                        pcmTrack.release();
                        pcmTrack = null;
                    }

                    // For DeviceFilter states other than 2 and 3, the task waits before finishing:
                    // 100 ms when enabled, else 20 ms. It still holds lock during the wait.
                    int state = DeviceFilter.getInstance(context).getState();
                    if (state != 2 && state != 3) {
                        if (enabled) {
                            Thread.sleep(100);
                        } else {
                            Thread.sleep(20);
                        }
                    }
                } catch (Throwable th) {
                    Log.e("AudioTrack", "Playback Failed");
                } finally {
                    // Runs whether the copy ended or failed, so isIdle() is true after every task.
                    playState = 0;
                }

            }

            return null;
        }

        /**
         * Called from onPostExecute, so the listener is notified on the main thread after each
         * task, including one that failed.
         */
        protected void onPlaybackFinished(Void result) {
            if (listener != null) {
                listener.onFinished();
            }
        }
    }

    /**
     * Sets the voice-call volume to its maximum minus 0, 1 or 2. The offset depends on whether
     * DeviceFilter is in state 2 or 3, and on whether the phone is a HUAWEI P6 with music active.
     * For example, with a maximum of 7, state 2 on another phone gives 7, and state 0 on a P6 with
     * music active gives 5.
     */
    private void adjustVolumes() {
        String model = Build.MODEL;
        int state = DeviceFilter.getInstance(context).getState();
        if (state != 2 && state != 3) {
            if ((model.compareTo("HUAWEI P6-T00") == 0 || model.compareTo("HUAWEI P6-C00") == 0) && VolumeController.isMusicActive()) {
                VolumeController.setVolume(AudioManager.STREAM_VOICE_CALL,  VolumeController.getMaxVolume(AudioManager.STREAM_VOICE_CALL) - 2);
            } else {
                VolumeController.setVolume(AudioManager.STREAM_VOICE_CALL,  VolumeController.getMaxVolume(AudioManager.STREAM_VOICE_CALL) - 1);
            }
        } else {
            if ((model.compareTo("HUAWEI P6-T00") == 0 || model.compareTo("HUAWEI P6-C00") == 0) && VolumeController.isMusicActive()) {
                VolumeController.setVolume(AudioManager.STREAM_VOICE_CALL,  VolumeController.getMaxVolume(AudioManager.STREAM_VOICE_CALL) - 1);
            } else {
                VolumeController.setVolume(AudioManager.STREAM_VOICE_CALL,  VolumeController.getMaxVolume(AudioManager.STREAM_VOICE_CALL));
            }
        }

        int volume = VolumeController.getVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = VolumeController.getMaxVolume(AudioManager.STREAM_MUSIC);
        // A saved settings volume wins. Otherwise the ceiling is the maximum minus 5 on a P6 with
        // music active, or minus 3 on other phones. The music volume is set to that ceiling only
        // when it is above the ceiling or below 9. For example, with a maximum of 15 the ceiling
        // is 12: 14 becomes 12, 5 becomes 12, and 10 stays.
        PresetStore.AudioSettings settings = PresetStore.loadAudioSettings(null);

        if(settings != null) {
            VolumeController.setVolume(AudioManager.STREAM_MUSIC, settings.volume);
        } else if((model.compareTo("HUAWEI P6-T00") == 0 || model.compareTo("HUAWEI P6-C00") == 0) && VolumeController.isMusicActive()) {
            maxVolume -= 5;

            if(volume > maxVolume || volume < 9) {
                VolumeController.setVolume(AudioManager.STREAM_MUSIC, maxVolume);
            }
        } else {
            maxVolume -= 3;
            if(volume > maxVolume || volume < 9) {
                VolumeController.setVolume(AudioManager.STREAM_MUSIC, maxVolume);
            }
        }

        // saveVolumes skips capture while a restore is running, so the earlier "before" values are
        // still held. Cancelling the stepping and marking them saved lets the next flush restore
        // those original levels.
        if(volumesRestoring) {
            volumeHandler.removeMessages(0x64);
            volumesRestoring = false;
            volumesSaved = true;
        }
    }

    private void saveVolumes() {
        // Captures only once per save-restore cycle, so repeated writes keep the first levels.
        if(!volumesSaved && !volumesRestoring) {
            volumesSaved = true;
            callVolumeBefore = VolumeController.getVolume(AudioManager.STREAM_VOICE_CALL);
            musicVolumeBefore = VolumeController.getVolume(AudioManager.STREAM_MUSIC);
        }

    }

    private void restoreVolumes() {
        if(volumesSaved) {
            // The call volume is restored at once; only the music volume is stepped.
            VolumeController.setVolume(AudioManager.STREAM_VOICE_CALL,  callVolumeBefore);
            // Music is stepped back, up or down, to the saved level.
            if(musicVolumeBefore != VolumeController.getVolume(AudioManager.STREAM_MUSIC)) {
                targetVolume = musicVolumeBefore;
                volumesRestoring = true;
                volumeHandler.sendEmptyMessageDelayed(0x64, 0);
            }

            // Cleared at once, even though stepping may still be running; volumesRestoring tracks
            // that.
            volumesSaved = false;
        }
    }

    /**
     * Copies min(buf.length, samples left before sampleCount). For example, with sampleCount 2500
     * and a 1024-sample chunk, the calls return 1024, 1024, 452 and then 0.
     */
    public int fillFromBuffer(short[] buf) {
        if(pcmBuffer != null && pcmBuffer.position() < sampleCount) {
            int count = buf.length;
            if(sampleCount - pcmBuffer.position() < buf.length) {
                count = sampleCount - pcmBuffer.position();
            }

            pcmBuffer.get(buf, 0, count);
            return count;
        } else {
            return 0;
        }
    }

    @Override
    public void write(ShortBuffer buf, int sampleCount, boolean changeVolumes) {
        this.sampleCount = sampleCount;
        // The player reads the caller's buffer object itself, and advances its position as samples
        // are played.
        this.pcmBuffer = buf;
        this.pcmBuffer.position(0);
        if(changeVolumes) {
            saveVolumes();
            adjustVolumes();
        }

        // Each write starts a new task. The lock keeps tasks from copying at the same time.
        startTask();
    }

    @Override
    public boolean isIdle() {
        return playState == 0;
    }

    @Override
    public void stop() {
        // Ends the copy loop of a running task at its next check.
        playState = 0;
        volumeHandler.removeMessages(0x64);
        volumesRestoring = false;
        // The task may release and clear the track meanwhile, so it is read once.
        MusicStreamTrack track = pcmTrack;
        if(track != null) {
            track.setVolume(0.0F);
        }

        // Waits until a running task has left its locked block before releasing the track.
        synchronized(lock){
            if(pcmTrack != null) {
                pcmTrack.release();
                pcmTrack = null;
            }
        }
    }

    @Override
    public void flush() {
        // Only restores the volumes; the track and the buffer are left alone.
        restoreVolumes();
    }

    public int startTask() {
        Log.e("apps", "sendCommand");
        playState = 2;
        this.playTask = new PlaybackTask();
        playTask.execute(new Void[0]);
        return 0;
    }
}
