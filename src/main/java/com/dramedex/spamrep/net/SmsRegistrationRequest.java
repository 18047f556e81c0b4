package com.dramedex.spamrep.net;

import android.content.Context;
import android.telephony.SmsManager;

import com.dramedex.spamrep.GsmaRegistration;
import com.dramedex.spamrep.SLog;
import com.dramedex.spamrep.Settings;

import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

/**
 * Registration request that is posted over HTTP; the resulting token
 * is optionally sent by SMS.
 * @hide
 */
public final class SmsRegistrationRequest extends RegistrationRequest {
    
    // Optional address to which the registration token is sent by SMS
    protected String smsAddress = null;

    private static SmsRegistrationRequest instance = null;

    /**
     * Private so that instances come only from getInstance.
     */
    private SmsRegistrationRequest(Context context, GsmaRegistration deviceInfo, Settings settings) {
        super(context, deviceInfo, settings);
    }

    /**
     * Returns the one shared instance. Arguments passed after the first call are ignored.
     */
    public static SmsRegistrationRequest getInstance(Context context, GsmaRegistration deviceInfo, Settings settings) {
        if (instance == null) {
            instance = new SmsRegistrationRequest(context, deviceInfo, settings);
        }

        return instance;
    }


    /**
     * Sends the registration request to the Server
     * @return true if the request was queued correctly, false otherwise
     */
    @Override
    public final boolean startRequest() {
        boolean ret = true;

        try {        	
            JSONObject outData = buildRequest();

            // Prepare the connection and post the data
        	StringEntity se = new StringEntity(outData.toString(), "UTF-8");
    		// This content type must stay the same as the one used by SpamReportRequest for report
    		// submissions.
    		se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/x-cm-srs-submission"));

    		// The device is marked pending before the post is handed off, so the pending state is
    		// already set when the response arrives.
    		deviceInfo.markPending();

    		sendPost(registerAddress, null, -1, se);
            
        } catch (Exception e) {
        	// A failure here only makes the method return false. No failure callback is invoked.
        	ret = false;

            SLog.e("AsyncRequest", "Failed sending registration request: " + e.getMessage());
        }

        return ret;
    }

    @Override
    protected final boolean isRegistrationSuccessful(Response r) {
        // Extract the token
    	token = r.getToken();

        // If the response has no token, registration fails and no SMS is sent.
        if(token == null)
            return false;

        
        // Check for an optional SMS registration address  
        if (smsAddress != null && smsAddress.length() > 0) {
            SmsManager manager = SmsManager.getDefault();
        	// The SMS body is the token itself. Sending it does not change the return value.
        	manager.sendTextMessage(smsAddress, null, token, null, null);        
        }

        return true;
    }
    
}
