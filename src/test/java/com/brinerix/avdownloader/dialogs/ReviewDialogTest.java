/*
 * Checks that ReviewDialog.show opens no new alert dialog after the prompt's positive button is
 * pressed. It uses Robolectric's record of the latest dialog shown.
 */
package com.brinerix.avdownloader.dialogs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import com.brinerix.avdownloader.common.Settings;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The store review prompt stops once the user agrees. */
@RunWith(RobolectricTestRunner.class)
public class ReviewDialogTest {

    // After "yes" no further download prompts again.
    @Test
    public void noPromptAfterYes() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        Settings.getInstance().init(a);
        // The download count is set before the first show call, and the test then takes whatever
        // dialog that call left as the latest.
        Settings.getInstance().setDownloadMediaCount(4);
        ReviewDialog.show(a);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main looper's queued work, so the click has fully taken effect before the
        // repeated show calls.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 10; i++) {
            ReviewDialog.show(a);
        }
        // assertSame rather than a count: any dialog opened by the ten calls would have replaced
        // the latest one.
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
    }
}
