/*
 * Base for address-carrying command frames. Subclasses supply only the body through fillPayload,
 * which render calls in the middle of the frame; some subclasses replace render with their own
 * layout.
 */
package com.cyvirel.bluetooth.playback;

import android.util.Log;

import com.cyvirel.bluetooth.signal.AudioAction;
import com.cyvirel.sound.tone.SbitSoundLoader;
import com.cyvirel.sound.tone.SyncWriter;

import java.io.IOException;
import java.nio.ShortBuffer;

/**
 * Default frame: one bit-zero, 10 bit-one, sync, 32 bit-one, payload, then a 300 bit-one tail. The
 * skipTail flag is not read.
 */
public abstract class FrameAction extends AudioAction
{
  /**
   * Set by each subclass constructor; subclasses that call BitWriter.writePacket pass it right
   * after the fixed leading byte.
   */
  protected byte address;

  public FrameAction()
  {
  }

  /**
   * Appends the frame body at the buffer's current position. render ignores the return value and
   * measures the frame length from the buffer position instead.
   */
  public abstract int fillPayload(ShortBuffer buffer) throws IOException;

  @Override
  public int render(ShortBuffer buffer, boolean skipTail) throws IOException
  {
    buffer.clear();
    buffer.position(0);

    SbitSoundLoader.setBitOneFile("bit0.snd");
    SbitSoundLoader.setBitZeroFile("bit1.snd");
    SbitSoundLoader.appendBitZero(buffer);

    int num = 10;
    for (int i = 0; i < num; i++) SbitSoundLoader.appendBitOne(buffer);

    SyncWriter.appendDiSound(buffer);

    num = 32;
    for (int i = 0; i < num; i++) SbitSoundLoader.appendBitOne(buffer);

    fillPayload(buffer);

    num = 300;

    for (int i = 0; i < num; i++) SbitSoundLoader.appendBitOne(buffer);

    Log.d("GlowPadView", "tail add");
    return buffer.position();
  }

  @Override
  public int renderWithFlags(ShortBuffer buffer, boolean skipTail, boolean includeClassifier)
    throws IOException
  {
    // Returning 0 means SignalSender's onFinished sends no second copy unless a subclass overrides
    // this.
    return 0;
  }
}
