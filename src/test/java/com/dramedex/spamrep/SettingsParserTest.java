/*
 * Feeds JSON configurations through SettingsParser into a fresh Settings and checks which ones are
 * accepted and what values they store. The base config carries every required key, with both retry
 * policies at NO, and each test adds or removes keys from it. A refused configuration shows up as
 * null from parse.
 */
package com.dramedex.spamrep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dramedex.spamrep.Settings.Option;
import com.dramedex.spamrep.Settings.PersistOption;
import com.dramedex.spamrep.Settings.RetryOption;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The configuration rules that authentication and updates rest on. */
@RunWith(RobolectricTestRunner.class)
public class SettingsParserTest {
    /**
     * These are the keys the base config sets that parsing cannot do without; removing any single
     * one must turn the result to null.
     */
    private static final String[] REQUIRED = {"ver", "srl", "app_name", "app_id", "auto_reg", "send_stats",
            "proto", "reg_addr", "report_addr", "report_retry_policy", "stats_addr", "stats_retry_policy",
            "config_file"};

    private static JSONObject config() throws Exception {
        return new JSONObject()
                .put("ver", 1).put("srl", 7).put("app_name", "App").put("app_id", "id").put("auto_reg", true)
                .put("send_stats", true).put("proto", "mms").put("reg_addr", "r").put("report_addr", "p")
                .put("report_retry_policy", "NO").put("stats_addr", "s").put("stats_retry_policy", "NO")
                .put("config_file", "c");
    }

    private static Settings parse(JSONObject json) {
        Settings settings = new Settings();
        // The parser fills the Settings it was given while it reads. The helper therefore hands
        // that object back only when isParsed reports success, and returns null otherwise.
        return new SettingsParser(json.toString().getBytes(), settings).isParsed() ? settings : null;
    }

    @Test
    public void everyRequiredKeyIsNeeded() throws Exception {
        Settings settings = parse(config());
        // srl lands in CONFIG_SERIAL as the Integer 7, and the text "mms" becomes the enum value
        // Proto.MMS.
        assertEquals(7, settings.get(Option.CONFIG_SERIAL));
        assertEquals(Settings.Proto.MMS, settings.get(Option.REPORT_PROTOCOL));
        for (String key : REQUIRED) {
            JSONObject json = config();
            json.remove(key);
            // The removed key serves as the assertion message, naming any key that was not treated
            // as required.
            assertEquals(key, null, parse(json));
        }
    }

    @Test
    public void persistPolicyReadsItsOwnLimit() throws Exception {
        Settings count = parse(config().put("persist_policy", "COUNT").put("persist_count", 5));
        assertEquals(PersistOption.PERSIST_COUNT, count.get(Option.MSG_PERSIST_POLICY));
        assertEquals(5, count.get(Option.MSG_PERSIST_COUNT));
        Settings age = parse(config().put("persist_policy", "AGE").put("persist_age", 60));
        assertEquals(60, age.get(Option.MSG_PERSIST_AGE));

        // COUNT without persist_count is refused, and an unknown policy such as SIZE is refused
        // even when a count is present.
        assertEquals(null, parse(config().put("persist_policy", "COUNT")));
        assertEquals(null, parse(config().put("persist_policy", "SIZE").put("persist_count", 5)));
    }

    @Test
    public void retryPoliciesAllowedForReportsAndStatistics() throws Exception {
        // TIMED needs report_retry_period and LAZY reads report_retry_count; an unknown name such
        // as SOON is refused.
        assertEquals(null, parse(config().put("report_retry_policy", "TIMED")));
        Settings timed = parse(config().put("report_retry_policy", "TIMED").put("report_retry_period", 30));
        assertEquals(30, timed.get(Option.REPORT_RETRY_PERIOD));
        Settings lazy = parse(config().put("report_retry_policy", "LAZY").put("report_retry_count", 5));
        assertEquals(5, lazy.get(Option.REPORT_RETRY_COUNT));
        assertEquals(null, parse(config().put("report_retry_policy", "SOON")));

        Settings stats = parse(config().put("stats_retry_policy", "TIMED").put("stats_retry_period", 90)
                .put("stats_retry_count", 2));
        assertEquals(RetryOption.TIMED_RETRY, stats.get(Option.STATS_RETRY_POLICY));
        assertEquals(90, stats.get(Option.STATS_RETRY_PERIOD));
        assertEquals(2, stats.get(Option.STATS_RETRY_COUNT));
        // For statistics, TIMED with neither period nor count is refused, as is LAZY with no
        // count.
        assertEquals(null, parse(config().put("stats_retry_policy", "TIMED")));
        assertEquals(null, parse(config().put("stats_retry_policy", "LAZY")));
        assertEquals(null, parse(config().put("stats_retry_policy", "SOON")));
    }
}
