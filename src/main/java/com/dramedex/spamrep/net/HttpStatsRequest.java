/*
 * Posts the statistics counters as one JSON body over HTTP, from a single shared instance. The
 * JSON comes from buildRequest and is sent to address with no proxy, and any failure while
 * building or sending is reported through onRequestFailure.
 */
package com.dramedex.spamrep.net;

import android.content.Context;

import com.dramedex.spamrep.GsmaRegistration;
import com.dramedex.spamrep.SLog;
import com.dramedex.spamrep.Settings;
import com.dramedex.spamrep.database.StatsDB;

import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

/**
 * Statistics request that posts the counters over HTTP.
 */
public final class HttpStatsRequest extends StatsRequest {

    private static HttpStatsRequest instance = null;

    private HttpStatsRequest(Context context, GsmaRegistration deviceInfo, Settings settings, StatsDB statsDb) {
        super(context, deviceInfo, settings, statsDb);
    }

    /**
     * Arguments count only on the first call; later calls return the existing instance and ignore
     * what they pass.
     */
    public static HttpStatsRequest getInstance(Context context, GsmaRegistration deviceInfo, Settings settings, StatsDB statsDb) {
        if (instance == null) {
            instance = new HttpStatsRequest(context, deviceInfo, settings, statsDb);
        }

        return instance;
    }
    
    
    @Override
    public final boolean startRequest() {        
        boolean ret = false;
        
        try {
            JSONObject outData = buildRequest();
            StringEntity se = new StringEntity(outData.toString(), "UTF-8");
    		se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/x-cm-srs-stats"));

    		sendPost(address, null, -1, se);
            ret = true;         
        } catch (Exception e) {
            SLog.e("AsyncRequest", "Failed sending statistics request: " + e.getMessage());
            onRequestFailure(new Response());
        }
        
        return ret;
    }

}
