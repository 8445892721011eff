/*
 * start creates and plays an AudioTrack of 44100 Hz mono 16-bit PCM, stop releases it and clears
 * the field, and send writes a packet's encoding in between. Without a track, send drops the
 * packet, and stop needs an earlier start. encode is static, so ReaderStandIn and the tests build
 * frames with it as well.
 */
package com.newland.mobjack_me30e.inner;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays packets to the reader as frames that SignalDecoder reads.
 */
class SerialSender {

  SerialSender(ReaderCore core) {
    this.core = core;
  }

  final ReaderCore core;
  private AudioTrack track;

  void start() {
    track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_MONO,
        AudioFormat.ENCODING_PCM_16BIT, AudioTrack.getMinBufferSize(44100,
            AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), AudioTrack.MODE_STREAM);
    track.play();
  }

  void send(byte[] packet) {
    if (track == null)
      return;
    byte[] pcm = encode(packet);
    track.write(pcm, 0, pcm.length);
  }

  void stop() {
    track.stop();
    track.release();
    track = null;
  }

  boolean isRunning() {
    return track != null;
  }

  // the packet and its LRC byte as 16-bit little-endian PCM
  static byte[] encode(byte[] packet) {
    byte[] frame = new byte[packet.length + 1];
    for (int i = 0; i < packet.length; i++) {
      frame[i] = packet[i];
      // The last slot starts at 0 and collects the XOR of every byte, which is the LRC.
      frame[packet.length] ^= packet[i];
    }
    // Each byte is 8 bits of SAMPLES_PER_BIT samples at 2 bytes each: the packet 1, 'a', 'b' gives
    // 4 * 8 * 8 * 2 = 512 bytes.
    byte[] pcm = new byte[frame.length * 8 * SignalDecoder.SAMPLES_PER_BIT * 2];
    int pos = 0;
    for (byte b : frame) {
      for (int bit = 0; bit < 8; bit++) {
        // Bit 0 goes first; a 1 becomes +16000 and a 0 becomes -16000.
        short sample = (short) (((b >> bit) & 1) == 1 ? 16000 : -16000);
        for (int i = 0; i < SignalDecoder.SAMPLES_PER_BIT; i++) {
          pcm[pos++] = (byte) sample;
          pcm[pos++] = (byte) (sample >> 8);
        }
      }
    }
    return pcm;
  }
}
