/*
 * Ends the session through stopCSwiper first, and only then tells a set listener of the timeout.
 */
package com.newland.mobjack_me30e.inner;

class CancelTask implements Runnable {

	CancelTask(MsrReader owner) {
		this.owner = owner;
	}

	final MsrReader owner;

	@Override
	public void run() {
		this.owner.stopCSwiper();
		if (this.owner.stateListener != null)
			this.owner.stateListener.onTimeout();
	}
}
