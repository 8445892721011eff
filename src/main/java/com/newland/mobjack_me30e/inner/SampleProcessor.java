package com.newland.mobjack_me30e.inner;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Records the reader's signal and queues it in blocks of 2205 samples (50 ms at 44100 Hz).
 */
class SampleProcessor {

  SampleProcessor(ReaderCore core, SampleQueue sampleQueue) {
    this.core = core;
    this.sampleQueue = sampleQueue;
  }

  final ReaderCore core;
  final SampleQueue sampleQueue;
  private volatile boolean running;
  private Thread thread;

  void start() {
    // The thread of the last start must end before a new one takes the queue.
    try {
      if (thread != null)
        thread.join();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, AudioRecord.getMinBufferSize(
            44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
    running = true;
    thread = new Thread(new Runnable() {
      @Override
      public void run() {
        record.startRecording();
        while (running) {
          short[] block = new short[2205];
          if (record.read(block, 0, block.length) == block.length)
            sampleQueue.offer(block);
        }
        record.stop();
        record.release();
      }
    });
    thread.start();
  }

  void stop() {
    running = false;
  }

  boolean isRunning() {
    return running;
  }
}
