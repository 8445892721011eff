/*
 * Implements the MobileMSR card-reader interface over the headset jack. The constructor builds a
 * ReaderCore, and init wires one shared SampleQueue into a SampleProcessor and a SampleRecorder
 * next to a HeadsetDetector and a SerialSender, then registers a receiver for plug events. The
 * start methods check core.ready: when it is false they launch detection through startSwipe and
 * startReading, and when it is true they encode a command packet, send it and arm the core's
 * response timer and flags. stopCSwiper clears those flags and stops the helpers, and each
 * Runnable field holds a task given this reader as owner.
 */
package com.newland.mobjack_me30e.inner;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.lakala.cswiper6.CSwiperController;
import com.newland.mobjack_me30e.MobileMSR;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public final class MsrReader extends MobileMSR {
	// reader type: 0 or 1
	private int readerType = 1;
	private RecorderControl recorder;
	private SampleProcessor audioWorker;
	private SampleQueue sampleQueue;

	ReaderCore core = null;
	HeadsetDetector headsetDetector;
	SerialSender serialWriter;

	CSwiperController.CSwiperControllerState state = CSwiperController.CSwiperControllerState.STATE_IDLE;

	/**
	 * 0 when stopped, 2 while startReading is starting, 3 when startSwipe found no headset;
	 * startReading refuses to run while it is 1 or 2.
	 */
	int runStatus;

	CSwiperController.CSwiperStateChangedListener stateListener;

	/**
	 * Message from startCSwiper(String), stored only when the core was not ready.
	 */
	String pendingData;

	/**
	 * Last packet sent; resendCommand replays it only when its first byte is -117.
	 */
	public byte[] lastPacket;

	int retryCount = 0;

	private Context context;
	private HeadsetReceiver headsetReceiver;
	/**
	 * 0 for a plain start, 1 for a start with a message, 2 for PIN input.
	 */
	int startMode = 0;
	/**
	 * Filled by setStartParameter, read by the next sendCommand and then cleared; stopCSwiper
	 * clears it too.
	 */
	private Map<Integer, Object> startParams = new HashMap<>();
	boolean detectDeviceChangeEnabled;
	/**
	 * True only for the KSN query in getCSwiperKsn; it skips core.resetState and moves the idle
	 * reset earlier in stopCSwiper.
	 */
	boolean singleShot = false;
	/**
	 * Returned by getCSwiperKsn when no KSN arrived.
	 */
	String defaultKsn = "";

	/**
	 * Cleared by sendCommand and sendPinRequest, and set only by resetScreen's text-packet path.
	 */
	boolean resultPending = false;

	/**
	 * Created anew by each scheduleTimeout and dropped by cancelTimeout.
	 */
	private Timer timeoutTimer = null;
	private TimerTask timeoutTask = null;

	boolean headsetPlugged = false;

	/**
	 * Each task is built once with this reader as owner, so it reaches this reader's fields and
	 * core.
	 */
	Runnable deviceChangeTask = new OpenTask(this);

	Runnable waitingForSwipeTask = new AckTask(this);

	Runnable resendTask = new SendTask(this);

	Runnable waitingForDeviceTask = new DetectTask(this);

	Runnable decodeCompletedTask = new DataTask(this);
	Runnable waitingForPinTask = new KeyTask(this);

	Runnable resumeStartTask = new ResumeTask(this);

	Runnable errorTask = new ErrorNotifier(this);

	Runnable timeoutCallTask = new CancelTask(this);

	Runnable screenResetTask = new ResetTask(this);

	Runnable pinRequestTask = new PinTask(this);

	private Runnable stopTask = new StopTask(this);

	Runnable swipeDetectedTask = new StatusTask(this);

	Runnable pinCompletedTask = new ReadTask(this);

	Runnable decodeErrorTask = new ErrorTask(this);

	Runnable noDeviceTask = new TimeoutTask(this);

	private MsrReader(Context context, CSwiperController.CSwiperStateChangedListener listener,
			int readerType) {
		// The type is checked before anything is built, so a bad type throws before any core or
		// receiver exists.
		if (readerType != 0 && readerType != 1) {
			throw new IllegalStateException("Reader Type Error");
		}
		this.readerType = readerType;
		this.stateListener = listener;
		this.context = context;
		// The core must exist before init, because init passes it to every helper.
		this.core = new ReaderCore(this, context);
		init();
	}

	private void init() {
		if (core.isDebug()) {
			System.out.println("MANUFACTURER: " + Build.MANUFACTURER);
			System.out.println("BRAND       : " + Build.BRAND);
			System.out.println("PRODUCT     : " + Build.PRODUCT);
			System.out.println("MODEL       : " + Build.MODEL);
			System.out.println("BOARD       : " + Build.BOARD);
			System.out.println("DEVICE      : " + Build.DEVICE);
			System.out.println("DISPLAY     : " + Build.DISPLAY);
		}
		state = CSwiperController.CSwiperControllerState.STATE_IDLE;
		runStatus = 0;
		// The same queue goes to the processor and the recorder, so a clear() in the send methods
		// drops blocks for both.
		sampleQueue = new SampleQueue();
		audioWorker = new SampleProcessor(core, sampleQueue);
		headsetDetector = new HeadsetDetector(core);
		recorder = new SampleRecorder(core, sampleQueue);
		serialWriter = new SerialSender(core);
		setDetectDeviceChange(true);
		registerHeadsetReceiver();
	}

	public MsrReader(Context context, CSwiperController.CSwiperStateChangedListener listener) {
		this(context, listener, 1);
	}

	@Override
	protected CSwiperController.CSwiperStateChangedListener getDelegate() {
		return this.stateListener;
	}

	@Override
	protected void setDelegate(CSwiperController.CSwiperStateChangedListener listener) {
		this.stateListener = listener;
	}

	@Override
	public void deleteCSwiper() {
		// Stopping comes first, so the recorder and helpers end before the receiver is
		// unregistered and the base class deletes.
		stopCSwiper();
		unregisterHeadsetReceiver();
		super.deleteCSwiper();
	}

	@Override
	public void setDetectDeviceChange(boolean detect) {
		this.detectDeviceChangeEnabled = detect;
	}

	@Override
	public boolean detectDeviceChange() {
		return this.detectDeviceChangeEnabled;
	}

	@Override
	public CSwiperController.CSwiperControllerState getCSwiperState() {
		return state;
	}

	@Override
	public boolean setStartParameter(int paramId, Object value) {
		// Only ids 1 (Integer) and 2 and 3 (String) are stored, and a wrong type returns false;
		// any other id returns true but is ignored. Setting the same id again overwrites it.
		if (paramId == 1) {
			if (!(value instanceof Integer)) {
				return false;
			}
			this.startParams.put(paramId, value);
			return true;
		}

		if (paramId == 2) {
			if (!(value instanceof String)) {
				return false;
			}
			this.startParams.put(paramId, value);
			return true;
		}
		if (paramId == 3) {
			if (!(value instanceof String)) {
				return false;
			}
			this.startParams.put(paramId, value);
			return true;
		}

		return true;
	}

	@Override
	public void startCSwiper() {
		startMode = 0;
		// When the core is not ready, the reader is started and nothing is sent here; otherwise an
		// empty command goes out at once.
		if (!core.ready)
			startSwipe(false);
		else
			sendCommand("");
	}

	@Override
	public void startCSwiper(String message) {
		startMode = 1;
		if (!core.ready) {
			startSwipe(false);
			this.pendingData = message;
		} else {
			sendCommand(message);
		}
	}

	/**
	 * Builds one packet from the first stored parameter, checking ids in the order 1, 2, 3 and
	 * then a default layout, sends it and arms the response timer. Example with id 2 set to "AB"
	 * (2 GB2312 bytes) and data "123": the packet is 4+2+3 = 9 bytes, [-117, 2, 2, 'A', 'B', 3,
	 * '1', '2', '3'].
	 */
	private void sendCommand(String data) {
		if (serialWriter == null)
			return;
		int dataLength;
		// The length counts bytes in the platform default charset, not characters, and is stored
		// in a single packet byte.
		if (data == null || data.equals(""))
			dataLength = 0;
		else {
			dataLength = data.getBytes().length;
		}
		resultPending = false;
		// Buffered blocks are dropped so that decoding starts from audio that follows this send.
		sampleQueue.clear();
		if (this.startParams.containsKey(1)) {
			int cardBlock = (Integer) this.startParams.get(1);

			// Layout is -117, 1, block value, data length, then the data; block 5 with data "12"
			// gives [-117, 1, 5, 2, '1', '2'].
			byte[] packet = new byte[4 + dataLength];
			packet[0] = -117;
			packet[1] = 1;
			packet[2] = ((byte) cardBlock);
			packet[3] = ((byte) dataLength);
			System.arraycopy(data.getBytes(), 0, packet, 4, dataLength);
			lastPacket = packet;

			serialWriter.send(packet);
		} else if (this.startParams.containsKey(2)) {
			String msg1 = (String) this.startParams.get(2);
			try {
				// The text is encoded in GB2312, and its byte length goes in byte 2, with the data
				// length placed right after the text.
				int msgLengthLine1 = msg1.getBytes("GB2312").length;
				byte[] packet = new byte[4 + msgLengthLine1 + dataLength];

				packet[0] = -117;
				packet[1] = 2;
				packet[2] = ((byte) msgLengthLine1);
				System.arraycopy(msg1.getBytes("GB2312"), 0, packet, 3,
						msgLengthLine1);
				packet[(3 + msgLengthLine1)] = ((byte) dataLength);
				System.arraycopy(data.getBytes(), 0, packet,
						3 + msgLengthLine1 + 1, dataLength);

				lastPacket = packet;

				serialWriter.send(packet);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else if (this.startParams.containsKey(3)) {
			String msg = (String) this.startParams.get(3);
			try {
				int msgLength = msg.getBytes("GB2312").length;
				// Type 3 carries only the GB2312 text (-117, 3, text length, text); the data
				// argument is not included.
				byte[] packet = new byte[3 + msgLength];
				packet[0] = -117;
				packet[1] = 3;
				packet[2] = ((byte) msgLength);
				System.arraycopy(msg.getBytes("GB2312"), 0, packet, 3, msgLength);
				lastPacket = packet;

				serialWriter.send(packet);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else {
			// With no parameter set, the type-2 layout is used with empty text: -117, 2, 0, data
			// length, data.
			byte[] packet = new byte[4 + dataLength];
			packet[0] = -117;
			packet[1] = 2;
			packet[2] = 0;
			packet[3] = ((byte) dataLength);
			System.arraycopy(data.getBytes(), 0, packet, 4, dataLength);
			lastPacket = packet;
			serialWriter.send(packet);
		}

		// Parameters are cleared, and the timer and flags are armed, even when encoding threw and
		// nothing was sent.
		this.startParams.clear();
		core.startResponseTimer(5, 1500);
		core.awaitingResponse = true;
		core.resendCount = 0;
		// resendable true marks this packet as one that resendCommand may replay.
		core.resendable = true;
	}

	/**
	 * Replays lastPacket only when the last send allowed it and the packet starts with -117, then
	 * re-arms the same timer; resendable stays as it was.
	 */
	final void resendCommand() {
		if (serialWriter == null)
			return;
		if (core.resendable && lastPacket[0] == -117) {
			sampleQueue.clear();
			serialWriter.send(lastPacket);
			core.startResponseTimer(5, 1500);
			core.awaitingResponse = true;
			core.resendCount = 0;
		}
	}

	/**
	 * Sends [-116, 0] and sets resendable false, so resendCommand does nothing until sendCommand
	 * runs again.
	 */
	final void sendPinRequest() {
		if (serialWriter == null)
			return;

		byte[] packet = new byte[2];
		packet[0] = -116;
		resultPending = false;
		sampleQueue.clear();
		lastPacket = packet;
		serialWriter.send(packet);
		core.startResponseTimer(5, 1500);
		core.awaitingResponse = true;
		core.resendCount = 0;
		core.resendable = false;
	}

	@Override
	public void startInputPIN() {
		startMode = 2;
		if (!core.ready)
			startSwipe(false);
		else
			sendPinRequest();
	}

	@Override
	public void resetScreen() {
		if (serialWriter == null)
			return;
		sampleQueue.clear();
		// Cores with a version above 40 get the two-byte -115 command; any others get the welcome
		// text as a type-3 packet laid out like sendCommand's id 3 case, and only that path sets
		// resultPending.
		if (core.version > 40) {
			byte[] packet = new byte[2];
			packet[0] = -115;
			lastPacket = packet;
			serialWriter.send(packet);
		} else {
			resultPending = true;
			try {
				String message = "\r\n      欢迎使用\r\n\r\n  示例终端";
				int msgLengthLine1 = message.getBytes("GB2312").length;
				byte[] packet = new byte[3 + msgLengthLine1];

				packet[0] = -117;
				packet[1] = 3;
				packet[2] = ((byte) msgLengthLine1);
				System.arraycopy(message.getBytes("GB2312"), 0, packet, 3,
						msgLengthLine1);
				lastPacket = packet;

				serialWriter.send(packet);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		core.startResponseTimer(5, 1500);
		core.awaitingResponse = true;
		core.resendCount = 0;
		// Neither screen packet can be replayed by resendCommand.
		core.resendable = false;
	}

	private boolean startSwipe(boolean single) {
		// Starts only from STATE_IDLE. Clearing ksn and version lets getCSwiperKsn detect a fresh
		// KSN and resetScreen choose by a new version.
		if (state != CSwiperController.CSwiperControllerState.STATE_IDLE) {
			System.out.println("status != CSwiperControllerState.STATE_IDLE");
			return false;
		}
		this.core.ksn = "";
		this.core.version = 0;

		this.singleShot = single;

		// Headset detection starts before the presence check; when no headset is plugged,
		// runStatus becomes 3 and false is returned.
		headsetDetector.start();
		if (!isDevicePresent()) {
			this.runStatus = 3;
			return false;
		}
		// A single-shot KSN query keeps the core's current state.
		if (!singleShot) {
			core.resetState();
		}
		return startReading();
	}

	private boolean startReading() {
		// Returns false while runStatus is 1 or 2, then sets 2 while starting.
		if ((runStatus == 2) || (runStatus == 1)) {
			System.out
					.println("runStatusChange == STATUS_DETECTING || runStatusChange == STATUS_READY");
			return false;
		}
		runStatus = 2;

		retryCount = 0;
		if (readerType != 1) {
			// These types start recording at once and go straight to STATE_RECORDING with
			// runStatus back at 0.
			sampleQueue.clear();
			audioWorker.start();
			recorder.start();
			core.startRecording();
			state = CSwiperController.CSwiperControllerState.STATE_RECORDING;
			runStatus = 0;
		} else {
			// Type 1 arms the 10-second timeout and starts the processor, the recorder and the
			// serial sender before core.startDetection(2500).
			scheduleTimeout(singleShot);
			// The queue is cleared before the processor and recorder start, so neither of them
			// sees old blocks.
			sampleQueue.clear();
			audioWorker.start();
			recorder.start();
			serialWriter.start();
			core.startDetection(2500L);
		}
		return true;
	}

	@Override
	public void stopCSwiper() {
		// Returns at once when runStatus is 0, which startReading also sets for reader types other
		// than 1.
		if (runStatus == 0)
			return;
		this.startParams.clear();
		cancelTimeout();
		core.ready = false;
		core.handshakeStep = 0;
		core.awaitingResponse = false;
		core.resendCount = 0;
		core.resendable = false;
		// For a single-shot run, state and runStatus go back to idle before the helpers stop, so a
		// waiting getCSwiperKsn loop sees runStatus 0 early; otherwise they change only after
		// everything has stopped.
		if (singleShot) {
			state = CSwiperController.CSwiperControllerState.STATE_IDLE;
			runStatus = 0;
		}
		recorder.stop();
		headsetDetector.stop();
		// The sender is stopped only if it is running, because reader types other than 1 never
		// start it.
		if ((serialWriter != null) && (serialWriter.isRunning()))
			serialWriter.stop();
		if (audioWorker.isRunning()) {
			audioWorker.stop();
		}

		if (!singleShot) {
			state = CSwiperController.CSwiperControllerState.STATE_IDLE;
			runStatus = 0;
		}
	}

	private void registerHeadsetReceiver() {
		try {
			// The receiver is registered at most once, and its highest priority lets onReceive
			// abort ordered media-button broadcasts before lower receivers get them.
			if (headsetReceiver == null) {
				headsetReceiver = new HeadsetReceiver(this);
				IntentFilter iFilter = new IntentFilter();
				iFilter.addAction(Intent.ACTION_HEADSET_PLUG);
				iFilter.addAction(Intent.ACTION_MEDIA_BUTTON);
				iFilter.setPriority(Integer.MAX_VALUE);
				context.registerReceiver(headsetReceiver, iFilter);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unregisterHeadsetReceiver() {
		try {
			if (headsetReceiver != null) {
				context.unregisterReceiver(headsetReceiver);
			}
			// The reference is nulled only after unregistering succeeded or when nothing was
			// registered, so a later register can create a new receiver.
			headsetReceiver = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean isDevicePresent() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);

		// Registering a null receiver returns the last sticky ACTION_HEADSET_PLUG intent without
		// subscribing, so the current plug state is read at once.
		Intent headSetIntent = context
				.registerReceiver(null, intentFilter);
		return HeadsetDetector.isHeadsetPlugged(headSetIntent);
	}

	@Override
	public String getCSwiperKsn() {
		// Blocking call: any running session is stopped and given 500 ms, then a single-shot start
		// polls every millisecond until core.ksn is filled or runStatus falls to 0.
		if (this.runStatus != 0) {
			this.stopCSwiper();
			try {
				Thread.sleep(500L);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}

		// wait until the reader reports its KSN or stops
		if (this.startSwipe(true)) {
			while ("".equals(this.core.ksn)) {
				if (this.runStatus == 0) {
					break;
				}
				try {
					Thread.sleep(1L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		// When no KSN arrived, or the start failed, defaultKsn is returned; the 300 ms sleep runs
		// either way.
		if ("".equals(this.core.ksn)) {
			this.core.ksn = defaultKsn;
		}
		try {
			Thread.sleep(300L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return this.core.ksn;
	}

	private void scheduleTimeout(boolean single) {
		// Any earlier timer is replaced, and TimeoutCallTask then runs once after 10000 ms with
		// the single-shot flag.
		if (timeoutTimer != null) {
			cancelTimeout();
		}
		timeoutTimer = new Timer();
		timeoutTask = new TimeoutCallTask(this, single);
		timeoutTimer.schedule(timeoutTask, 10000L);
	}

	final void cancelTimeout() {
		// Does nothing when no task is scheduled; otherwise it cancels the task and the timer and
		// drops both, because a cancelled Timer can't schedule again.
		if (timeoutTask != null) {
			// A task that has already run can't be cancelled, but its timer's thread still ends.
			timeoutTask.cancel();
			timeoutTimer.purge();
			timeoutTimer.cancel();
			timeoutTask = null;
			timeoutTimer = null;
		}

	}
}
