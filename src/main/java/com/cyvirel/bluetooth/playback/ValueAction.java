/*
 * Sends one value byte after the address inside FrameAction's standard frame. value is public, so
 * it can be changed between sends before render reads it.
 */
package com.cyvirel.bluetooth.playback;

import com.cyvirel.sound.tone.BitWriter;

import java.io.IOException;
import java.nio.ShortBuffer;

public class ValueAction extends FrameAction
{
  public byte value = 0;

  public ValueAction(byte address, byte baseValue)
  {
    this.address = address;
    this.value = baseValue;
  }

  @Override
  public int fillPayload(ShortBuffer buffer) throws IOException {
    BitWriter.writePacket(buffer, (byte)-94, this.address, this.value);

    return 0;
  }
}
