package com.dramedex.spamrep.net;

import android.content.Context;
import android.os.AsyncTask;

import com.dramedex.spamrep.GsmaRegistration;
import com.dramedex.spamrep.SLog;
import com.dramedex.spamrep.Settings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class to deliver asynchronous requests to the server. Asynchronous
 * requests deliver the actual payload in a background thread, and then notify
 * the subclass through its success or failure handler.
 * 
 * @see com.dramedex.spamrep.net.RegistrationRequest
 * @see com.dramedex.spamrep.net.ReportRequest
 * @see com.dramedex.spamrep.net.StatsRequest
 * 
 */
public abstract class AsyncRequest {
	
	/**
	 * Log tag shared with the subclasses. The response parser logs under its own tag instead.
	 */
	protected final String tag = "AsyncRequest";
	
	protected Context context; /*< Application's Context */
	protected GsmaRegistration deviceInfo; /*< Device information / registration */
	protected Settings settings; /*< Access the service settings */
	
	/**
	 * HTTP Response wrapper
	 * 
	 * This class represents the response returned by the server. The HTTP
	 * status code is mapped onto a {@link Status}; for successful HTTP
	 * responses the JSON encoded body is parsed for the server status, the
	 * token and the suggested retry time.
	 * 
	 */
	static final class Response {

		/**
		 * Default JSON version
		 */
		static final Integer DEFAULT_VERSION = 1;
		
		/**
		 * Server Response status values
		 * 
		 *
		 */
		enum Status {

			NONE, /*< No status yet. Set when the class is initialized */
			ERR, /*< An error occured */
			HTTPERR, /*< HTTP error or no response */
			OK, /*< Response is successful */
			UNREG, /*< Device not registered */
			TEMPFAIL, /*< Temporary failure (e.g. HTTP 5xx) */
			BADREQUEST; /*< Request rejected (e.g. HTTP 4xx) */
			
			/**
			 * Parses the string representation of a status
			 * 
			 * @param input A String representing the response status
			 * @return This function returns the NONE status if no match is
			 * possible, otherwise it returns the correct status.
			 */
			static Status parse(String input) {
				
				// Only exact enum names match. Null, a different case or unknown text all yield
				// NONE, which onPostExecute treats as a failure.
				if (OK.toString().equals(input)) {
					return OK;
				} else if (UNREG.toString().equals(input)) {
					return UNREG;
				} else if (TEMPFAIL.toString().equals(input)) {
					return TEMPFAIL;
				} else if (ERR.toString().equals(input)) {
					return ERR;
				} else if (HTTPERR.toString().equals(input)) {
					return HTTPERR;
				} else if (BADREQUEST.toString().equals(input)) {
					return BADREQUEST;
				}
				
				return NONE;
			}
		}
		
		Integer version = DEFAULT_VERSION;
		HttpResponse response = null; /*< HttpResponse object returned by Request */
		int statusCode = -1; /*< HTTP Response code */
		String body = null; /*< HTTP Response Body */
		Status status = Status.NONE; /*< Server Response Status */
		String token = null; /*< Token assigned by the server */
		/**
		 * This is an absolute time in epoch seconds, not a delay, so callers subtract the current
		 * time. The default of 0 is always in the past, so no server wait applies when "after" is
		 * absent.
		 */
		Long retryAfter = 0L; /*< Time (seconds) after which a retry may happen */
		
		/**
		 * Constructor
		 * 
		 * Builds a Response using the response object returned by the HTTP
		 * client.
		 * 
		 * @param response HTTP response object. Can be null.
		 */
		Response(HttpResponse response) {
			// Handle invalid parameters (null pointer and such)
			if (response != null) {
				StatusLine statusLine = response.getStatusLine();
				if (statusLine != null) {
					this.statusCode = statusLine.getStatusCode();
					// Only exactly 200 has its body parsed; other 2xx and all 3xx codes fall
					// through to HTTPERR below. A 200 without an entity stays OK with no body and
					// no token.
					if (this.statusCode == 200) {
						this.status = Status.OK;
						HttpEntity entity = response.getEntity();
						if (entity != null) {
							try {
								InputStream instream = entity.getContent();

								int bufferSize = 4096;
								long bodySize = entity.getContentLength();
								boolean isLength = true;
								// getContentLength() is negative when the length is unknown. In
								// that case whatever the stream yields is accepted without a size
								// check.
								if ( bodySize < 0) {
									isLength = false;
								} 
								ByteArrayOutputStream content = new ByteArrayOutputStream();
								byte [] buffer = new byte[bufferSize];
								int read;
								
								// Read until the end of the stream, accumulating the content
								while ((read = instream.read(buffer, 0, bufferSize)) != -1) {
									content.write(buffer, 0, read);
								}
								
								// Incomplete body: keep the status without a body
								if (isLength && content.size() != bodySize) {
									return;
								}
								
								this.body = new String(content.toByteArray());
								JSONObject json = null;
								try{
									json = new JSONObject(this.body);
								}catch(JSONException je){
									// Not a JSON body, the status is left as is
								}
								if(json != null){
									// getString throws when "t" or "r" is missing, and the outer
									// catch turns that into ERR. An unknown "r" value parses to
									// NONE. optString gives an empty token rather than null when
									// "tok" is absent.
									if(json.getString("t").equals("res")){
										status = Status.parse(json.getString("r"));
										token = json.optString("tok");
										retryAfter = json.optLong("after", 0L);
									}else{
										status = Status.ERR;
									}
								}
							} catch (Exception e) {
								SLog.e("RequestResponse", "Failed parsing response: " +
										e.getMessage());
								status = Status.ERR;
							}
						}
					} else if (this.statusCode >= 400 && this.statusCode < 500) {
						status = Status.BADREQUEST;
					} else if (this.statusCode >= 500 && this.statusCode < 600) {
						status = Status.TEMPFAIL;
					} else {
						status = Status.HTTPERR;
					}
				} else {
					this.status = Status.HTTPERR;
				}
			} else {
				this.status = Status.HTTPERR;
			}
		}

