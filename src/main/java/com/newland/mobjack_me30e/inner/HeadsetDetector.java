package com.newland.mobjack_me30e.inner;

import android.content.Intent;

class HeadsetDetector {

	HeadsetDetector(ReaderCore core) {
		this.core = core;
	}

	final ReaderCore core;

	volatile boolean running;

	static boolean isHeadsetPlugged(Intent intent) {
		return intent != null && intent.getIntExtra("state", 0) == 1;
	}

	void start() {
		running = true;
		// Without a headset the start ends at once as no device.
		if (!core.owner.isDevicePresent())
			core.handler.post(core.owner.noDeviceTask);
	}

	void stop() {
		running = false;
	}
}
