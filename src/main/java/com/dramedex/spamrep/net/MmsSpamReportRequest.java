/*
 * Sends queued spam reports one at a time, each as an MMS message posted to the MMSC over the
 * mobile MMS connection. send adds reports to pendingReports and calls trySend, which asks
 * MmsConnectionHelper for connectivity. When it is ready at once, or when the helper's broadcast
 * later reports the MMS network connected, sendPending sets up the route in the background and
 * sendReport posts the head of the queue. The shared sending flag keeps a single report in flight,
 * and sendNext repeats the connectivity step for the next one.
 */
package com.dramedex.spamrep.net;

import android.content.Context;
import android.os.AsyncTask;

import com.dramedex.mms.MmsApnReader.ApnSettings;
import com.dramedex.spamrep.GsmaRegistration;
import com.dramedex.spamrep.SLog;
import com.dramedex.spamrep.Settings;
import com.dramedex.spamrep.SmsReport;
import com.dramedex.spamrep.database.ReportDB;
import com.dramedex.spamrep.util.Util;

import java.util.ArrayList;

import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;

/**
 * SpamRep request that sends the queued SpamRep reports as MMS messages.
 */
public final class MmsSpamReportRequest extends ReportRequest {
   
    
    private static String logTag = "MMSSpamRepRequest";
    
    private static MmsSpamReportRequest instance = null;
    
    private MmsConnectionHelper connectionHelper;
    

    private MmsSpamReportRequest(Context context, GsmaRegistration deviceInfo, Settings settings, ReportDB reportDb
            ) {
        super(context, deviceInfo, settings, reportDb);
        connectionHelper = new MmsConnectionHelper(context, new ReportConnectivityListener());
    }

    /**
     * Gets an instance of the request
     */
    public static MmsSpamReportRequest getInstance(Context context, GsmaRegistration deviceInfo, Settings settings , ReportDB reportDb) {
        if (instance == null) {
            instance = new MmsSpamReportRequest(context, deviceInfo, settings, reportDb);
        }

        return instance;
    }    
           
    @Override
    public final boolean send(ArrayList<SmsReport> reports) {
        boolean result = false;
                
        // An unregistered device queues nothing and gets false.
        if (deviceInfo.isRegistered()) {
            // Enqueue the reports
            pendingReports.addAll(reports);
            
            // Start sending unless a report is already being sent
            if (sending.get() == false) {
                // If connectivity FAILED, false is returned although the reports are already in
                // pendingReports.
                result = trySend();
            } else {
                result = true;
            }
        }
        
        return result;
    }
    
    private boolean trySend() {
        boolean ret = true;
        
        switch (connectionHelper.beginConnectivity()) {
            case READY:
                SLog.v(logTag, "Sending from main...");
                sendPending();
                break;
            // WAIT returns true and sends nothing now; the connectivity broadcast calls
            // sendPending once the MMS network is connected.
            case WAIT:
                SLog.v(logTag, "Extending MMS connectivity returned APN_REQUEST_STARTED");
                break;
            case FAILED:
                ret = false;
                break;
        }        
        
        return ret;
    }
    
    private void sendPending() {
        
        // Already sending
        if (!sending.compareAndSet(false, true)) {
            return;
        }

        // Is there any pending request?
        if (pendingReports.size() <= 0) {
            sending.set(false);
            return;
        }

        new AsyncTask<Void, Void, ApnSettings>() {
            @Override
            protected void onPostExecute(ApnSettings apnSettings) {                
                sendReport(apnSettings);
            }

            @Override
            protected ApnSettings doInBackground(Void... arg0) {
                return connectionHelper.establishConnection();
            }
        }.execute();
    }
    
    private boolean sendReport(ApnSettings apnSettings) {
        
        boolean result = false;
        
        // With no connection, the request ends through the failure callback.
        if (apnSettings == null) {
            onRequestFailure(new Response());
            return result;
        }
        
        try {
            // Only the head of the queue is sent; it is read here, not removed.
            SmsReport prepared = this.pendingReports.get(0);
            String data;
            
            data = buildRequest(prepared).toString();

            // Cut the report to maxSize unless there is no limit
            if (maxSize != Util.NO_MAX_MESSAGE_SIZE && data.length() > maxSize) {
                data = data.substring(0, maxSize);
            }

            // The report's UUID is used as the MMS transaction id.
            MmsMessageBuilder messageBuilder = new MmsMessageBuilder(deviceInfo.getPhoneNumber(), address, prepared.getUUID());

            messageBuilder.setSubject("SPAM Report ver 1");
            messageBuilder.addText(data);

            byte[] mmsData = messageBuilder.encode();

            ByteArrayEntity bae = new ByteArrayEntity(mmsData);
            bae.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/vnd.wap.mms-message"));

            SLog.d(logTag, "Posting spam report to " + apnSettings.mmsc);

            sendPost(apnSettings.mmsc, apnSettings.hasProxy ? apnSettings.mmsProxy : null, apnSettings.mmsPort, bae);
            
            result = true;
        } catch (Exception e) {
            SLog.e(logTag, "Failed sending SpamRep request: " + e.getMessage());
            onRequestFailure(new Response()); 
        }
        
        return result;
    }
    
    @Override
    protected final void sendNext() {
    	// Each next report goes through the connectivity check again instead of reusing the last
    	// route.
    	trySend();
    }
    
    @Override
    protected final void onRequestSuccess(Response r) {        
        connectionHelper.endConnectivity();
        super.onRequestSuccess(r);
    }

    @Override
    protected final void onRequestFailure(Response r) {
        connectionHelper.endConnectivity();
        super.onRequestFailure(r);
    }
    
    final class ReportConnectivityListener implements MmsConnectionHelper.ConnectionCallback {
        @Override
        public final void onConnectivityAvailable() {           
            // Fires on any MMS connected broadcast, whether or not a send is waiting; the checks
            // in sendPending decide whether anything goes out.
            SLog.v(MmsSpamReportRequest.logTag, "Sending from receiver...");
            sendPending();
        }
    }

}
