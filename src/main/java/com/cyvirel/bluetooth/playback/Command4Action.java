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
   * Only the boolean constructor sets withSync or can clear enabled3. With that constructor
   * fourthByte stays -1, so three bytes are sent.
   */
  private boolean enabled3 = true;

  private boolean withSync = false;

  public Command4Action(byte prefrenceId, byte prefrenceValue, byte prefrenceValuePlus1, byte prefrenceValuePlus2)
  {
    this.address = prefrenceId;
    this.firstByte = prefrenceValue;
    this.secondByte = prefrenceValuePlus1;
    this.thirdByte = prefrenceValuePlus2;
  }

  public Command4Action(byte prefrenceId, byte prefrenceValue, byte prefrenceValuePlus1, byte prefrenceValuePlus2, byte prefrenceValuePlus3)
  {
    this(prefrenceId, prefrenceValue, prefrenceValuePlus1, prefrenceValuePlus2);
    this.fourthByte = prefrenceValuePlus3;
  }

  public Command4Action(byte prefrenceId, byte prefrenceValue, byte prefrenceValuePlus1, byte prefrenceValuePlus2, boolean prefrenceValuePlus3, boolean someFlag)
  {
    this.address = prefrenceId;
    this.firstByte = prefrenceValue;
    this.secondByte = prefrenceValuePlus1;
    this.thirdByte = prefrenceValuePlus2;
    this.withSync = true;
    // prefrenceValuePlus3 decides whether onFinished may send this frame a second time.
    this.enabled3 = prefrenceValuePlus3;
  }

  @Override
  public int fillPayload(ShortBuffer buffer) throws IOException
  {
    int count = 0;
    if (this.fourthByte != -1)
      BitWriter.writePacket(buffer, (byte)-94, this.address, new byte[] { this.firstByte, this.secondByte, this.thirdByte, this.fourthByte });
    else
      BitWriter.writePacket(buffer, (byte)-94, this.address, new byte[] { this.firstByte, this.secondByte, this.thirdByte });

    return count;
  }

  @Override
  public int render(ShortBuffer buffer, boolean reference) throws IOException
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

    // The 390 bit-one tail is left out when reference is true, as in the second send from
    // onFinished.
    if (!reference) {
      num = 390;

      for (int i = 0; i < num; i++) SbitSoundLoader.appendBitOne(buffer);

    }

    int length = buffer.position();
    return length;
  }

  @Override
  public int renderWithFlags(ShortBuffer buffer, boolean referAddress, boolean includeClassifier)
    throws IOException
  {
    // With enabled3 false the second send is skipped, since 0 samples are returned.
    if (this.enabled3) {
      return render(buffer, referAddress);
    }
    return 0;
  }
}
