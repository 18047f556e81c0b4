package com.dramedex.spamrep.net;

import android.content.Context;
import android.content.Intent;

import com.dramedex.spamrep.GsmaRegistration;
import com.dramedex.spamrep.SLog;
import com.dramedex.spamrep.Settings;
import com.dramedex.spamrep.Settings.Option;
import com.dramedex.spamrep.Settings.RetryOption;
import com.dramedex.spamrep.SmsReport;
import com.dramedex.spamrep.database.ReportDB;
import com.dramedex.spamrep.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Asynchronous report submission
 * 
 * This abstract class defines a generic report request to the server.
 * It is derived from the generic AsyncRequest class. Subclasses should define
 * the logic to submit different bunches of report(s).
 * 
 * @see com.dramedex.spamrep.net.AsyncRequest
 * 
 *
 */
public abstract class ReportRequest extends AsyncRequest {

	/**
	 * This interface provides a callback system to react on various
	 * fundamental steps during the {@link com.dramedex.spamrep.net.ReportRequest
	 * Report sending} phase.
	 * 
	 */
	public interface ReportListener {

		/**
		 * Report sending finished event
		 * 
		 * This method is called when the report sending phase ends while the
		 * device is not registered.
		 * 
		 */
		public void onFinished();
		
		/**
		 * Reschedules a ReportRequest for the future
		 * 
		 * This method is invoked to request the rescheduling of a new
		 * ReportRequest for some time in the future. The method takes a single
		 * parameter: the number of seconds to wait before trying to reschedule
		 * a new ReportRequest without any network activity.
		 * 
		 * @param when Number of seconds to sleep before retrying
		 */
		public void scheduleRetry(long when);
	}
	
	protected ReportListener listener; /*< @see ReportListener */
	protected ReportDB reportDb; /*< ReportDB object to handle storage */
	protected AtomicBoolean sending; /*< Set / Reset when sending requests */
	protected ArrayList<SmsReport> pendingReports; /*< Reports being sent */
	protected String address; /*< Reports address */
	protected int maxSize = Util.NO_MAX_MESSAGE_SIZE; /*< Maximum report size setting */
	/**
	 * Set only by TEMPFAIL failures. finishRound() uses it as the lower bound of the retry delay.
	 */
	protected long retryDelay = 0; /*< Server suggested retry delay, in seconds */
	
	/**
	 * Class constructor
	 * 
	 * @param context Application Context
	 * @param deviceInfo DeviceInfo object
	 * @param settings Settings
	 * @param db ReportDB reference, used to handle storage
	 */
	protected ReportRequest(Context context, GsmaRegistration deviceInfo,
			Settings settings, ReportDB db) {
		
		super(context, deviceInfo, settings);
		// Not sending anything at creation time
		sending = new AtomicBoolean();
		// Save the ReportDB reference
		reportDb = db;
		// Initialize the SmsReport list
		pendingReports = new ArrayList<SmsReport>();
		// No listener at construction time
		listener = null;
	}

	/**
	 * Sends a series of Reports to the server
	 * 
	 * The second parameter represents an (optional) listener to be notified
	 * about the end of the sending phase and about retries.
	 * 
	 * @param reports A List of SmsReport objects to send to the server.
	 * @param listener An optional listener that listens for important events
	 * during the {@link #submit(ArrayList, ReportListener) submit} phase.
	 * @return The value returned by {@link #send(ArrayList) send}.
	 */
	public final boolean submit(ArrayList<SmsReport> reports, ReportListener listener) {
		
		// Save the report address here; internal units rely on this variable
		// to be set.
		address = settings.getString(Option.REPORT_ADDRESS);
		// Retrieve Reports POST size from the settings
		maxSize = settings.getInt(Option.REPORT_MAX_SIZE);
		// Save the listener, if passed
		this.listener = listener;
		// Start sending reports. The actual action depends on REPORT_MAX_SIZE
		return send(reports);
	}

	/**
	 * Send the Report bunch to the server
	 * 
	 * This method will be called after initializing the internal status. The
	 * main goal is to preserve the SmsReport list order and send it to the
	 * server.
	 * 
	 * @param reports SmsReport list.
	 * @return True if the reports could be sent to the server.
	 */
	public abstract boolean send(ArrayList<SmsReport> reports);
	
