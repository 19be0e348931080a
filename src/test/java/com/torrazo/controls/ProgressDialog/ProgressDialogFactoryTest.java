/*
 * Tests the delayed show of the dialogs that ProgressDialogFactory creates. The delay runs on the
 * main looper, so idling that looper for set durations moves time either short of the delay or
 * past it. cancelDelayedShow stops a pending show.
 */
package com.torrazo.controls.ProgressDialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProgressDialogFactoryTest {

    /**
     * Built again for each test, since JUnit makes a new instance per test method; setup takes the
     * activity through its start so dialogs can attach to it.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void waitDialogAppearsOnlyOnceItsDelayHasPassed() {
        Dialog dialog = ProgressDialogFactory.createProgressDialog(activity, 500, "", "");
        assertTrue(dialog instanceof TransparentProgressDialog);

        // 400 ms is short of the 500 ms delay, and 400 + 200 = 600 ms passes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse(dialog.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(dialog.isShowing());
    }

    @Test
    public void cancelledWaitNeverShowsEitherDialog() {
        Dialog plain = ProgressDialogFactory.createProgressDialog(activity, 500, "", "");
        // With a title and a message the factory returns the spinner dialog; with blank ones, as
        // above, it returns the transparent dialog.
        Dialog titled = ProgressDialogFactory.createProgressDialog(activity, 500, "Wait", "Loading");
        assertTrue(titled instanceof SpinnerProgressDialog);

        ((Cancelable) plain).cancelDelayedShow();
        ((Cancelable) titled).cancelDelayedShow();
        // One second is past both 500 ms delays, so a show that was still pending would have
        // happened by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(plain.isShowing());
        assertFalse(titled.isShowing());
    }
}
