package com.newland.mobjack_me30e.inner;

import java.io.ByteArrayOutputStream;

/**
 * Reads frames of 44100 Hz 16-bit samples: bytes LSB first, a bit is 8 samples of +16000 (1) or
 * -16000 (0), silence between frames, and a last LRC byte that XORs the packet's bytes.
 */
final class SignalDecoder {

  static final int SAMPLES_PER_BIT = 8;
  private static final int THRESHOLD = 4000;

  private static boolean isSignal(short sample) {
    return Math.abs(sample) >= THRESHOLD;
  }

  static int findStart(short[] buf, int off, int len) {
    for (int i = off; i < off + len; i++) {
      if (isSignal(buf[i]))
        return i;
    }
    return -1;
  }

  static int findEnd(short[] buf, int off, int len) {
    int start = findStart(buf, off, len);
    int silent = 0;
    for (int i = start < 0 ? off : start; i < off + len; i++) {
      silent = isSignal(buf[i]) ? 0 : silent + 1;
      if (silent == SAMPLES_PER_BIT)
        return i + 1;
    }
    return -1;
  }

  static DecodeOutput decode(short[] buf, int len) {
    int start = findStart(buf, 0, len);
    if (start < 0)
      return null;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    int value = 0;
    int bits = 0;
    // sample each bit in its middle until the signal stops
    for (int i = start + SAMPLES_PER_BIT / 2; i < len && isSignal(buf[i]); i += SAMPLES_PER_BIT) {
      if (buf[i] > 0)
        value |= 1 << bits;
      if (++bits == 8) {
        bytes.write(value);
        value = 0;
        bits = 0;
      }
    }
    byte[] frame = bytes.toByteArray();
    if (frame.length < 2)
      return null;
    // the packet's bytes XOR the LRC byte to 0
    byte lrc = 0;
    for (byte b : frame)
      lrc ^= b;
    byte[] packet = new byte[frame.length - 1];
    System.arraycopy(frame, 0, packet, 0, packet.length);
    return new DecodeOutput(lrc == 0 ? 0 : 1, packet);
  }
}
