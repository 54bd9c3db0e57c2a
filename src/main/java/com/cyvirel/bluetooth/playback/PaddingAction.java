/*
 * Fills the frame body with 190 bit-one units instead of a packet, so the inherited render
 * produces a frame with no command bytes.
 */
package com.cyvirel.bluetooth.playback;

import com.cyvirel.sound.tone.SbitSoundLoader;

import java.io.IOException;
import java.nio.ShortBuffer;

public class PaddingAction extends FrameAction
{
  public PaddingAction(byte address)
  {
    this.address = address;
  }

  @Override
  public int fillPayload(ShortBuffer buffer) throws IOException
  {
    int num = 190;

    for (int i = 0; i < num; i++) SbitSoundLoader.appendBitOne(buffer);

    return 0;
  }
}
