/*
 * Produces a short keep-alive signal of 10 bit-one units with no packet. Because enabled is
 * cleared, TrackSink plays it without changing volumes, and because renderWithFlags returns 0 it
 * is never resent.
 */
package com.cyvirel.bluetooth.playback;

import com.cyvirel.bluetooth.signal.AudioAction;
import com.cyvirel.sound.tone.SbitSoundLoader;

import java.io.IOException;
import java.nio.ShortBuffer;

public class ToneAction extends AudioAction
{
  public ToneAction()
  {
    this.enabled = false;
  }

  @Override
  public int render(ShortBuffer buffer, boolean skipTail) throws IOException {
    buffer.clear();
    buffer.position(0);

    SbitSoundLoader.setBitOneFile("bit0.snd");
    SbitSoundLoader.setBitZeroFile("bit1.snd");

    int num = 10;
    for (int i = 0; i < num; i++) SbitSoundLoader.appendBitOne(buffer);

    return buffer.position();
  }

  @Override
  public int renderWithFlags(ShortBuffer buffer, boolean skipTail, boolean includeClassifier)
  {
    return 0;
  }
}
