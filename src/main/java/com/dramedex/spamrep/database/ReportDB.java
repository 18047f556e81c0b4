/*
 * Stores message reports in the reports table and feeds delivery outcomes into a StatsDB. Reports
 * enter through saveReport, which inserts or updates by row ID, are read back through loadReports
 * or countReports narrowed by a ReportFilter, and are updated through markSent after a send
 * attempt. Cleanup runs through deleteExhausted, deleteOlderThan and trimSentReports, and
 * deleteExhausted also adds failure counts to StatsDB. Every public method opens the inherited
 * database lazily through getWritableDatabase and then reuses it. Most methods catch and log
 * exceptions and return a fallback such as 0, null or the rows read so far.
 */
package com.dramedex.spamrep.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dramedex.spamrep.MessageReport;
import com.dramedex.spamrep.SLog;
import com.dramedex.spamrep.SmsReport;

import java.util.ArrayList;
import java.util.Date;

public final class ReportDB extends ReportDatabase
{
    /**
     * ATTEMPTED means unsent with a nonzero status time, and ERRORS means unsent with a nonzero
     * error code. RETRIES and OLD put a ? placeholder in the clause, so any query built from them
     * must bind one argument: a retry threshold or a cutoff time.
     */
    public static enum ReportFilter {
        ALL, SENT, UNSENT, ATTEMPTED, ERRORS, RETRIES, OLD
    }

    /**
     * Receives counter updates as a side effect of deleteExhausted and markSent.
     */
    private StatsDB statsDb;

    public ReportDB(Context applicationContext, StatsDB statsDb) {
        super(applicationContext);
        this.statsDb = statsDb;
    }

    /**
     * Appends the condition to base, except for ALL, which returns "" and drops base as well. So
     * countReports gets no dangling " WHERE " for ALL, while appendFilter(" WHERE ", SENT) gives "
     * WHERE " plus ReportColumn.SENT's name and " = 1".
     */
    private static String appendFilter(String base, ReportFilter select) {
        String retr = base;

        switch (select)
        {
            case ALL:
                retr = "";
                break;
            case SENT:
                retr += ReportColumn.SENT + " = 1";
                break;
            case UNSENT:
                retr += ReportColumn.SENT + " = 0";
                break;
            case ATTEMPTED:
                retr += ReportColumn.SENT + " = 0 AND " + ReportColumn.STATUSTIME + " <> 0";
                break;
            case ERRORS:
                retr += ReportColumn.SENT + " = 0 AND " + ReportColumn.ERR + " <> 0";
                break;
            case RETRIES:
                retr += ReportColumn.SENT + " = 0 AND " + ReportColumn.RETRIES + " >= ?";
                break;
            case OLD:
                retr += ReportColumn.SENT + " = 1 AND " + ReportColumn.REPORTTIME + " < ?";
                break;
        }

        return retr;
    }

    public final int countReports(ReportFilter select) {
        Cursor cursor;

        if (database == null) {
            // Get DB
            database = getWritableDatabase();
        }

        // COUNT(*) always yields exactly one row, so the count is read from column 0 of the first
        // row.
        String query = "SELECT COUNT(*) FROM reports" + appendFilter(" WHERE ", select);

        cursor = database.rawQuery(query, null);
        cursor.moveToFirst();
        int retr = cursor.getInt(0);
        cursor.close();
        return retr;
    }

    public final ArrayList<SmsReport> loadReports(ReportFilter select) {
        String filter = appendFilter("", select);
        return queryReports(filter, null);
    }

