package com.dramedex.spamrep;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dramedex.spamrep.net.ConfigRequest;
import com.dramedex.spamrep.net.HttpStatsRequest;
import com.dramedex.spamrep.net.MmsRegistrationRequest;
import com.dramedex.spamrep.net.MmsSpamReportRequest;
import com.dramedex.spamrep.net.MmsStatisticsRequest;
import com.dramedex.spamrep.net.SmsRegistrationRequest;
import com.dramedex.spamrep.net.SpamReportRequest;
import com.dramedex.stubs.ReportServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/**
 * Test code only: puts MessageReporter where a passed licence check would leave it, and runs the
 * backend stand-in on a free port of 127.0.0.1.
 */
public final class Harness extends ExternalResource {
    public ReportServer server;
    public File configFile;

    @Override
    protected void before() throws Exception {
        configFile = File.createTempFile("appconf", ".json");
        configFile.deleteOnExit();
        // Port 0 lets the operating system pick a free port; port() reports the one it chose.
        server = new ReportServer(0, configFile.toPath());
        writeServerConfig(config());
    }

    @Override
    protected void after() {
        try {
            // Reset runs before the server stops, so timers of the old reporter are cancelled
            // first. A failure is wrapped because after() cannot throw checked exceptions.
            reset();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        server.stop();
    }

    /** The requests of one type that the stand-in has handled so far. */
    public List<Map<String, Object>> received(String type) {
        // The copy is taken while holding the list's monitor, so the caller gets a snapshot.
        // Requests are matched on their "t" value, for example "reg_req" or "spam_rep".
        synchronized (server.requests) {
            return server.requests.stream().filter(r -> type.equals(r.get("t"))).collect(Collectors.toList());
        }
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The keys the parser requires, with every address on the stand-in. */
    public JSONObject config() throws Exception {
        String base = "http://127.0.0.1:" + server.port() + "/";
        return new JSONObject()
                .put("ver", 1).put("srl", 1).put("app_name", "SpamRepTest").put("app_id", "test-app")
                .put("auto_reg", false).put("send_stats", true).put("proto", "HTTP").put("reg_enable", true)
                .put("reg_addr", base + "reg").put("report_addr", base + "report")
                .put("report_retry_policy", "LAZY").put("stats_addr", base + "stats")
                .put("stats_retry_policy", "NO").put("config_file", base + "conf/");
    }

    public void writeServerConfig(JSONObject config) throws Exception {
        Files.write(configFile.toPath(), config.toString().getBytes());
    }

    /** A reporter whose licence check passed and whose settings come from config. */
    public static MessageReporter authenticated(JSONObject config) throws Exception {
        // The reset comes first, so getInstance builds a fresh reporter instead of returning one
        // left over from an earlier test.
        reset();
        MessageReporter reporter = MessageReporter.getInstance(context());
        field(MessageReporter.class, "appAuthenticated").set(reporter, true);
        // The parser fills the reporter's own Settings object, read from its private field. The
        // assertion stops the test if the JSON lacks a key the parser requires.
        SettingsParser parser = new SettingsParser(config.toString().getBytes(),
                (Settings) field(MessageReporter.class, "settings").get(reporter));
        assertTrue(parser.isParsed());
        field(MessageReporter.class, "appConfig").set(reporter, parser);
        // Runs last, once the flag and the parsed config are both in place, in the same order a
        // passed licence check leaves them.
        postAuthenticationTasks(reporter);
        return reporter;
    }

    /** What a passed licence check runs next, as a repeated authentication runs it again. */
    public static void postAuthenticationTasks(MessageReporter reporter) throws Exception {
        Method tasks = MessageReporter.class.getDeclaredMethod("performPostAuthenticationTasks");
        tasks.setAccessible(true);
        tasks.invoke(reporter);
    }

    /** Drops the singletons that would otherwise outlive a test in one sandbox. */
    public static void reset() throws Exception {
        Object old = field(MessageReporter.class, "instance").get(null);
        if (old != null) {
            // Timers of the old reporter are cancelled, because otherwise their scheduled tasks
            // could still fire while a later test runs.
            for (String timer : new String[] {"updateTimer", "statsTimer"}) {
                Timer t = (Timer) field(MessageReporter.class, timer).get(old);
                if (t != null) {
                    t.cancel();
                }
            }
        }
        // Each listed class keeps a static "instance" field. Clearing it makes the next
        // getInstance build a new object, as HttpStatsRequest.getInstance does when its field is
        // null.
        for (Class<?> c : new Class<?>[] {MessageReporter.class, SpamReportRequest.class,
                MmsSpamReportRequest.class, SmsRegistrationRequest.class, MmsRegistrationRequest.class,
                HttpStatsRequest.class, MmsStatisticsRequest.class, ConfigRequest.class}) {
            field(c, "instance").set(null, null);
        }
    }

    public static Field field(Class<?> owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The extras' success flags of the broadcasts sent so far with action. */
    public static List<Boolean> broadcasts(String action, String successExtra) {
        List<Boolean> found = new ArrayList<>();
        // Robolectric records every broadcast the application sends. Only the matching action is
        // kept, and a missing extra counts as false.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent.getBooleanExtra(successExtra, false));
            }
        }
        return found;
    }

    /** Runs the main looper for a while, for work that must not happen. */
    public static void settle() throws InterruptedException {
        // 50 rounds of 20 ms give about one second, so work that should not happen has time to
        // show up.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** A server that answers every request with one status and body, and counts the requests. */
    public static final class FixedServer {
        /**
         * Volatile so that a change made on the test thread is seen by the server's handler
         * thread. Tests change the status and body between requests.
         */
        public volatile int code;
        public volatile String body;
        public final AtomicInteger hits = new AtomicInteger();
        private final HttpServer server;

        public FixedServer(int code, String body) throws Exception {
            this.code = code;
            this.body = body;
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                hits.incrementAndGet();
                // The request body is read fully before the reply is sent.
                exchange.getRequestBody().readAllBytes();
                byte[] bytes = this.body.getBytes();
                // Length -1 tells HttpServer there is no response body. An empty body, such as the
                // 503 with "", is sent as headers only.
                exchange.sendResponseHeaders(this.code, bytes.length == 0 ? -1 : bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
            server.start();
        }

        public String url() {
            return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        }

        public void stop() {
            server.stop(0);
        }
    }

    /** Runs the main looper until condition holds, for ten seconds at most. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 20 ms make the ten seconds. The looper is idled before each check, so
        // queued main-thread callbacks have run when the condition is tested.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        // Throws an AssertionError once the time runs out.
        fail("timed out waiting");
    }
}
