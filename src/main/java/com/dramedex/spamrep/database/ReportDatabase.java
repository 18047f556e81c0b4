/*
 * Defines and creates the SQLite schema for database "repdb" at version 1. It has a reports table
 * whose columns are named by ReportColumn and a stats table named by StatsColumn. The constructor
 * opens a writable database at once, which on first run makes the helper call onCreate. onCreate
 * builds both tables and inserts the initial stats row inside one transaction. Subclasses can use
 * the protected context, database and column enums to read and write rows.
 */
package com.dramedex.spamrep.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dramedex.spamrep.SLog;

import java.util.Date;

/**
 * This class represents methods to create the database, and manage access to it. 
 */
public class ReportDatabase extends SQLiteOpenHelper {

    /**
     * Mapping of logical columns in the reports table to the physical columns in the db.
     */
    protected enum ReportColumn {
        /**
         * With AUTOINCREMENT, SQLite does not reuse the ids of deleted rows.
         */
        ID("id", "INTEGER PRIMARY KEY AUTOINCREMENT"), 
        UUID("uuid", "TEXT"),
        MSGTYPE("msgtype", "TINYINT"), 
        ABUSE("abuse", "TINYINT"), 
        /**
         * The logical name differs from the physical one: code must use toString(), which gives
         * "sender".
         */
        ORIGIN("sender", "TEXT"), 
        SCA("sca", "TEXT"),
        BODY("body", "TEXT"),
        JSON("json", "TEXT"),
        /**
         * SQLite gives DATETIME columns NUMERIC affinity. In the code shown, times are stored as
         * millisecond longs, as in onCreate.
         */
        TIMESTAMP("msgtime", "DATETIME"), 
        REPORTTIME("reporttime", "DATETIME"), 
        STATUSTIME("statustime", "DATETIME"),
        SENT("issent", "TINYINT"),
        RETRIES("retries", "INTEGER"),
        ERR("lasterr", "INTEGER");

        private final String columnName;
        private final String columnType;

        ReportColumn(String columnName, String columnType) {
            this.columnName = columnName;
            this.columnType = columnType;
        }

        /**
         * Returns the physical column name, so a constant can be used directly as a ContentValues
         * key or inside SQL text.
         */
        @Override
        public final String toString() {
            return columnName;
        }

        /**
         * For example, RETRIES gives "retries INTEGER".
         */
        public final String getDefinition() {
            return columnName + " " + columnType;
        }
    }
    
    /**
     * Built once when the class loads, with columns in the order concatenated here. IF NOT EXISTS
     * makes running it again leave an existing table alone.
     */
    private static final String reportsTableSql =
                                    "CREATE TABLE IF NOT EXISTS reports (" +
                                    ReportColumn.ID.getDefinition() + ", " +
                                    ReportColumn.UUID.getDefinition() + ", " +
                                    ReportColumn.MSGTYPE.getDefinition() + ", " +
                                    ReportColumn.ABUSE.getDefinition() + ", " +
                                    ReportColumn.ORIGIN.getDefinition() + ", " +
                                    ReportColumn.SCA.getDefinition() + ", " +
                                    ReportColumn.BODY.getDefinition() + ", " +
                                    ReportColumn.JSON.getDefinition() + ", " +
                                    ReportColumn.TIMESTAMP.getDefinition() + ", " +
                                    ReportColumn.REPORTTIME.getDefinition() + ", " +
                                    ReportColumn.STATUSTIME.getDefinition() + ", " +
                                    ReportColumn.SENT.getDefinition() + ", " +
                                    ReportColumn.RETRIES.getDefinition() + ", " +
                                    ReportColumn.ERR.getDefinition() +
                                    ");";
 
    protected enum StatsColumn {
        LASTSTATS("laststats", "DATETIME"), 
        INSTALL("installdate", "DATETIME"), 
        NUMRUNS("numruns", "INTEGER"),
        TOTALSPAM("totalspam", "INTEGER"),
        TOTALLEGIT("totallegit", "INTEGER"),
        NUMSPAMOK("numspamok", "INTEGER"),
        NUMLEGITOK("numlegitok", "INTEGER"),
        NUMSPAMFAIL("numspamfail", "INTEGER"),
        NUMLEGITFAIL("numlegitfail", "INTEGER");
        