	/**
	 * Send the next report
	 * 
	 * Pops the first SmsReport from the list and sends it. Abstract method
	 * since it depends on lower level transports.
	 */
	protected abstract void sendNext();

	/**
	 * Generates a Spam Report request
	 * 
	 * This method builds a JSON Report request from a SmsReport object. Other
	 * parameters are read from the available references
	 * 
	 * @param report SmsReport object to generate the Report for. Cannot be
	 * null, in which case an Exception will be thrown.
	 * @return JSON request body
	 * @throws Exception Thrown if the request object could not be built.
	 */
    protected final JSONObject buildRequest(SmsReport report)
    		throws Exception {

		// Initialize the signature builder
		SignatureBuilder signature = new SignatureBuilder(context);
		Date date = new Date();

		// Build the initial JSONObject
		JSONObject json = new JSONObject();

		String user_address = deviceInfo.getPhoneNumber();
		Integer prefix = settings.getInt(Option.REPORTER_PREFIX);
		// A prefix of -1 means none. Otherwise its decimal digits are prepended; for example,
		// prefix 44 and "7700123" give "447700123".
		if ( prefix.intValue() != -1) {
			user_address = prefix.toString() + user_address;
		}
		String snd_adr = report.getSender();
		prefix = settings.getInt(Option.SENDER_PREFIX);
		// The same rule applies to the sender address, using its own setting.
		if ( prefix.intValue() != -1) {
			snd_adr = prefix.toString() + snd_adr ;
		}
		
		json.put("ver", signature.writeInt(Util.PROTO_VERSION));
		json.put("t", signature.writeString("spam_rep"));
		// Submission and receive times are both sent in epoch seconds; getTimestamp() is treated
		// as milliseconds.
		json.put("sub_ts", signature.writeLong(date.getTime()/1000));
		json.put("rcv_ts", signature.writeLong(report.getTimestamp()/1000));
		// Remove leading +CC and [0]... so that JSON is the same here and 
		// locally.
        json.put("snd_adr", signature.writeString(Util.stripPhone(snd_adr)));
        json.put("rep_adr", signature.writeString(Util.stripPhone(user_address)));
		json.put("tok", signature.writeString(deviceInfo.getToken()));
		json.put("msg_type", signature.writeString(report.getMsgType()));
		
		// An empty SCA leaves out the smsc field entirely, rather than sending an empty string.
		if (report.getSCA().length() > 0) {
			json.put("smsc", signature.writeString(Util.stripPhone(report.getSCA())));
		}
		
		json.put("uuid", signature.writeString(report.getUUID()));

		// Add application fields
		json.put("app_name", signature.writeString(settings.getString(Option.APPLICATION_NAME)));
		json.put("app_id", signature.writeString(settings.getString(Option.APPLICATION_ID)));
		json.put("app_ver", signature.writeString(settings.getString(Option.APPLICATION_VERSION)));
		json.put("lib_name", signature.writeString(Util.LIB_NAME));
		json.put("lib_ver", signature.writeString(Util.LIB_VERSION));

        json.put("conf_srl", signature.writeInt(settings.getInt(Option.CONFIG_SERIAL).intValue()));

		// Add abuse type and the (unsigned) body
		json.put("asrt", signature.writeString(report.getAbuseType()));
		json.put("body" , report.getBody());
		// Add the signature part at runtime
		json.put("sign", signature.sign());
		
		// Done, return the request object to the caller
		return json;
    }
	
	/**
	 * Ends a sending round: notifies the listener when the device is not
	 * registered, otherwise applies the report retry policy. The report
	 * database is closed afterwards.
	 */
	protected void finishRound() {

		// Order matters here. An unregistered device only notifies the listener, whatever the
		// policy; retries and the exhausted-report cleanup happen only while the device is
		// registered.
		RetryOption policy = (RetryOption)settings.get(Option.REPORT_RETRY_POLICY);
		
		if (!deviceInfo.isRegistered()) {
            if(listener != null){
			    listener.onFinished();
            }
		} else if (policy == RetryOption.TIMED_RETRY) {
			// Without a listener, nothing is scheduled under TIMED_RETRY.
			if(listener != null){
				// The delay is the larger of the configured period and retryDelay, plus 0 to
				// jitter-1 seconds. Example: period 120, retryDelay 30 and jitter 10 give a delay
				// of 120 to 129.
				long delay = settings.getInt(Option.REPORT_RETRY_PERIOD);
				if (delay < retryDelay) {
					delay = retryDelay;
				}
				// Add up jitter here, if needed
				int jitter = settings.getInt(Option.REPORT_RETRY_JITTER);
				if (jitter > 0) {
					delay += new Random().nextInt(jitter);
				}

				listener.scheduleRetry(delay);
			} 
		}else if(policy == RetryOption.NO_RETRY){
			reportDb.deleteExhausted(0);
		}

		// Closed on every path, so reportDb is closed once the pending list has drained.
		reportDb.close();
	}
	
