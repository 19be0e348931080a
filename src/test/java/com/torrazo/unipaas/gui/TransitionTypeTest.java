/*
 * Loads the enter animation that TransitionType gives for LEFT, a TranslateAnimation, and samples
 * its horizontal offset at the first and last moments of its run under Robolectric. The offset is
 * read from the transformation's matrix, so the check covers what the view would be drawn with,
 * not the animation's fields.
 */
package com.torrazo.unipaas.gui;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TransitionTypeTest {

    @Test
    public void slideInFromTheLeftStartsOffScreenAndEndsInPlace() {
        Context context = RuntimeEnvironment.getApplication();
        // The cast holds only while the resource for LEFT with true is a single translate
        // animation, not a set; a set would make this line throw ClassCastException.
        TranslateAnimation enter = (TranslateAnimation) AnimationUtils.loadAnimation(context,
                TransitionType.getAnimationResource(TransitionType.LEFT, true));
        // Width, height and the parent's width and height are all 100, so an offset of one full
        // width reads as 100 pixels and the expected values below are -100 and 0.
        enter.initialize(100, 100, 100, 100);
        Transformation at = new Transformation();
        float[] m = new float[9];
        // With a start time of 0, the times passed to getTransformation are elapsed milliseconds:
        // 0 is the first frame and getDuration() the last.
        enter.setStartTime(0);
        enter.getTransformation(0, at);
        // getValues fills the 3x3 matrix in row order, so index 2 is the x translation
        // (Matrix.MTRANS_X).
        at.getMatrix().getValues(m);
        assertEquals(-100f, m[2], 0.01f);
        enter.getTransformation(enter.getDuration(), at);
        at.getMatrix().getValues(m);
        assertEquals(0f, m[2], 0.01f);
    }
}
