/*
 * FIFO of short sample blocks shared between threads: offer appends, poll removes the oldest block
 * or returns null when the queue is empty, and clear drops everything, each under the instance
 * monitor and a private lock.
 */
package com.newland.mobjack_me30e.inner;

import java.util.ArrayList;
import java.util.List;

final class SampleQueue {

  private List<short[]> samples = new ArrayList<>();
  private Object lock = new Object();

  public synchronized short[] poll() {
    short[] temp = null;
    synchronized (lock) {
      if (!samples.isEmpty()) {
        temp = samples.remove(0);
      }
    }
    return temp;
  }

  public synchronized void offer(short[] temp) {
    synchronized (lock) {
      samples.add(temp);
    }

  }

  public synchronized void clear() {
    synchronized (lock) {
      samples.clear();
    }
  }

  public synchronized int size() {
    if (samples != null) {
      return samples.size();
    } else
      return 0;
  }
}
