/*
 * Drives MessageReporter under Robolectric through its start, its authentication gate, its option
 * rules, its timers and its device and statistics JSON. Each test gets a fresh Harness rule.
 * Harness.reset starts over as a new process would, on the same database. Harness.authenticated
 * hands back a reporter already authenticated with the given configuration JSON.
 */
package com.dramedex.spamrep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.dramedex.spamrep.MessageReporter.ErrVal;
import com.dramedex.spamrep.Settings.Option;
import com.dramedex.spamrep.util.Util;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** The reporter's start, the licence check, options and device and statistics info. */
@RunWith(RobolectricTestRunner.class)
public class ReporterTest {
    private final Context context = Harness.context();
    @Rule
    public final Harness harness = new Harness();

    @Test
    public void startOpensTheStoresAndCountsTheRun() throws Exception {
        MessageReporter reporter = MessageReporter.getInstance(context);
        // A second call with the same context must return the same object rather than a new one.
        assertSame(reporter, MessageReporter.getInstance(context));
        assertTrue(context.getDatabasePath("repdb").exists());
        // The first instance in a test already reads 2 runs, and each reset below adds one: 2
        // here, then 3 after the first reset.
        assertEquals("2", reporter.getStatsJSON().getString("numruns"));
        assertEquals(0, reporter.getReportedMessageCount());
        assertFalse(reporter.isDeviceRegistered());

        Harness.reset(); // a new process on the same stores
        assertEquals("3", MessageReporter.getInstance(context).getStatsJSON().getString("numruns"));

        // Emptying the stats table leaves the table in place but with no row. The handle is closed
        // before the reset so it does not stay open into the next start.
        try (SQLiteDatabase db = context.openOrCreateDatabase("repdb", 0, null)) {
            db.delete("stats", null, null);
        }
        Harness.reset(); // a new process on a stats table without its row
        // A start over an empty stats table must still yield counters, here numspam as "0",
        // instead of failing on the missing row.
        assertEquals("0", MessageReporter.getInstance(context).getStatsJSON().getString("numspam"));
    }

    @Test
    public void licenceCheckRefusesAndTheJobsBehindItRefuseToo() throws Exception {
        // The log file read at the end lives on external storage, which is marked mounted before
        // the reporter starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MessageReporter reporter = MessageReporter.getInstance(context);
        // Options such as LOG_LEVEL can be set before authentication. At DEBUG the log is expected
        // to hold both lines checked below.
        assertEquals(ErrVal.NONE, reporter.setConfigOption(Option.LOG_LEVEL, SLog.LogFilter.DEBUG));

        // A three-byte blob fails authentication. Each job behind it (registration, statistics
        // post and update check) then answers with the same error.
        assertEquals(ErrVal.APP_AUTHENTICATION, reporter.authenticateApplication(new byte[] {1, 2, 3}));
        assertEquals(ErrVal.APP_AUTHENTICATION, reporter.requestDeviceRegistration());
        assertEquals(ErrVal.APP_AUTHENTICATION, reporter.requestStatsPost());
        assertEquals(ErrVal.APP_AUTHENTICATION, reporter.requestUpdateCheck());

        File log = new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.dramedex.SpamRep/files/SpamRep.log");
        String text = new String(Files.readAllBytes(log.toPath()));
        assertTrue(text, text.contains("Application authentication requested"));
        assertTrue(text, text.contains("Invalid application authentication data"));
    }

    @Test
    public void optionsRefuseReadOnlyExplicitAndMistypedValues() throws Exception {
        // Only auto_reg is named as read-only here, yet APPLICATION_ID is refused as read-only
        // too.
        MessageReporter reporter = Harness.authenticated(harness.config().put("read_only_keys", "auto_reg"));
        assertEquals(ErrVal.READ_ONLY_OPTION, reporter.setConfigOption(Option.APPLICATION_ID, "other"));
        assertTrue(reporter.isReadOnly(Option.APPLICATION_ID));
        assertEquals(ErrVal.READ_ONLY_OPTION, reporter.setConfigOption(Option.AUTO_REGISTER, true));
        assertTrue(reporter.isReadOnly(Option.AUTO_REGISTER));
        assertEquals(false, reporter.getConfigOption(Option.AUTO_REGISTER));
        // An Integer for this text option gives INVALID_ARGUMENT, while the String "2.1" is taken
        // below, so the value's type is checked as well as the read-only list.
        assertEquals(ErrVal.INVALID_ARGUMENT, reporter.setConfigOption(Option.APPLICATION_VERSION, 2));

        assertFalse(reporter.isReadOnly(Option.APPLICATION_VERSION));
        assertEquals(ErrVal.NONE, reporter.setConfigOption(Option.APPLICATION_VERSION, "2.1"));
        assertEquals("2.1", reporter.getConfigOption(Option.APPLICATION_VERSION));
    }

    @Test
    public void newPeriodBeforeAnyTimerIsAccepted() {
        // No authentication has run, so no timer exists yet, and both periods are taken. The
        // stored period reads back as the Integer 7200.
        MessageReporter reporter = MessageReporter.getInstance(context);
        assertEquals(ErrVal.NONE, reporter.setConfigOption(Option.CONFIG_CHECK_PERIOD, 3600));
        assertEquals(ErrVal.NONE, reporter.setConfigOption(Option.STATS_SEND_PERIOD, 7200));
        assertEquals(7200, reporter.getConfigOption(Option.STATS_SEND_PERIOD));
    }

    @Test
    public void periodsThatTurnATimerOffAreAcceptedAndAuthenticatingAgainKeepsOneTimer() throws Exception {
        MessageReporter reporter = Harness.authenticated(harness.config().put("stats_send_period", -100)
                .put("stats_jitter", 0).put("config_check_jitter", 0));
        // The private updateTimer field is read by reflection to keep hold of the Timer made by
        // the first authentication.
        Timer first = (Timer) Harness.field(MessageReporter.class, "updateTimer").get(reporter);
        // Running the post-authentication tasks again must cancel the first Timer.
        // java.util.Timer.schedule throws IllegalStateException on a cancelled timer, which is
        // what the next check relies on.
        Harness.postAuthenticationTasks(reporter);
        assertThrows(IllegalStateException.class, () -> first.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 1000));

        assertEquals(ErrVal.NONE, reporter.setConfigOption(Option.CONFIG_CHECK_PERIOD, 0));
        assertEquals(ErrVal.NONE, reporter.setConfigOption(Option.STATS_SEND_PERIOD, null));
    }

    @Test
    public void deviceAndStatsInfoCarryTheDevicesValues() throws Exception {
        TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setDeviceId("356938035643809");
        shadowOf(telephony).setNetworkOperator("310260");
        shadowOf(telephony).setNetworkOperatorName("TestNet");
        MessageReporter reporter = MessageReporter.getInstance(context);

        JSONObject device = reporter.getDeviceJSON();
        // The id in the device JSON is the hex SHA-1 of the device id's bytes, not the id itself.
        String hash = Util.toHexString(MessageDigest.getInstance("SHA1").digest("356938035643809".getBytes()));
        assertEquals(hash, device.getString("id"));
        // The network operator string reaches the JSON unchanged under the key mcc+mnc, and the
        // operator name under spn.
        assertEquals("310260", device.getString("mcc+mnc"));
        assertEquals("TestNet", device.getString("spn"));
        JSONObject stats = reporter.getStatsJSON();
        assertEquals("2", stats.getString("numruns"));
        assertEquals("0", stats.getString("numspam"));
    }
}
