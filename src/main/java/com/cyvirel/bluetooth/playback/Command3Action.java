/*
 * Sends three parameter bytes after the address in a shorter frame than FrameAction's. The frame
 * is a bit-zero, 10 bit-one units, the packet, then a 390 bit-one tail that skipTail removes, with
 * no sync section. renderWithFlags always renders again, so SignalSender's onFinished sends a
 * tail-less second copy when the queue is empty.
 */
package com.cyvirel.bluetooth.playback;

import com.cyvirel.sound.tone.BitWriter;
import com.cyvirel.sound.tone.SbitSoundLoader;

import java.io.IOException;
import java.nio.ShortBuffer;

public class Command3Action extends FrameAction
{
  private byte firstByte = 0;

  private byte secondByte = 0;

  private byte thirdByte = 0;

  public Command3Action(byte address, byte firstParameter, byte secondParameter, byte thirdParameter)
  {
    this.address = address;
    this.firstByte = firstParameter;
    this.secondByte = secondParameter;
    this.thirdByte = thirdParameter;
  }

  @Override
  public int fillPayload(ShortBuffer buffer) throws IOException
  {
    BitWriter.writePacket(buffer, (byte)-94, this.address, new byte[] { this.firstByte, this.secondByte, this.thirdByte });

    return 0;
  }

  @Override
  public int render(ShortBuffer buffer, boolean skipTail) throws IOException
  {
    // Each render rewrites the shared buffer from position 0, and the final position is the sample
    // count the sink is told to play.
    buffer.clear();
    buffer.position(0);

    SbitSoundLoader.setBitOneFile("bit0.snd");
    SbitSoundLoader.setBitZeroFile("bit1.snd");
    SbitSoundLoader.appendBitZero(buffer);

    int num = 10;
    for (int i = 0; i < num; i++) SbitSoundLoader.appendBitOne(buffer);

    fillPayload(buffer);

    if (!skipTail) {
      num = 390;

      for (int i = 0; i < num; i++) SbitSoundLoader.appendBitOne(buffer);

    }

    return buffer.position();
  }

  @Override
  public int renderWithFlags(ShortBuffer buffer, boolean skipTail, boolean includeClassifier)
    throws IOException
  {
    // onFinished calls this with skipTail true, so the second copy is sent without the tail.
    return render(buffer, skipTail);
  }
}