        /**
         * Basic contructor that creates Response of type NONE
         */
        Response() {}

		final int getStatusCode(){
			return statusCode;
		}
		
		final String getBody(){
			return body;
		}
		
		public final Status getStatus() {
			return status;
		}
		
		public final String getToken() {
			return token;
		}

		public final Long getRetryAfter() {
			return retryAfter;
		}

	};
	
	/**
	 * Class constructor
	 * 
	 * @param context Application Context
	 * @param deviceInfo DeviceInfo object
	 * @param settings Settings object
	 */
	protected AsyncRequest(Context context, GsmaRegistration deviceInfo,
			Settings settings) {
		
		// The application context is kept so that a request still running in the background does
		// not hold on to a shorter-lived context such as an Activity. The context passed in must
		// not be null.
		this.context = context.getApplicationContext();
		this.deviceInfo = deviceInfo;
		this.settings = settings;
	}
	
	/**
	 * Success handler
	 * 
	 * This method should be implemented by subclasses to provide a behavior
	 * to use upon successful requests.
	 * 
	 * @param result Response's status for the request.
	 */
	protected abstract void onRequestSuccess(Response result);

	/**
	 * Failure handler
	 * 
	 * This method should be implemented by subclasses to provide a behavior
	 * to use upon unsuccessful requests.
	 * 
	 * @param result Response's status for the request.
	 */
	protected abstract void onRequestFailure(Response result);

	/**
	 * Sends a GET request to the server
	 * 
	 * @param address Uri to send data to
	 */
	protected final void sendGet(String address) {

        // GET never uses a proxy, because the client is built with default parameters.
        HttpGet request;

        request = new HttpGet(address);
		execute(request, null);
	}

	/**
	 * Sends a POST request to the server
	 * 
	 * @param address Uri to send data to
	 * @param proxyHost Proxy Host. Can be null.
	 * @param proxyPort Proxy Port.
	 * @param data Request's data
	 */
	protected final void sendPost(String address, String proxyHost, int proxyPort, HttpEntity data) {

		HttpPost request;
		request = new HttpPost(address);
		request.setEntity(data);
		// proxyPort is ignored when proxyHost is null.
		HttpParams params = null;
		// Set HTTP proxy
		if (proxyHost != null) {
            params = new BasicHttpParams();
            params.setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(proxyHost, proxyPort));
		}
		execute(request, params);
	}
	
	/**
	 * Executes the request in the background and dispatches the parsed
	 * response to the success or failure handler.
	 */
	private void execute(final HttpRequestBase request, HttpParams p){
		// A new client is built for every request, so proxy parameters never carry over from one
		// request to the next.
		final DefaultHttpClient client;
		
		if (p != null) {
			// Initialize the client using the specified parameters
			client = new DefaultHttpClient(p);
		} else {
			// Initialize the client using default parameters
			client = new DefaultHttpClient();
		}
		
		try {
            @SuppressWarnings("unchecked")
            AsyncTask<HttpRequestBase, Void, Response> st = new AsyncTask<HttpRequestBase, Void, Response>() {
                // Runs on a worker thread. Any exception is logged and mapped to an HTTPERR
                // response, so onPostExecute always receives a non-null Response.
                protected Response doInBackground(HttpRequestBase... request) {

                    HttpResponse http_response = null;
                    boolean exception = false;

                    try {
                        SLog.d(tag, "Sending to " + request[0].getURI().toASCIIString());
                        http_response = client.execute(request[0]);

                    } catch(ClientProtocolException ce){
                        SLog.e(tag, "Protocol failure: " + ce.getMessage());
                        exception = true;
                    } catch(IOException ie){
                        SLog.e(tag, "I/O Error: " + ie.getMessage());
                        exception = true;
                    } catch(Exception e){
                        SLog.e(tag,"General failure: " + e.getMessage());
                        exception = true;
                    }

                    Response response;
                    if(exception)
                        response = new Response(null);
                    else
                        response = new Response(http_response);

                    return response;
                }

                // Runs on the main thread, so both handlers run there too. Only OK reaches
                // onRequestSuccess; NONE, ERR, UNREG and every other status go to
                // onRequestFailure.
                protected void onPostExecute(Response response) {
                    if (response.getStatus() == Response.Status.OK) {
                        SLog.d(tag, "Request succeded, calling onRequestSuccess");
                        onRequestSuccess(response);
                    } else {
                        SLog.d(tag, "Request failed, calling onRequestFailure code: " + response.getStatus().toString());
                        onRequestFailure(response);
                    }
                }
            };
            // AsyncTask.execute is meant to be called on the main thread. Anything it throws is
            // caught below.
            st.execute(request);
        } catch(Exception e) {
            SLog.e(tag, "Error posting request "+e.getMessage());
            SLog.d(tag, "Request failed, calling onRequestFailure code: -1");
            // If the task cannot be started, the failure handler runs at once on the calling
            // thread, with status NONE and status code -1.
            onRequestFailure(new Response());
        }
	}
}
