/*
 * Looks up one SMS by _id in the SMS content provider and copies its id, sender address, body,
 * date and service center into a JSON object.
 */
package com.dramedex.spamrep.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.json.JSONObject;

public class SMSMessageReader extends MessageReader {
	
	public SMSMessageReader() { }
	
	public JSONObject getMessageById(Context context, int id) {
		JSONObject json = null;

		String selection = "_id=" + id;
		Uri url = Uri.parse("content://sms");
		Cursor cursor = context.getContentResolver().query(url, null, selection, null, null);
		
		if(cursor != null){
			try{
				// The result of moveToFirst is ignored. With no matching row the first getString
				// throws, which is caught, so null is returned just as when the query gives no
				// cursor.
				cursor.moveToFirst();
				
				String sender = cursor.getString(cursor.getColumnIndex("address"));
	
				json = new JSONObject();
				
				json.put("id", cursor.getInt(cursor.getColumnIndex("_id")));
				json.put("sender", sender);
				json.put("body", cursor.getString(cursor.getColumnIndex("body")));
				// Stored unscaled, unlike the MMS reader's timestamp, which is multiplied by 1000.
				json.put("timestamp", cursor.getLong(cursor.getColumnIndex("date")));
				json.put("sca", cursor.getString(cursor.getColumnIndex("service_center")));
			} catch (Exception e) {
				// ignore
			}

			cursor.close();
		}

		return json;
	}
}
