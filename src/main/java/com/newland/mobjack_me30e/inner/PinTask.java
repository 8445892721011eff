/*
 * Only calls owner.sendPinRequest, on whichever thread runs the task.
 */
package com.newland.mobjack_me30e.inner;

class PinTask implements Runnable {

	PinTask(MsrReader owner) {
		this.owner = owner;
	}

	final MsrReader owner;

	@Override
	public void run() {
		this.owner.sendPinRequest();
	}
}
