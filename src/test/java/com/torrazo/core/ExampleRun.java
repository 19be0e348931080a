/*
 * Starts the example program inside Robolectric and provides the steps and checks its tests share.
 * start launches an AppServerStandIn and SplashScreenActivity and waits for the first EmptyWindow.
 * openControlsForm has the server answer a button click with another form. settle pumps the main
 * looper until a text description of the window and of the server's received commands stops
 * changing. screenshot draws the window into a bitmap that drawn then reads, so it has to be
 * called first; stop ends the server.
 */
package com.torrazo.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import server.AppServerStandIn;

/**
 * The host's part of a start, as Android and a user would do it: the stand-in application server
 * on a free port of 127.0.0.1, the example's execution properties in <external>/MagicSetup, and
 * SplashScreenActivity launched through the manifest. Waits for the first window to open.
 */
public class ExampleRun {
    /**
     * Relative to the working directory, so the tests must run from the folder that holds stubs.
     */
    static final File EXAMPLE = new File("stubs/server/example");
    AppServerStandIn server;
    public Activity window;
    /**
     * Can be changed before start, which writes it into the copied execution properties in place
     * of Main.
     */
    String program = "Main"; // the program the execution properties name (prgname)
    /**
     * Set only by screenshot, and read by drawn and the tests; null until a screenshot is taken.
     */
    android.graphics.Bitmap shot;

    /** A file of the example: a server's answer that a test has the stand-in give. */
    public static String read(String file) throws java.io.IOException {
        return new String(Files.readAllBytes(new File(EXAMPLE, file).toPath()), StandardCharsets.UTF_8);
    }

    void start() throws Exception {
        // Port 0 lets the server take any free port, which getPort then reports.
        server = new AppServerStandIn(EXAMPLE, 0);
        server.start();
        // Copies the example's properties with the server address's port replaced by the one in
        // use and the program value replaced by program; a text that is not found is left as it
        // is.
        String props = new String(Files.readAllBytes(new File(EXAMPLE, "execution.properties").toPath()),
                StandardCharsets.UTF_8).replace("127.0.0.1:8765", "127.0.0.1:" + server.getPort())
                .replace("val=\"Main\"", "val=\"" + program + "\"");
        File dir = Environment.getExternalStoragePublicDirectory("MagicSetup");
        dir.mkdirs();
        Files.write(new File(dir, "execution.properties").toPath(), props.getBytes(StandardCharsets.UTF_8));
        // Storage permissions are granted before the launch so the splash screen does not stop to
        // ask for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // Null if no window opened within 20 s; settle then describes no window.
        window = waitFor(EmptyWindow.class, 20000);
        settle();
    }

    /**
     * The stand-in answers the main form's button with the example's form of choice controls and pictures
     * (controls.xml); a click on the button opens it, and it becomes the window.
     */
    void openControlsForm() throws Exception {
        // Set before the click, because the click's request is what the server answers with
        // controls.xml.
        server.answerNextWith("execoper", read("controls.xml"));
        ((EmptyWindow) window).getForm().getChildAt(4).performClick();
        window = waitFor(EmptyWindow.class, 20000);
        settle();
    }

    /** Runs the main looper until what the window shows stays the same for a second (at most 10 s). */
    void settle() throws InterruptedException {
        String last = null;
        // stable marks the last time the description changed; the loop ends once a second has
        // passed since then, or 10 s since the start. Because last is null on the first pass, that
        // pass always counts as a change, so a settle takes at least a second.
        long stable = System.currentTimeMillis(), end = stable + 10000;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - stable < 1000) {
            shadowOf(Looper.getMainLooper()).idle();
            String now = describe();
            if (!now.equals(last))
                stable = System.currentTimeMillis();
            last = now;
            Thread.sleep(20);
        }
    }

    /** Runs the main looper until an activity of the class is started (and created), or the time is up. */
    Activity waitFor(Class<? extends Activity> type, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity takes the intent off the queue, so an intent for another
            // class is dropped.
            android.content.Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(type.getName()))
                return Robolectric.buildActivity(type, next).setup().get();
            Thread.sleep(20);
        }
        return null;
    }

    /**
     * Used by settle to detect change, so it lists what a change would show: the title, the views'
     * texts and states, a built form not yet in the window, and every command the server got.
     */
    String describe() {
        StringBuilder sb = new StringBuilder("window: ").append(window == null ? "none" : window.getTitle()).append('\n');
        if (window != null) {
            describe(window.getWindow().getDecorView(), sb, "  ");
            View form = ((EmptyWindow) window).getForm();
            if (form != null && !form.isAttachedToWindow()) {
                sb.append("form (built, not placed in the window):\n");
                describe(form, sb, "  ");
            }
        }
        sb.append("server received:\n");
        if (server != null)
            for (String command : server.getCommands())
                sb.append("  ").append(command).append('\n');
        return sb.toString();
    }

    private static void describe(View view, StringBuilder sb, String indent) {
        // Spinner and TextView are tested before ViewGroup because a Spinner is itself a ViewGroup
        // and would otherwise be walked as children; buttons and check boxes are TextViews.
        if (view instanceof Spinner) {
            sb.append(indent).append(view.getClass().getSimpleName()).append(" \"").append(((Spinner) view).getSelectedItem())
                    .append("\" of ").append(((Spinner) view).getCount()).append('\n');
        } else if (view instanceof TextView) {
            sb.append(indent).append(view.getClass().getSimpleName()).append(" \"").append(((TextView) view).getText()).append('"');
            if (view instanceof CheckBox)
                sb.append(((CheckBox) view).isChecked() ? " checked" : " unchecked");
            sb.append('\n');
        } else if (view instanceof ViewGroup) {
            // Children keep the parent's indent, so the result is a flat list.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                describe(((ViewGroup) view).getChildAt(i), sb, indent);
        } else if (view.getClass().getName().startsWith("com.torrazo"))
            sb.append(indent).append(view.getClass().getSimpleName()).append('\n');
    }

    /** Draws the window's views into a PNG file (Robolectric's native graphics draw them; its legacy graphics draw nothing). */
    public String screenshot(File file) throws Exception {
        View root = window.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so a message is returned instead and shot
        // keeps its earlier value.
        if (root.getWidth() == 0 || root.getHeight() == 0)
            return "no screenshot: the window has no size";
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        shot = bitmap;
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return "screenshot: " + file + " (" + file.length() + " bytes, " + root.getWidth() + "x" + root.getHeight() + ")";
    }

    /** How many pixels of the view's place in the last screenshot differ from the window's background. */
    public int drawn(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        int background = shot.getPixel(shot.getWidth() - 1, shot.getHeight() - 1), count = 0;
        // The area is clipped to the bitmap: a view at x = -5 that is 20 wide is read from x = 0
        // to 14.
        for (int x = Math.max(at[0], 0); x < Math.min(at[0] + view.getWidth(), shot.getWidth()); x++)
            for (int y = Math.max(at[1], 0); y < Math.min(at[1] + view.getHeight(), shot.getHeight()); y++)
                if (shot.getPixel(x, y) != background)
                    count++;
        return count;
    }

    /** The texts of the table's rows' first cells, top down. */
    public static String rows(com.torrazo.controls.TableControl table) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < table.getListView().getChildCount(); i++)
            names.append(((TextView) ((ViewGroup) table.getListView().getChildAt(i)).getChildAt(0)).getText()).append(' ');
        return names.toString().trim();
    }

    void stop() {
        if (server != null)
            server.stop();
    }
}
