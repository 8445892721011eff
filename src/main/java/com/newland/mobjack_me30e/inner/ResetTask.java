/*
 * Tells a set listener that the reader's screen reset is done.
 */
package com.newland.mobjack_me30e.inner;

class ResetTask implements Runnable {

	ResetTask(MsrReader owner) {
		this.owner = owner;
	}

	final MsrReader owner;

	@Override
	public void run() {
		if (this.owner.stateListener != null)
			this.owner.stateListener.onScreenReset();
	}
}
