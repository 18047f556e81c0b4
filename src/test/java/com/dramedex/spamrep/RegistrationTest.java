package com.dramedex.spamrep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;

import com.dramedex.spamrep.MessageReport.AbuseType;
import com.dramedex.spamrep.MessageReporter.ErrVal;
import com.dramedex.spamrep.util.Util;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Device registration, local and over HTTP, and its retries. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    @Rule
    public final Harness harness = new Harness();

    private static List<Boolean> registrationBroadcasts() {
        return Harness.broadcasts(Util.DEV_REG_INTENT, Util.REG_EXTRA_SUCCESS);
    }

    /** The token saved in GSMADevReg.dat. */
    static String savedToken() throws Exception {
        // The file is expected to hold "1" on its first line and a JSON object with the token on
        // its second.
        List<String> lines = Files.readAllLines(new File(Harness.context().getFilesDir(), "GSMADevReg.dat").toPath());
        assertEquals("1", lines.get(0));
        return new JSONObject(lines.get(1)).getString("token");
    }

    @Test
    public void withRemoteRegistrationOffALocalTokenIsSaved() throws Exception {
        MessageReporter reporter = Harness.authenticated(harness.config().put("reg_enable", false));
        assertFalse(reporter.isDeviceRegistered());

        assertEquals(ErrVal.NONE, reporter.requestDeviceRegistration());
        assertTrue(reporter.isDeviceRegistered());
        // The local token must be exactly 40 lowercase hex characters.
        assertTrue(savedToken().matches("[0-9a-f]{40}"));
        assertTrue(harness.received("reg_req").isEmpty());

        // After the reset, the new instance can only know it is registered from the saved file.
        Harness.reset(); // a new process on a device that gives no device id
        assertTrue(MessageReporter.getInstance(Harness.context()).isDeviceRegistered());
    }

    @Test
    public void theServersTokenIsSavedAndWaitingReportsGoOut() throws Exception {
        TelephonyManager telephony = Harness.context().getSystemService(TelephonyManager.class);
        // The SIM country set here must come out as sim_cc in the registration request.
        shadowOf(telephony).setSimCountryIso("gb");
        shadowOf(telephony).setSimSerialNumber("8944110068256270054");
        MessageReporter reporter = Harness.authenticated(harness.config());
        // The device is not registered yet, so the report is held rather than posted.
        reporter.reportMessages(ReportTest.reports(AbuseType.SPAM));
        assertTrue(harness.received("spam_rep").isEmpty());

        assertEquals(ErrVal.NONE, reporter.requestDeviceRegistration());
        Harness.await(() -> harness.received("spam_rep").size() == 1);
        assertEquals(Arrays.asList(true), registrationBroadcasts());
        assertTrue(reporter.isDeviceRegistered());
        assertEquals(1, harness.received("reg_req").size());
        assertEquals("gb", harness.received("reg_req").get(0).get("sim_cc"));
        // The held report carries the same token that registration saved.
        assertEquals(savedToken(), harness.received("spam_rep").get(0).get("tok"));
    }

    @Test
    public void temporaryFailuresAreRetriedUpToTheCount() throws Exception {
        Harness.FixedServer backend = new Harness.FixedServer(503, "");
        try {
            // One retry one second apart with no jitter means two posts and two failure
            // broadcasts.
            MessageReporter reporter = Harness.authenticated(harness.config().put("reg_addr", backend.url())
                    .put("reg_retry_count", 1).put("reg_retry_period", 1).put("reg_retry_jitter", 0));

            assertEquals(ErrVal.NONE, reporter.requestDeviceRegistration());
            Harness.await(() -> registrationBroadcasts().size() == 2);
            // Waits a little longer to confirm that no third attempt follows.
            Harness.settle();
            assertEquals(2, backend.hits.get());
            assertEquals(Arrays.asList(false, false), registrationBroadcasts());
            assertFalse(reporter.isDeviceRegistered());
        } finally {
            backend.stop();
        }
    }
}
