package com.newland.mobjack_me30e.inner;

import com.lakala.cswiper6.CSwiperController;

class DecodeThread implements Runnable {

  DecodeThread(SampleRecorder owner) {
    this.owner = owner;
  }

  final SampleRecorder owner;

  @Override
  public void run() {
    int buffered = 0;
    short[] block;
    int startPos;
    int temp_sample_tail = 0;
    // Decoding is forced once more than 52795 samples are buffered, leaving 2205 samples of room in
    // this 55000-sample buffer for the next copied block.
    short[] recvBuf = new short[55000];
    while (owner.running) {
      try {
        // poll never blocks, so this sleep paces the loop at roughly 20 checks per second.
        Thread.sleep(50L);
        block = owner.sampleQueue.poll();
        if (block != null) {
          // look for the start of card data before buffering
          if (!owner.receiving) {
            startPos = SignalDecoder.findStart(block, 0, block.length);

            if (startPos < 0) {
              // With no start found, the buffer empties, so only the latest block stays buffered
              // while idle.
              buffered = 0;

              if (temp_sample_tail < startPos)
                temp_sample_tail = startPos;
              else {
                if (startPos >= -3 && temp_sample_tail < -50) {

                  System.out.println("Perheps DATA");
                }

                if (startPos >= -3)
                  temp_sample_tail = 0;

              }
            } else {
              // A start more than 200 samples in drops the previous block; an earlier start keeps
              // it as lead-in.
              if (startPos > 200)
                buffered = 0;

              owner.core.onDataStart();
              owner.receiving = true;
            }
          }
          System.arraycopy(block, 0, recvBuf, buffered, block.length);
          buffered += block.length;

          // decode once the end is found or the buffer is nearly full
          if (owner.receiving)
            if (SignalDecoder.findEnd(block, 0, block.length) > 0 || buffered > 52795) {
              try {
                DecodeOutput output = null;
                if (owner.core.isDebug()) {
                  System.out.printf("To decode %d samples\n", buffered);
                }
                output = SignalDecoder.decode(recvBuf, buffered);
                if (output != null) {
                  owner.core.onDecoded(output);
                } else {
                  owner.core
                      .onDecodeError(CSwiperController.DecodeResult.DECODE_UNKNOWN_ERROR);
                }
              } catch (Exception e) {
                e.printStackTrace();
                owner.core.onDecodeError(CSwiperController.DecodeResult.DECODE_UNKNOWN_ERROR);
              }
              // Runs after success, null output or an exception alike, so the next block searches
              // for a new start.
              owner.receiving = false;
              buffered = 0;
            }
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    owner.running = false;
  }
}
