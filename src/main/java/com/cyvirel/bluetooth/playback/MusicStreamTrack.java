/*
 * Wraps an AudioTrack on the music stream in 16-bit PCM streaming mode, and starts playback at
 * construction so that samples written later are heard as soon as they arrive. write pushes a
 * block of samples and keeps retrying partial writes. release stops the track and frees it, after
 * which the object must not be used.
 */
package com.cyvirel.bluetooth.playback;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

class MusicStreamTrack
{
  private final AudioTrack track;
  private short[] buffer = new short[1024];
  private final boolean stereo;
  private final int frameSize;
  private int minBufferSize;

  public MusicStreamTrack(int sampleRate, boolean stereo)
  {
    this.stereo = stereo;
    // The minimum buffer size is reported in bytes, and the track is created with exactly that
    // size.
    this.minBufferSize = AudioTrack.getMinBufferSize(sampleRate, 
      stereo ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
    this.track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, 
      stereo ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, 
      this.minBufferSize, AudioTrack.MODE_STREAM);

    this.track.play();

    // frameSize divides the byte size by 2 for mono, giving a count of 16-bit samples, and by 1
    // for stereo; for example, 4096 bytes in mono gives 2048.
    this.frameSize = (this.minBufferSize / (stereo ? 1 : 2));
  }

  public void flush() {
    this.track.flush();
  }

  public void setVolume(float volume) {
    this.track.setStereoVolume(volume, volume);
  }

  public void write(short[] buffer, int offset, int numSamples) {
    // AudioTrack.write returns the number of shorts accepted or a negative error code, so the
    // first call may take only part of the block.
    int written = this.track.write(buffer, offset, numSamples);
    int failCount = 0;

    // retry partial writes, giving up after repeated empty writes
    while (written < numSamples)
    {
      int count = this.track.write(buffer, offset + written, numSamples - written);
      // An error code, or the sixth zero-length write, ends the loop, so any samples still
      // unwritten are dropped.
      if (count < 0 || count == 0 && ++failCount > 5) {
        return;
      }
      written += count;
    }
  }

  public void release()
  {
    this.track.stop();
    this.track.release();
  }

  public int getFrameSize()
  {
    return this.frameSize;
  }
}
