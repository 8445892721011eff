/*
 * Shares session state with MsrReader and turns reader traffic into callbacks by posting
 * MsrReader's Runnables to a Handler on the main Looper. startDetection sends HELLO under a
 * no-device timeout that onDecoded removes when the reply arrives. After that, onDecoded matches
 * acks to the first byte of owner.lastPacket and keeps swipe or PIN text in data, while
 * startResponseTimer resends commands that get no answer.
 */
package com.newland.mobjack_me30e.inner;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;

import com.lakala.cswiper6.CSwiperController;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The reader's protocol: handshake, command answers and results, each handed to the main thread
 * as one of MsrReader's tasks.
 */
class ReaderCore {

	static class ReaderError {

		ReaderError(int errorCode, String errorMessage) {
			this.errorCode = errorCode;
			this.errorMessage = errorMessage;
		}

		final int errorCode;

		final String errorMessage;
	}

	ReaderCore(MsrReader owner, Context context) {
		this.owner = owner;
		this.context = context;
	}

	final MsrReader owner;

	private final Context context;

	final Handler handler = new Handler(Looper.getMainLooper());

	private Timer responseTimer;

	boolean ready;

	/**
	 * Holds 1 while the HELLO reply is awaited; only in that step is a -118 packet taken as the
	 * reply.
	 */
	int handshakeStep;

	/**
	 * True while a sent command still lacks its ack; onDataStart reports swipes only while this is
	 * false.
	 */
	boolean awaitingResponse;

	int resendCount;

	boolean resendable;

	int version;

	volatile String ksn = "";

	ReaderError pendingError;

	String data;

	CSwiperController.DecodeResult decodeResult;

	boolean isDebug() {
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	void resetState() {
		ready = false;
		handshakeStep = 0;
		pendingError = null;
	}

	/**
	 * Both posts come before HELLO goes out, so a quick reply finds noDeviceTask already queued
	 * and can remove it.
	 */
	void startDetection(long ms) {
		handshakeStep = 1;
		handler.post(owner.waitingForDeviceTask);
		handler.postDelayed(owner.noDeviceTask, ms);
		// HELLO: the reader answers with its version and KSN.
		owner.serialWriter.send(new byte[] { -118 });
	}

	void startRecording() {
		handler.post(owner.waitingForSwipeTask);
	}

	/**
	 * Each silent period resends while resendable is set and owner.retryCount, which counts up on
	 * every check, is below tries; otherwise it posts the error. Starting from a retryCount of 0,
	 * tries 2 gives two resends before the error.
	 */
	void startResponseTimer(final int tries, long period) {
		if (responseTimer != null)
			responseTimer.cancel();
		final Timer timer = new Timer();
		responseTimer = timer;
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (!awaitingResponse) {
					timer.cancel();
				} else if (resendable && owner.retryCount++ < tries) {
					handler.post(owner.resendTask);
				} else {
					// Once the flag is cleared, a late ack no longer matches in onDecoded, and the
					// timer ends itself on its next tick.
					awaitingResponse = false;
					pendingError = new ReaderError(1, "No response from the reader");
					handler.post(owner.errorTask);
				}
			}
		}, period, period);
	}

	void onDataStart() {
		if (owner.state == CSwiperController.CSwiperControllerState.STATE_RECORDING
				&& !awaitingResponse)
			handler.post(owner.swipeDetectedTask);
	}

	void onDecodeError(CSwiperController.DecodeResult r) {
		decodeResult = r;
		handler.post(owner.decodeErrorTask);
	}

	/**
	 * A failed LRC becomes a CRC decode error. Otherwise the first byte picks the branch, and a
	 * packet that matches none of them is ignored.
	 */
	void onDecoded(DecodeOutput out) {
		if (out.resultCode != 0) {
			onDecodeError(CSwiperController.DecodeResult.DECODE_CRC_ERROR);
			return;
		}
		byte[] packet = out.data;
		if (packet[0] == -118 && handshakeStep == 1) {
			// HELLO reply: -118, version, KSN
			version = packet[1];
			ksn = new String(packet, 2, packet.length - 2);
			handshakeStep = 0;
			ready = true;
			owner.runStatus = 1;
			handler.removeCallbacks(owner.noDeviceTask);
			// A singleShot start stops once the KSN is known; mode 2 goes on to the PIN request,
			// and any other mode resumes the start.
			if (owner.singleShot)
				owner.stopCSwiper();
			else if (owner.startMode == 2)
				handler.post(owner.pinRequestTask);
			else
				handler.post(owner.resumeStartTask);
		} else if (awaitingResponse && packet[0] == owner.lastPacket[0]) {
			// the reader's ack of the last command
			awaitingResponse = false;
			// -116 acks the PIN request and -115 a screen reset. A pending result also ends in a
			// reset, and any other ack begins recording.
			if (packet[0] == -116) {
				handler.post(owner.waitingForPinTask);
			} else if (packet[0] == -115 || owner.resultPending) {
				handler.post(owner.screenResetTask);
			} else {
				owner.state = CSwiperController.CSwiperControllerState.STATE_RECORDING;
				handler.post(owner.waitingForSwipeTask);
			}
		} else if (packet[0] == 1 || packet[0] == 2) {
			// a swiped card (1) or an entered PIN (2)
			data = new String(packet, 1, packet.length - 1);
			owner.cancelTimeout();
			owner.state = CSwiperController.CSwiperControllerState.STATE_IDLE;
			handler.post(packet[0] == 1 ? owner.decodeCompletedTask : owner.pinCompletedTask);
		}
	}

	void onHeadsetPlugged() {
		if (owner.detectDeviceChangeEnabled)
			handler.post(owner.deviceChangeTask);
	}

	void onHeadsetUnplugged() {
		if (owner.headsetDetector.running)
			owner.stopCSwiper();
		if (owner.detectDeviceChangeEnabled)
			handler.post(owner.deviceChangeTask);
	}
}
