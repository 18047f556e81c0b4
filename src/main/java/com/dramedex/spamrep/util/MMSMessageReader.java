/*
 * Reads one message from the Android MMS content provider and either turns it into JSON or returns
 * the raw bytes of its first attachment. The message row supplies cid and timestamp. Each part row
 * whose mid equals the id supplies one part, and the addr table supplies the sender. A part body
 * comes either from the row's text column or from a stream opened on the part's own URI:
 * getPartData reads it as bytes and getPartText reads it as UTF-8 text. Most read and JSON errors
 * are swallowed, so callers get whichever fields were filled rather than an exception.
 */
package com.dramedex.spamrep.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dramedex.spamrep.SLog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MMSMessageReader extends MessageReader {
    
    public MMSMessageReader() {}
    
    /**
     * Uses textOnly false, so SMIL text and attachment data are included.
     */
    public JSONObject getMessageById(Context context, int id) {
        return this.getMessageById(context, id, false);
    }
    
    /**
     * Returns the bytes of the first part, in cursor order, whose content type is neither
     * text/plain nor application/smil and whose _data is non-null. Returns null if no such part
     * exists or the part query gives no cursor.
     */
    public byte[] getAttachment(Context context, int id) {
        // mid is the id of the message

        Uri mmsUri = Uri.parse("content://mms");
        String selection = "_id=" + id;
        Cursor cur;
        cur = context.getContentResolver().query(mmsUri, null, selection, null, null);
        if(cur != null){
            cur.moveToFirst();
            cur.close();
        }

        // grab the message parts
        String where = "mid=" + id;
        Uri part = Uri.parse("content://mms/part");
        cur = context.getContentResolver().query(part, null, where, null, null);

        if (cur != null) {
            if (cur.moveToFirst()) {
                do{
                    String partId = cur.getString(cur.getColumnIndex("_id"));
                    String kType = cur.getString(cur.getColumnIndex("ct"));
                    String kData = cur.getString(cur.getColumnIndex("_data"));

                    if ((kType != null) &&
                        (!(kType.equals("text/plain") || kType.equals("application/smil"))) &&
                        (kData != null)) {
                        // handle attachments
                        byte[] data = getPartData(context, partId);
                        // Closed here because the early return skips the close below.
                        cur.close();
                        return data;
                    }
                } while (cur.moveToNext());
            }
            cur.close();
        }

        return null;
    }

    /**
     * Produces cid and timestamp, then one entry per non-attachment part keyed by its content
     * type, then sender, hasAttachments and attachments. With textOnly true, SMIL parts fall
     * through to the _data branch like other non-text parts. Parts with _data only set
     * hasAttachments and are stored under their content type with just filename and cid.
     */
    public JSONObject getMessageById(Context context, int id, boolean textOnly) {
        JSONObject json = new JSONObject();
        JSONArray attachments = new JSONArray();
        boolean hasAttachments = false;

        // grab timestamp out of master message
        Uri mmsUri = Uri.parse("content://mms");
        String selection = "_id=" + id;
        Cursor cur;
        cur = context.getContentResolver().query(mmsUri, null, selection, null, null);
        // If no row matches, cid and timestamp are left out but the part query still runs.
        if((cur != null) && cur.moveToFirst()){
            try {
                String cid  = cur.getString(cur.getColumnIndex("m_id"));
                json.put("cid", cid);
                long tstamp = cur.getLong(cur.getColumnIndex("date"));
                // Scaled by 1000, so a stored value of 1500000000 becomes 1500000000000.
                tstamp = tstamp * 1000;
                json.put("timestamp", tstamp);
            } catch (Exception e) {

            }
            cur.close();
        } else if (cur != null) {
            cur.close();
        }

        // grab the message parts
        String where = "mid=" + id;
        Uri part = Uri.parse("content://mms/part");
        cur = context.getContentResolver().query(part, null, where, null, null);

        if (cur != null) {
            if (cur.moveToFirst()) {

                do{
                    Boolean isAttachment = false;
                    String partId = cur.getString(cur.getColumnIndex("_id"));
                    String kType = cur.getString(cur.getColumnIndex("ct"));
                    String kData = cur.getString(cur.getColumnIndex("_data"));

                    // Parts without a content type are skipped; in a do-while, continue still
                    // evaluates moveToNext.
                    if(kType == null){
                        continue;
                    }

                    JSONObject partJson = new JSONObject();

                    if(kType.equals("text/plain")){
                        try {
                            // Plain text sits in the text column when _data is null; otherwise it
                            // is read from the part's stream.
                            if(kData == null) {
                                partJson.put("data", cur.getString(cur.getColumnIndex("text")));
                            } else {
                                partJson.put("data", getPartText(context, partId));
                            }
                        } catch (Exception e) {
                        }
                    }else if(kType.equals("application/smil") && !textOnly){
                        try {
                            partJson.put("data", cur.getString(cur.getColumnIndex("text")));
                        } catch (Exception e) {
                        }
                    }else if(kData != null){
                        // handle attachments
                        hasAttachments = true;
                        // hasAttachments is set even when textOnly suppresses the data, so the
                        // flag still reports that attachments exist.
                        if(!textOnly){
                            isAttachment = true;

                            byte[] data;
                            try{
                                data = getPartData(context, partId);
                                
                                // getPartData returns an empty array rather than null when reading
                                // fails, so a failed read still adds data and type.
                                if(data != null){
                                    partJson.put("data", Base64.encodeBytes(data));
                                    partJson.put("type", kType);
                                }
                            } catch (Exception e) {

                            }
                        }
                    }

                    try {
                        partJson.put("filename", cur.getString(cur.getColumnIndex("cl")));
                        partJson.put("cid", cur.getString(cur.getColumnIndex("cid")));
                        // Keyed by content type, so a later part of the same type replaces an
                        // earlier one. For example, two text/plain parts leave only the second.
                        if(!isAttachment) {
                            json.put(kType, partJson);
                        } else {
                            attachments.put(partJson);
                        }
                    } catch (JSONException e) {
                        SLog.e("MMSMessageReader", "Failed to construct JSON from MMS");
                    }
                } while (cur.moveToNext());
            }
            cur.close();

            // append the sender and the attachment info
            try {
                // These fields are added only when the part query returned a cursor, and any
                // failure here leaves the remaining ones unset.
                String sender = getSenderAddress(context, id);
                json.put("sender", sender);
                json.put("hasAttachments", hasAttachments);
                json.put("attachments", attachments);
            } catch (Exception e) {

            }
        }

        // Never null; when every query fails the object is empty.
        return json;
    }

    /**
     * Scans addr rows of type 137 for this message. An address that parses as a number once dashes
     * are removed replaces any earlier choice. An alphanumeric address is kept only if nothing has
     * been chosen yet. For example, rows "Shop" then "555-0100" give "555-0100", and the reverse
     * order also gives "555-0100". Returns null when there are no rows.
     */
    private static String getSenderAddress(Context context, int messageId) {
        String sender = null;

        String[] proj = { "address" };
        String[] selectionArgs = new String[1];
        String selection = "msg_id=? AND type=137";

        // The id appears both in the URI path and as the msg_id selection argument.
        Uri uri = Uri.parse(String.format("content://mms/%d/addr", messageId));
        selectionArgs[0] = Integer.toString(messageId);

        Cursor cursor = context.getContentResolver().query(uri, proj, selection, selectionArgs, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String address = cursor.getString(0);
                if (address != null) {
                    try {
                        // numeric sender addresses take precedence
                        Long.parseLong(address.replace("-", ""));
                        sender = address;
                    } catch (NumberFormatException e) {
                        if (sender == null) {
                            // we'll capture the alphanumeric sender
                            // address if we dont find a numeric one
                            sender = address;
                        }
                    }
                }
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        return sender;
    }

    /**
     * Copies the part stream into memory 256 bytes at a time. On any exception or OutOfMemoryError
     * it stops and returns the bytes copied so far. A stream that cannot be opened gives an empty
     * array, never null.
     */
    private static byte[] getPartData(Context context, String id) {
        Uri partURI = Uri.parse("content://mms/part/" + id);
        InputStream is = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            is = context.getContentResolver().openInputStream(partURI);
            if (is != null) {
                byte[] buffer = new byte[256];
                int len = is.read(buffer);
                // read returns -1 only at end of stream, so a zero-length read keeps looping.
                while (len >= 0) {
                    out.write(buffer, 0, len);
                    len = is.read(buffer);
                }
            }
            out.flush();
        } catch (IOException e) {} catch (OutOfMemoryError e) {} catch (Exception e) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
        byte[] result = out.toByteArray();
        try{
            out.close();
        }catch(Exception e){}
        return result;
    }

    /**
     * The text keeps its line breaks. On an IOException, the text read so far is returned.
     */
    private static String getPartText(Context context, String id) {
        Uri partURI = Uri.parse("content://mms/part/" + id);
        InputStream is = null;
        StringBuilder sb = new StringBuilder();
        try {
            is = context.getContentResolver().openInputStream(partURI);
            if (is != null) {
                // Bytes are decoded as UTF-8 and read 256 chars at a time. If no stream opens, the
                // result is an empty string.
                InputStreamReader isr = new InputStreamReader(is, "UTF-8");
                BufferedReader reader = new BufferedReader(isr);
                char[] buffer = new char[256];
                int len = reader.read(buffer);
                while (len >= 0) {
                    sb.append(buffer, 0, len);
                    len = reader.read(buffer);
                }
            }
        } catch (IOException e) {} finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
        return sb.toString();
    }

}
