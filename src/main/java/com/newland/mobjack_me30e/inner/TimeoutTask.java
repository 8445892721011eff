package com.newland.mobjack_me30e.inner;

class TimeoutTask implements Runnable {

	TimeoutTask(MsrReader owner) {
		this.owner = owner;
	}

	final MsrReader owner;

	@Override
	public void run() {
		// Only a start under way (2) or one without a headset (3) ends as no device.
		if (this.owner.runStatus == 2 || this.owner.runStatus == 3) {
			this.owner.stopCSwiper();
			if (this.owner.stateListener != null)
				this.owner.stateListener.onNoDeviceDetected();
		}
	}
}
