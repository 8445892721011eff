/*
 * Passes core.data, the text of the last decoded packet, to a set listener as swipe data.
 */
package com.newland.mobjack_me30e.inner;

class DataTask implements Runnable {

	DataTask(MsrReader owner) {
		this.owner = owner;
	}

	final MsrReader owner;

	@Override
	public void run() {
		if (this.owner.stateListener != null)
			this.owner.stateListener.onDecodeCompleted(this.owner.core.data);
	}
}
