/*
 * Output endpoint for rendered samples: write starts playing a buffer, isIdle reports whether
 * anything is playing, and stop and flush end a session. Implementations call the listener's
 * onFinished when a write's playback ends, as TrackSink does.
 */
package com.cyvirel.bluetooth.signal;

import java.nio.ShortBuffer;

public abstract class AudioSink {

  protected Listener listener = null;

  protected boolean enabled = false;
  
  public void setListener(Listener listener) {
    this.listener = listener;
  }
  
  public abstract void write(ShortBuffer buffer, int size, boolean changeVolumes);
  
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }
  
  public abstract boolean isIdle();
  
  public abstract void stop();
  
  public abstract void flush();

  public static interface Listener {

    public void onFinished();

  }
  
}
