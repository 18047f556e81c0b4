/*
 * Base type for readers that return one stored message, looked up by id, as JSON.
 */
package com.dramedex.spamrep.util;

import android.content.Context;

import org.json.JSONObject;

public abstract class MessageReader {
	
	public MessageReader() {
	}
	
	public abstract JSONObject getMessageById(Context context, int id);
}
