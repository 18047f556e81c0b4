package com.dramedex.spamrep.net;

import android.content.Context;
import android.content.Intent;

import com.dramedex.spamrep.GsmaRegistration;
import com.dramedex.spamrep.SLog;
import com.dramedex.spamrep.Settings;
import com.dramedex.spamrep.Settings.Option;
import com.dramedex.spamrep.util.Util;

import java.util.Date;
import java.util.Random;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Asynchronous device registration
 * 
 * RegistrationRequest is an abstract class that simplifies the task of going
 * through the device registration phase against the server. After the
 * {@link #register(RegistrationListener listener)} method has been called,
 * the registration phase is handled by the request.
 * 
 * The onRequestSuccess (or Failure) is called upon completion. If the server
 * reports a temporary failure, a retry is requested from the listener passed
 * to {@link #register(RegistrationListener listener)}, up to the configured
 * retry count.
 * 
 * 
 */
public abstract class RegistrationRequest extends AsyncRequest {

	/**
	 * This interface provides a callback system to react on various
	 * fundamental steps during the {@link com.dramedex.spamrep.net.RegistrationRequest
	 * Registration} phase.
	 * 
	 */
	public interface RegistrationListener {

		/**
		 * Successful registration event
		 * 
		 * This method is called upon successful device registration, after
		 * the server returned a valid device registration response.
		 * 
		 */
		public void onRegistered();
		
		/**
		 * Reschedules a RegistrationRequest for the future
		 * 
		 * This method is invoked to request the rescheduling of a new
		 * RegistrationRequest for some time in the future. Since the timing
		 * constraints are totally delegated to the method's caller, the only
		 * method parameter provides the number of seconds to wait before trying
		 * to reschedule a new RegistrationRequest.
		 * 
		 * @param when Number of seconds to sleep before retrying without any
		 * network activity
		 */
		public void scheduleRetry(long when);
	}
	
	protected RegistrationListener listener; /*< @see RegistrationListener */
	
	protected Date startTime; /*< Date at which the registration request was created */
	protected String registerAddress; /*< Register address, copied from the settings when the request starts */
	protected String token; /*< Token assigned by the server to the device */
	/**
	 * Counts retries requested on this instance only. It is reset to 0 when the limit is reached.
	 */
	private Integer retryCount = 0;
	
	/**
	 * Class constructor
	 * 
	 * @param context Application Context
	 * @param deviceInfo DeviceInfo object
	 * @param settings Settings object
	 */
	protected RegistrationRequest(Context context,
			GsmaRegistration deviceInfo, Settings settings) {
		super(context, deviceInfo, settings);
	}
	
	/**
	 * Sends a device registration request to the server
	 * 
	 * Implemented by subclasses to send the actual registration request.
	 * 
	 * @return False if the request could not be started or sent.
	 */
	protected abstract boolean startRequest();

	/**
	 * Checks the registration response for validity
	 * 
	 * Checks that the Response contains the values needed for the
	 * registration phase to complete. For example, the Response may contain
	 * its status set as being OK, but the token wasn't present, so the method
	 * will return false.
	 * 
	 * @param result Response object to analyze
	 * @return True if the response completes the registration
	 */
	protected abstract boolean isRegistrationSuccessful(Response result);
	
	/**
	 * Device registration
	 * 
	 * Stores the listener and the request's parameters, then starts the
	 * request.
	 * 
	 * @param listener Optional listener, can be null
	 * @return True on success
	 */
	public final boolean register(RegistrationListener listener) {
		
		// Both handlers set the listener back to null, so each retry must call register() again to
		// be notified.
		this.listener = listener;
		// Preserve the current register address; if subsequent changes occur,
		// they must not be taken into account for this request only
		this.registerAddress = settings.getString(Option.REGISTER_ADDRESS);
		// Reset any previously assigned token, just in case... It will be set
		// only after a successfuly registration attempt, upon receiving the
		// registration response from the server.
		this.token = null;
		// Save the request's time
		startTime = new Date();
		// Start the request
		return startRequest();
	}
	
	/**
	 * Generates a Device Registration request
	 * 
	 * This method builds a signed JSON device registration request and
	 * returns it to the caller.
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
		
		// Each value passes through the builder before sign() is called below. A field put after
		// that call is not passed to the builder.
		json.put("ver", signature.writeInt(Util.PROTO_VERSION));
		json.put("t", signature.writeString("reg_req"));
		json.put("uuid", signature.writeString(UUID.randomUUID().toString()));
		json.put("app_name", signature.writeString(settings.getString(Option.APPLICATION_NAME)));
		json.put("app_id", signature.writeString(settings.getString(Option.APPLICATION_ID)));
		json.put("app_ver", signature.writeString(settings.getString(Option.APPLICATION_VERSION)));
		json.put("lib_ver", signature.writeString(Util.LIB_VERSION));

        json.put("conf_srl", signature.writeInt(settings.getInt(Option.CONFIG_SERIAL).intValue()));
		
		// Add local registration fields
		json.put("rep_adr", signature.writeString(deviceInfo.getPhoneNumber()));
		json.put("dev_id", signature.writeString(deviceInfo.getDeviceIdHash()));
		// startTime is set by register(), so calling buildRequest() before it throws
		// NullPointerException. Milliseconds become seconds; for example, 12,345 ms gives 12.
		json.put("reg_ts", signature.writeLong(startTime.getTime()/1000));
		json.put("sub_id", signature.writeString(deviceInfo.getSubscriberIdHash()));
		json.put("dm", signature.writeString(deviceInfo.getScreenMetrics()));
		json.put("model", signature.writeString(deviceInfo.getModel()));
		json.put("manu", signature.writeString(deviceInfo.getManufacturer()));
		json.put("brand", signature.writeString(deviceInfo.getBrand()));
		json.put("lang", signature.writeString(deviceInfo.getLocale()));
		json.put("net_cc", signature.writeString(deviceInfo.getNetworkCountryIso()));
		json.put("netop", signature.writeString(deviceInfo.getNetworkOperator()));
		json.put("netop_name", signature.writeString(deviceInfo.getNetworkOperatorName()));
		json.put("net_type", signature.writeString(deviceInfo.getNetworkType()));
		json.put("phone_type", signature.writeString(deviceInfo.getPhoneType()));
		json.put("sim_cc", signature.writeString(deviceInfo.getSimCountryIso()));
		json.put("sim_netop", signature.writeString(deviceInfo.getSimOperator()));
		json.put("sim_netop_name", signature.writeString(deviceInfo.getSimOperatorName()));
		json.put("os_ver_display", signature.writeString(deviceInfo.getDisplay()));

		json.put("inst_date", signature.writeLong(settings.getLong(Settings.Option.INSTALL_DATE)));

		// Add signature string
		json.put("sign", signature.sign());
		
		// Done, return the request object to the caller
		return json;
    }
	
	/**
	 * After a successful request, saves the token and the registration time
	 * to {@link com.dramedex.spamrep.GsmaRegistration GsmaRegistration} and
	 * broadcasts the result; an invalid response is handled as a failure.
	 * 
	 * @param response Response returned by the server
	 */
	@Override
    protected void onRequestSuccess(AsyncRequest.Response response) {

        Intent answer = new Intent();

		// A response with OK status that fails this check reaches onRequestFailure still marked
		// OK. No retry is scheduled, and status code 200 is stored.
		if(isRegistrationSuccessful(response)){

			// register() reset token to null. It is saved exactly as it stands when this runs.
			SLog.v(tag, "Device registration successful");
			// Save the new token and the registration time
			deviceInfo.saveRegistration(token, startTime);
			// Fire an event to inform the registered listener (if any)
			if (listener != null) {
				listener.onRegistered();
			}
			
			answer.setAction(Util.DEV_REG_INTENT);
			answer.addCategory(Intent.CATEGORY_DEFAULT);
			answer.putExtra(Util.REG_EXTRA_SUCCESS, true);

            context.sendBroadcast(answer);

            // Make sure the listener is no longer here
            listener = null;

		} else {
			onRequestFailure(response);
		}
	}
	
	/**
	 * On temporary failures a retry is requested from the listener, up to the
	 * configured retry count. The HTTP status code is then saved to the
	 * device registration and the failure is broadcast.
	 * 
	 * @param response Response returned by the server
	 */
	@Override
    protected void onRequestFailure(AsyncRequest.Response response) {

		boolean ok = true;
        Intent answer = new Intent();

		SLog.w(tag, "Device registration failed, error:" +
				response.getStatus().toString());
		
		if (response.getStatus() == Response.Status.TEMPFAIL) {
			
			// The delay is the larger of the configured period and the server's wait. Example:
			// with a period of 60 and "after" 300 s ahead of now, the delay is 300; with "after"
			// in the past or 0, it is 60.
			long delay = settings.getInt(Option.REGISTER_RETRY_PERIOD).intValue();
			long retryAfter = response.getRetryAfter();
			long current = (new Date().getTime() / 1000);
			
			if (retryAfter > current) { /*< Compute the delay */
				long sleepTime = retryAfter - current;
				if (delay < sleepTime) {
					delay = sleepTime;
				}
			}

			// Add up jitter here, if needed
			int jitter = settings.getInt(Option.REGISTER_RETRY_JITTER);
			// nextInt(jitter) adds 0 to jitter-1 seconds. A zero or negative setting adds nothing.
			if (jitter > 0) {
				delay += new Random().nextInt(jitter);
			}
			
			// Without a listener no retry is requested, and the counter stays as it is.
			if (listener != null){
				Integer retries = settings.getInt(Option.REGISTER_RETRY_COUNT);
				// With a count of 3, three retries are requested. The fourth TEMPFAIL resets the
				// counter to 0 and requests none.
				if (retryCount.intValue() < retries.intValue()) {
					retryCount += 1;
				} else {
					retryCount = 0;
					ok = false;
				}
				if (ok) {
					SLog.v(tag, "Rescheduling registration request");
					listener.scheduleRetry(delay);
				}
			}
		}
		
		// Stores the HTTP status code through setRetries on every failure, including -1 when no
		// response was received.
		deviceInfo.setRetries(response.getStatusCode());

        answer.setAction(Util.DEV_REG_INTENT);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(Util.REG_EXTRA_SUCCESS, false);

        // The failure is broadcast even when a retry was just scheduled, so receivers see every
        // attempt.
        context.sendBroadcast(answer);

        // Make sure the listener is no longer here
        listener = null;
	}
}
