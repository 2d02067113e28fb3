package com.draberel.license_manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The licence check: demo keys are refused locally, other keys are asked over the network. */
@RunWith(RobolectricTestRunner.class)
public class LicenseManagerTest {
    /**
     * Both schemes point at the loopback socket, so any check, over http or https, lands here.
     */
    private static final String[] PROXY = {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"};
    private final Map<String, String> saved = new HashMap<>();
    private final AtomicInteger requests = new AtomicInteger();
    private final Context context = RuntimeEnvironment.getApplication();
    private ServerSocket proxy;

    /** Points the proxy at a loopback socket that counts and drops each request. */
    @Before
    public void proxyHere() throws IOException {
        // Port 0 takes any free port, with a backlog of 50, on loopback only.
        proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                while (true) {
                    // Each connection is closed without a reply, so the client sees a dropped
                    // connection and no answer.
                    proxy.accept().close();
                    requests.incrementAndGet();
                }
            } catch (IOException e) {
                // Closed by the test.
            }
        }).start();
        for (String key : PROXY) {
            // The earlier value, null if unset, is saved for restore().
            saved.put(key, System.getProperty(key));
            System.setProperty(key, key.endsWith("Host") ? "127.0.0.1" : String.valueOf(proxy.getLocalPort()));
        }
    }

    @After
    public void restore() throws IOException {
        for (String key : PROXY) {
            // setProperty cannot take null, so a property that was unset is cleared.
            if (saved.get(key) == null) {
                System.clearProperty(key);
            } else {
                System.setProperty(key, saved.get(key));
            }
        }
        // Closing the socket makes accept() throw, which ends the counting thread.
        proxy.close();
    }

    // An empty or "Demo" key is refused with no request, and a refused licence stays refused.
    @Test
    public void demoKeyRefusedWithoutRequest() throws Exception {
        for (String key : new String[] {"", "Demo"}) {
            LicenseManager manager = fresh();
            manager.setLicenseSerialKey(context, key);
            assertEquals(LicenseManager.CheckStatus.NOT_VALID, manager.getLicenseCheckingStatus());
            // Once refused, a licence stays refused even after another key is set.
            manager.setLicenseSerialKey(context, "KEY-1234");
            assertEquals(LicenseManager.CheckStatus.NOT_VALID, manager.getLicenseCheckingStatus());
        }
        // This gives any background request time to reach the socket before the count is checked.
        Thread.sleep(500);
        assertEquals(0, requests.get());
    }

    // Another key is checked over the network; with no answer it stays UNKNOWN and can be checked again.
    @Test
    public void otherKeyCheckedOverNetwork() throws Exception {
        LicenseManager manager = fresh();
        manager.setLicenseSerialKey(context, "KEY-1234");
        CountDownLatch answered = new CountDownLatch(1);
        // The callback runs even though the check gets no answer.
        manager.checkLicense(answered::countDown);
        assertTrue(answered.await(5, TimeUnit.SECONDS));
        // The second connection may come after the callback, so this waits up to 5 s for it.
        for (int i = 0; i < 100 && requests.get() < 2; i++) {
            Thread.sleep(50);
        }
        // No answer leaves the status UNKNOWN, not NOT_VALID.
        assertEquals(LicenseManager.CheckStatus.UNKNOWN, manager.getLicenseCheckingStatus());
        assertEquals(2, requests.get());
    }

    /** A new instance, since the singleton keeps its status for the life of the process. */
    private static LicenseManager fresh() throws ReflectiveOperationException {
        java.lang.reflect.Constructor<LicenseManager> constructor = LicenseManager.class.getDeclaredConstructor();
        // The constructor is private, so it is opened through reflection.
        constructor.setAccessible(true);
        return constructor.newInstance();
    }
}
