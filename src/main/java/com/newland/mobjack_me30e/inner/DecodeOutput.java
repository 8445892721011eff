package com.newland.mobjack_me30e.inner;

class DecodeOutput {

  DecodeOutput(int resultCode, byte[] data) {
    this.resultCode = resultCode;
    this.data = data;
  }

  // 0 when the LRC byte matches, 1 when it does not
  final int resultCode;
  // the packet, without its LRC byte
  final byte[] data;
}
