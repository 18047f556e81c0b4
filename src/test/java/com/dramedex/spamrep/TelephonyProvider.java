/*
 * Answers the Telephony content URIs for tests with inserts, queries, updates and file opens.
 * register sets a provider up for each authority. Tests seed rows with the static insert, which
 * goes through the content resolver to the instance insert, and give MMS parts a backing file with
 * partFile. table maps each URI to a table name, and openFile serves a part's bytes from the path
 * in its _data column.
 */
package com.dramedex.spamrep;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The host's part that Robolectric lacks: the Telephony providers content://sms, content://mms
 * (messages, parts and their files, addresses) and content://telephony/carriers/current, kept in
 * an in-memory database whose tables take the columns (numbers or text) of their first row.
 */
public class TelephonyProvider extends ContentProvider {
    private SQLiteDatabase db;

    public static void register() {
        // Each setupContentProvider call builds its own provider, so each authority keeps its own
        // database and tables are not shared between them.
        for (String authority : new String[] {"sms", "mms", "telephony"}) {
            Robolectric.setupContentProvider(TelephonyProvider.class, authority);
        }
    }

    /** Adds a row; values alternate column names and values. */
    public static Uri insert(String uri, Object... values) {
        ContentValues row = new ContentValues();
        for (int i = 0; i < values.length; i += 2) {
            if (values[i + 1] instanceof Number) {
                row.put((String) values[i], ((Number) values[i + 1]).longValue());
            } else {
                row.put((String) values[i], (String) values[i + 1]);
            }
        }
        return Harness.context().getContentResolver().insert(Uri.parse(uri), row);
    }

    /** A file holding the bytes of an MMS part, for its _data column. */
    public static String partFile(byte[] data) throws Exception {
        File file = File.createTempFile("part", ".dat");
        // The file is removed when the JVM exits, and only its path goes into the row.
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file.getPath();
    }

    private static String table(Uri uri) {
        List<String> path = uri.getPathSegments();
        switch (uri.getAuthority()) {
            case "sms":
                return "sms";
            case "telephony":
                return "carriers";
            default:
                return path.isEmpty() ? "pdu" : path.get(path.size() - 1).equals("addr") ? "addr" : "part";
        }
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        StringBuilder columns = new StringBuilder();
        for (String column : values.keySet()) {
            columns.append(columns.length() == 0 ? "" : ",").append(column)
                    .append(values.get(column) instanceof Long ? " INTEGER" : " TEXT");
        }
        // A row with a key the first row lacked makes db.insert fail and return -1, and that -1
        // becomes the id on the returned Uri.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table(uri) + " (" + columns + ")");
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return db.query(table(uri), projection, selection, args, null, null, order);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The last path segment is taken as the part's _id, and the file opens read-only whatever
        // mode is asked. No matching row gives FileNotFoundException.
        try (Cursor part = db.query("part", new String[] {"_data"}, "_id=?",
                new String[] {uri.getLastPathSegment()}, null, null, null)) {
            if (!part.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(part.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(table(uri), values, selection, args);
    }
}