    /**
     * Builds a SmsReport from each matching row, looking columns up by name. A missing column
     * makes getColumnIndexOrThrow throw. That throw, like any other failure, is logged, and the
     * reports read before it are still returned. A null filter or orderBy leaves the query
     * unfiltered or unordered.
     */
    private ArrayList<SmsReport> queryReports(String filter, String orderBy) {
        ArrayList<SmsReport> retr = new ArrayList<SmsReport>();

        Cursor cursor = null;

        if (database == null) {
            // Get DB
            database = getWritableDatabase();
        }

        try {
            cursor = database.query("reports", null, filter, null, null, null, orderBy);
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                SmsReport report = new SmsReport();
                report.setId(cursor.getInt(cursor.getColumnIndexOrThrow(ReportColumn.ID.toString())));
                report.setUuid(cursor.getString(cursor.getColumnIndexOrThrow(ReportColumn.UUID.toString())));
                report.setMsgType(cursor.getShort(cursor.getColumnIndexOrThrow(ReportColumn.MSGTYPE.toString())));
                report.setAbuseType(cursor.getShort(cursor.getColumnIndexOrThrow(ReportColumn.ABUSE.toString())));
                report.setSender(cursor.getString(cursor.getColumnIndexOrThrow(ReportColumn.ORIGIN.toString())));
                report.setSca(cursor.getString(cursor.getColumnIndexOrThrow(ReportColumn.SCA.toString())));
                report.setBodyAndJson(
                        cursor.getString(cursor.getColumnIndexOrThrow(ReportColumn.BODY.toString())),
                        cursor.getString(cursor.getColumnIndexOrThrow(ReportColumn.JSON.toString())));
                report.setTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow(
                        ReportColumn.TIMESTAMP.toString())));
                report.setReportTime(cursor.getLong(cursor.getColumnIndexOrThrow(
                        ReportColumn.REPORTTIME.toString())));
                report.setSentTime(cursor.getLong(cursor.getColumnIndexOrThrow(
                        ReportColumn.STATUSTIME.toString())));
                report.setSent(cursor.getShort(cursor.getColumnIndexOrThrow(
                        ReportColumn.SENT.toString())));
                report.setAttempts(cursor.getInt(cursor.getColumnIndexOrThrow(
                        ReportColumn.RETRIES.toString())));
                report.setLastErr(cursor.getInt(cursor.getColumnIndexOrThrow(
                        ReportColumn.ERR.toString())));

