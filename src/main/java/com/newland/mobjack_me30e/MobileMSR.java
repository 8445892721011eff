/*
 * Subclasses keep the listener behind getDelegate and setDelegate and implement the session calls:
 * a swipe start with or without a message, PIN entry, screen reset, stop, and queries for state,
 * presence and KSN. deleteCSwiper is the only concrete method, and all it does is hand null to
 * setDelegate.
 */
package com.newland.mobjack_me30e;

import com.lakala.cswiper6.CSwiperController;

/**
 * The calls that a host makes on a headset-socket card reader; callbacks go to the delegate.
 */
public abstract class MobileMSR {

	protected abstract CSwiperController.CSwiperStateChangedListener getDelegate();

	protected abstract void setDelegate(CSwiperController.CSwiperStateChangedListener listener);

	public void deleteCSwiper() {
		setDelegate(null);
	}

	public abstract void setDetectDeviceChange(boolean detect);

	public abstract boolean detectDeviceChange();

	public abstract CSwiperController.CSwiperControllerState getCSwiperState();

	public abstract boolean setStartParameter(int paramId, Object value);

	public abstract void startCSwiper();

	public abstract void startCSwiper(String message);

	public abstract void startInputPIN();

	public abstract void resetScreen();

	public abstract void stopCSwiper();

	public abstract boolean isDevicePresent();

	public abstract String getCSwiperKsn();
}
