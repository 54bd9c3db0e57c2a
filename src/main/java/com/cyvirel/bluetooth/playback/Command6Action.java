/*
 * Sends five parameter bytes after the address in one packet, using the short frame without sync
 * that Command3Action also uses. Because renderWithFlags renders again whenever repeat is set,
 * SignalSender's onFinished sends a tail-less second copy once the queue is empty.
 */
package com.cyvirel.bluetooth.playback;

import com.cyvirel.sound.tone.BitWriter;
import com.cyvirel.sound.tone.SbitSoundLoader;

import java.io.IOException;
import java.nio.ShortBuffer;

public class Command6Action extends FrameAction
{
  private byte secondByte = -1;

  private byte thirdByte = -1;

  private byte fourthByte = -1;

  private byte fifthByte = -1;

  private byte firstByte = -1;

  /**
   * Nothing in this class assigns repeat after initialization, so renderWithFlags here always
   * produces a second copy.
   */
  private boolean repeat = true;

  public Command6Action(byte address, byte firstParameter, byte secondParameter, byte thirdParameter, byte fourthParameter, byte fifthParameter)
  {
    this.address = address;
    this.firstByte = firstParameter;
    this.secondByte = secondParameter;
    this.thirdByte = thirdParameter;
    this.fourthByte = fourthParameter;
    this.fifthByte = fifthParameter;
  }

  @Override
  public int fillPayload(ShortBuffer buffer) throws IOException
  {
    // Bytes go out in parameter order, first to fifth, after the address; the order in which the
    // fields are declared has no effect.
    BitWriter.writePacket(buffer, (byte)-94, this.address, new byte[] { this.firstByte, this.secondByte, this.thirdByte, this.fourthByte, this.fifthByte });

    return 0;
  }

  @Override
  public int render(ShortBuffer buffer, boolean skipTail) throws IOException
  {
    // Same layout as Command3Action: bit-zero, 10 bit-one, payload, then 390 bit-one unless
    // skipTail is true.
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

    // The position after the tail, or after the payload when skipTail is true, is the sample count
    // handed to the sink.
    return buffer.position();
  }

  @Override
  public int renderWithFlags(ShortBuffer buffer, boolean skipTail, boolean includeClassifier)
    throws IOException
  {
    if (this.repeat) {
      // From onFinished skipTail is true, so the second copy has no tail.
      return render(buffer, skipTail);
    }
    return 0;
  }
}
