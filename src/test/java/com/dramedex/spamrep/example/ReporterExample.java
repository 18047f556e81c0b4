package com.dramedex.spamrep.example;

import com.dramedex.spamrep.MessageReporter;
import com.dramedex.spamrep.SLog;
import com.dramedex.spamrep.Settings.Option;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What MessageReporter's class comment shows, with Robolectric as the Android host. The licence
 * stand-in refuses every blob, so the calls behind it answer APP_AUTHENTICATION.
 * Run: mvn test -Dtest=ReporterExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReporterExample {
    @Test
    public void run() {
        // Get MessageReporter instance for application
        MessageReporter reporter = MessageReporter.getInstance(RuntimeEnvironment.getApplication());

        // Provide application authentication information
        byte[] blob = null;
        print("authenticateApplication", reporter.authenticateApplication(blob));

        // Registers the device with the MessageReporter backend
        print("requestDeviceRegistration", reporter.requestDeviceRegistration());

        // What works without authentication
        print("setConfigOption(LOG_LEVEL, INFO)", reporter.setConfigOption(Option.LOG_LEVEL, SLog.LogFilter.INFO));
        print("getConfigOption(LOG_LEVEL)", reporter.getConfigOption(Option.LOG_LEVEL));
        print("isReadOnly(LOG_LEVEL)", reporter.isReadOnly(Option.LOG_LEVEL));
        print("setConfigOption(APPLICATION_NAME, \"Example\")", reporter.setConfigOption(Option.APPLICATION_NAME, "Example"));
        print("getConfigOption(APPLICATION_NAME)", reporter.getConfigOption(Option.APPLICATION_NAME));
        print("isReadOnly(APPLICATION_NAME)", reporter.isReadOnly(Option.APPLICATION_NAME));
        print("getDeviceJSON", reporter.getDeviceJSON());
        print("getStatsJSON", reporter.getStatsJSON());
        print("getReportedMessageCount", reporter.getReportedMessageCount());
        print("isDeviceRegistered", reporter.isDeviceRegistered());
    }

    private static void print(String call, Object result) {
        System.out.println(call + " -> " + result);
    }
}
