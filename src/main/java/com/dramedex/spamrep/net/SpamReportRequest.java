/*
 * Posts queued spam reports over HTTP as JSON, one at a time, from a single shared instance. send
 * appends to pendingReports and starts posting the head of the queue only when the sending flag
 * was clear, and sendNext posts whatever is then at the head.
 */
package com.dramedex.spamrep.net;

import android.content.Context;

import com.dramedex.spamrep.GsmaRegistration;
import com.dramedex.spamrep.SLog;
import com.dramedex.spamrep.Settings;
import com.dramedex.spamrep.SmsReport;
import com.dramedex.spamrep.database.ReportDB;

import java.util.ArrayList;

import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

/**
 * SpamRep request that posts the queued SpamRep reports over HTTP.
 */
public final class SpamReportRequest extends ReportRequest {

    private static SpamReportRequest instance = null;

    private SpamReportRequest(Context context, GsmaRegistration deviceInfo, Settings settings, ReportDB reportDb) {
        super(context, deviceInfo, settings, reportDb);
    }

    public static SpamReportRequest getInstance(Context context, GsmaRegistration deviceInfo, Settings settings, ReportDB reportDb) {
        if (instance == null) {
            instance = new SpamReportRequest(context, deviceInfo, settings, reportDb);
        }

        return instance;
    }
   
    @Override
    public final boolean send(ArrayList<SmsReport> reports) {
        boolean ret = false;

        if (deviceInfo.isRegistered()) {
            pendingReports.addAll(reports);

            // Start sending unless a report is already being sent
            if (sending.compareAndSet(false, true)) {
                postFirstPending();
            }

            // true means the reports were queued, not that a post succeeded; an unregistered
            // device gets false and nothing is queued.
            ret = true;
        }

        return ret;
    }
    
    private void postFirstPending() {
        try {
            // The head is read, not removed; an empty queue throws here and ends in the failure
            // callback.
            JSONObject outData = buildRequest(pendingReports.get(0));
            StringEntity se = new StringEntity(outData.toString(), "UTF-8");
    		se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/x-cm-srs-submission"));
    		sendPost(address, null, -1, se);
        } catch (Exception e) {
            SLog.e("AsyncRequest", "Failed sending SpamRep request: " + e.getMessage());
            onRequestFailure(new Response());  
        }
    }
    
    @Override
    protected final void sendNext() {
    	postFirstPending();
    }
    
}
