/*
 * Sends the address and two parameter bytes as one packet inside FrameAction's standard frame.
 * Like the other FrameAction subclasses that keep the default renderWithFlags, it is never
 * repeated.
 */
package com.cyvirel.bluetooth.playback;

import com.cyvirel.sound.tone.BitWriter;

import java.io.IOException;
import java.nio.ShortBuffer;

public class ParamAction extends FrameAction
{
  private byte firstByte = 0;

  private byte secondByte = 30;

  public ParamAction(byte address, byte firstParameter, byte secondParameter)
  {
    this.address = address;
    this.firstByte = firstParameter;
    this.secondByte = secondParameter;
  }

  @Override
  public int fillPayload(ShortBuffer buffer) throws IOException {
    BitWriter.writePacket(buffer, (byte)-94, this.address, this.firstByte, this.secondByte);

    return 0;
  }
}
