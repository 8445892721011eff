package com.newland.mobjack_me30e.inner;

class StopTask implements Runnable {

	StopTask(MsrReader acr) {
		this.owner = acr;
	}

	final MsrReader owner;

	@Override
	public void run() {
		this.owner.stopCSwiper();
	}
}
