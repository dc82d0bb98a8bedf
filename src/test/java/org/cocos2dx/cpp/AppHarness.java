package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import lcmserver.LcmServer;

/**
 * The device and the game around the app, for tests and the start: the stand-in server with
 * lcm.domain pointed at it, the device's part (signature, Google account, permissions), the
 * launch of AppActivity, and the callback lines "<name> <json>" that the native stand-in prints.
 * Every test class that uses it runs with the one Robolectric configuration of
 * robolectric.properties (the native library loads into one sandbox only).
 */
public final class AppHarness {

    public static final String ACCOUNT = "player@example.com";

    private static LcmServer server;
    private static final List<String> lines = new ArrayList<>();
    private static int seen;

    private AppHarness() {
    }

    /** The stand-in server, started once per sandbox, with lcm.domain pointing at it. */
    public static synchronized LcmServer server() throws Exception {
        if (server == null) {
            server = new LcmServer();
            System.setProperty("lcm.domain", server.url());
            System.setOut(new PrintStream(new LineTee(System.out), true, StandardCharsets.UTF_8));
        }
        return server;
    }

    /**
     * Does the device's part and launches AppActivity (created, started and resumed). Answers
     * still on their way from an earlier test arrive first, so they are not read as this one's.
     */
    public static ActivityController<AppActivity> launch() throws Exception {
        server();
        idle(500);
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[] {new Signature("30820122300d06092a864886f70d0101")};
        shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        synchronized (lines) {
            seen = lines.size();
        }
        return Robolectric.buildActivity(AppActivity.class).setup();
    }

    /** Waits up to 20 s, running the main looper, for the next unread line of callback name; returns its JSON. */
    public static String await(String name) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle();
            synchronized (lines) {
                while (seen < lines.size()) {
                    String line = lines.get(seen++);
                    if (line.startsWith(name + " ")) {
                        return line.substring(name.length() + 1);
                    }
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + name + " line within 20 s");
    }

    /** Waits up to about 10 s, running the main looper, for ref to be set; returns its value. */
    public static <T> T until(AtomicReference<T> ref) throws InterruptedException {
        for (int i = 0; i < 500 && ref.get() == null; i++) {
            idle(20);
        }
        return ref.get();
    }

    /** Runs the main looper for about ms milliseconds of real time, so answers from other threads arrive. */
    public static void idle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Passes output on and keeps each line, so callbacks printed by the native stand-in can be read. */
    private static final class LineTee extends OutputStream {
        private final PrintStream out;
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();

        LineTee(PrintStream out) {
            this.out = out;
        }

        @Override
        public synchronized void write(int b) {
            out.write(b);
            if (b == '\n') {
                synchronized (lines) {
                    lines.add(line.toString(StandardCharsets.UTF_8).trim());
                }
                line.reset();
            } else {
                line.write(b);
            }
        }

        @Override
        public void flush() {
            out.flush();
        }
    }
}
