package com.newland.mobjack_me30e.inner;

class SendTask implements Runnable {

	SendTask(MsrReader acr) {
		this.owner = acr;
	}

	final MsrReader owner;

	@Override
	public void run() {
		this.owner.resendCommand();
	}
}
