/*
 * Sends the collected statistics as an MMS message that is posted to the MMSC over the carrier's
 * MMS connection. startRequest asks the connection helper to begin connectivity. If connectivity
 * is ready, APN details are fetched on a background thread and then handed to sendStatistics on
 * the main thread. If the helper must wait, ApnReadyListener starts the same fetch once
 * connectivity is reported. The sending and waitingForApn flags are shared by these paths and stop
 * a second fetch from starting while a send is pending. Both outcome callbacks end connectivity
 * and clear sending.
 */
package com.dramedex.spamrep.net;

import android.content.Context;
import android.os.AsyncTask;

import com.dramedex.mms.MmsApnReader;
import com.dramedex.spamrep.GsmaRegistration;
import com.dramedex.spamrep.SLog;
import com.dramedex.spamrep.Settings;
import com.dramedex.spamrep.database.StatsDB;

import java.util.UUID;

import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

public final class MmsStatisticsRequest extends StatsRequest {

	private final String TAG = "MMSStatisticsRequest";
	private static MmsStatisticsRequest instance = null;
	private MmsConnectionHelper apnConnection;
	/**
	 * Set when sendStatistics begins and cleared only by the success or failure callback. While it
	 * is set, neither READY nor the listener starts another fetch.
	 */
	private boolean sending = false;
	/**
	 * Set when beginConnectivity answers WAIT and cleared when sendStatistics starts. The listener
	 * fetches only while this is set.
	 */
	private boolean waitingForApn = false;

	private MmsStatisticsRequest(Context context, GsmaRegistration deviceInfo, Settings settings, StatsDB statsDb) {
		super(context, deviceInfo, settings, statsDb);
		this.apnConnection = new MmsConnectionHelper(context, new ApnReadyListener());
	}

	public static MmsStatisticsRequest getInstance(Context context, GsmaRegistration deviceInfo, Settings settings, StatsDB statsDb) {
		if(instance == null) {
			instance = new MmsStatisticsRequest(context, deviceInfo, settings, statsDb);
		}
		return instance;
	}

	
	/* (non-Javadoc)
	 * @see com.dramedex.spamrep.net.StatsRequest#startRequest()
	 */
	@Override
	protected final boolean startRequest() {
		boolean success;

		// WAIT counts as success because the send is only deferred until the listener fires.
		// FAILED, and any other value, reports false without changing either flag.
		switch(this.apnConnection.beginConnectivity()) {
		case READY:
			if(!this.sending){
				fetchApnInfo();
			}
			success = true;
			break;
		case WAIT:
			SLog.v(TAG, "Extending MMS connectivity returned APN_REQUEST_STARTED");
			this.waitingForApn = true;
			success = true;
			break;
		case FAILED:
		default:
			SLog.e(TAG, "Failed setting up MMS connectivity.");
			success = false;
			break;
		}

		return success;
	}

	private void fetchApnInfo(){
		new AsyncTask<Void, Void, MmsApnReader.ApnSettings>() {
			@Override
			protected final void onPostExecute(final MmsApnReader.ApnSettings apnFetched) {
				sendStatistics(apnFetched);
			}

			@Override
			protected final MmsApnReader.ApnSettings doInBackground(
					final Void... params) {
				// Runs off the main thread. The result, which may be null, is passed to
				// sendStatistics in onPostExecute.
				return apnConnection.establishConnection();
			}
		}.execute();
	}
	
	private boolean sendStatistics(MmsApnReader.ApnSettings apnInfo) {
		boolean success = false;
		this.sending=true;
		this.waitingForApn = false;

		try {
			if(apnInfo != null) {
				JSONObject json = this.buildRequest();

				// Create an MMS message with the statistics JSON as its text, encode,
				// and then build the POST request
				MmsMessageBuilder mmsBuilder = new MmsMessageBuilder(
						this.deviceInfo.getPhoneNumber(), 
						this.address,
						UUID.randomUUID().toString());
				mmsBuilder.setSubject("Statistics ver 1");
				mmsBuilder.addText(json.toString());

				byte[] mmsData = mmsBuilder.encode();

				ByteArrayEntity entity = new ByteArrayEntity(mmsData);
				entity.setContentType(new BasicHeader("Content-Type",
				"application/vnd.wap.mms-message"));


				// Now that we have the MMSC and proxy information and the MMS has been built
				// send the result
				boolean isProxyRequired = apnInfo.hasProxy;
				// Left null unless the APN reports hasProxy, so sendPost receives a null proxy in
				// that case.
				String proxy = null;
				if(isProxyRequired) {
					proxy = apnInfo.mmsProxy;
				}
				this.sendPost(apnInfo.mmsc, proxy, apnInfo.mmsPort, entity);

				success = true;
			} else {
				SLog.e(TAG, "Unable to establish connection to MMSC");
			}
		} catch(Exception e) {
			SLog.e(TAG, "Failed sending statistics request: " + e.getMessage());
		}

		// A null apnInfo or any exception from building or posting reaches this point. The empty
		// Response goes through onRequestFailure, which ends connectivity and clears sending.
		if(!success) {
			StatsRequest.Response res = new StatsRequest.Response();
			onRequestFailure(res);
		}

		return success;
	}


	@Override
	protected final void onRequestSuccess(Response res) {
		// Connectivity is released before the superclass handler runs. Clearing sending lets a
		// later startRequest fetch again.
		apnConnection.endConnectivity();
		this.sending = false;
		super.onRequestSuccess(res);
	}

	@Override
	protected final void onRequestFailure(Response res) {
		apnConnection.endConnectivity();
		this.sending = false;
		super.onRequestFailure(res);
	}

	final class ApnReadyListener implements MmsConnectionHelper.ConnectionCallback {
		@Override
		public final void onConnectivityAvailable() {
			if(waitingForApn && !sending){
				fetchApnInfo();
			}
		}
	}
}
