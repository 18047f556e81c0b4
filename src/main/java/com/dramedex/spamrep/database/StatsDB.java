/*
 * Keeps usage and delivery counters in memory, mirrored in the stats table. The constructor loads
 * them from the table. Each increment or add method changes the field first and then writes that
 * single column with an update that has no WHERE clause, so it applies to every stats row.
 * resetCounters zeroes the ok and fail counters and stamps a new lastStatsDate in one update. The
 * getters return the live Date objects, so a later reset is visible through a Date obtained
 * earlier.
 */
package com.dramedex.spamrep.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dramedex.spamrep.SLog;

import java.util.Date;

public final class StatsDB extends ReportDatabase
{
    private static String TAG = "StatsDB";

    // lastStatsDate
    private Date lastStatsDate = new Date();

    /**
     * Both dates start at construction time and keep that value if the stats table has no rows.
     */
    private Date installDate = new Date();

    // numRuns
    private Integer numRuns = 0;

    // totalSpam
    private Integer totalSpam = 0;

    // totalLegit
    private Integer totalLegit = 0;

    // numSpamOk
    private Integer numSpamOk = 0;

    // numLegitOk
    private Integer numLegitOk = 0;

    // numSpamFail
    private Integer numSpamFail = 0;

    // numLegitFail
    private Integer numLegitFail = 0;

    public StatsDB(Context context) {
        super(context);

        // Perform initial query
        try {
            // Each row overwrites the fields, so with several rows the last one wins, and with
            // none the defaults of 0 and now remain. A failure part-way leaves the fields read so
            // far, and the cursor is then not closed.
            Cursor cursor = database.query("stats", null, null, null, null, null, null);

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                this.lastStatsDate.setTime(
                        cursor.getLong(cursor.getColumnIndexOrThrow(StatsColumn.LASTSTATS.toString())));
                this.installDate.setTime(
                        cursor.getLong(cursor.getColumnIndexOrThrow(StatsColumn.INSTALL.toString())));
                this.numRuns = cursor.getInt(cursor.getColumnIndexOrThrow(StatsColumn.NUMRUNS.toString()));
                this.totalSpam = cursor.getInt(cursor.getColumnIndexOrThrow(StatsColumn.TOTALSPAM.toString()));
                this.totalLegit = cursor.getInt(cursor.getColumnIndexOrThrow(StatsColumn.TOTALLEGIT.toString()));
                this.numSpamOk = cursor.getInt(cursor.getColumnIndexOrThrow(StatsColumn.NUMSPAMOK.toString()));
                this.numLegitOk = cursor.getInt(cursor.getColumnIndexOrThrow(StatsColumn.NUMLEGITOK.toString()));
                this.numSpamFail = cursor.getInt(cursor.getColumnIndexOrThrow(
                        StatsColumn.NUMSPAMFAIL.toString()));
                this.numLegitFail = cursor.getInt(cursor.getColumnIndexOrThrow(
                        StatsColumn.NUMLEGITFAIL.toString()));
                cursor.moveToNext();
            }

            cursor.close();
        } catch (Exception e) {
            SLog.e(TAG, "Failed performing initial query from stats: " + e.getMessage());
        }
    }

    public final Date getLastStatsDate() {
        return lastStatsDate;
    }

    public final Date getInstallDate() {
        return installDate;
    }

    public final Integer getNumRuns() {
        return numRuns;
    }

    public final Integer getTotalSpam() {
        return totalSpam;
    }

    public final Integer getTotalLegit() {
        return totalLegit;
    }

    public final Integer getNumSpamOk() {
        return numSpamOk;
    }

    public final Integer getNumLegitOk() {
        return numLegitOk;
    }

    public final Integer getNumSpamFail() {
        return numSpamFail;
    }

    public final Integer getNumLegitFail() {
        return numLegitFail;
    }

    public final void incrementNumRuns() {
        this.numRuns++;
        updateColumn(StatsColumn.NUMRUNS, this.numRuns);
    }

    public final void incrementTotalSpam() {
        this.totalSpam++;
        updateColumn(StatsColumn.TOTALSPAM, this.totalSpam);
    }

    public final void incrementTotalLegit() {
        this.totalLegit++;
        updateColumn(StatsColumn.TOTALLEGIT, this.totalLegit);
    }

    public final void incrementNumSpamOk() {
        this.numSpamOk++;
        updateColumn(StatsColumn.NUMSPAMOK, this.numSpamOk);
    }

    public final void incrementNumLegitOk() {
        this.numLegitOk++;
        updateColumn(StatsColumn.NUMLEGITOK, this.numLegitOk);
    }

    /**
     * n is added as given. deleteExhausted only calls this with a positive count.
     */
    public final void addSpamFailures(int n) {
        this.numSpamFail += n;
        updateColumn(StatsColumn.NUMSPAMFAIL, this.numSpamFail);
    }

    public final void addLegitFailures(int n) {
        this.numLegitFail += n;
        updateColumn(StatsColumn.NUMLEGITFAIL, this.numLegitFail);
    }

    // Updates the DB
    private void updateColumn(StatsColumn col, int val) {
        try {
            ContentValues values = new ContentValues(1);
            values.put(col.toString(), val);
            database.update("stats", values, null, null);
        } catch (Exception e) {
            SLog.e(TAG, "Failed updating col " + col.toString() + ": " + e.getMessage());
        }
    }

    /**
     * Leaves numRuns, the spam and legit totals, and the install date untouched, and writes all
     * five reset values in one update.
     */
    public final void resetCounters() {
        Date newDate = new Date();

        this.numSpamOk = 0;
        this.numSpamFail = 0;
        this.numLegitOk = 0;
        this.numLegitFail = 0;
        this.lastStatsDate.setTime(newDate.getTime());

        try {
            ContentValues values = new ContentValues(5);
            values.put(StatsColumn.LASTSTATS.toString(), newDate.getTime());
            values.put(StatsColumn.NUMSPAMOK.toString(), this.numSpamOk);
            values.put(StatsColumn.NUMSPAMFAIL.toString(), this.numSpamFail);
            values.put(StatsColumn.NUMLEGITOK.toString(), this.numLegitOk);
            values.put(StatsColumn.NUMLEGITFAIL.toString(), this.numLegitFail);
            database.update("stats", values, null, null);
        } catch (Exception e) {
            SLog.e(TAG, "Failed updating laststats date: " + e.getMessage());
        }
    }
}
