/*
 * Plays rendered signal buffers on the voice-call stream and adjusts stream volumes around each
 * send. write stores the buffer and can save the current voice-call and music levels and lower
 * them for the signal. start then runs a PlaybackTask that copies samples into a VoiceCallTrack on
 * a background thread and calls the listener on the main thread when it is done. flush restores
 * the saved levels, stepping the music volume up through delayed handler messages; stop ends the
 * copy loop and releases the track.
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

public class TrackSink extends AudioSink
{
  /**
   * The monitor shared by the playback task and stop; the task holds it for its whole run, so the
   * track is not released while the task is writing to it.
   */
  private int[] lock = { 0 };
  /**
   * The track is created in stereo only when this is 0, so the default 1 gives mono.
   */
  private int channelMode = 1;
  private int sampleRate = 44100;
  /**
   * 0 is idle, 2 means a task has been started, and 3 means the task is copying samples. stop sets
   * 0 to end the copy loop, and the task resets it to 0 when it finishes.
   */
  private int state = 0;

  /**
   * The levels captured by saveLevels before a send and put back by restoreLevels.
   */
  private int savedTargetLevel = 0; 
  private int savedBaseLevel = 0;

  /**
   * The music level that the handler steps toward during a restore.
   */
  private int targetLevel = 0;

  /**
   * True from saveLevels until restoreLevels runs. While it is set, further sends keep the levels
   * saved before the first send.
   */
  private boolean restorePending = false;

  /**
   * True while handler messages are stepping the music volume up toward targetLevel.
   */
  private boolean adjusting = false;

  private int sampleCount = 0;

  private ShortBuffer pendingSamples = null;
  private PlaybackTask playbackTask = null;
  private VoiceCallTrack track = null;
  private Context context = null;
  private Handler volumeHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      // Each message compares the current music level with targetLevel; reaching it, or
      // adjustVolume returning false, ends the loop and clears both flags.
      if (msg.what == 100) {
        try {
          int volumeLevel = VolumeController.getVolume(AudioManager.STREAM_MUSIC);
          if (volumeLevel == TrackSink.this.targetLevel) {
            TrackSink.this.adjusting = false;
            TrackSink.this.restorePending = false;
          }
          else if (VolumeController.adjustVolume(AudioManager.STREAM_MUSIC, TrackSink.this.targetLevel)) {
            // step again until the music stream reaches the saved level
            TrackSink.this.volumeHandler.sendEmptyMessageDelayed(100, 40L);
          }
          else {
            TrackSink.this.adjusting = false;
            TrackSink.this.restorePending = false;
          }
        }
        catch (Exception e)
        {
        }
      }

      super.handleMessage(msg);
    }
  };

  public TrackSink(Context context)
  {
    this.context = context;
    // Both sound loaders need the asset manager before any action renders bit sounds.
    AssetSoundLoader.setAssets(context.getAssets());
    SbitSoundLoader.setAssets(context.getAssets());
  }

  private void prepareLevels() {
    String model = Build.MODEL;
    int baseLevel;
    // A stored preset level takes priority over the choice based on device state and model.
    PresetStore.AudioSettings preset = PresetStore.loadAudioSettings(null);
    if (preset != null) {
      baseLevel = preset.level;
    }
    else {
      int deviceState = DeviceFilter.getInstance(this.context).getState();
      // For device states 2 and 3 the voice-call level is the maximum; otherwise it is one below
      // the maximum. Each case is one step lower on the two listed models while music plays; for
      // example, a maximum of 7 in state 1 on another model gives 6.
      if ((deviceState == 2) || (deviceState == 3)) {
        if (((model.compareTo("HUAWEI P6-T00") == 0) || (model.compareTo("HUAWEI P6-C00") == 0)) && (VolumeController.isMusicActive()))
          baseLevel = VolumeController.getMaxVolume(AudioManager.STREAM_VOICE_CALL) - 1;
        else
          baseLevel = VolumeController.getMaxVolume(AudioManager.STREAM_VOICE_CALL);
      } else if (((model.compareTo("HUAWEI P6-T00") == 0) || (model.compareTo("HUAWEI P6-C00") == 0)) && (VolumeController.isMusicActive()))
        baseLevel = VolumeController.getMaxVolume(AudioManager.STREAM_VOICE_CALL) - 2;
      else {
        baseLevel = VolumeController.getMaxVolume(AudioManager.STREAM_VOICE_CALL) - 1;
      }
    }
    VolumeController.setVolume(AudioManager.STREAM_VOICE_CALL, baseLevel);
    int currentLevel = VolumeController.getVolume(AudioManager.STREAM_MUSIC);
    int maxLevel = VolumeController.getMaxVolume(AudioManager.STREAM_MUSIC);
    // The music level is capped 5 below its maximum on those models while music plays, and 3 below
    // otherwise. With a maximum of 15 and a current level of 14, the general cap sets it to 12;
    // levels already at or under the cap are left alone.
    if (((model.compareTo("HUAWEI P6-T00") == 0) || (model.compareTo("HUAWEI P6-C00") == 0)) && (VolumeController.isMusicActive())) {
      if (currentLevel > maxLevel - 5) {
        VolumeController.setVolume(AudioManager.STREAM_MUSIC, maxLevel - 5);
      }
    }
    else if (currentLevel > maxLevel - 3) {
      VolumeController.setVolume(AudioManager.STREAM_MUSIC, maxLevel - 3);
    }

    // A restore that was still stepping is cancelled and marked pending again, so the next flush
    // restores the levels saved earlier.
    if (adjusting) {
      this.volumeHandler.removeMessages(100);
      this.adjusting = false;
      this.restorePending = true;
    }
  }

  private void saveLevels() {
    // Skipping while a restore is pending or in progress keeps the original levels from being
    // overwritten by the lowered ones during back-to-back sends.
    if ((this.restorePending) || (this.adjusting)) return;
    this.restorePending = true;
    this.savedBaseLevel = VolumeController.getVolume(AudioManager.STREAM_VOICE_CALL);
    this.savedTargetLevel = VolumeController.getVolume(AudioManager.STREAM_MUSIC);
  }

  private void restoreLevels() {
    if (this.restorePending) {
      VolumeController.setVolume(AudioManager.STREAM_VOICE_CALL, this.savedBaseLevel);
      // Music is only ever raised back: if the current level already meets the saved level, no
      // stepping is scheduled.
      if (this.savedTargetLevel > VolumeController.getVolume(AudioManager.STREAM_MUSIC)) {
        this.targetLevel = this.savedTargetLevel;
        this.adjusting = true;
        this.volumeHandler.sendEmptyMessageDelayed(100, 0);
      }
      this.restorePending = false;
    }
  }

  public int readSamples(short[] dest)
  {
    // Returns 0 when no buffer is set or all sampleCount samples have been read, and that 0 ends
    // the playback loop.
    if ((this.pendingSamples == null) || (this.pendingSamples.position() >= this.sampleCount))
      return 0;
    int maxRead = dest.length;
    // Reads at most the remaining samples; for example, 1000 remaining with a 512-element array
    // gives 512, then 488 on the next call.
    if (this.sampleCount - this.pendingSamples.position() < dest.length) {
      maxRead = this.sampleCount - this.pendingSamples.position();
    }

    this.pendingSamples.get(dest, 0, maxRead);
    return maxRead;
  }

  @Override
  public void write(ShortBuffer buffer, int size, boolean changeVolumes)
  {
    // The buffer is kept as given, not copied; changeVolumes comes from the action's enabled flag.
    this.sampleCount = size;
    this.pendingSamples = buffer;
    this.pendingSamples.position(0);
    if (changeVolumes) {
      saveLevels();

      prepareLevels();
    }
    start();
  }

  @Override
  public boolean isIdle()
  {
    return this.state == 0;
  }

  @Override
  public void stop()
  {
    this.state = 0;
    this.volumeHandler.removeMessages(100);
    this.adjusting = false;
    // The task may release and clear the track meanwhile, so it is read once.
    VoiceCallTrack playing = this.track;
    if (playing != null) {
      playing.setVolume(0.0F);
    }
    // Waits until the playback task leaves its synchronized block; by then the task may already
    // have released the track and set it to null.
    synchronized (this.lock) {
      if (this.track != null) {
        this.track.release();
        this.track = null;
      }
    }
  }

  @Override
  public void flush()
  {
    // SignalSender calls this 500 ms after the last completion, so levels are restored only once
    // the sends have stopped.
    restoreLevels();
  }

  private class PlaybackTask extends AsyncTask<Void, Void, Void>
  {
    private PlaybackTask()
    {
    }

    protected Void doPlayback(Void[] params)
    {
      // Holding the lock for the whole run makes tasks and stop take turns on the track.
      synchronized (TrackSink.this.lock) {
        TrackSink.this.state = 3;
        try {
          if (TrackSink.this.track == null) {
            // The track is created on first use and then reused across sends until a stop releases
            // it.
            TrackSink.this.track = new VoiceCallTrack(TrackSink.this.sampleRate, TrackSink.this.channelMode == 0);
          }
          TrackSink.this.track.setVolume(1.0F);

          // Each write takes a quarter of frameSize; a frameSize below 4 gives an empty array, so
          // readSamples returns 0 and the loop ends at once.
          short[] dest = new short[TrackSink.this.track.getFrameSize() / 4];
          while ((TrackSink.this.state == 3) && (TrackSink.this.track.getFrameSize() > 0)) {
            int count = TrackSink.this.readSamples(dest);
            if (count <= 0) {
              break;
            }
            TrackSink.this.track.write(dest, 0, count);
          }

          // state is 0 here only if stop ran during playback; after a normal end the track is kept
          // open for the next write.
          if (TrackSink.this.state == 0) {
            TrackSink.this.track.setVolume(0.0F);
            TrackSink.this.track.flush();
            TrackSink.this.track.release();
            TrackSink.this.track = null;
          }

          // let the output drain before reporting completion, except for these device types
          int deviceState = DeviceFilter.getInstance(TrackSink.this.context).getState();
          if ((deviceState != 3) && (deviceState != 2)) {
            if (TrackSink.this.enabled) {
              Thread.sleep(100L);
            }
            else
              Thread.sleep(20L);
          }
        } catch (Throwable e) {
          Log.e("AudioTrack", "Playback Failed");
        }
        finally {
          // Every path, including a failure, leaves state at 0, so isIdle reports true once the
          // task ends.
          TrackSink.this.state = 0;
        }
      }
      return null;
    }

    /**
     * Runs on the main thread through onPostExecute; SignalSender's onFinished then starts the
     * next queued action or a repeat.
     */
    protected void onPlaybackDone(Void result) {
      if (TrackSink.this.listener != null)
        TrackSink.this.listener.onFinished();
    }

    @Override
    protected Void doInBackground(Void[] params)
    {
      return doPlayback(params);
    }

    @Override
    protected void onPostExecute(Void result)
    {
      onPlaybackDone(result);
    }
  }

  public int start()
  {
    // Each call creates a new task, since an AsyncTask can be executed only once; execute is
    // expected to be called from the main thread.
    this.state = 2;
    this.playbackTask = new PlaybackTask();
    this.playbackTask.execute(new Void[0]);

    return 0;
  }
}
