/*
 * Queues AudioActions and feeds them one at a time to an AudioSink, using the sink's onFinished
 * callback to move forward. send starts an action immediately when it is the only entry.
 * onFinished removes the finished head, can trim the queue to its newest entry, and renders the
 * next action; when the queue is empty it asks the finished action for a repeat copy instead. A
 * main-thread Handler runs two timers: a poll that sends a ToneAction while nothing plays, and an
 * idle flush 500 ms after the last completion.
 */
package com.cyvirel.bluetooth.signal;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.cyvirel.bluetooth.playback.AudioPlayer;
import com.cyvirel.bluetooth.playback.ToneAction;
import com.cyvirel.bluetooth.volume.VolumeController;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

public class SignalSender
  implements AudioSink.Listener
{
  private final int idleWhat = 1000;
  private final int stopWhat = 1001;
  private final int pollWhat = 1002;
  private final int bufferBytes = 20480;
  private ShortBuffer shortView = null;
  private ByteBuffer byteBuffer = null;
  private AudioSink sink;
  /**
   * When true, onFinished drops every waiting action except the newest, so after a backlog only
   * the latest command is played.
   */
  private boolean trimQueue = true;
  private boolean ready = true;
  private final List<AudioAction> queue;
  private boolean running = true;
  private int counter = 0;
  private int idleDelay = 100;
  private int pollDelay = 200;
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        // Arrives 500 ms after the last onFinished; the sink's flush then restores the volumes
        // that were changed for the sends.
        case idleWhat:
          SignalSender.this.counter = 0;
          SignalSender.this.sink.flush();
          break;

        case pollWhat:
          if (SignalSender.this.running) {
            // keep the line alive with a tone while nothing else plays
            if ((!VolumeController.isMusicActive()) && (SignalSender.this.queue.size() == 0))
              try {
                SignalSender.this.send(new ToneAction());
              } catch (IOException e) {
                e.printStackTrace();
              }
            // The poll keeps rescheduling itself every pollDelay for as long as running is true.
            SignalSender.this.schedulePoll(SignalSender.this.pollDelay);
          }
          break;
      }
           
      super.handleMessage(msg);
    }
  };

  /**
   * Removing both the runnable and any queued message leaves at most one poll outstanding.
   */
  private void schedulePoll(int delay) {
    handler.removeCallbacks(pollRunnable);
    handler.removeMessages(pollWhat);
    handler.postDelayed(pollRunnable, delay);
  }

  /**
   * For example, [A, B, C] becomes [C], while an empty queue stays empty.
   */
  private void trimQueueToLast() {
    if (queue.size() > 0) {
      AudioAction last = queue.get(queue.size() - 1);
      queue.clear();
      queue.add(last);
    }
  }

  private void cancelIdle() {
    handler.removeCallbacks(idleRunnable);
    handler.removeMessages(idleWhat);
  }

  private void scheduleIdle() {
    handler.removeCallbacks(idleRunnable);
    handler.removeMessages(idleWhat);
    handler.postDelayed(idleRunnable, 500L);
  }

  private void cancelPoll() {
    handler.removeCallbacks(pollRunnable);
    handler.removeMessages(pollWhat);
  }

  private Runnable idleRunnable = new Runnable()
  {
    @Override
    public void run() {
      Message msg = new Message();
      msg.what = idleWhat;
      SignalSender.this.handler.sendMessage(msg);
    }
  };
  private Runnable pollRunnable = new Runnable()
  {
    @Override
    public void run() {
      Message msg = new Message();
      msg.what = pollWhat;
      SignalSender.this.handler.sendMessage(msg);
    }
  };
  public int sinkMode;

  public SignalSender(Context context, AudioSink sink) {
    this(context, sink, true);
  }

  public SignalSender(Context context, AudioSink sink, boolean trimQueue) {
    this.queue = new ArrayList<AudioAction>();

    this.sink = sink;
    if ((this.sink instanceof AudioPlayer))
      this.sinkMode = 0;
    else
      this.sinkMode = 1;
    this.trimQueue = trimQueue;

    // 163840 bytes hold 81920 shorts through shortView. Every render overwrites this one buffer
    // from position 0, and TrackSink reads from it without copying.
    this.byteBuffer = ByteBuffer.allocateDirect(163840);
    this.byteBuffer.order(ByteOrder.nativeOrder());
    this.shortView = this.byteBuffer.asShortBuffer();

    // Registering as the listener is what lets the sink's completions drive onFinished.
    this.sink.setListener(this);
    this.sink.setEnabled(this.ready);

    this.queue.clear();
   
    // VolumeController is initialized here so that volume calls from the handler and the sink have
    // a context.
    VolumeController.init(context);
  }

  @Override
  public void onFinished()
  {
    AudioAction finished = null;
    if (this.queue.size() > 0) {
      // The head is the action that just played, because both send and onFinished only ever start
      // queue.get(0).
      finished = this.queue.remove(0);
    }
    if (this.trimQueue) {
      trimQueueToLast();
    }
    cancelIdle();
    if (this.queue.size() >= 1)
      try {
        this.counter += 1;
        // After a tone the next action keeps its tail padding; after anything else it skips it.
        boolean skipTail = !(finished instanceof ToneAction);
        int sampleCount = this.queue.get(0).render(this.shortView, skipTail);
        this.sink.write(this.shortView, sampleCount, this.queue.get(0).enabled);
      } catch (IOException e) {
        e.printStackTrace();
      }
    else
      try {
        // With nothing queued, a finished non-tone action may be sent again through
        // renderWithFlags with skipTail true. When that copy ends, the queue is empty and finished
        // is null, so an action repeats at most once.
        if ((finished != null) && (!(finished instanceof ToneAction))) {
          int sampleCount = finished.renderWithFlags(this.shortView, true, true);
          if (sampleCount > 0)
            this.sink.write(this.shortView, sampleCount, finished.enabled);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    // Both timers restart after every completion, so polling waits another 200 ms and the idle
    // flush another 500 ms.
    schedulePoll(this.pollDelay);
    scheduleIdle();
  }

  public void send(AudioAction action) throws IOException {
    boolean skipTail = false;
    // The keep-alive poll stays off until onFinished or resume schedules it again.
    cancelPoll();
    this.queue.add(action);
    // If the sink is idle but stale entries remain, they are dropped and the new action starts
    // now; for example, [A] plus B with an idle sink becomes [B], while a busy sink leaves [A, B].
    if ((this.queue.size() != 1) && (this.sink.isIdle())) {
      this.queue.clear();
      this.queue.add(action);
    }
    // Only a sole entry is started here; later ones wait for onFinished. skipTail stays false, so
    // command frames keep their full tail.
    if (this.queue.size() == 1) {
      cancelIdle();
      this.counter += 1;
      int sampleCount = action.render(this.shortView, skipTail);
      Log.e("apps", "sendAction");
      this.sink.write(this.shortView, sampleCount, action.enabled);
    }
  }

  public void stop() {
    // The queue is emptied first, so the completion from the halted playback finds nothing to play
    // and no action to repeat.
    this.queue.clear();
    this.sink.stop();
    this.counter = 0;
  }

  public void pause() {
    // Clearing running also makes any poll message that is still handled skip both the tone and
    // its own rescheduling.
    this.running = false;
    cancelPoll();
  }

  public void resume()
  {
    this.running = true;
    // The first poll comes after idleDelay (100 ms); later polls follow every pollDelay (200 ms).
    schedulePoll(this.idleDelay);
  }
}
