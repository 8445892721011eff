/*
 * Passes the reader core's pending error code and message to the state listener, if one is set,
 * then clears the pending error.
 */
package com.newland.mobjack_me30e.inner;

class ErrorNotifier implements Runnable {

	ErrorNotifier(MsrReader owner) {
		this.owner = owner;
	}

	final MsrReader owner;

	@Override
	public void run() {
		if (this.owner.stateListener != null)
			this.owner.stateListener.onError(
					this.owner.core.pendingError.errorCode,
					this.owner.core.pendingError.errorMessage);
		this.owner.core.pendingError = null;
	}
}
