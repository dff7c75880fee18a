/*
 * Records uncaught exceptions on disk as ready-made GET links and sends them in the background on
 * a later start. install wraps the default uncaught-exception handler so that it calls record.
 * record builds a scrubbed, length-capped link with buildUrl, writes it as a
 * p-<time>-<signature>.url file and notes the signature in seen.txt, so the same failure is
 * skipped for REPEAT_MS. flushAsync runs flush on one daemon thread at a time, sending the oldest
 * files first. The installed flag, the ACCEPTED counter and the FLUSHING guard are shared by every
 * caller in the process.
 */
package ru.zenrilio.crash;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * Учёт падений.
 *
 * Отчёт о необработанном исключении пишется на диск готовой ссылкой
 * ({@code p-*.url}), а отправляется GET-запросом на {@link #ENDPOINT}
 * в фоне при следующем запуске.
 */
public final class FleetCrash {

    /** Куда отправлять. */
    public static final String ENDPOINT = "https://crash-intake.example/__apperr";

    /** Предел длины сообщения в {@code ?m=}. */
    public static final int MAX_MESSAGE = 180;

    /** Максимум отчётов, записанных за процесс, и отправок за один проход. */
    public static final int MAX_PER_RUN = 5;

    /** Предел всей ссылки ({@link #ENDPOINT} + запрос). */
    public static final int MAX_URL = 6000;
    /** Предел стека в символах. */
    public static final int MAX_STACK = 1500;

    /** Сколько хранится неотправленный {@code p-*.url}. */
    public static final long PENDING_TTL_MS = 7L * 24 * 3600 * 1000;

    /** Сколько не записывать повторно одно и то же исключение ({@code seen.txt}). */
    public static final long REPEAT_MS = 6L * 3600 * 1000;

    /**
     * Subdirectory of getFilesDir that holds both the pending links and seen.txt; flush lists
     * every file here but treats only p-*.url names as reports.
     */
    private static final String DIR = "fleet-crash";

    /**
     * Holds one "signature millis" line per recent failure and is rewritten whole by markSeen.
     */
    private static final String SEEN = "seen.txt";
    private static final String TAG = "FleetCrash";

    /** Тайм-аут соединения и чтения в {@link #getStatus(String)}, мс. */
    static final int TIMEOUT_MS = 5_000;

    /**
     * Set on the first call in a process, so later install calls do not wrap the handler a second
     * time; flushAsync still runs on every call.
     */
    private static volatile boolean installed;
    /**
     * Counts reports accepted in this process; once it reaches MAX_PER_RUN, record returns before
     * touching the disk.
     */
    private static final AtomicInteger ACCEPTED = new AtomicInteger();
    /**
     * True while a flush thread runs; compareAndSet in flushAsync lets only one thread start, and
     * the thread clears the flag in finally.
     */
    private static final AtomicBoolean FLUSHING = new AtomicBoolean();

    private static final Pattern QUOTED = Pattern.compile("\"[^\"]*\"");

    /**
     * Group 1 keeps the scheme, host and path; the query or fragment and everything up to the next
     * whitespace becomes "?…".
     */
    private static final Pattern URL_QUERY =
            Pattern.compile("(https?://[^\\s?#\"]+)[?#]\\S*");
    private static final Pattern EMAIL =
            Pattern.compile("[\\w.+-]+@[\\w-]+(?:\\.[\\w-]+)+");

    /**
     * Group 1 keeps the drive letter and the Users prefix, so C:\Users\dev\x becomes
     * C:\Users\<user>\x.
     */
    private static final Pattern WIN_HOME =
            Pattern.compile("([A-Za-z]:[\\\\/]+Users[\\\\/]+)[^\\\\/\\s]+");
    private static final Pattern NIX_HOME =
            Pattern.compile("(/(?:home|Users)/)[^/\\s]+");

    /**
     * Needs seven or more digits with up to two separators between each, and no word character or
     * dot just before, so a 13-digit millisecond time becomes <num> while a short line number such
     * as Foo.java:123 stays.
     */
    private static final Pattern PHONE =
            Pattern.compile("(?<![\\w.])\\+?\\d(?:[\\s().-]{0,2}\\d){6,}");

    /**
     * Any run of 32 or more letters, digits, underscores or hyphens; it runs last, after the other
     * patterns have put in their short placeholders.
     */
    private static final Pattern TOKEN =
            Pattern.compile("[A-Za-z0-9_\\-]{32,}");
    private FleetCrash() {}

    /**
     * Повесить обработчик падений и дослать то, что записали
     * прошлые запуски.
     *
     * @param context контекст (в нём — каталог учёта).
     * @param app имя приложения.
     * @param withMessage дописывать в отчёт текст исключения
     *        рядом с именем класса.
     */
    public static void install(Context context, String app, boolean withMessage) {
        // Everything sits in one catch, so a failure here never stops the activity from starting.
        try {
            // The application context lives as long as the process, so the handler below does not
            // hold on to the activity.
            if (context.getApplicationContext() != null) {
                context = context.getApplicationContext();
            }
            if (!installed) {
                installed = true;
                // The earlier handler is called after recording, so the platform's usual crash
                // handling still runs.
                final Thread.UncaughtExceptionHandler previous =
                        Thread.getDefaultUncaughtExceptionHandler();
                final Context ctx = context;
                Thread.setDefaultUncaughtExceptionHandler(
                        new Thread.UncaughtExceptionHandler() {
                            @Override
                            public void uncaughtException(
                                    Thread thread, Throwable error) {
                                // Runs synchronously on the crashing thread, so the file is
                                // written before the previous handler can end the process.
                                record(ctx, app, error, withMessage);
                                if (previous != null) {
                                    previous.uncaughtException(thread, error);
                                }
                            }
                        });
            }
            // Runs even when the handler was set earlier, so files left by earlier runs get sent.
            flushAsync(context);
        } catch (Throwable ex) {
            warn("install не удался", ex);
        }
    }

    /**
     * Записать отчёт о падении на диск и вернуть управление вызывающему.
     * Отправит его следующий {@link #flushAsync(Context)}.
     */
    public static void record(Context context, String app, Throwable error,
                              boolean withMessage) {
        try {
            // Checked first, so once the cap is reached a crash costs no disk or package-manager
            // work.
            if (ACCEPTED.get() >= MAX_PER_RUN) {
                return;
            }

            // Отладочные сборки не учитываются
            if (debuggable(context)) {
                return;
            }

            String signature = signature(error);
            final File dir = dir(context);
            final long now = System.currentTimeMillis();

            // A signature already seen within REPEAT_MS returns without writing, so a crash loop
            // yields at most one file per six hours.
            if (seenRecently(dir, signature, now)) {
                return;
            }
            // Counted before the write, so a write that throws still uses one of the MAX_PER_RUN
            // slots.
            ACCEPTED.incrementAndGet();

            final String url = buildUrl(ENDPOINT,
                    app,
                    version(context),
                    "crash",
                    messageOf(error, withMessage),
                    stackOf(error, withMessage));

            // The millisecond time after "p-" makes name order follow time order in flush; the
            // signature keeps names apart within one millisecond.
            final FileOutputStream stream = new FileOutputStream(
                    new File(dir, "p-" + now + "-" + signature + ".url"));
            try {
                stream.write(url.getBytes(Charset.forName("UTF-8")));
                // Сбросить на диск до того, как процесс завершится
                stream.getFD().sync();
            } finally {
                stream.close();
            }

            // seen.txt changes only after the link is on disk, so a failed write leaves the
            // signature free to be recorded again.
            markSeen(dir, signature, now);
        } catch (Throwable ex) {
            // Учёт падений сам не падает: остаётся только logcat
            warn("падение не записано", ex);
        }
    }

    /**
     * Послать накопившиеся отчёты на фоновом потоке.
     *
     * <p>{@link FleetCrash#install(Context, String, boolean)} зовёт его сам.
     */
    public static void flushAsync(final Context context) {
        if (!FLUSHING.compareAndSet(false, true)) {
            return;
        }
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    flush(dir(context));
                } catch (Throwable ex) {
                    warn("досылка не удалась", ex);
                } finally {
                    FLUSHING.set(false);
                }
            }
        }, "fleet-crash-flush");
        // A daemon thread does not keep the process alive, so a slow send never holds up exit.
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Sends up to MAX_PER_RUN pending links in name order; expired files are deleted unsent and do
     * not count toward the cap.
     */
    static void flush(File dir) {
        final File[] files = dir.listFiles();
        // listFiles returns null when the directory cannot be read.
        if (files == null) return;

        Arrays.sort(files);
        final long now = System.currentTimeMillis();
        int sent = 0;

        for (File f : files) {
            final String name = f.getName();
            if (!name.startsWith("p-") || !name.endsWith(".url")) continue;
            // lastModified is the time the report was written, so anything older than seven days
            // is dropped.
            if (now - f.lastModified() > PENDING_TTL_MS) {
                if (!f.delete()) warn("не удалён просроченный " + name);
                continue;
            }

            // Every attempt counts, so a 500 response keeps the file and still uses a slot.
            if (sent >= MAX_PER_RUN) return;
            try {
                final String url = readAll(f);
                final int status = getStatus(url);
                sent++;

                // 400 и 414 повторять бессмысленно: такой отчёт тоже удаляется
                if ((status >= 200 && status < 300) || status == 400 || status == 414) {
                    if (!f.delete()) warn("не удалён отправленный " + name);
                } else warn("сервер ответил " + status);
            } catch (MalformedURLException | FileNotFoundException e) {
                // Пустой или нечитаемый файл не мешает отправить следующие
                warn("пропущен " + name + ": " + e);
            } catch (IOException e) {
                warn("нет связи с приёмником: " + e);
                return;
            }
        }
    }

    /**
     * GET по ссылке, вернуть код ответа.
     */
    private static int getStatus(String url) throws IOException {
        // Only the status code is read, never the body; disconnect in finally runs even when
        // getResponseCode throws.
        HttpURLConnection urlConnection = (HttpURLConnection)
                new URL(url).openConnection();
        try {
            urlConnection.setConnectTimeout(TIMEOUT_MS);
            urlConnection.setReadTimeout(TIMEOUT_MS);
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("User-Agent", "fleet-crash/1");
            return urlConnection.getResponseCode();

        } finally {
            urlConnection.disconnect();
        }
    }

    /**
     * Предупреждение в logcat; где его нет — в stderr.
     **/
    private static void warn(String message) {
        warn(message, null);
    }

    /**
     * Log.w throws a RuntimeException where android.util.Log is only a stub, as in plain JVM unit
     * tests, hence the stderr fallback.
     */
    private static void warn(String message, Throwable cause) {
        try {
            Log.w(TAG, message, cause);
        } catch (RuntimeException ex) {
            System.err.println(TAG + ": " + message
                    + (cause == null ? "" : " " + cause));
        }
    }

    /**
     * Собрать ссылку.
     *
     * <p>Пока ссылка длиннее {@link #MAX_URL}, стек урезается вдвое.
     */
    public static String buildUrl(String endpoint, String app, String version,
                                  String kind, String message, String stack) {
        // Any kind other than "crash" is sent as "error".
        final String k = "crash".equals(kind) ? "crash" : "error";
        // Whitespace is collapsed so a multi-line message fits one parameter, and it is capped at
        // 180 chars before encoding, which can make it longer.
        final String m = cut(message.replaceAll("\\s+", " ").trim(), MAX_MESSAGE);
        String st = cut(stack, MAX_STACK);
        String url = compose(endpoint, app, version, k, m, st);

        // Halving loop: a 1500-char stack whose link comes to 6400 chars is tried at 750, then 375
        // and so on; the endpoint and message are never cut, and the loop also ends once the stack
        // is empty.
        while (url.length() > MAX_URL && st.length() > 0) {
            st = st.substring(0, st.length() / 2);
            url = compose(endpoint, app, version, k, m, st);
        }
        return url;
    }

    private static String compose(String endpoint, String app, String version,
                                  String kind, String message, String stack) {
        return endpoint + "?app=" + enc(app)
                + "&v=" + enc(version)
                + "&plat=android"
                + "&k=" + kind
                + "&m=" + enc(message)
                + "&st=" + enc(stack);
    }

    /**
     * Кодирование как у {@code encodeURIComponent}.
     *
     * <p>{@link URLEncoder#encode(String, String)} шлёт пробел как
     * {@code +}: заменяем на {@code %20}, а {@code *} и {@code ~}
     * приводим к тому же виду.
     */
    static String enc(String value) {
        // Example: "a b*c~" comes from URLEncoder as "a+b*c%7E" and leaves here as "a%20b*c~",
        // since encodeURIComponent leaves "*" as it is.
        try {
            return URLEncoder.encode(value, "UTF-8")
                    .replace("+", "%20")
                    .replace("%7E", "~");
        } catch (UnsupportedEncodingException ex) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(ex);
        }
    }


    private static String cut(String value, int max) {
        return value.length() > max
                ? value.substring(0, max)
                : value;
    }

    /**
     * Убрать из текста личные данные: строки в кавычках, запросы в
     * ссылках, почту, имена пользователей в путях, номера и токены.
     */
    public static String scrub(String text) {
        // Order matters: quoted text goes first, so a quoted address or path vanishes whole, and
        // TOKEN runs last.
        if (text == null) return "";
        String out = QUOTED.matcher(text).replaceAll("\"…\"");
        out = URL_QUERY.matcher(out).replaceAll("$1?…");
        out = EMAIL.matcher(out).replaceAll("<email>");
        out = WIN_HOME.matcher(out).replaceAll("$1<user>");
        out = NIX_HOME.matcher(out).replaceAll("$1<user>");
        out = PHONE.matcher(out).replaceAll("<num>");
        out = TOKEN.matcher(out).replaceAll("<token>");
        return out;
    }

    static String messageOf(Throwable error, boolean withMessage) {
        final String klass = error.getClass().getName();
        // Without withMessage, or when the message is null, only the class name is sent, for
        // example java.lang.IllegalStateException.
        if (!withMessage || error.getMessage() == null) {
            return klass;
        }
        return klass + ": " + scrub(error.getMessage());
    }

    /**
     * Стек с причинами: до 5 звеньев, у первого 12 кадров, у остальных 6.
     */
    static String stackOf(Throwable error, boolean withMessage) {
        final StringBuilder sb = new StringBuilder();
        Throwable cur = error;
        int causes = 0;
        // Five links at most: 12 frames for the first and 6 for each cause, so the text never
        // holds more than 36 frames.
        while (cur != null && causes < 5) {
            if (causes > 0) {
                // Cause headers go through messageOf, so the same withMessage rule applies to
                // every link.
                sb.append("Caused by: ").append(messageOf(cur, withMessage)).append('\n');
            }
            final StackTraceElement[] elements = cur.getStackTrace();
            final int limit = causes == 0 ? 12 : 6;
            final int n = Math.min(elements.length, limit);
            for (int i = 0; i < n; i++) {
                sb.append("at ").append(elements[i]).append('\n');
            }
            // A throwable that names itself as its cause ends the walk; longer cycles are bounded
            // by the five-link cap.
            cur = cur.getCause() == cur ? null : cur.getCause();
            causes++;
        }
        // The whole text is scrubbed, so paths and long names inside frame strings are masked too;
        // trim drops the final newline.
        return scrub(sb.toString().trim());
    }

    /**
     * Отпечаток исключения (FNV-1a) по классу, сообщению и трём
     * верхним кадрам стека.
     */
    static String signature(Throwable error) {
        // Built as "class|message|frame;frame;frame;" and then hashed.
        final StringBuilder sb = new StringBuilder(error.getClass().getName()).append('|');
        final String message = error.getMessage() == null ? "" : error.getMessage();
        // Числа в сообщении не меняют отпечаток
        sb.append(cut(message.replaceAll("\\d+", "#"), 120)).append('|');

        final StackTraceElement[] elements = error.getStackTrace();
        // Only class and method names are taken, so moving a line within a method keeps the
        // signature.
        for (int i = 0; i < Math.min(3, elements.length); i++) {
            sb.append(elements[i].getClassName())
                    .append('.').append(elements[i].getMethodName())
                    .append(';');
        }

        // 32-bit FNV-1a over UTF-16 chars: offset basis 0x811c9dc5 and prime 0x01000193, with int
        // overflow wrapping modulo 2^32 as the hash requires.
        int hash = 0x811c9dc5;
        final String text = sb.toString();
        for (int i = 0; i < text.length(); i++) {
            hash = (hash ^ text.charAt(i)) * 0x01000193;
        }
        // toHexString reads the int as unsigned and gives 1 to 8 lowercase hex digits without
        // padding, which suits file names.
        return Integer.toHexString(hash);
    }

    /**
     * Creates the directory on first use; an IOException is thrown only when it is missing and
     * cannot be made, and every caller catches it.
     */
    private static File dir(Context context) throws IOException {
        final File dir = new File(context.getFilesDir(), DIR);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("нет каталога " + dir);
        }
        return dir;
    }

    /**
     * Отладка по {@code FLAG_DEBUGGABLE}.
     */
    private static boolean debuggable(Context context) {
        return (context.getApplicationInfo().flags
                & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    private static String version(Context context) {
        try {
            final PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // getLongVersionCode exists from API 28 on; older releases read the int versionCode
            // field.
            final long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? info.getLongVersionCode()
                    : info.versionCode;
            // Gives a value such as "1.2+12"; a null versionName shows up as "null".
            return info.versionName + "+" + code;
        } catch (Throwable ex) {
            warn("версия не прочитана", ex);
            // "?" lets record go on writing the report when the version cannot be read.
            return "?";
        }
    }

    /**
     * Returns only the signatures seen within REPEAT_MS; older lines are left out here, and
     * markSeen's rewrite then drops them from the file.
     */
    private static Map<String, Long> readSeen(File dir, long now) {
        final Map<String, Long> seen = new HashMap<>();
        final File file = new File(dir, SEEN);
        if (!file.isFile()) {
            return seen;
        }
        try {
            final String[] lines = readAll(file).split("\n");
            for (String line : lines) {
                final String[] parts = line.trim().split(" ");
                // Blank or malformed lines are skipped; a bad number in parseLong ends the loop,
                // and the entries read so far are kept.
                if (parts.length != 2) continue;

                final long at = Long.parseLong(parts[1]);
                if (now - at < REPEAT_MS) {
                    seen.put(parts[0], at);
                }
            }
        } catch (Exception ex) {
            warn("seen не прочитан: " + ex);
        }
        return seen;
    }

    private static boolean seenRecently(File dir, String signature, long now) {
        return readSeen(dir, now).containsKey(signature);
    }

    private static void markSeen(File dir, String signature, long now)
            throws IOException {
        // Read again just before writing, so expired entries are pruned and the new signature
        // replaces any older time.
        final Map<String, Long> seen = readSeen(dir, now);
        seen.put(signature, now);
        final StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Long> entry : seen.entrySet()) {
            sb.append(entry.getKey()).append(' ')
                    .append(entry.getValue()).append('\n');
        }
        // Overwrites seen.txt whole with the pruned map.
        final FileOutputStream stream = new FileOutputStream(new File(dir, SEEN));
        try {
            stream.write(sb.toString().getBytes(Charset.forName("UTF-8")));
        } finally {
            stream.close();
        }
    }

    /**
     * Прочитать файл как UTF-8, не больше 64 КиБ.
     */
    private static String readAll(File file) throws IOException {
        final FileInputStream stream = new FileInputStream(file);
        try {
            // At most 64 KiB is read; a link is capped at 6000 chars, all ASCII after encoding, so
            // a full report fits.
            final int max = (int) Math.min(file.length(), 64 * 1024);
            final byte[] buf = new byte[max];
            int off = 0;
            // read may return fewer bytes than asked, so it loops until the buffer is full or the
            // stream ends.
            while (off < buf.length) {
                int read = stream.read(buf, off, buf.length - off);
                if (read < 0) {
                    break;
                }
                off += read;
            }
            return new String(buf, 0, off, Charset.forName("UTF-8"));
        } finally {
            stream.close();
        }
    }
}
