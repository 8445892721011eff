package com.lakala.cswiper6;

/**
 * Stand-in for the host SDK that loads this driver: only the types that the driver uses.
 */
public final class CSwiperController {

  public enum CSwiperControllerState {
    STATE_IDLE, STATE_RECORDING
  }

  public enum DecodeResult {
    DECODE_CRC_ERROR, DECODE_UNKNOWN_ERROR
  }

  public interface CSwiperStateChangedListener {
    void onWaitingForDevice();

    void onNoDeviceDetected();

    void onWaitingForCardSwipe();

    void onCardSwipeDetected();

    void onDecodeCompleted(String trackData);

    void onDecodeError(DecodeResult result);

    void onWaitingForPinInput();

    void onPinInputCompleted(String pinBlock);

    void onScreenReset();

    void onTimeout();

    void onDevicePlugged();

    void onDeviceUnplugged();

    void onError(int errorCode, String errorMessage);
  }
}
