/*
 * Only calls owner.resendCommand, on whichever thread runs the task.
 */
package com.newland.mobjack_me30e.inner;

class SendTask implements Runnable {

	SendTask(MsrReader owner) {
		this.owner = owner;
	}

	final MsrReader owner;

	@Override
	public void run() {
		this.owner.resendCommand();
	}
}
