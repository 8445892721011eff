/*
 * Robolectric tests that drive MsrReader against ReaderStandIn, which decodes commands from the
 * shadowed AudioTrack and answers on the shadowed AudioRecord. Most tests plug in a reader with
 * KSN0001 and a version, await callbacks collected in heard, and then check the state or the bytes
 * of the last command. Waits run in real time, because ReaderStandIn paces its reads at 50 ms per
 * block.
 */
package com.newland.mobjack_me30e.inner;

import static android.os.Looper.getMainLooper;
import static com.lakala.cswiper6.CSwiperController.CSwiperControllerState.STATE_IDLE;
import static com.lakala.cswiper6.CSwiperController.CSwiperControllerState.STATE_RECORDING;
import static com.newland.mobjack_me30e.SwipeExample.await;
import static com.newland.mobjack_me30e.SwipeExample.listener;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MsrReaderTest {

  // longer than one block of samples, as DecodeThread sees it
  private static final String TRACK = "6222021234567890123=49121200000000000";
  private final Context context = RuntimeEnvironment.getApplication();
  private final List<String> heard = new CopyOnWriteArrayList<>();
  private ReaderStandIn reader;
  private MsrReader msr;

  @After
  public void endSession() {
    // Runs after every test, so each test must set msr, and every test does.
    msr.deleteCSwiper();
  }

  /**
   * The plug broadcast is sticky, so it is already there when MsrReader is built.
   */
  private void plugIn(int version) throws InterruptedException {
    reader = new ReaderStandIn("KSN0001", version);
    reader.plug(context);
    msr = new MsrReader(context, listener(heard));
    await(heard, "onDevicePlugged");
  }

  private void startSwipe() throws InterruptedException {
    msr.startCSwiper();
    await(heard, "onWaitingForCardSwipe");
  }

  private byte[] lastCommand() {
    return reader.commands.get(reader.commands.size() - 1);
  }

  /**
   * Waits a second of real time and drains the main looper, then fails on any call left in heard
   * that starts with callback.
   */
  private void assertNotHeard(String callback) throws InterruptedException {
    Thread.sleep(1000);
    shadowOf(getMainLooper()).idle();
    for (String call : heard)
      assertFalse(call, call.startsWith(callback));
  }

  @Test
  public void plugStateFollowsTheHeadset() throws Exception {
    plugIn(41);
    assertTrue(msr.isDevicePresent());
    startSwipe();
    reader.unplug(context);
    await(heard, "onDeviceUnplugged");
    assertEquals(STATE_IDLE, msr.getCSwiperState());
    msr.setDetectDeviceChange(false);
    reader.plug(context);
    assertNotHeard("onDevicePlugged");
  }

  @Test
  public void swipeGivesTheTrack() throws Exception {
    plugIn(41);
    startSwipe();
    assertEquals(STATE_RECORDING, msr.getCSwiperState());
    // After -117 and 2 come a length-prefixed line and length-prefixed data, both empty here.
    assertArrayEquals(new byte[] {-117, 2, 0, 0}, lastCommand());
    reader.swipe(TRACK);
    await(heard, "onCardSwipeDetected");
    assertEquals("onDecodeCompleted [" + TRACK + "]", await(heard, "onDecodeCompleted"));
  }

  @Test
  public void swipeWithMessageSendsTheLineAndData() throws Exception {
    plugIn(41);
    assertFalse(msr.setStartParameter(1, "x"));
    assertTrue(msr.setStartParameter(2, "刷卡"));
    msr.startCSwiper("12");
    await(heard, "onWaitingForCardSwipe");
    // The line goes out as GB2312, four bytes here, so its length byte is 4; the data "12" follows
    // with length 2.
    byte[] line = "刷卡".getBytes("GB2312");
    assertArrayEquals(new byte[] {-117, 2, 4, line[0], line[1], line[2], line[3], 2, '1', '2'},
        lastCommand());
  }

  @Test
  public void pinEntryGivesThePinBlock() throws Exception {
    plugIn(41);
    msr.startInputPIN();
    await(heard, "onWaitingForPinInput");
    assertArrayEquals(new byte[] {-116, 0}, lastCommand());
    reader.enterPin("0412AC89");
    assertEquals("onPinInputCompleted [0412AC89]", await(heard, "onPinInputCompleted"));
  }

  @Test
  public void ksnComesFromTheReaderOrIsEmpty() throws Exception {
    plugIn(41);
    assertEquals("KSN0001", msr.getCSwiperKsn());
    reader.unplug(context);
    await(heard, "onDeviceUnplugged");
    assertEquals("", msr.getCSwiperKsn());
    await(heard, "onNoDeviceDetected");
  }

  @Test
  public void resetScreenFitsTheReaderVersion() throws Exception {
    plugIn(41);
    startSwipe();
    msr.resetScreen();
    await(heard, "onScreenReset");
    assertArrayEquals(new byte[] {-115, 0}, lastCommand());
    msr.deleteCSwiper();

    plugIn(40);
    startSwipe();
    msr.resetScreen();
    await(heard, "onScreenReset");
    byte[] welcome = lastCommand();
    // Version 40 resets with a -117 command, then 3, then a length byte that counts the rest; only
    // those first three bytes are checked.
    assertArrayEquals(new byte[] {-117, 3, (byte) (welcome.length - 3)},
        new byte[] {welcome[0], welcome[1], welcome[2]});
  }

  @Test
  public void stopAndDeleteEndTheSession() throws Exception {
    plugIn(41);
    startSwipe();
    msr.stopCSwiper();
    // The state is idle right after stopCSwiper, with no looper turn in between.
    assertEquals(STATE_IDLE, msr.getCSwiperState());
    reader.swipe(TRACK);
    assertNotHeard("onCardSwipeDetected");
    msr.deleteCSwiper();
    reader.unplug(context);
    assertNotHeard("onDeviceUnplugged");
  }

  @Test
  public void noAnswerGivesAnError() throws Exception {
    // No ReaderStandIn is built here, so the reset is meant to go unanswered until the response
    // timer gives up with code 1.
    msr = new MsrReader(context, listener(heard));
    msr.resetScreen();
    assertEquals("onError [1, No response from the reader]", await(heard, "onError"));
  }

  @Test
  public void timeoutEndsTheSwipeAndANewOneWorks() throws Exception {
    plugIn(41);
    startSwipe();
    // No swipe follows, so the swipe times out; await allows about 15 s of real time for it.
    await(heard, "onTimeout");
    assertEquals(STATE_IDLE, msr.getCSwiperState());
    startSwipe();
    reader.swipe(TRACK);
    await(heard, "onDecodeCompleted");
  }

  @Test
  public void signalFramesKeepTheirLrc() throws Exception {
    msr = new MsrReader(context, listener(heard));
    // The packet 1, 'a', 'b' plus its LRC is 4 bytes, which is 32 bits or 256 samples.
    short[] frame = ReaderStandIn.samples(SerialSender.encode(new byte[] {1, 'a', 'b'}));
    // the frame and the silence after it
    short[] samples = Arrays.copyOf(frame, frame.length + 16);
    // decode reads bit middles until it reaches a silent one, which the 16 zero samples supply.
    DecodeOutput out = SignalDecoder.decode(samples, samples.length);
    assertEquals(0, out.resultCode);
    assertArrayEquals(new byte[] {1, 'a', 'b'}, out.data);
    // The first 64 samples are all signal, with no run of 8 silent ones, so findEnd gives -1.
    assertEquals(-1, SignalDecoder.findEnd(samples, 0, 64));
    // In silence, findStart gives -1, so the scan starts at off, and the eighth zero sample ends
    // it at 8.
    assertTrue(SignalDecoder.findEnd(new short[2205], 0, 2205) > 0);
    assertNull(SignalDecoder.decode(new short[2205], 2205));

    // one bit of the second byte flipped
    for (int i = 64; i < 72; i++)
      samples[i] = (short) -samples[i];
    // Samples 64 to 71 are bit 0 of 'a', which is set; negated it reads as 0, so the bytes no
    // longer XOR to 0.
    out = SignalDecoder.decode(samples, samples.length);
    assertEquals(1, out.resultCode);
    // Feeds the bad packet straight to onDecoded, which reports resultCode 1 as a CRC error.
    msr.core.onDecoded(out);
    assertEquals("onDecodeError [DECODE_CRC_ERROR]", await(heard, "onDecodeError"));
  }
}
