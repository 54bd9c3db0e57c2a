/*
 * Sends the address followed by a single zero byte inside FrameAction's standard frame.
 */
package com.cyvirel.bluetooth.playback;

import com.cyvirel.sound.tone.BitWriter;

import java.io.IOException;
import java.nio.ShortBuffer;

public class ZeroAction extends FrameAction
{
  public ZeroAction(byte address)
  {
    this.address = address;
  }

  @Override
  public int fillPayload(ShortBuffer buffer) throws IOException {
    BitWriter.writePacket(buffer, (byte)-94, this.address, (byte)0);

    return 0;
  }
}
