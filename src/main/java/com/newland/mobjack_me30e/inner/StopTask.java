/*
 * Only calls owner.stopCSwiper, on whichever thread runs the task.
 */
package com.newland.mobjack_me30e.inner;

class StopTask implements Runnable {

	StopTask(MsrReader owner) {
		this.owner = owner;
	}

	final MsrReader owner;

	@Override
	public void run() {
		this.owner.stopCSwiper();
	}
}
