package com.newland.mobjack_me30e.inner;

import java.util.TimerTask;

class TimeoutCallTask extends TimerTask {

	TimeoutCallTask(MsrReader owner, boolean single) {
		this.owner = owner;
		this.single = single;
	}

	final MsrReader owner;

	final boolean single;

	@Override
	public void run() {
		// A single-shot start stops here, as the caller of getCSwiperKsn may hold the main thread.
		if (single)
			this.owner.stopCSwiper();
		else
			this.owner.core.handler.post(this.owner.timeoutCallTask);
	}
}
