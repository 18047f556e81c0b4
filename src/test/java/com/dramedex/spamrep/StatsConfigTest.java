/*
 * Runs statistics posts and configuration updates end to end. Some tests use the Harness's local
 * server, whose received(type) lists the decoded requests of one type. Others use a FixedServer
 * that answers every request with one fixed code and body. FixedServer instances are stopped in
 * finally blocks so that a failed assertion does not leave them running.
 */
package com.dramedex.spamrep;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dramedex.spamrep.MessageReport.AbuseType;
import com.dramedex.spamrep.MessageReporter.ErrVal;
import com.dramedex.spamrep.Settings.Option;
import com.dramedex.spamrep.util.Util;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Statistics posts over HTTP and configuration updates. */
@RunWith(RobolectricTestRunner.class)
public class StatsConfigTest {
    @Rule
    public final Harness harness = new Harness();

    @Test
    public void statisticsArePostedAndTheCountersReset() throws Exception {
        // One spam report is sent and its success broadcast awaited first, so the statistics post
        // below has a spam count of 1 to carry.
        MessageReporter reporter = ReportTest.registered(harness.config());
        reporter.reportMessages(ReportTest.reports(AbuseType.SPAM));
        Harness.await(() -> Harness.broadcasts(Util.SPAM_REP_INTENT, Util.REP_EXTRA_SUCCESS).size() == 1);

        // Taken before the request, so a laststats time written on success cannot be smaller.
        long before = System.currentTimeMillis();
        assertEquals(ErrVal.NONE, reporter.requestStatsPost());
        Harness.await(() -> harness.received("stat_rep").size() == 1);
        assertEquals(1L, harness.received("stat_rep").get(0).get("spam_ok"));
        Harness.settle(); // the answer is in
        assertTrue(reporter.getStatsJSON().getLong("laststats") >= before);

        // After a successful post the counters start again, so the second post carries spam_ok 0.
        assertEquals(ErrVal.NONE, reporter.requestStatsPost());
        Harness.await(() -> harness.received("stat_rep").size() == 2);
        assertEquals(0L, harness.received("stat_rep").get(1).get("spam_ok"));
    }

    @Test
    public void anUnregisteredDevicePostsWithThePlaceholderToken() throws Exception {
        MessageReporter reporter = Harness.authenticated(harness.config());

        assertEquals(ErrVal.NONE, reporter.requestStatsPost());
        Harness.await(() -> harness.received("stat_rep").size() == 1);
        // An authenticated device that never registered still posts, with the token "<unreg>".
        assertEquals("<unreg>", harness.received("stat_rep").get(0).get("tok"));
    }

    @Test
    public void failedPostsAreRetriedUpToTheCountUnderTimed() throws Exception {
        Harness.FixedServer backend = new Harness.FixedServer(503, "");
        try {
            // With TIMED, a 1-second period, one retry and no jitter, the first post plus one
            // retry make two hits. The settle and the recheck show that no third attempt follows.
            MessageReporter reporter = ReportTest.registered(harness.config().put("stats_addr", backend.url())
                    .put("stats_retry_policy", "TIMED").put("stats_retry_period", 1)
                    .put("stats_retry_count", 1).put("stats_jitter", 0));

            assertEquals(ErrVal.NONE, reporter.requestStatsPost());
            Harness.await(() -> backend.hits.get() == 2);
            Harness.settle();
            assertEquals(2, backend.hits.get());
        } finally {
            backend.stop();
        }
    }

    @Test
    public void unregAnswerClearsTheRegistrationAndRegistersAgain() throws Exception {
        // This server answers every request, here the statistics post, with r set to UNREG.
        Harness.FixedServer backend = new Harness.FixedServer(200, "{\"t\":\"res\",\"r\":\"UNREG\"}");
        try {
            MessageReporter reporter = Harness.authenticated(harness.config().put("stats_addr", backend.url()));
            reporter.requestDeviceRegistration();
            Harness.await(reporter::isDeviceRegistered);

            assertEquals(ErrVal.NONE, reporter.requestStatsPost());
            // The UNREG answer makes the reporter send a second reg_req and become registered
            // again. The backend sees the statistics post only once, and both registrations
            // broadcast success.
            Harness.await(() -> harness.received("reg_req").size() == 2);
            Harness.await(reporter::isDeviceRegistered);
            assertEquals(1, backend.hits.get());
            assertEquals(Arrays.asList(true, true), Harness.broadcasts(Util.DEV_REG_INTENT, Util.REG_EXTRA_SUCCESS));
        } finally {
            backend.stop();
        }
    }

    @Test
    public void aHigherSerialIsFetchedSavedAndApplied() throws Exception {
        // Periodic checks are set to 0 and statistics turned off here. The served file below
        // brings srl 2 along with a new report address and periods.
        MessageReporter reporter = Harness.authenticated(harness.config()
                .put("config_check_period", 0).put("send_stats", false));
        String newAddress = "http://127.0.0.1:" + harness.server.port() + "/report2";
        harness.writeServerConfig(harness.config().put("srl", 2).put("report_addr", newAddress)
                .put("config_check_period", 3600).put("stats_send_period", 600));

        assertEquals(ErrVal.NONE, reporter.requestUpdateCheck());
        // A second request made while the first is still under way is also answered NONE.
        assertEquals(ErrVal.NONE, reporter.requestUpdateCheck()); // while the first is under way
        Harness.await(() -> Integer.valueOf(2).equals(reporter.getConfigOption(Option.CONFIG_SERIAL)));
        Harness.settle();
        assertEquals(newAddress, reporter.getConfigOption(Option.REPORT_ADDRESS));
        assertEquals(3600, reporter.getConfigOption(Option.CONFIG_CHECK_PERIOD));

        byte[] served = Files.readAllBytes(harness.configFile.toPath());
        byte[] saved = Files.readAllBytes(new File(Harness.context().getFilesDir(), "appconf.dat").toPath());
        // appconf.dat holds a 1 in its first byte, then the served file's length as two big-endian
        // bytes, then the served bytes unchanged. For example, a 300-byte file would give 0x01 and
        // 0x2C in bytes 1 and 2.
        assertEquals(1, saved[0]);
        assertEquals(served.length, (saved[1] & 0xff) << 8 | saved[2] & 0xff);
        assertArrayEquals(served, Arrays.copyOfRange(saved, 3, saved.length));
    }
}
