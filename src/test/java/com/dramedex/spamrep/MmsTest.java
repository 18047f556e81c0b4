package com.dramedex.spamrep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.dramedex.mms.MmsApnReader;
import com.dramedex.mms.MmsApnReader.ApnSettings;
import com.dramedex.spamrep.MessageReport.AbuseType;
import com.dramedex.spamrep.MessageReporter.ErrVal;
import com.dramedex.spamrep.util.Util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The MMS path: APNs, routing, and registration, reports and statistics sent through the MMSC stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MmsRoutingShadow.class)
public class MmsTest {
    @Rule
    public final Harness harness = new Harness();
    /**
     * A connected network of type TYPE_MOBILE_MMS. setUp installs it in the connectivity shadow,
     * and a statistics test sends it again in a connectivity broadcast.
     */
    private final NetworkInfo mmsUp = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_MOBILE_MMS, 0, true, NetworkInfo.State.CONNECTED);

    @Before
    public void setUp() throws Exception {
        // The shadow's fields are static and outlive a test, so both are reset here.
        MmsRoutingShadow.routeAvailable = true;
        MmsRoutingShadow.routes.clear();
        shadowOf(Harness.context().getSystemService(ConnectivityManager.class))
                .setNetworkInfo(ConnectivityManager.TYPE_MOBILE_MMS, mmsUp);
        // The provider is registered before any row is inserted. The row below becomes the APN
        // with no proxy and no port.
        TelephonyProvider.register();
        TelephonyProvider.insert("content://telephony/carriers/current", "type", "mms",
                "mmsc", "http://127.0.0.1:" + harness.server.port() + "/mmsc", "mmsproxy", null, "mmsport", null);
    }

    private JSONObject mmsConfig() throws Exception {
        return harness.config().put("proto", "MMS");
    }

    @Test
    public void registrationGoesOutAsMms() throws Exception {
        MessageReporter reporter = Harness.authenticated(mmsConfig());

        assertEquals(ErrVal.NONE, reporter.requestDeviceRegistration());
        // Registration finishes asynchronously, so the test waits for it before counting requests
        // and broadcasts.
        Harness.await(reporter::isDeviceRegistered);
        assertEquals(1, harness.received("reg_req").size());
        assertEquals(Arrays.asList(true), Harness.broadcasts(Util.DEV_REG_INTENT, Util.REG_EXTRA_SUCCESS));
    }

    @Test
    public void anIpv6MmscIsGivenNoIpv4Route() throws Exception {
        // Changes the current APN so the MMSC is the IPv6 loopback. requestRouteToHost takes an
        // int IPv4 address, and the test expects it never to be asked.
        ContentValues apn = new ContentValues();
        apn.put("mmsc", "http://[::1]:" + harness.server.port() + "/mmsc");
        Harness.context().getContentResolver().update(Uri.parse("content://telephony/carriers/current"), apn, null, null);
        MessageReporter reporter = Harness.authenticated(mmsConfig());

        assertEquals(ErrVal.NONE, reporter.requestDeviceRegistration());
        // Only the number of registration broadcasts is awaited, whether the result is success or
        // failure.
        Harness.await(() -> Harness.broadcasts(Util.DEV_REG_INTENT, Util.REG_EXTRA_SUCCESS).size() == 1);
        assertEquals(Collections.emptyList(), MmsRoutingShadow.routes);
    }

    @Test
    public void reportsGoOutAsMmsAndAFailedConnectionEndsTheSend() throws Exception {
        MessageReporter reporter = ReportTest.registered(mmsConfig());
        // With the route refused, the first report's connection fails and gives a false broadcast.
        MmsRoutingShadow.routeAvailable = false;
        reporter.reportMessages(ReportTest.reports(AbuseType.SPAM));
        Harness.await(() -> Harness.broadcasts(Util.SPAM_REP_INTENT, Util.REP_EXTRA_SUCCESS).size() == 1);

        MmsRoutingShadow.routeAvailable = true;
        MmsRoutingShadow.routes.clear();
        reporter.reportMessages(ReportTest.reports(AbuseType.LEGITIMATE));
        Harness.await(() -> harness.received("spam_rep").size() == 2);
        // The new legit report is received before the spam report kept from the failed send.
        assertEquals(Arrays.asList("legit", "spam"), harness.received("spam_rep").stream().map(r -> r.get("asrt"))
                .collect(Collectors.toList()));
        Harness.await(() -> Harness.broadcasts(Util.SPAM_REP_INTENT, Util.REP_EXTRA_SUCCESS).size() == 3);
        // One failure followed by two successes, one for each report sent once the route returned.
        assertEquals(Arrays.asList(false, true, true), Harness.broadcasts(Util.SPAM_REP_INTENT, Util.REP_EXTRA_SUCCESS));
    }

    @Test
    public void statisticsGoOutAsMmsOnce() throws Exception {
        MessageReporter reporter = ReportTest.registered(mmsConfig());

        assertEquals(ErrVal.NONE, reporter.requestStatsPost());
        Harness.await(() -> harness.received("stat_rep").size() == 1);
        // Gives the statistics reply time to be handled before the connectivity broadcast below.
        Harness.settle(); // the answer is in
        // Announces that the MMS network is up again. The statistics count must stay at 1, so this
        // event must not post statistics a second time.
        Harness.context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, mmsUp));
        Harness.settle();
        assertEquals(1, harness.received("stat_rep").size());
    }

    @Test
    public void mmsApnsAreTheRowsOfTypeMms() {
        // Together with the setUp row there are five rows. This "default,supl" row is the only one
        // left out, so the count below is 4.
        TelephonyProvider.insert("content://telephony/carriers/current", "type", "default,supl",
                "mmsc", "http://web.example/", "mmsproxy", null, "mmsport", null);
        TelephonyProvider.insert("content://telephony/carriers/current", "type", "default,mms",
                "mmsc", " http://mmsc.example/mms ", "mmsproxy", "proxy.example", "mmsport", "8080");
        TelephonyProvider.insert("content://telephony/carriers/current", "type", "*",
                "mmsc", "http://any.example/", "mmsproxy", "proxy.example", "mmsport", "x");
        TelephonyProvider.insert("content://telephony/carriers/current", "type", "mms",
                "mmsc", null, "mmsproxy", null, "mmsport", null);

        List<ApnSettings> apns = new MmsApnReader(Harness.context()).getMmsApns();
        // Rows come back in insertion order: the setUp row, then "default,mms", then "*", then the
        // row with no MMSC.
        assertEquals(4, apns.size());
        assertNull(apns.get(3).mmsc);
        assertFalse(apns.get(0).hasProxy);
        // Spaces around the MMSC value are trimmed, and the proxy and numeric port are kept.
        assertEquals("http://mmsc.example/mms", apns.get(1).mmsc);
        assertTrue(apns.get(1).hasProxy);
        assertEquals("proxy.example", apns.get(1).mmsProxy);
        assertEquals(8080, apns.get(1).mmsPort);
        assertEquals("http://any.example/", apns.get(2).mmsc);
        // A port that is not a number, here "x", is given as -1.
        assertEquals(-1, apns.get(2).mmsPort);
    }
}
