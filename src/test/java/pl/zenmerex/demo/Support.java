/*
 * Test helpers that drive the app through its views as a user would: start the launcher, click
 * buttons by their text, type into fields by index, read back all visible text, and advance or
 * wait on the main looper. They also start the stub servers under stubs/ as separate JVM
 * processes. A running stub publishes its port in a system property, and the https handler
 * installed by launch() sends every https connection to that port on the local machine, so the
 * app's own https addresses reach the stub with only scheme, host and port changed.
 */
package pl.zenmerex.demo;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Drives the app as a user would, and runs the stand-ins of stubs/ on this machine. */
final class Support {
    private Support() { }

    /** Starts the launcher, with every https address pointed at the running stand-in (none: refused). */
    static MainActivity launch() {
        try {
            // The factory can be set only once per JVM, so later calls throw an Error, caught
            // below. The first handler keeps working because it reads the port on each connection.
            // Returning null for other protocols leaves them to the default handlers.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override protected URLConnection openConnection(URL u) throws IOException {
                    String port = System.getProperty("zenmerex.https.port");
                    // Without a running stub the connection fails with an IOException, so the app
                    // sees an ordinary network failure.
                    if (port == null) throw new IOException("no stand-in runs for " + u);
                    // getFile() keeps path and query but drops the host, so one stub answers for
                    // every https host.
                    return new URL("http://127.0.0.1:" + port + u.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) { }
        return Robolectric.setupActivity(MainActivity.class);
    }

    /** Starts the screen that the activity asked for last, as Android would. */
    static <T extends Activity> ActivityController<T> open(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails when the activity started nothing since the last such call; reading the intent
        // also removes it.
        assertNotNull(intent);
        return Robolectric.buildActivity(screen, intent);
    }

    /** Hands a finished screen's result to the launcher that started it. */
    static void returnTo(MainActivity main, Activity screen) {
        // Robolectric does not pass results between activities by itself; this calls the
        // launcher's onActivityResult with the screen's result code and intent, matched by the
        // intent the screen was started with.
        shadowOf(main).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /**
     * Depth-first, parent before children, in child order; this order sets the field indices for
     * type() and picks the first WebView for web().
     */
    static <T extends View> List<T> views(View v, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(v)) found.add(type.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) found.addAll(views(((ViewGroup) v).getChildAt(i), type));
        return found;
    }

    /**
     * Throws IndexOutOfBoundsException when the activity holds no WebView.
     */
    static WebView web(Activity a) { return views(a.getWindow().getDecorView(), WebView.class).get(0); }

    static void click(Activity a, String text) {
        // contentEquals compares against the button's CharSequence text exactly; the first match
        // in view order is clicked and any later duplicate is ignored.
        for (Button b : views(a.getWindow().getDecorView(), Button.class)) if (text.contentEquals(b.getText())) { b.performClick(); return; }
        throw new AssertionError("no button " + text);
    }

    static void type(MainActivity main, int field, String text) { views(main.getWindow().getDecorView(), EditText.class).get(field).setText(text); }

    /** Every text on the screen, buttons and fields left out. */
    static String screen(Activity a) {
        StringBuilder s = new StringBuilder();
        // Buttons and EditTexts are TextViews too, so they are filtered out here; each remaining
        // text ends with a newline, which tests use to match across lines.
        for (TextView t : views(a.getWindow().getDecorView(), TextView.class)) if (!(t instanceof Button) && !(t instanceof EditText)) s.append(t.getText()).append('\n');
        return s.toString();
    }

    /**
     * Moves the paused main looper's clock forward by ms and runs every task due within that time.
     */
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Lets other threads answer, running the main looper, until the condition holds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 25 ms, about five seconds; on time-out it returns without failing,
        // so callers follow it with their own assertion.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) { Thread.sleep(25); shadowOf(Looper.getMainLooper()).idle(); }
    }

    /** A stand-in of stubs/, started as its README line says, with port 0. */
    static final class Stub implements AutoCloseable {
        private final Process process;
        /**
         * Every output line after the first, in order, including stderr, because the two streams
         * are merged.
         */
        private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();

        Stub(String name, String... args) throws IOException {
            // Runs the stub's single source file with the java launcher of the JVM running the
            // tests; port 0 lets the system choose a free port.
            List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "stubs/" + name + ".java", "0"));
            command.addAll(Arrays.asList(args));
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            BufferedReader log = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            String first = log.readLine();
            // Blocks until the stub prints its first line; a stub that exits or prints anything
            // else fails here.
            if (first == null || !first.contains("listening on port ")) throw new IOException(name + " did not start: " + first);
            // The port is the text after the last space of that first line.
            System.setProperty("zenmerex.https.port", first.substring(first.lastIndexOf(' ') + 1));
            // A daemon thread keeps the pipe drained without holding the test JVM open while a
            // stub is still running.
            Thread reader = new Thread(() -> { try { for (String line; (line = log.readLine()) != null; ) requests.add(line); } catch (IOException ignored) { } });
            reader.setDaemon(true);
            reader.start();
        }

        /** The next request line that the stand-in printed; null when none comes within 10 s. */
        String request() throws InterruptedException { return requests.poll(10, TimeUnit.SECONDS); }

        /**
         * The property is cleared first, so later connections fail at once instead of reaching a
         * stopped process.
         */
        @Override public void close() { System.clearProperty("zenmerex.https.port"); process.destroy(); }
    }
}
