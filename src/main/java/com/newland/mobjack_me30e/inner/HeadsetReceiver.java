/*
 * Aborts media-button broadcasts and turns headset plug broadcasts into plugged or unplugged calls
 * on the reader core, using the owner's headsetPlugged flag as the last known state.
 */
package com.newland.mobjack_me30e.inner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class HeadsetReceiver extends BroadcastReceiver {

	HeadsetReceiver(MsrReader owner) {
		super();
		this.owner = owner;
	}

	final MsrReader owner;

	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equalsIgnoreCase(
				Intent.ACTION_MEDIA_BUTTON))
			abortBroadcast();
		if (intent.getAction().equalsIgnoreCase(
				Intent.ACTION_HEADSET_PLUG)) {
			boolean plugged = HeadsetDetector.isHeadsetPlugged(intent);
			// Only a change from that state calls the core, so repeated broadcasts of one state do
			// nothing.
			if (this.owner.headsetPlugged && (!plugged)) {
				this.owner.headsetPlugged = false;
				this.owner.core.onHeadsetUnplugged();
			} else if ((!this.owner.headsetPlugged) && (plugged)) {
				this.owner.headsetPlugged = true;
				this.owner.core.onHeadsetPlugged();
			}

		}
	}

}
