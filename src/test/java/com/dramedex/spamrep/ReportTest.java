package com.dramedex.spamrep;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.dramedex.spamrep.MessageReport.AbuseType;
import com.dramedex.spamrep.MessageReport.MsgType;
import com.dramedex.spamrep.MessageReporter.ErrVal;
import com.dramedex.spamrep.Settings.Option;
import com.dramedex.spamrep.database.ReportDB;
import com.dramedex.spamrep.database.ReportDB.ReportFilter;
import com.dramedex.spamrep.database.StatsDB;
import com.dramedex.spamrep.util.MMSMessageReader;
import com.dramedex.spamrep.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Reporting over HTTP, the stored reports, the public readers and helpers, and the report rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    /**
     * The attachment bytes used for MMS part files, compared both raw and in Base64.
     */
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 1, 2, 3};

    private final Context context = Harness.context();
    @Rule
    public final Harness harness = new Harness();

    @Before
    public void setUp() throws Exception {
        // The fake telephony provider is registered before each test inserts SMS, MMS or APN rows.
        TelephonyProvider.register();
    }

    /** An authenticated reporter with a locally registered device. */
    static MessageReporter registered(JSONObject config) throws Exception {
        // JSONObject.put changes the caller's config too. With reg_enable false, registration is
        // local, so no reg_req is sent.
        MessageReporter reporter = Harness.authenticated(config.put("reg_enable", false));
        assertEquals(ErrVal.NONE, reporter.requestDeviceRegistration());
        assertTrue(reporter.isDeviceRegistered());
        return reporter;
    }

    static ArrayList<MessageReport> reports(AbuseType... abuse) {
        ArrayList<MessageReport> list = new ArrayList<>();
        for (int i = 0; i < abuse.length; i++) {
            // Sender i is "+1555000" followed by i, so index 0 gives "+15550000". Timestamps are
            // one millisecond apart.
            list.add(new MessageReport(MsgType.SMS, abuse[i], "+1555000" + i, "+15559999", "text " + i,
                    1700000000000L + i));
        }
        return list;
    }

    private static List<Boolean> reportBroadcasts() {
        return Harness.broadcasts(Util.SPAM_REP_INTENT, Util.REP_EXTRA_SUCCESS);
    }

    @Test
    public void reportedMessagesAreSentMarkedAndCounted() throws Exception {
        MessageReporter reporter = registered(harness.config());
        reporter.reportMessages(reports(AbuseType.SPAM, AbuseType.LEGITIMATE));

        Harness.await(() -> reportBroadcasts().size() == 2);
        assertEquals(Arrays.asList(true, true), reportBroadcasts());
        List<Map<String, Object>> sent = harness.received("spam_rep");
        assertEquals(Arrays.asList("spam", "legit"), sent.stream().map(r -> r.get("asrt")).collect(Collectors.toList()));
        // The sender is sent without its leading plus.
        assertEquals("15550000", sent.get(0).get("snd_adr"));
        for (MessageReport report : reporter.getReportedMessages()) {
            assertTrue(report.isSent());
        }
        // The statistics JSON holds the counts as strings.
        assertEquals("1", reporter.getStatsJSON().getString("numspam"));
        assertEquals("1", reporter.getStatsJSON().getString("numlegit"));
    }

    @Test
    public void aReportThatCannotBeStoredIsSkippedAndTheRestGoOut() throws Exception {
        MessageReporter reporter = registered(harness.config());
        // Adds a trigger to the reporter's "repdb" database that aborts any insert for sender
        // "+15550000", the first report, as if storage were full.
        try (SQLiteDatabase db = context.openOrCreateDatabase("repdb", 0, null)) {
            db.execSQL("CREATE TRIGGER full BEFORE INSERT ON reports WHEN NEW.sender = '+15550000'"
                    + " BEGIN SELECT RAISE(ABORT, 'storage full'); END");
        }
        reporter.reportMessages(reports(AbuseType.SPAM, AbuseType.LEGITIMATE));

        Harness.await(() -> reportBroadcasts().size() == 1);
        assertEquals("legit", harness.received("spam_rep").get(0).get("asrt"));
        assertEquals(1, reporter.getReportedMessageCount());
        // The report that was never stored is neither sent nor counted.
        assertEquals("0", reporter.getStatsJSON().getString("numspam"));
        assertEquals("1", reporter.getStatsJSON().getString("numlegit"));
    }

    @Test
    public void messagesReportedByIdAreReadFromTheProviders() throws Exception {
        TelephonyProvider.insert("content://sms", "_id", 11, "address", "+15551110000", "body", "Cheap pills",
                "date", 1700000000000L, "service_center", "+15550000000");
        // The MMS date is in seconds, while the SMS date above is in milliseconds.
        TelephonyProvider.insert("content://mms", "_id", 21, "m_id", "mid-21", "date", 1700000000L);
        // The text part carries its text inline with no file. The image part's bytes come from a
        // part file.
        TelephonyProvider.insert("content://mms/part", "_id", 31, "mid", 21, "ct", "text/plain", "_data", null,
                "text", "Look at this", "cl", "text.txt", "cid", "<text>");
        TelephonyProvider.insert("content://mms/part", "_id", 32, "mid", 21, "ct", "image/png",
                "_data", TelephonyProvider.partFile(PNG), "text", null, "cl", "img.png", "cid", "<img>");
        TelephonyProvider.insert("content://mms/21/addr", "msg_id", 21, "address", "+15552220000", "type", 137);
        MessageReporter reporter = registered(harness.config());

        reporter.reportMessagesById(new ArrayList<>(Arrays.asList(11)), MsgType.SMS, AbuseType.SPAM);
        reporter.reportMessagesById(new ArrayList<>(Arrays.asList(21)), MsgType.MMS, AbuseType.SPAM);

        Harness.await(() -> harness.received("spam_rep").size() == 2);
        Map<String, Object> sms = harness.received("spam_rep").get(0);
        assertEquals("sms", sms.get("msg_type"));
        assertEquals("Cheap pills", sms.get("body"));
        // The service centre number also loses its plus.
        assertEquals("15550000000", sms.get("smsc"));
        Map<String, Object> mms = harness.received("spam_rep").get(1);
        assertEquals("mms", mms.get("msg_type"));
        assertEquals("15552220000", mms.get("snd_adr"));
        String body = (String) mms.get("body");
        assertTrue(body, body.contains("Look at this"));
        // The MMS body holds the text and the image in Base64.
        assertTrue(body, body.contains(Base64.getEncoder().encodeToString(PNG)));
        assertEquals("2", reporter.getStatsJSON().getString("numspam"));
        MessageReport stored = reporter.getReportedMessages().stream()
                .filter(r -> r.getMsgType().equals("mms")).findFirst().get();
        // The stored report keeps only the text part as its body text.
        assertEquals("Look at this", stored.getBodyText());
    }

    @Test
    public void storedReportsAreListedAndRemoved() throws Exception {
        // Authenticated but not registered, so reports are stored but not posted.
        MessageReporter reporter = Harness.authenticated(harness.config());
        reporter.reportMessages(reports(AbuseType.SPAM, AbuseType.SPAM));

        assertEquals(2, reporter.getReportedMessageCount());
        ArrayList<MessageReport> stored = reporter.getReportedMessages();
        assertFalse(stored.get(0).isSent());
        // Removing the first stored report leaves the one from "+15550001".
        reporter.removeMessages(new ArrayList<>(stored.subList(0, 1)));
        assertEquals(1, reporter.getReportedMessageCount());
        assertEquals("+15550001", reporter.getReportedMessages().get(0).getSender());
        assertTrue(harness.received("spam_rep").isEmpty());
    }

    @Test
    public void failedReportsFollowTheServersAnswer() throws Exception {
        Harness.FixedServer backend = new Harness.FixedServer(400, "");
        try {
            MessageReporter reporter = registered(harness.config().put("report_addr", backend.url()));

            // BADREQUEST: the report is dropped
            reporter.reportMessages(reports(AbuseType.SPAM));
            Harness.await(() -> reportBroadcasts().size() == 1);
            assertEquals(0, reporter.getReportedMessageCount());

            // Another error: the report is kept, failed with the HTTP status
            backend.code = 200;
            backend.body = "{\"t\":\"ack\"}";
            reporter.reportMessages(reports(AbuseType.SPAM));
            Harness.await(() -> reportBroadcasts().size() == 2);
            SmsReport failed = (SmsReport) reporter.getReportedMessages().get(0);
            assertEquals(200, failed.getLastErr());
            assertEquals(Arrays.asList(false, false), reportBroadcasts());

            // TEMPFAIL on the first post: the whole batch (the new report and, under LAZY, the
            // failed one) is kept, failed with no error
            backend.code = 503;
            reporter.reportMessages(reports(AbuseType.LEGITIMATE));
            // Three hits in all: one for each earlier step, and only one for this batch, because
            // the TEMPFAIL on its first post stops the rest.
            Harness.await(() -> backend.hits.get() == 3);
            // Waits until every kept report has at least one attempt.
            Harness.await(() -> reporter.getReportedMessages().stream().allMatch(r -> ((SmsReport) r).getAttempts() > 0));
            assertEquals(Arrays.asList(0, 0), reporter.getReportedMessages().stream()
                    .map(r -> ((SmsReport) r).getLastErr()).collect(Collectors.toList()));
            // No new report broadcast comes from the TEMPFAIL step.
            assertEquals(2, reportBroadcasts().size());

            // UNREG: the registration is cleared and asked for again; the reports wait
            backend.code = 200;
            backend.body = "{\"t\":\"res\",\"r\":\"UNREG\"}";
            // Turns on remote registration at the same backend, which answers UNREG, so the
            // renewed registration fails with a false broadcast.
            reporter.setConfigOption(Option.REGISTER_ENABLED, true);
            reporter.setConfigOption(Option.REGISTER_ADDRESS, backend.url());
            reporter.reportMessages(reports(AbuseType.SPAM));
            Harness.await(() -> Harness.broadcasts(Util.DEV_REG_INTENT, Util.REG_EXTRA_SUCCESS).size() == 1);
            assertFalse(reporter.isDeviceRegistered());
            // All three reports are kept: the two from before and the new one.
            assertEquals(3, reporter.getReportedMessageCount());
            assertFalse(Harness.broadcasts(Util.DEV_REG_INTENT, Util.REG_EXTRA_SUCCESS).get(0));
        } finally {
            backend.stop();
        }
    }

    @Test
    public void reportStoreFiltersTrimsAndDeletes() {
        // The stores are used directly, with no reporter.
        StatsDB stats = new StatsDB(context);
        ReportDB db = new ReportDB(context, stats);
        List<SmsReport> saved = new ArrayList<>();
        for (MessageReport report : reports(AbuseType.SPAM, AbuseType.LEGITIMATE, AbuseType.SPAM,
                AbuseType.SPAM, AbuseType.LEGITIMATE)) {
            saved.add(db.saveReport(report));
        }
        // Marks are set on the objects, and db.markSent then stores reports 1 to 4. The result is
        // sent {1, 3}, unsent {0, 2, 4}, attempted {2, 4}, and only report 2 with an error, since
        // markFailed(0) records none.
        saved.get(1).markSent();
        saved.get(2).markFailed(500);
        saved.get(2).markFailed(500);
        saved.get(3).markSent();
        saved.get(4).markFailed(0);
        for (int i = 1; i < 5; i++) {
            db.markSent(saved.get(i));
        }
        assertEquals(5, db.countReports(ReportFilter.ALL));
        assertEquals(2, db.countReports(ReportFilter.SENT));
        assertEquals(3, db.countReports(ReportFilter.UNSENT));
        assertEquals(2, db.countReports(ReportFilter.ATTEMPTED));
        assertEquals(1, db.countReports(ReportFilter.ERRORS));
        // Of the two sent reports only index 3 is spam, so one spam is counted as OK.
        assertEquals(1, (int) stats.getNumSpamOk());

        // Keeping one sent report deletes the other one.
        assertEquals(1, db.trimSentReports(1));
        assertEquals(1, db.countReports(ReportFilter.SENT));
        // An age of 3600 removes nothing, while a negative age removes the one sent report left.
        // The three unsent reports stay either way.
        assertEquals(0, db.deleteOlderThan(3600));
        assertEquals(1, db.deleteOlderThan(-60));
        assertEquals(0, db.countReports(ReportFilter.SENT));

        // With a limit of 1, report 2 (spam, two attempts) and report 4 (legit, one attempt) are
        // removed and counted as failures. Unattempted report 0 is the only one left.
        assertEquals(2, db.deleteExhausted(1));
        assertEquals(1, (int) stats.getNumSpamFail());
        assertEquals(1, (int) stats.getNumLegitFail());
        assertEquals(1, db.countReports(ReportFilter.ALL));
    }

    @Test
    public void mmsBodyPutsEachHeaderOnItsLineAndClosesItsBoundaryOnce() throws Exception {
        JSONArray attachments = new JSONArray()
                .put(new JSONObject().put("type", "image/png").put("data", "FIRST"))
                .put(new JSONObject().put("type", "image/gif").put("data", "SECOND"));
        MessageReport report = new MessageReport(MsgType.MMS, AbuseType.SPAM, new JSONObject()
                .put("sender", "+1555").put("timestamp", 1000)
                .put("text/plain", new JSONObject().put("data", "hello")).put("attachments", attachments));

        String body = new SmsReport(report).getBody();
        // The closing boundary is built from the report's UUID.
        String close = "\n\n--" + report.getUUID() + "--\n";
        assertTrue(body, body.endsWith(close));
        // indexOf equal to lastIndexOf means the closing boundary appears exactly once.
        assertEquals(body, body.indexOf(close), body.lastIndexOf(close));
        // The last attachment's data comes before the close.
        assertTrue(body, body.indexOf("SECOND") < body.indexOf(close));
        // Each part's Content-Type and Content-Disposition headers sit on their own lines.
        assertTrue(body, body.contains("\nContent-Type: text/plain\nContent-Disposition: inline"));
        assertTrue(body, body.contains("\nContent-Type: image/gif\nContent-Disposition: inline"));
    }

    @Test
    public void mmsReaderGivesAttachmentAndTextWithItsLineBreaks() throws Exception {
        TelephonyProvider.insert("content://mms", "_id", 22, "m_id", "mid-22", "date", 1700000000L);
        // The text part's data is in a file with a line break, and the reader must keep that
        // break.
        TelephonyProvider.insert("content://mms/part", "_id", 41, "mid", 22, "ct", "text/plain",
                "_data", TelephonyProvider.partFile("line one\nline two".getBytes()), "text", null,
                "cl", "a.txt", "cid", "<a>");
        TelephonyProvider.insert("content://mms/part", "_id", 42, "mid", 22, "ct", "image/png",
                "_data", TelephonyProvider.partFile(PNG), "text", null, "cl", "b.png", "cid", "<b>");
        TelephonyProvider.insert("content://mms/22/addr", "msg_id", 22, "address", "Promo", "type", 137);
        MMSMessageReader reader = new MMSMessageReader();

        // getAttachment returns the image part's raw bytes for message 22.
        assertArrayEquals(PNG, reader.getAttachment(context, 22));
        JSONObject message = reader.getMessageById(context, 22);
        assertEquals("line one\nline two", message.getJSONObject("text/plain").getString("data"));
        // Only the image counts as an attachment, because the text part goes under "text/plain".
        assertEquals(1, message.getJSONArray("attachments").length());
    }
}
