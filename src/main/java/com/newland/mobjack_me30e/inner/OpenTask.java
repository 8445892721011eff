/*
 * Reports the plug state to a set listener, choosing plugged or unplugged from
 * owner.headsetPlugged when the task runs rather than when it is posted.
 */
package com.newland.mobjack_me30e.inner;

class OpenTask implements Runnable {

	OpenTask(MsrReader owner) {
		this.owner = owner;
	}

	final MsrReader owner;

	@Override
	public void run() {
		if (this.owner.stateListener != null) {
			if (this.owner.headsetPlugged)
				this.owner.stateListener.onDevicePlugged();
			else
				this.owner.stateListener.onDeviceUnplugged();
		}
	}
}
