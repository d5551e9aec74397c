package com.alririx.ZunYue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import standin.AppHost;
import standin.DashCamStandIn;

/** Shared by the tests: a fresh dash-cam stand-in behind the proxy properties, and waiting for replies. */
public final class TestSupport {

    /**
     * Its model "D1" makes getWifiSsid() return 2.
     */
    public static final String TWO_LENS_SSID = "DVR-D1-8A2C";

    private TestSupport() {
    }

    /**
     * Starts a new dash-cam stand-in and points the app's traffic at it; the phone joins its Wi-Fi.
     * Stand-ins are never stopped here; each test starts its own.
     */
    public static DashCamStandIn dashCam(boolean sdCard, boolean rtspLink) throws Exception {
        DashCamStandIn dashCam = new DashCamStandIn(sdCard, rtspLink);
        dashCam.start();
        dashCam.useAsProxy();
        AppHost.joinWifi(TWO_LENS_SSID);
        return dashCam;
    }

    /** Runs the main looper until the condition holds; network replies arrive on other threads. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Each call has its own 15 s budget, counted from the call.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Main-looper tasks run before every check. The sleep gives the network threads time
            // to deliver.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 15 s");
            }
            Thread.sleep(20);
        }
    }
}