                retr.add(report);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            SLog.e("ReportDB", "Failed loading reports - " + e.getLocalizedMessage());
        }

        if (cursor != null) {
            cursor.close();
        }

        return retr;
    }

    public final SmsReport saveReport(MessageReport message) {
        // The report time is set to now on every save, so re-saving an existing report also moves
        // its REPORTTIME forward.
        SmsReport report = new SmsReport(message);
        Cursor cursor = null;
        long status = -1;

        // Put report time
        long curTime = (new Date()).getTime();
        report.setReportTime(curTime);

        if (database == null) {
            database = getWritableDatabase();
        }

        try {
            // Build values
            ContentValues values = new ContentValues();
            values.put(ReportColumn.UUID.toString(), report.getUUID());
            values.put(ReportColumn.MSGTYPE.toString(), report.getMsgTypeCode());
            values.put(ReportColumn.ABUSE.toString(), report.getAbuseCode());
            values.put(ReportColumn.ORIGIN.toString(), report.getSender());
            values.put(ReportColumn.SCA.toString(), report.getSCA());

            // Body and JSON are exclusive: whichever is unused is stored as an empty string.
            if (report.hasJson()) {
                values.put(ReportColumn.BODY.toString(), "");
                values.put(ReportColumn.JSON.toString(), report.getJson().toString());
            } else {
                values.put(ReportColumn.BODY.toString(), report.getBody());
                values.put(ReportColumn.JSON.toString(), "");
            }

            values.put(ReportColumn.TIMESTAMP.toString(), report.getTimestamp());
            values.put(ReportColumn.REPORTTIME.toString(), report.getReportTime());
            values.put(ReportColumn.STATUSTIME.toString(), report.getSentTime());
            values.put(ReportColumn.SENT.toString(), report.isSent());
            values.put(ReportColumn.RETRIES.toString(), report.getAttempts());
            values.put(ReportColumn.ERR.toString(), report.getLastErr());

            // Looks up the report's ID to choose between update and insert. When no row matches,
            // the new row is inserted and its generated row id is written back into report, so
            // saving the same object again updates that row instead of adding another.
            final String where = ReportColumn.ID.toString() + " = " + report.getId();
            final String[] columns = new String[] {ReportColumn.ID.toString()};
            cursor = database.query("reports", columns, where, null, null, null, null);

            if (cursor.moveToFirst()) {
                // It's an update
                status = database.update("reports", values, where, null);
            } else {
                // It's an insertion
                status = database.insert("reports", null, values);
                report.setId((int) status);
            }
        } catch (Exception e) {
            SLog.e("ReportDB", "Failed adding report - " + e.getLocalizedMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Insert returns -1 on failure, and status also stays -1 if an exception occurs first.
        // update returns a row count, so an update never yields null here.
        return status == -1 ? null : report;
    }

    /**
     * Deletes unsent SPAM and LEGITIMATE reports whose retry count has reached maxRetries, then
     * adds each count to the matching failure counter in StatsDB. The filter reads ABUSE = ? AND
     * SENT = 0 AND RETRIES >= ?. For example, with maxRetries 3, a spam report at 3 retries is
     * deleted and one at 2 is kept.
     */
    public final int deleteExhausted(int maxRetries) {
        String filter = ReportColumn.ABUSE.toString() + " = ? AND " +
        appendFilter("", ReportFilter.RETRIES);
        // The order matches the placeholders: the abuse code is bound to index 0 and filled in
        // before each delete, and the retry threshold is bound to index 1.
        String[] args = new String[] { null, Integer.toString(maxRetries) };
        int retr = 0;

        if (database == null) {
            database = getWritableDatabase();
        }

        try {
            args[0] = MessageReport.AbuseType.SPAM.convert().toString();
            retr = database.delete("reports", filter, args);

            // If the SPAM delete throws, the LEGITIMATE pass is skipped and 0 is returned.
            if (retr > 0) {
                statsDb.addSpamFailures(retr);
            }

            args[0] = MessageReport.AbuseType.LEGITIMATE.convert().toString();
            // The value returned counts the SPAM and LEGITIMATE deletions together.
            int legit = database.delete("reports", filter, args);

            if (legit > 0) {
                statsDb.addLegitFailures(legit);
            }
            retr += legit;
        } catch (Exception e) {
            SLog.e("ReportDB", "Failed deleting from reports WHERE " + filter + ": "
                    + e.getLocalizedMessage());
        }

        return retr;
    }

    public final int deleteOlderThan(int secs) {
        // The cutoff is in milliseconds. secs * 1000L is computed as a long, so large second
        // counts do not overflow an int. For example, secs 86400 gives a cutoff 86,400,000 ms
        // before now.
        long curTime = (new Date()).getTime() - (secs * 1000L);
        int retr = 0;

        if (database == null) {
            database = getWritableDatabase();
        }

        // The OLD filter only matches sent reports, so unsent reports survive regardless of age.
        String filter = appendFilter("", ReportFilter.OLD);
        String[] args = new String[] { Long.toString(curTime) };

        try {
            retr = database.delete("reports", filter, args);
        } catch (Exception e) {
            SLog.e("ReportDB", "Failed deleting from reports WHERE " + filter + ": "
                    + e.getLocalizedMessage());
        }

        return retr;
    }

    /**
     * Keeps the newest keep sent reports and deletes the rest one at a time by UUID. Returns the
     * number of reports deleted.
     */
    public final int trimSentReports(int keep) {
        int retr = 0;

        if (database == null) {
            database = getWritableDatabase();
        }

        String orderBy = ReportColumn.REPORTTIME + " DESC";

        // Sorted newest first, so the first keep entries are the ones retained. For example, with
        // keep 5 and 8 sent reports, indices 5 to 7 are deleted in three calls. If the query
        // fails, the list is empty and nothing is deleted.
        ArrayList<SmsReport> sentReports = queryReports(appendFilter("", ReportFilter.SENT), orderBy);
        int numReports = sentReports.size();

        if (numReports > keep) {
            // Delete reports
            for (int i = keep; i < numReports; i++) {
                retr += deleteReport(sentReports.get(i));
            }
        }

        return retr;
    }

    /**
     * Matches on UUID rather than row ID. Returns the number of rows removed, which is 0 when none
     * match or the delete fails.
     */
    public final int deleteReport(MessageReport report) {
        final String where = ReportColumn.UUID.toString() + " = ?";
        final String[] whereArgs = new String[] { String.valueOf(report.getUUID()) };
        int retr = 0;
        
        if (database == null) {
            database = getWritableDatabase();
        }

        try {
            retr = database.delete("reports", where, whereArgs);
        } catch (Exception e) {
            SLog.e("ReportDB", "Failed deleting from reports WHERE " + where + ": "
                    + e.getLocalizedMessage());
        }

        return retr;
    }

    /**
     * Writes only the delivery fields: status time, sent flag, error and attempts. It returns
     * update's row count, or -1 if an exception occurs.
     */
    public final long markSent(SmsReport report) {
        long retr = -1;

        if (database == null) {
            // No connection
            database = getWritableDatabase();
        }

        try {
            final String where = ReportColumn.UUID.toString() + " = ?";
            final String[] whereArgs = new String[] { String.valueOf(report.getUUID()) };

            ContentValues values = new ContentValues();
            values.put(ReportColumn.STATUSTIME.toString(), report.getSentTime());
            values.put(ReportColumn.SENT.toString(), report.isSent());
            values.put(ReportColumn.ERR.toString(), report.getLastErr());
            values.put(ReportColumn.RETRIES.toString(), report.getAttempts());
            retr = database.update("reports", values, where, whereArgs);

            // Update stats
            if (report.isSent()) {
                switch (report.getAbuse()) {
                    case SPAM:
                        statsDb.incrementNumSpamOk();
                        break;
                    case LEGITIMATE:
                        statsDb.incrementNumLegitOk();
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            SLog.e("ReportDB", "Failed updating report - " + e.getLocalizedMessage());
        }

        return retr;
    }
}