        private final String columnName;
        private final String columnType;

        StatsColumn(String columnName, String columnType) {
            this.columnName = columnName;
            this.columnType = columnType;
        }

        @Override
        public final String toString() {
            return columnName;
        }

        public final String getDefinition() {
            return columnName + " " + columnType;
        }
    }
    
    /**
     * Same pattern as the reports table. Only onCreate inserts a row here, so the table starts
     * with exactly one row.
     */
    private static final String statsTableSql =
                                    "CREATE TABLE IF NOT EXISTS stats (" +
                                    StatsColumn.LASTSTATS.getDefinition() + ", " +
                                    StatsColumn.INSTALL.getDefinition() + ", " +
                                    StatsColumn.NUMRUNS.getDefinition() + ", " +
                                    StatsColumn.TOTALSPAM.getDefinition() + ", " +
                                    StatsColumn.TOTALLEGIT.getDefinition() + ", " +
                                    StatsColumn.NUMSPAMOK.getDefinition() + ", " +
                                    StatsColumn.NUMLEGITOK.getDefinition() + ", " +
                                    StatsColumn.NUMSPAMFAIL.getDefinition() + ", " +
                                    StatsColumn.NUMLEGITFAIL.getDefinition() +
                                    ");";

    protected final Context context;
    /**
     * Set in both onCreate and the constructor, and set back to null by close.
     */
    protected SQLiteDatabase database;

    public ReportDatabase(Context ctx) {
        // A null cursor factory selects the default cursor. The version passed here decides
        // whether onCreate or onUpgrade runs.
        super(ctx, "repdb", null, 1);

        context = ctx;
        // On first run, getWritableDatabase calls onCreate before returning, so database is
        // already set by then. This line then assigns the same open database again.
        database = getWritableDatabase();
    }

    /**
     * Synchronized, and nulls database after closing it, so a second call skips that step and goes
     * straight to the helper's close.
     */
    @Override
    public synchronized void close() {
        if (database != null) {
            database.close();
            database = null;
        }
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        SLog.d("DB", "Creating initial DB tables");
        // Assigned here because onCreate runs inside getWritableDatabase, before the constructor's
        // own assignment.
        database = db;
        // endTransaction in the finally block commits the tables and the stats row only if
        // setTransactionSuccessful was reached. Otherwise it rolls them back together.
        database.beginTransaction();
        database.execSQL(reportsTableSql);
        database.execSQL(statsTableSql);
        try {
            long timeNow = new Date().getTime();

            SLog.d("DB", "Populating stats table with initial values");
            ContentValues vals = new ContentValues();
            // LASTSTATS starts at 0, INSTALL holds the creation time in ms, and NUMRUNS starts at
            // 1 to count this first run.
            vals.put(StatsColumn.LASTSTATS.toString(), Integer.valueOf(0));
            vals.put(StatsColumn.INSTALL.toString(), Long.valueOf(timeNow));
            vals.put(StatsColumn.NUMRUNS.toString(), Integer.valueOf(1));
            vals.put(StatsColumn.TOTALSPAM.toString(), Integer.valueOf(0));
            vals.put(StatsColumn.TOTALLEGIT.toString(), Integer.valueOf(0));
            vals.put(StatsColumn.NUMSPAMOK.toString(), Integer.valueOf(0));
            vals.put(StatsColumn.NUMLEGITOK.toString(), Integer.valueOf(0));
            vals.put(StatsColumn.NUMSPAMFAIL.toString(), Integer.valueOf(0));
            vals.put(StatsColumn.NUMLEGITFAIL.toString(), Integer.valueOf(0));
            database.insert("stats", null, vals);

            database.setTransactionSuccessful();
        }
        catch (Exception e) {
            SLog.e("DB", "Failed creating initial stats table: " + e.getMessage());
        }
        finally {
            database.endTransaction();
        }
    }

    /**
     * Runs only when the version given to the constructor rises above the stored one. As written,
     * it would leave the existing tables unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
   
}
