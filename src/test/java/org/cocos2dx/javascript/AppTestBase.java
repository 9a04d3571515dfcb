package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import device.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the app as the program does and collects the JS code it hands to the engine. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * The engine's JS is printed to System.out as "js: ..." lines, so output is captured here for
     * js().
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream original;
    protected ActivityController<AppActivity> controller;
    protected AppActivity app;

    @Before
    public void startApp() {
        original = System.out;
        System.setOut(new PrintStream(out, true));
        // Runs before the activity is built.
        Device.setUp();
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        app = controller.get();
    }

    @After
    public void restoreOut() {
        System.setOut(original);
    }

    /** Runs the main looper, with real time passing for the worker threads, until done (10 s at most). */
    protected void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The JS code handed to evalString so far, once the main looper has run. */
    protected List<String> js() {
        // Runs the main looper first so posted evalString calls have printed.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> lines = new ArrayList<>();
        for (String line : out.toString().split("\n")) {
            if (line.startsWith("js: ")) {
                lines.add(line.substring(4));
            }
        }
        return lines;
    }
}
