/*
 * Runs MainActivity and UpdaterService under Robolectric, using sample files copied from stubs
 * into target before each test, and reads skins.db directly to check the result. Tests edit the
 * target copies to change what later runs see. Each service run is checked to end by stopping
 * itself, clearing its notifications and relaunching MainActivity.
 */
package dev.fenbebex.csgoskins;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;
import dev.fenbebex.csgoskins.classes.UpdaterService;
import java.nio.file.*;
import java.util.concurrent.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @Before
    public void serveSamples() throws Exception {
        for (String file : new String[]{"skins.tsv", "removed.txt"}) {
            Files.copy(Path.of("stubs", file), Path.of("target", file), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @Test
    public void firstStartLoadsSkins() throws Exception {
        // With a one-field line the first run must leave "initial" unset; restoring the samples
        // lets the second run load all three skins and set it to "1".
        Files.writeString(Path.of("target/skins.tsv"), "AK-47\n");
        startMain();
        assertNull(app.getSharedPreferences("SharedPreferences", 0).getString("initial", null));
        serveSamples();
        startMain();
        assertEquals("1AK-47 | Redline; 2AWP | \"Asiimov\"; 3P250 | Sand Dune", names());
        assertEquals("1", app.getSharedPreferences("SharedPreferences", 0).getString("initial", null));
    }

    @Test
    public void updateAddsNewSkinsOnly() throws Exception {
        startMain();
        // The second start takes the update-check path, and with unchanged data no service is
        // started.
        startMain();
        assertNull(shadowOf(app).getNextStartedService());
        Files.writeString(Path.of("target/skins.tsv"), "G3SG1\tr\ti\t1\td\tl\nUMP-45\tr\ti\t2\td\tl\n", StandardOpenOption.APPEND);
        // P250 | Sand Dune is now listed as removed, so its row 3 must go while the two new skins
        // get ids 4 and 5.
        Files.writeString(Path.of("target/removed.txt"), "P250 | Sand Dune\n", StandardOpenOption.APPEND);
        startMain();
        assertEquals("1AK-47 | Redline; 2AWP | \"Asiimov\"; 4G3SG1; 5UMP-45", names());
    }

    @Test
    public void stopBroadcastClosesUpdater() throws Exception {
        Semaphore hold = new Semaphore(0);
        // Blocks the serial executor so any AsyncTask the service queues waits, keeping the
        // service running while the stop broadcast arrives.
        AsyncTask.SERIAL_EXECUTOR.execute(hold::acquireUninterruptibly);
        UpdaterService service = Robolectric.buildService(UpdaterService.class).create().startCommand(0, 1).get();
        assertEquals(1, shadowOf(notifications).size());
        app.sendBroadcast(new Intent("NotifyServiceAction").putExtra("RQS", 1));
        assertStopped(service);
        // Releasing and draining frees the serial executor, which all AsyncTasks share, for later
        // work.
        hold.release();
        finishTasks();
    }

    /** Launches MainActivity and runs the UpdaterService it starts to its end. */
    private void startMain() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        finishTasks();
        // getNextStartedService removes the intent it returns, so each call sees only services
        // started since the previous call.
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            assertEquals(UpdaterService.class.getName(), started.getComponent().getClassName());
            UpdaterService service = Robolectric.buildService(UpdaterService.class, started).create().startCommand(0, 1).get();
            finishTasks();
            assertStopped(service);
        }
    }

    /** Waits for the queued AsyncTasks and runs what they post to the main thread. */
    private static void finishTasks() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks in order, so the latch opens only after every task queued
        // before it.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // Idling the main looper meanwhile runs onPostExecute and other posted work; the wait is
        // capped at 400 rounds of 50 ms, 20 seconds.
        for (int i = 0; i < 400 && !done.await(50, TimeUnit.MILLISECONDS); i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertStopped(UpdaterService service) {
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private String names() {
        // Opens the database file directly with flags 0 (read-write); each value is _id followed
        // by name, joined by "; ", for example "1AK-47 | Redline".
        return DatabaseUtils.stringForQuery(SQLiteDatabase.openDatabase(app.getDatabasePath("skins.db").getPath(), null, 0),
                "SELECT group_concat(_id || name, '; ') FROM market", null);
    }
}
