package com.cyvirel.bluetooth.playback;

import com.cyvirel.sound.tone.BitWriter;
import com.cyvirel.sound.tone.SbitSoundLoader;
import com.cyvirel.sound.tone.SyncWriter;

import java.io.IOException;
import java.nio.ShortBuffer;

public class Command4Action extends FrameAction
{
  /**
   * -1 is the "absent" marker for fourthByte: the packet has four payload bytes only when a fourth
   * byte other than -1 is given.
   */
  private byte firstByte = -1;

  private byte secondByte = -1;

  private byte thirdByte = -1;

  private byte fourthByte = -1;

  /**
   * Only the boolean constructor sets withSync or can clear repeat. With that constructor
   * fourthByte stays -1, so three bytes are sent.
   */
  private boolean repeat = true;

  private boolean withSync = false;

  public Command4Action(byte address, byte firstParameter, byte secondParameter, byte thirdParameter)
  {
    this.address = address;
    this.firstByte = firstParameter;
    this.secondByte = secondParameter;
    this.thirdByte = thirdParameter;
  }

  public Command4Action(byte address, byte firstParameter, byte secondParameter, byte thirdParameter, byte fourthParameter)
  {
    this(address, firstParameter, secondParameter, thirdParameter);
    this.fourthByte = fourthParameter;
  }

  public Command4Action(byte address, byte firstParameter, byte secondParameter, byte thirdParameter, boolean repeat, boolean someFlag)
  {
    this.address = address;
    this.firstByte = firstParameter;
    this.secondByte = secondParameter;
    this.thirdByte = thirdParameter;
    this.withSync = true;
    // repeat decides whether onFinished may send this frame a second time.
    this.repeat = repeat;
  }

  @Override
  public int fillPayload(ShortBuffer buffer) throws IOException
  {
    if (this.fourthByte != -1)
      BitWriter.writePacket(buffer, (byte)-94, this.address, new byte[] { this.firstByte, this.secondByte, this.thirdByte, this.fourthByte });
    else
      BitWriter.writePacket(buffer, (byte)-94, this.address, new byte[] { this.firstByte, this.secondByte, this.thirdByte });

    return 0;
  }

  @Override
  public int render(ShortBuffer buffer, boolean skipTail) throws IOException
  {
    buffer.clear();
    buffer.position(0);

    SbitSoundLoader.setBitOneFile("bit0.snd");
    SbitSoundLoader.setBitZeroFile("bit1.snd");

    SbitSoundLoader.appendBitZero(buffer);
    // The sync goes right after the leading bit-zero, before the 10 bit-one lead.
    if (this.withSync) {
      SyncWriter.appendDiSound(buffer);
    }
    int num = 10;
    for (int i = 0; i < num; i++) SbitSoundLoader.appendBitOne(buffer);

    fillPayload(buffer);

    // The 390 bit-one tail is left out when skipTail is true, as in the second send from
    // onFinished.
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
    // With repeat false the second send is skipped, since 0 samples are returned.
    if (this.repeat) {
      return render(buffer, skipTail);
    }
    return 0;
  }
}
