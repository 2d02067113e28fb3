package com.draberel.ads;

import static org.junit.Assert.*;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How often the full-screen ad is shown. */
@RunWith(RobolectricTestRunner.class)
public class AdBannerHelperTest {

    // Counter: true on the 5th call, then on every 5th.
    @Test
    public void fullScreenEveryFifth() {
        Context c = RuntimeEnvironment.getApplication();
        // Clearing "AdsSettings" restarts the count, so the calls are numbered from 1.
        c.getSharedPreferences("AdsSettings", 0).edit().clear().commit();
        StringBuilder shown = new StringBuilder();
        for (int i = 1; i <= 15; i++) {
            if (AdBannerHelper.isTimeToShowFullScreenBanner(c)) shown.append(i).append(' ');
        }
        assertEquals("5 10 15 ", shown.toString());
    }
}
