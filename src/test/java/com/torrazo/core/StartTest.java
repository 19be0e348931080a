package com.torrazo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The program started as Android starts it (SplashScreenActivity through the manifest) against the
 * stand-in application server; the README's start command runs this test and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final ExampleRun run = new ExampleRun();

    @After
    public void stop() {
        run.stop();
    }

    @Test
    public void startOpensFirstForm() throws Exception {
        run.start();
        System.out.println(run.describe());
        assertNotNull("no window opened", run.window);
        assertEquals("Example", String.valueOf(run.window.getTitle()));
    }
}
