package com.newland.mobjack_me30e;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.lakala.cswiper6.CSwiperController;
import com.newland.mobjack_me30e.inner.MsrReader;
import com.newland.mobjack_me30e.inner.ReaderStandIn;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example: a host that plugs the reader stand-in in, reads its KSN, takes a swipe, a PIN and a
 * screen reset, and unplugs it. Run it with mvn -B test -Dtest=SwipeExample.
 */
@RunWith(RobolectricTestRunner.class)
public class SwipeExample {

  /** A listener that prints each callback with its arguments and keeps it in heard. */
  public static CSwiperController.CSwiperStateChangedListener listener(List<String> heard) {
    return (CSwiperController.CSwiperStateChangedListener) Proxy.newProxyInstance(
        SwipeExample.class.getClassLoader(),
        new Class<?>[] {CSwiperController.CSwiperStateChangedListener.class},
        (proxy, method, args) -> {
          String call = method.getName() + (args == null ? "" : " " + Arrays.toString(args));
          System.out.println(call);
          heard.add(call);
          return null;
        });
  }

  /** Runs the main looper until the callback is heard, and returns it; fails after 15 s. */
  public static String await(List<String> heard, String callback) throws InterruptedException {
    for (int i = 0; i < 1500; i++) {
      shadowOf(getMainLooper()).idle();
      for (String call : heard) {
        if (call.startsWith(callback)) {
          heard.remove(call);
          return call;
        }
      }
      Thread.sleep(10);
    }
    fail("no " + callback + " in " + heard);
    return null;
  }

  @Test
  public void run() throws InterruptedException {
    Context context = RuntimeEnvironment.getApplication();
    ReaderStandIn reader = new ReaderStandIn("FFFF9876543210E00001", 41);
    reader.plug(context);
    List<String> heard = new CopyOnWriteArrayList<>();
    MsrReader msr = new MsrReader(context, listener(heard));
    await(heard, "onDevicePlugged");
    System.out.println("KSN: " + msr.getCSwiperKsn());

    msr.startCSwiper();
    await(heard, "onWaitingForCardSwipe");
    reader.swipe("6222021234567890123=49121200000000000");
    await(heard, "onDecodeCompleted");

    msr.startInputPIN();
    await(heard, "onWaitingForPinInput");
    reader.enterPin("0412AC89ABCDEF67");
    await(heard, "onPinInputCompleted");

    msr.resetScreen();
    await(heard, "onScreenReset");

    reader.unplug(context);
    await(heard, "onDeviceUnplugged");
    msr.deleteCSwiper();
  }
}
