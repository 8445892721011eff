/*
 * Decodes each PCM buffer written to an AudioTrack with SignalDecoder, keeps the packet in
 * commands, and queues a SerialSender-encoded reply between 2205-sample silences, which carries
 * the version and KSN for command -118. readInShortArray sleeps 50 ms per 2205 samples, then hands
 * out the queued samples, padded with zeros.
 */
package com.newland.mobjack_me30e.inner;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stand-in for the card reader device under Robolectric: it hears the phone's commands on the
 * AudioTrack, answers them on the AudioRecord, and lets a test swipe a card or type a PIN.
 */
public class ReaderStandIn
    implements ShadowAudioRecord.AudioRecordSource, ShadowAudioTrack.OnAudioDataWrittenListener {

  private static final int BLOCK = 2205;

  public final List<byte[]> commands = new CopyOnWriteArrayList<>();
  private final String ksn;
  private final int version;
  private short[] speech = new short[0];
  private int spoken;

  public ReaderStandIn(String ksn, int version) {
    this.ksn = ksn;
    this.version = version;
    ShadowAudioRecord.setSource(this);
    ShadowAudioTrack.addAudioDataListener(this);
  }

  public void plug(Context context) {
    context.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
  }

  public void unplug(Context context) {
    context.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
  }

  public void swipe(String track) {
    say(1, track.getBytes());
  }

  public void enterPin(String pin) {
    say(2, pin.getBytes());
  }

  @Override
  public void onAudioDataWritten(AudioTrack track, byte[] audioData, AudioFormat format) {
    short[] samples = samples(audioData);
    DecodeOutput command = SignalDecoder.decode(samples, samples.length);
    if (command == null)
      return;
    commands.add(command.data);
    if (command.data[0] == -118)
      say(-118, ((char) version + ksn).getBytes());
    else
      say(command.data[0], new byte[0]);
  }

  // queues [first, rest] as a frame between a block of silence before and after
  private synchronized void say(int first, byte[] rest) {
    byte[] packet = new byte[rest.length + 1];
    packet[0] = (byte) first;
    System.arraycopy(rest, 0, packet, 1, rest.length);
    short[] frame = samples(SerialSender.encode(packet));
    short[] next = new short[speech.length - spoken + BLOCK + frame.length + BLOCK];
    System.arraycopy(speech, spoken, next, 0, speech.length - spoken);
    System.arraycopy(frame, 0, next, speech.length - spoken + BLOCK, frame.length);
    speech = next;
    spoken = 0;
  }

  // 16-bit little-endian PCM as samples
  static short[] samples(byte[] pcm) {
    short[] samples = new short[pcm.length / 2];
    ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
    return samples;
  }

  @Override
  public int readInShortArray(short[] audioData, int offset, int size, boolean isBlocking) {
    try {
      Thread.sleep(50L * size / BLOCK);
    } catch (InterruptedException e) {
      return 0;
    }
    synchronized (this) {
      int n = Math.min(size, speech.length - spoken);
      System.arraycopy(speech, spoken, audioData, offset, n);
      Arrays.fill(audioData, offset + n, offset + size, (short) 0);
      spoken += n;
    }
    return size;
  }
}
