package com.dramedex.spamrep.net;

import android.content.Context;

import com.dramedex.spamrep.GsmaRegistration;
import com.dramedex.spamrep.SLog;
import com.dramedex.spamrep.Settings;
import com.dramedex.spamrep.Settings.Option;
import com.dramedex.spamrep.Settings.RetryOption;
import com.dramedex.spamrep.database.StatsDB;
import com.dramedex.spamrep.util.Util;

import java.util.Date;
import java.util.Random;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Asynchronous statistics posting
 * 
 * This abstract class defines a generic Statistics posting request to the
 * server. It is derived from the generic AsyncRequest class in order to
 * exploit some of its most common behaviour, such as the underlying HTTPRequest
 * communication.
 * Subclasses should define  the logic to perform the actual posting of 
 * statistics to the server, which takes place by means of the 
 * {@link #post(StatsListener listener) post(StatsListener listener)} method.
 * 
 * @see com.dramedex.spamrep.net.AsyncRequest
 * 
 */
public abstract class StatsRequest extends AsyncRequest {

	/**
	 * This interface provides a callback system to react on various
	 * fundamental steps during the {@link com.dramedex.spamrep.net.StatsRequest
	 * Statistics posting} phase.
	 * 
	 */
	public interface StatsListener {

		/**
		 * Reschedules a StatsRequest for the future
		 * 
		 * This method is invoked to request the rescheduling of a new
		 * StatsRequest for some time in the future. The method takes a single
		 * parameter: the number of seconds to wait before trying to reschedule
		 * a new StatsRequest without any network activity.
		 * 
		 * @param when Number of seconds to sleep before retrying
		 */
		public void scheduleRetry(long when);

		/**
		 * Handles Device Unregistration
		 * 
		 * This method is invoked as a result of device unregistration when
		 * acting upon UNREG (Unregistration) responses from the server.
		 */
		public void onUnregistered();

	}
	
	protected StatsListener listener; /*< @see StatsListener */
	protected StatsDB statsDb; /*< StatsDB object, used to store statistics */
	protected String address; /*< Statistics Reporting address */
	/**
	 * Counts retries requested on this instance. It is reset to 0 when the limit is reached or a
	 * post succeeds.
	 */
	private Integer retryCount;
	
	/**
	 * Class constructor
	 * 
	 * @param context Application Context
	 * @param deviceInfo DeviceInfo reference, for device related information
	 * @param settings Settings reference, mainly for the server address
	 * @param statsDb Database handler for the StatsDB class, to handle storage
	 * of statistics.
	 */
	protected StatsRequest(Context context, GsmaRegistration deviceInfo,
			Settings settings, StatsDB statsDb) {
		
		super(context, deviceInfo, settings);
		this.statsDb = statsDb;
		this.listener = null;
		this.retryCount = 0;
	}

	/**
	 * Sends a Statistics posting request to the server
	 * 
	 * The actual logic to send statistics must be provided by objects
	 * subclassing StatsRequest.
	 * 
	 * @return True if the request could be started.
	 */
	protected abstract boolean startRequest();

	/**
	 * Entry point for posting statistics requests to the server
	 * 
	 * This method takes an optional listener to be used to report asynchronous
	 * events to the caller while statistics are being posted.
	 * 
	 * @param listener An optional {@link com.dramedex.spamrep.net.StatsRequest.StatsListener
	 * StatsListener} instance to receive relevant events once the Statistics
	 * request is executing. Can be null.
	 * @return True if the statistics posting phase could be "orchestrated"
	 * properly.
	 */
	public final boolean post(StatsListener listener) {
		
		this.listener = listener;
		// Captured once per post, so a later settings change does not affect a request already
		// started.
		address = settings.getString(Settings.Option.STATS_ADDRESS);
		
		return startRequest();
	}
	
	/**
	 * Generates a Statistics posting request
	 * 
	 * This method builds a signed JSON Statistics POST request and returns
	 * it to the caller.
	 * 
	 * @return JSON request body (as a JSONObject)
	 * @throws Exception Thrown if the request object could not be built.
	 */
    protected final JSONObject buildRequest()
    			throws Exception {

		// Initialize the signature builder
		SignatureBuilder signature = new SignatureBuilder(context);
    	
		// Build the initial JSONObject
		JSONObject json = new JSONObject();
		// A prefix of -1 means none; otherwise its digits are prepended. Unlike reports, the
		// result is not passed through stripPhone.
		String user_address = deviceInfo.getPhoneNumber();
		Integer prefix = settings.getInt(Option.REPORTER_PREFIX);
		if (prefix.intValue() != -1) {
			user_address = prefix.toString() + user_address;
		}

		json.put("ver", signature.writeInt(Util.PROTO_VERSION));
		json.put("t", signature.writeString("stat_rep"));
		json.put("uuid", signature.writeString(UUID.randomUUID().toString()));
		json.put("rep_adr", signature.writeString(user_address));
		// Send a placeholder token when the device has no token
		if(deviceInfo.getToken() == null || deviceInfo.getToken().length() == 0) {
			json.put("tok", signature.writeString("<unreg>"));
		}else{
			json.put("tok", signature.writeString(deviceInfo.getToken()));
		}

		// Add application name and statistics counters
		json.put("app_name", signature.writeString(settings.getString(Option.APPLICATION_NAME)));
		// The counters are read when the request is built, and onRequestSuccess resets all four of
		// them afterwards.
		json.put("spam_ok", signature.writeInt(statsDb.getNumSpamOk().intValue()));
        json.put("legit_ok", signature.writeInt(statsDb.getNumLegitOk().intValue()));
        json.put("spam_fail", signature.writeInt(statsDb.getNumSpamFail().intValue()));
        json.put("legit_fail", signature.writeInt(statsDb.getNumLegitFail().intValue()));

		// Add signature string
		json.put("sign", signature.sign());
		
		// Done, return the request object to the caller
		return json;
    }
	
	/**
	 * Resets the statistics counters
	 * 
	 * After a successful request the counters already posted are reset.
	 * 
	 * @param response Response returned by the server
	 */
	@Override
    protected void onRequestSuccess(AsyncRequest.Response response) {
		SLog.v(tag, "Statistics posting succeded");
		retryCount = 0;
		statsDb.resetCounters();
	}

	/**
	 * Handles a failed statistics post
	 * 
	 * Clears the registration on UNREG responses, otherwise schedules a retry
	 * according to the statistics retry policy.
	 * 
	 * @param response Response returned by the server
	 */
	@Override
    protected void onRequestFailure(AsyncRequest.Response response) {

        boolean ok = true;
        AsyncRequest.Response.Status status = response.getStatus();

		SLog.w(tag,"Statistics posting failed, error:" +
					response.getStatus().toString());
		
		// UNREG never schedules a retry, whatever the policy.
		if (status == Response.Status.UNREG) {
			deviceInfo.clearRegistration();
            if(listener != null) {
                listener.onUnregistered();
            }
        } else if(settings.get(Option.STATS_RETRY_POLICY) == RetryOption.TIMED_RETRY){

            // This is the base delay for every failure other than UNREG; only TEMPFAIL can
            // lengthen it from the server's "after" value. Example: a period of 300 and "after"
            // 600 s ahead of now give 600.
            long delay = settings.getInt(Option.STATS_RETRY_PERIOD);

            if (response.getStatus() == Response.Status.TEMPFAIL) {
                long retryAfter = response.getRetryAfter();
                long current = (new Date().getTime() / 1000);

                if (retryAfter > current) { /*< Compute the delay */
                    long sleepTime = retryAfter - current;
                    if (delay < sleepTime) {
                        delay = sleepTime;
                    }
                }

            }

            // BADREQUEST never retries. HTTPERR, ERR and NONE retry after the configured period
            // plus jitter.
            if (response.getStatus() != Response.Status.BADREQUEST) {

                // Add up jitter here, if needed
                int jitter = settings.getInt(Option.STATS_JITTER);

                // Adds 0 to jitter-1 seconds. A zero or negative setting adds nothing.
                if (jitter > 0) {
                    delay += new Random().nextInt(jitter);
                }

                if (listener != null){

                    Integer retries = settings.getInt(Option.STATS_RETRY_COUNT);
                    // With a count of 2, two retries are requested. The third failure resets the
                    // counter and requests none.
                    if (retryCount.intValue() < retries.intValue()) {
                        retryCount += 1;
                    } else {
                        retryCount = 0;
                        ok = false;
                    }

                    if (ok) {
                        SLog.w(tag, "Rescheduling statistics post");
                        listener.scheduleRetry(delay);
                    }

                }
            }

        }
	}
}
