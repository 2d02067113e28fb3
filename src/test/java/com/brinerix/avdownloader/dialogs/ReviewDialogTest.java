package com.brinerix.avdownloader.dialogs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import com.brinerix.avdownloader.common.Settings;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The store review prompt after every 5th download, until the user agrees. */
@RunWith(RobolectricTestRunner.class)
public class ReviewDialogTest {

    /** Shows the prompt n times and returns the calls (1-based) on which a new dialog appeared. */
    private static String calls(Context c, int n) {
        StringBuilder shown = new StringBuilder();
        for (int i = 1; i <= n; i++) {
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            ReviewDialog.show(c);
            if (ShadowAlertDialog.getLatestAlertDialog() != before) shown.append(i).append(' ');
        }
        return shown.toString();
    }

    // Counter: the prompt on the 5th and 10th call; never again after "yes".
    @Test
    public void promptEveryFifthUntilYes() {
        Context c = RuntimeEnvironment.getApplication();
        Settings.getInstance().init(c);
        assertEquals("5 10 ", calls(c, 10));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", calls(c, 10));
    }
}
