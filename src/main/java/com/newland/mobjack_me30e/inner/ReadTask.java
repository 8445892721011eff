/*
 * Passes core.data, the text of the last decoded packet, to a set listener as PIN input.
 */
package com.newland.mobjack_me30e.inner;

class ReadTask implements Runnable {

	ReadTask(MsrReader owner) {
		this.owner = owner;
	}

	final MsrReader owner;

	@Override
	public void run() {
		if (this.owner.stateListener != null)
			this.owner.stateListener.onPinInputCompleted(this.owner.core.data);
	}
}
