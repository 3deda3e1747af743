/*
 * Base class for the Robolectric tests. Before the first test, it launches a separate JVM running
 * the server source under stubs/dateinasia and waits until loopback port 443 accepts connections.
 * Subclasses set the served members with members, start the activity with launch, and run started
 * services synchronously with runService or runServices. They call idle after each step so
 * main-looper messages and background loader queries finish before assertions. The remaining
 * helpers insert provider rows and read them back as compact strings.
 */
package com.melmelix.fadia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the app as the device would: the real activity, provider and services, and the stand-in
 * site of stubs/dateinasia on 127.0.0.1:443.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class FadiaTestCase {
    /**
     * Working directory passed to the server process. The members.txt written here is what the
     * site reports.
     */
    private static final File SITE = new File("target/dateinasia");
    /**
     * Static, so later tests reuse the running server instead of starting another one.
     */
    private static Process site;
    /** The support library's loaders run their queries here. */
    private static ThreadPoolExecutor loaders;

    protected final Application app = RuntimeEnvironment.getApplication();
    protected final ContentResolver cr = app.getContentResolver();
    protected ActivityController<FadiaFragmentActivity> controller;
    protected FadiaFragmentActivity activity;

    /** Starts the site once, before any test can open the first HTTPS connection. */
    @Before
    public void startSite() throws Exception {
        if (site == null) {
            SITE.mkdirs();
            String java = new File(System.getProperty("java.home"), "bin/java").getPath();
            // Runs the server's single source file with the same JDK. inheritIO sends its output
            // to the test console, and the shutdown hook stops it when the JVM exits.
            site = new ProcessBuilder(java, "stubs/dateinasia/DateInAsiaServer.java", SITE.getPath()).inheritIO().start();
            Runtime.getRuntime().addShutdownHook(new Thread(site::destroy));
            // Up to 601 connection attempts, 100 ms apart, which is about a minute. The last
            // failure is rethrown, so a server that never listens fails the test.
            for (int i = 0; ; i++) {
                try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 443)) {
                    break;
                } catch (IOException e) {
                    if (i == 600) throw e;
                    Thread.sleep(100);
                }
            }
        }
    }

    /** Sets the site's members, "name,online,member id,picture id" a line. */
    protected static void members(String... lines) throws Exception {
        // Overwrites the whole file, so calling members() with no lines leaves the site with no
        // members.
        Files.write(new File(SITE, "members.txt").toPath(), Arrays.asList(lines));
    }

    protected FadiaFragmentActivity launch() throws Exception {
        // setup() takes the activity through creation until it is resumed and visible.
        controller = Robolectric.buildActivity(FadiaFragmentActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Lets the main looper and the loaders' background queries run until all is quiet. */
    protected static void idle() throws Exception {
        if (loaders == null) {
            // The executor is read once by reflection from the support library's ModernAsyncTask,
            // so idle can see pending loader work.
            Field field = Class.forName("android.support.v4.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR");
            field.setAccessible(true);
            loaders = (ThreadPoolExecutor) field.get(null);
        }
        // Needs three consecutive 10 ms checks in which the looper is idle and the pool is empty
        // and inactive. Any busy check runs the looper's queued work and resets the count, because
        // loader results post back to the main thread.
        for (int quiet = 0; quiet < 3; ) {
            Thread.sleep(10);
            if (shadowOf(Looper.getMainLooper()).isIdle() && loaders.getActiveCount() == 0 && loaders.getQueue().isEmpty()) {
                quiet++;
            } else {
                shadowOf(Looper.getMainLooper()).idle();
                quiet = 0;
            }
        }
    }

    /** Runs the next started service as the device would; returns its intent, or null. */
    protected Intent runService() throws Exception {
        // Starting a service under Robolectric only records the intent. Nothing runs until this
        // method takes it from the queue.
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent != null) {
            Class<? extends IntentService> service = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            // create() followed by handleIntent() runs onHandleIntent on the test thread.
            Robolectric.buildIntentService(service, intent).create().handleIntent();
            idle();
        }
        return intent;
    }

    /** Runs every started service, and those they start, one at a time; returns their intents. */
    protected List<Intent> runServices() throws Exception {
        List<Intent> intents = new ArrayList<>();
        // Services started by the one just run are picked up on the next pass. The loop ends only
        // when no start is left.
        for (Intent intent; (intent = runService()) != null; ) {
            intents.add(intent);
        }
        return intents;
    }

    protected static String names(List<Intent> intents) {
        StringBuilder names = new StringBuilder();
        for (Intent intent : intents) {
            // The short class name is package-relative and starts with '.', which substring(1)
            // drops. For example, .FadiaIntentService becomes FadiaIntentService.
            names.append(intent.getComponent().getShortClassName().substring(1)).append(' ');
        }
        return names.toString().trim();
    }

    protected static ContentValues values(Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            // Arguments come as column, value pairs, and every value is stored as its string form.
            // For example, values("STATUS", 1) puts "1". An odd count throws
            // ArrayIndexOutOfBoundsException.
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        return values;
    }

    protected Uri insert(Uri table, Object... columnsAndValues) {
        return cr.insert(table, values(columnsAndValues));
    }

    /** The rows' columns as "a|b;a|b", in the given order. */
    protected String rows(Uri table, String selection, String order, String... columns) {
        StringBuilder rows = new StringBuilder();
        try (Cursor cursor = cr.query(table, columns, selection, null, order)) {
            while (cursor.moveToNext()) {
                for (int i = 0; i < columns.length; i++) {
                    // The first column of every row after the first is preceded by ';', and later
                    // columns by '|'. For example, two rows of two columns give a|b;c|d.
                    rows.append(i == 0 ? (rows.length() > 0 ? ";" : "") : "|").append(cursor.getString(i));
                }
            }
        }
        return rows.toString();
    }
}
