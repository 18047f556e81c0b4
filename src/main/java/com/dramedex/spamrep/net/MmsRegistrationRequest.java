/*
 * Sends the registration request as an MMS message posted to the MMSC, after bringing up the
 * mobile MMS connection. startRequest asks MmsConnectionHelper for connectivity. When it is ready
 * at once, or when the helper's broadcast later reports it connected while a request is waiting,
 * fetchConnectionAsync sets up the route off the main thread and register builds and posts the
 * MMS. registrationSent and retryOnReady keep a second send from starting while one is out.
 * Success and failure both release the connection's wake lock and clear registrationSent.
 */
package com.dramedex.spamrep.net;

import android.content.Context;
import android.os.AsyncTask;

import com.dramedex.mms.MmsApnReader.ApnSettings;
import com.dramedex.spamrep.GsmaRegistration;
import com.dramedex.spamrep.SLog;
import com.dramedex.spamrep.Settings;
import com.dramedex.spamrep.util.Util;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.UUID;

import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

/**
 * Registration request implementation that sends the request
 * as an MMS message.
 * @hide
 */
public final class MmsRegistrationRequest extends RegistrationRequest {

    private final String logTag = "MMSRegistrationRequest";

    private static MmsRegistrationRequest instance = null;

    /**
     * Created once with the singleton; its constructor registers the receiver that calls
     * RegistrationConnectivityListener.
     */
    private MmsConnectionHelper connectionHelper;

    /**
     * Set by register and cleared by the success and failure callbacks, so neither a READY result
     * nor a connectivity broadcast sends twice.
     */
    private boolean registrationSent = false; 
    
    /**
     * Set when connectivity must be awaited; only then does a connectivity broadcast start the
     * send.
     */
    private boolean retryOnReady = false; 

    private MmsRegistrationRequest(Context context, GsmaRegistration deviceInfo, Settings settings) {
        super(context, deviceInfo, settings);

        connectionHelper = new MmsConnectionHelper(context, new RegistrationConnectivityListener());
    }

    public static MmsRegistrationRequest getInstance(Context context, GsmaRegistration deviceInfo, Settings settings) {
        if (instance == null) {
            instance = new MmsRegistrationRequest(context, deviceInfo, settings);
        }

        return instance;
    }

    /**
     * Sends the registration request to the Server
     * @return true if the request was queued correctly, false otherwise
     */
    @Override
    protected final boolean startRequest() {
        boolean ret = false;
        
        switch (connectionHelper.beginConnectivity()) {
            case READY:
                // With a registration already out, true is still returned and nothing is sent
                // again.
                if (registrationSent == false) {
                    fetchConnectionAsync();
                }

                ret = true;
                break;
            case WAIT:
                SLog.v(logTag, "Extending MMS connectivity returned APN_REQUEST_STARTED");
                retryOnReady = true;
                ret = true;
                break;
            // FAILED logs and then falls into default, so both return false.
            case FAILED:
                SLog.e(logTag, "Failed setting up MMS connectivity.");
            default:
                ret = false;
                break;
        }        
        
        return ret;
    }
    
    private void fetchConnectionAsync() {
                
        // establishConnection does blocking DNS lookups and route requests, so it runs in the
        // background; onPostExecute then calls register on the main thread, passing null when no
        // route was set up.
        new AsyncTask<Void, Void, ApnSettings>() {
            @Override
            protected void onPostExecute(ApnSettings apnSettings) {
                register(apnSettings);
            }

            @Override
            protected ApnSettings doInBackground(Void... arg0) {
                return connectionHelper.establishConnection();
            }
        }.execute();
    }
    
    private boolean register(ApnSettings apnSettings) {
        boolean result = false;
        // Cleared first so a later broadcast does not start another send; registrationSent is set
        // even when apnSettings is null, and the failure callback below clears it again.
        retryOnReady = false;
        
        registrationSent = true;
        
        try {
            if (apnSettings != null) {
                JSONObject outData = buildRequest();

                // Prepare the connection and post the data

                MmsMessageBuilder messageBuilder = new MmsMessageBuilder(deviceInfo.getPhoneNumber(), registerAddress, UUID.randomUUID().toString());

                messageBuilder.setSubject("Registration ver 1");
                messageBuilder.addText(outData.toString());
                byte[] mmsData = messageBuilder.encode();

                ByteArrayEntity bae = new ByteArrayEntity(mmsData);
                bae.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/vnd.wap.mms-message"));

                // A proxy is passed only when the APN has one; otherwise the post goes straight to
                // the MMSC.
                sendPost(apnSettings.mmsc, apnSettings.hasProxy ? apnSettings.mmsProxy : null, apnSettings.mmsPort, bae);
                
                result = true;
            } else {
                SLog.e(logTag, "Unable to establish connection to MMSC");
            }
        } catch (Exception e) {
            SLog.e(logTag, "Failed sending registration request: " + e.getMessage());
        }
        
        // Covers both a null apnSettings and an exception, so every failed attempt ends
        // connectivity through onRequestFailure.
        if (result == false) {
            onRequestFailure(new Response()); 
        }
        
        return result;
    }

    @Override
    protected final boolean isRegistrationSuccessful(Response r) {
        boolean result = true;
        
        try {
            // Allocate buffer
            String phoneNumber = this.deviceInfo.getPhoneNumber();
            String deviceIdHash = this.deviceInfo.getDeviceIdHash();
            // The token is a hex SHA1 over the phone number bytes, then the device id hash bytes,
            // then the start time in seconds as an 8-byte big-endian long; for example a
            // 12-character number and a 40-character hash give a 60-byte buffer. The response is
            // not read, and any exception returns false.
            ByteBuffer buf = ByteBuffer.allocate(8 + phoneNumber.length() + deviceIdHash.length());

            // Add the variable digest components
            buf.put(phoneNumber.getBytes());
            buf.put(deviceIdHash.getBytes());

            // Add the start time in seconds
            buf.putLong(this.startTime.getTime() / 1000);

            // Calculate digest
            byte[] bytes = buf.array();
            MessageDigest md  = MessageDigest.getInstance("SHA1");
            this.token = Util.toHexString(md.digest(bytes));
        } catch (Exception e) {
            result = false;
        }
        
        return result;
    }

    @Override
    protected final void onRequestSuccess(Response r) {        
        connectionHelper.endConnectivity();
                
        registrationSent = false;
        
        super.onRequestSuccess(r);
    }

    @Override
    protected final void onRequestFailure(Response r) {
        connectionHelper.endConnectivity();
        
        registrationSent = false;
        
        super.onRequestFailure(r);
    }
    
    final class RegistrationConnectivityListener implements MmsConnectionHelper.ConnectionCallback {
        @Override
        public final void onConnectivityAvailable() {
            // Only retry if a request was waiting for this APN; the ConnectivityManager
            // may report the APN as available even though it was not requested yet.
            // A registration that was already sent is not started again.
            if (retryOnReady && !registrationSent) {
                fetchConnectionAsync();
            }
        }
    }
}
