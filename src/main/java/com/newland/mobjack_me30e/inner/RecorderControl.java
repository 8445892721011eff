/*
 * Starts and stops a recording loop; SampleRecorder implements it with a decode thread.
 */
package com.newland.mobjack_me30e.inner;

interface RecorderControl {

  void start();

  void stop();
}
