package com.newland.mobjack_me30e.inner;

/**
 * Runs the DecodeThread over the blocks that SampleProcessor queues.
 */
class SampleRecorder implements RecorderControl {

  SampleRecorder(ReaderCore core, SampleQueue sampleQueue) {
    this.core = core;
    this.sampleQueue = sampleQueue;
  }

  final ReaderCore core;
  final SampleQueue sampleQueue;
  volatile boolean running;
  volatile boolean receiving;
  private Thread thread;

  @Override
  public void start() {
    // DecodeThread loops on the shared running flag, so the last thread must end first.
    try {
      if (thread != null)
        thread.join();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    running = true;
    thread = new Thread(new DecodeThread(this));
    thread.start();
  }

  @Override
  public void stop() {
    running = false;
  }
}
