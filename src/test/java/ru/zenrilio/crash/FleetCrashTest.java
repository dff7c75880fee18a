/*
 * Drives FleetCrash from a recorded failure through to delivery over HTTP. Recording writes a
 * pending link file named p-<number>-<hex>.url into files/fleet-crash and notes the hex id in
 * seen.txt. flush and flushAsync send those links as requests to a local CrashIntake on a free
 * port, then delete, keep or expire each file according to the outcome. FleetCrash keeps static
 * state for the whole process, so setUp resets it by reflection and waits out any running flush
 * thread before each test. The pure helpers enc, buildUrl and scrub are checked directly with
 * worked inputs.
 */
package ru.zenrilio.crash;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.beltefen.courtboard.MainActivity;

import intake.CrashIntake;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FleetCrashTest {
    /**
     * Collects every error that reaches the handler installed before FleetCrash, showing that
     * FleetCrash passes each failure on to it.
     */
    private final List<Throwable> earlier = new ArrayList<>();
    private Context context;
    private File dir;
    private CrashIntake intake;

    @Before
    public void setUp() throws Exception {
        // A flush thread left over from an earlier test could otherwise still be reading the
        // directory or sending to an intake that is about to be replaced.
        awaitFlush();
        // installed and ACCEPTED live as long as the process: each test starts as a new one would.
        final Field installed = FleetCrash.class.getDeclaredField("installed");
        installed.setAccessible(true);
        installed.setBoolean(null, false);
        final Field accepted = FleetCrash.class.getDeclaredField("ACCEPTED");
        accepted.setAccessible(true);
        ((AtomicInteger) accepted.get(null)).set(0);
        // Set before the activity starts, so FleetCrash finds this handler when it installs its
        // own and chains to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> earlier.add(error));

        context = RuntimeEnvironment.getApplication();
        dir = new File(context.getFilesDir(), "fleet-crash");
        // Port 0 gives each test its own free port; tearDown stops the server so ports are
        // released.
        intake = new CrashIntake(0);
    }

    @After
    public void tearDown() {
        intake.stop();
    }

    @Test
    public void uncaughtExceptionInStartedAppBecomesPendingLink() throws Exception {
        // Creating the activity installs the handler and starts a flush thread, which is awaited
        // so it can't race with the assertions below.
        Robolectric.buildActivity(MainActivity.class).setup();
        awaitFlush();
        final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The quoted name and the email address are there to show that scrubbing happens before
        // the link is written.
        final Exception error = new IllegalStateException("no court \"Centre\" for ann@mail.example");

        handler.uncaughtException(Thread.currentThread(), error);

        assertEquals(List.of(error), earlier);
        final String[] files = pending();
        assertEquals(1, files.length);
        // The hex group is the failure's id, which must also begin the line written to seen.txt.
        final Matcher name = Pattern.compile("p-\\d+-([0-9a-f]+)\\.url").matcher(files[0]);
        assertTrue(name.matches());
        final String link = read(new File(dir, name.group()));
        // The version's "+" appears as %2B, the quoted text becomes "…", the email becomes
        // <email>, and the trace starts with "at ".
        assertTrue(link, link.startsWith(FleetCrash.ENDPOINT
                + "?app=courtboard&v=1.0%2B1&plat=android&k=crash&m="
                + FleetCrash.enc("java.lang.IllegalStateException: no court \"…\" for <email>")
                + "&st=at%20"));
        assertTrue(read(new File(dir, "seen.txt")).startsWith(name.group(1) + " "));

        // The same failure again is skipped; the earlier handler still runs.
        handler.uncaughtException(Thread.currentThread(), error);
        // A second identical failure produces no new file, yet the earlier handler still runs, so
        // earlier holds two errors.
        assertEquals(1, pending().length);
        assertEquals(2, earlier.size());
    }

    @Test
    public void recordSkipsDebuggableBuildsAndStopsAtMaxPerRun() {
        // Debuggable builds record nothing. Clearing the flag afterwards lets the same context
        // record again.
        context.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        FleetCrash.record(context, "courtboard", new RuntimeException("a"), true);
        assertEquals(0, pending().length);

        context.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        // The 26 messages are all distinct, so only the per-run cap, not duplicate skipping,
        // limits the count.
        for (char c = 'a'; c <= 'z'; c++) {
            FleetCrash.record(context, "courtboard", new RuntimeException("" + c), true);
        }
        assertEquals(FleetCrash.MAX_PER_RUN, pending().length);
    }

    @Test
    public void flushAsyncSendsPendingLinksOldestFirst() throws Exception {
        // p-200 is written before p-100, yet "first" is delivered first, so send order follows the
        // file names, not the order of writing.
        write("p-200-b.url", link(intake, "second"));
        write("p-100-a.url", link(intake, "first"));
        // Left empty by a write that failed in record: skipped, and the pass goes on.
        write("p-050-e.url", "");

        FleetCrash.flushAsync(context);
        awaitFlush();

        assertEquals(List.of("first", "second"), messages(intake));
        assertEquals(List.of("p-050-e.url"), List.of(pending()));
    }

    @Test
    public void flushDeletesTakenAndRejectedKeepsOthersAndDropsExpired() throws Exception {
        // The link lacks the required parameters, so the intake rejects it with 400 and the file
        // is deleted.
        write("p-1-a.url", intake.endpoint() + "?app=courtboard");
        // A different path gets a 404; that file is kept for a later pass.
        write("p-2-b.url", link(intake, "moved").replace("/__apperr", "/moved"));
        // Dated a minute past the time-to-live, this file is dropped without being sent.
        write("p-3-c.url", link(intake, "expired")).setLastModified(
                System.currentTimeMillis() - FleetCrash.PENDING_TTL_MS - 60_000);
        // Only names starting with "p-" are treated as pending, so this file and seen.txt stay
        // untouched.
        write("q-4-d.url", link(intake, "not a report"));
        write("seen.txt", "");

        FleetCrash.flush(dir);

        assertEquals(List.of(), intake.reports());
        final String[] left = dir.list();
        Arrays.sort(left);
        // dir.list gives no order, so the names are sorted before comparing.
        assertEquals(List.of("p-2-b.url", "q-4-d.url", "seen.txt"), List.of(left));
    }

    @Test
    public void flushSendsAtMostMaxPerRunAndStopsWithoutConnection() throws Exception {
        // One more file than the cap: a single pass sends MAX_PER_RUN of them and leaves one
        // behind.
        for (int i = 1; i <= FleetCrash.MAX_PER_RUN + 1; i++) {
            write("p-" + i + "-a.url", link(intake, "m" + i));
        }
        FleetCrash.flush(dir);
        assertEquals(FleetCrash.MAX_PER_RUN, intake.reports().size());
        assertEquals(1, pending().length);

        // The last link now points at a closed port: the pass ends there, keeping both files.
        intake.stop();
        final CrashIntake later = new CrashIntake(0);
        try {
            write("p-7-a.url", link(later, "later"));
            FleetCrash.flush(dir);
            // The new link targets a live server but receives nothing, showing the pass ended at
            // the failed connection instead of skipping past it.
            assertEquals(List.of(), later.reports());
            assertEquals(2, pending().length);
        } finally {
            later.stop();
        }
    }

    @Test
    public void buildUrlEncodesFoldsAndCaps() {
        // "*" and "~" stay as they are, a space becomes %20, and é becomes its two UTF-8 bytes.
        assertEquals("a%20b*c~%C3%A9", FleetCrash.enc("a b*c~é"));
        // A kind other than crash is sent as error, and the message is trimmed with runs of
        // whitespace folded into single spaces.
        assertEquals("http://h/e?app=a&v=1&plat=android&k=error&m=line%20one%20two&st=s",
                FleetCrash.buildUrl("http://h/e", "a", "1", "other", " line one\n\ttwo ", "s"));
        // The message is capped at 180 characters and the stack trace at 1500 before encoding.
        assertTrue(FleetCrash.buildUrl("http://h/e", "a", "1", "crash", "x".repeat(500),
                "s".repeat(2000)).endsWith("&m=" + "x".repeat(180) + "&st=" + "s".repeat(1500)));

        // 1500 'é' encode to 9000 chars: halved once, to 750.
        final String halved = FleetCrash.buildUrl("http://h/e", "a", "1", "crash", "m",
                "é".repeat(2000));
        assertTrue(halved.length() <= FleetCrash.MAX_URL);
        assertTrue(halved.endsWith("&st=" + "%C3%A9".repeat(750)));
    }

    @Test
    public void scrubMasksPersonalData() {
        assertEquals("", FleetCrash.scrub(null));
        // The 13-digit number becomes <num> while the line number 123 stays; the 40-character hex
        // run becomes <token>; the user names in both path styles become <user>; and the URL's
        // query and fragment become "?…".
        assertEquals("open \"…\" at https://h.example/p?… by <email> in C:\\Users\\<user>\\x"
                        + " and /home/<user>/y at <num> in Foo.java:123 key <token>",
                FleetCrash.scrub("open \"C:\\Users\\dev\" at https://h.example/p?id=7#top"
                        + " by ann@mail.example in C:\\Users\\dev\\x and /home/dev/y"
                        + " at 1734480000000 in Foo.java:123 key " + "a1".repeat(20)));
    }

    private static String link(CrashIntake to, String message) {
        return FleetCrash.buildUrl(to.endpoint(), "courtboard", "1.0+1", "crash", message, "at x");
    }

    private File write(String name, String text) throws Exception {
        // record may not have run yet, so the directory is created on demand.
        dir.mkdirs();
        return Files.write(new File(dir, name).toPath(), text.getBytes(UTF_8)).toFile();
    }

    private String[] pending() {
        final String[] names = dir.list((d, name) -> name.startsWith("p-"));
        // dir.list returns null when the directory doesn't exist; an empty array lets callers
        // count without checking for null.
        return names == null ? new String[0] : names;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), UTF_8);
    }

    private static List<String> messages(CrashIntake intake) {
        final List<String> messages = new ArrayList<>();
        for (Map<String, String> report : intake.reports()) {
            messages.add(report.get("m"));
        }
        return messages;
    }

    /** Waits for the flush thread that install or flushAsync started, if it still runs. */
    private static void awaitFlush() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // The flush thread is found by its name; join returns at once if it has already
            // finished.
            if (thread.getName().equals("fleet-crash-flush")) {
                thread.join();
            }
        }
    }
}