	/**
	 * After a successful request, this marks the Report as sent in the database.
	 * 
	 */
	@Override
    protected void onRequestSuccess(AsyncRequest.Response response) {
		
		Boolean empty = false;
		// Retrieve the sent SmsReport
		SmsReport report = pendingReports.get(0);

        Intent answer = new Intent();

		SLog.v(tag, "Succeded sending Spam report");

        answer.setAction(Util.SPAM_REP_INTENT);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
		answer.putExtra(Util.REP_EXTRA_SUCCESS, true);
        answer.putExtra(Util.REP_EXTRA_ID, report.getId());

        context.sendBroadcast(answer);

		// Update its status
		report.markSent();
		// Update the report in the database
		reportDb.markSent(report);
		// Remove the first element in the vector
		pendingReports.remove(0);
		// Check if the list is empty, and mark the ReportDB as not sending
		empty = pendingReports.isEmpty();
		sending.set(false);
		// If reports are still pending (for example they could have been
		// added to the ReportList while this one was running), send them
		// as well
		if (empty) {
			// Ends the round, and closes reportDb.
			finishRound();
		} else {
			sendNext();
		}
	}
	
	@Override
    protected void onRequestFailure(AsyncRequest.Response response) {
		
		Boolean empty = false;
		AsyncRequest.Response.Status error = response.getStatus();
		
		SLog.v(tag, "Failed sending Spam report, error: " +
				response.getStatus().toString());
		
		// UNREG drops every pending report without storing any new state. The list then empties
		// and leads to finishRound(), which calls onFinished() if the device now reads as not
		// registered.
		if (error == AsyncRequest.Response.Status.UNREG) {
			// Reset device registration
			deviceInfo.clearRegistration();
			// Clear pending reports
			pendingReports.clear();
		} else if (error == AsyncRequest.Response.Status.TEMPFAIL) {
			
			// Mark all pending reports as failed and store them again
			while (pendingReports.size() != 0) {
				SmsReport report = pendingReports.get(0);
				// TEMPFAIL fails the whole batch with code 0, not just the head. The list always
				// ends empty, so the round finishes through finishRound().
				report.markFailed(0);
				reportDb.markSent(report);
				pendingReports.remove(0);
			}
			
			retryDelay = 0;
			// retryAfter is an absolute time in epoch seconds; a value at or before now leaves
			// retryDelay at 0. Example: 90 s ahead of now gives 90.
			long retryAfter = response.getRetryAfter();
			long current = (new Date().getTime() / 1000);
			
			if (retryAfter > current) {
				retryDelay = retryAfter - current;
			}
		} else {
			
			// Other failures affect only the head report, and the rest continue through
			// sendNext().
			SmsReport report = pendingReports.get(0);

            Intent iReport = new Intent();
            iReport.setAction(Util.SPAM_REP_INTENT);
            iReport.addCategory(Intent.CATEGORY_DEFAULT);
            iReport.putExtra(Util.REP_EXTRA_SUCCESS, false);
            iReport.putExtra(Util.REP_EXTRA_ID, report.getId());

            context.sendBroadcast(iReport);

            // A rejected report is deleted outright. HTTPERR, ERR and NONE keep the report, marked
            // failed with the HTTP status code (-1 when there was no response).
            if (error == AsyncRequest.Response.Status.BADREQUEST) {
				reportDb.deleteReport(report);
			} else {
				report.markFailed(response.getStatusCode());
				reportDb.markSent(report);
			}
			
			pendingReports.remove(0);			
		}
		
		empty = pendingReports.isEmpty();
		sending.set(false);
		
		if (empty) {
			finishRound();
		} else {
			sendNext();
		}
	}
}
