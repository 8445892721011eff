/*
 * Tells a set listener that a swipe has started to arrive.
 */
package com.newland.mobjack_me30e.inner;

class StatusTask implements Runnable {

	StatusTask(MsrReader owner) {
		this.owner = owner;
	}

	final MsrReader owner;

	@Override
	public void run() {
		if (this.owner.stateListener != null)
			this.owner.stateListener.onCardSwipeDetected();
	}
}
