/*
 * Restarts the swipe: start mode 1 sends owner.pendingData as the message, and any other mode
 * starts without one.
 */
package com.newland.mobjack_me30e.inner;

class ResumeTask implements Runnable {

	ResumeTask(MsrReader owner) {
		this.owner = owner;
	}

	final MsrReader owner;

	@Override
	public void run() {
		if (this.owner.startMode == 1)
			this.owner.startCSwiper(this.owner.pendingData);
		else
			this.owner.startCSwiper();
	}
}
