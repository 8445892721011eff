/*
 * Reports core.decodeResult to a set listener, so that field must be set before this task is
 * posted.
 */
package com.newland.mobjack_me30e.inner;

class ErrorTask implements Runnable {

	ErrorTask(MsrReader owner) {
		this.owner = owner;
	}

	final MsrReader owner;

	@Override
	public void run() {
		if (this.owner.stateListener != null)
			this.owner.stateListener.onDecodeError(this.owner.core.decodeResult);
	}
}
