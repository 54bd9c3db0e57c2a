/*
 * Builds a command frame carrying one or two parameter bytes after the address. It uses
 * FrameAction's render for the surrounding frame, and inherits a renderWithFlags that returns 0,
 * so it is never sent a second time.
 */
package com.cyvirel.bluetooth.playback;

import com.cyvirel.sound.tone.BitWriter;

import java.io.IOException;
import java.nio.ShortBuffer;

public class Command2Action extends FrameAction
{
  private byte firstByte = 0;

  /**
   * -1 marks the second byte as absent. The two-argument constructor leaves it at -1, and passing
   * -1 explicitly has the same effect: fillPayload then writes only one parameter byte.
   */
  private byte secondByte = -1;

  public Command2Action(byte address, byte firstParameter)
  {
    this.address = address;
    this.firstByte = firstParameter;
  }

  public Command2Action(byte address, byte firstParameter, byte secondParameter)
  {
    this(address, firstParameter);
    this.secondByte = secondParameter;
  }

  @Override
  public int fillPayload(ShortBuffer buffer) throws IOException
  {
    if (this.secondByte != -1)
      BitWriter.writePacket(buffer, (byte)-94, this.address, 
        this.firstByte, this.secondByte);
    else {
      BitWriter.writePacket(buffer, (byte)-94, this.address, 
        this.firstByte);
    }

    return 0;
  }
}
