package com.dramedex.spamrep;

import android.content.Context;

import com.dramedex.spamrep.MessageReport.AbuseType;
import com.dramedex.spamrep.MessageReport.MsgType;
import com.dramedex.spamrep.Settings.Option;
import com.dramedex.spamrep.Settings.PersistOption;
import com.dramedex.spamrep.Settings.Policy;
import com.dramedex.spamrep.Settings.Proto;
import com.dramedex.spamrep.Settings.RetryOption;
import com.dramedex.spamrep.Settings.SettingValue;
import com.dramedex.spamrep.crypto.NativeSigner;
import com.dramedex.spamrep.database.ReportDB;
import com.dramedex.spamrep.database.ReportDB.ReportFilter;
import com.dramedex.spamrep.database.StatsDB;
import com.dramedex.spamrep.net.ConfigRequest;
import com.dramedex.spamrep.net.HttpStatsRequest;
import com.dramedex.spamrep.net.MmsRegistrationRequest;
import com.dramedex.spamrep.net.MmsSpamReportRequest;
import com.dramedex.spamrep.net.MmsStatisticsRequest;
import com.dramedex.spamrep.net.RegistrationRequest;
import com.dramedex.spamrep.net.ReportRequest;
import com.dramedex.spamrep.net.SmsRegistrationRequest;
import com.dramedex.spamrep.net.SpamReportRequest;
import com.dramedex.spamrep.net.StatsRequest;
import com.dramedex.spamrep.util.MMSMessageReader;
import com.dramedex.spamrep.util.MessageReader;
import com.dramedex.spamrep.util.SMSMessageReader;
import com.dramedex.spamrep.util.Util;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main public interface for applications to access the MessageReporter
 * 
 * This class provides the development interface required to build applications
 * that handle incoming SMS, MMS, and/or Email messages and provide
 * feedback for future spam filtering.
 * 
 * Once an application has created an instance of the MessageReporter class
 * it is able to configure and control all of the facilities provided by
 * the system.  The following is an example of the minimal required set
 * of function calls ...
 * <p>
 * <code>
        // Get MessageReporter instance for application
        MessageReporter mReporter = MessageReporter.getInstance(getContext());
        
        // Provide application authentication information
        byte[] mBytes = null;
        mReporter.authenticateApplication(mBytes);
        
        // Registers the device with the MessageReporter backend.
        mReporter.requestDeviceRegistration();
        
        // Report SMS message... using already formatted ArrayList
        mReporter.reportMessages(msgArrayList);
        
        // Report SMS message... using known ids
        ArrayList<Integer> idArray = new ArrayList<Integer>();
        idArray.add(658);
        mReporter.reportMessagesById(idArray, MsgType.SMS, AbuseType.SPAM);
        
        // Resubmit stored reports once the device is registered
        if (mReporter.getReportedMessageCount() > 0 &&
                mReporter.isDeviceRegistered())
        {
            // Using helper method to create ArrayList for submission request,
            mReporter.reportMessages(mReporter.getReportedMessages());
        }
 * </code>
 * </p>
 */
public class MessageReporter {    
    /**
     * Enumeration of possible errors that can be returned by the public 
     * functional interface
     */
    public enum ErrVal {
        NONE,                   // No error
        GENERAL_FAILURE,        // Unspecified and unknown failure
        APP_AUTHENTICATION,     // Failure due to application authentication
        INVALID_CONFIG,         // Failure due to invalid configuration
        NO_CONNECTION,          // Failure due to lack of connectivity
        CONNECTION_FAILURE,     // Failure during connection to resource
        INVALID_REGISTRATION,   // Critical failure in device registration
        INVALID_ARGUMENT,       // Invalid argument during Setting modification
        READ_ONLY_OPTION,       // Failure due to read-only property modification
        NOT_FOUND,              // Failure due to some internal item not being found
        INVALID_FILE,           // Failure due to malformed file data read
        SERVER_UNAVAILABLE      // Failure due to server inaccessibility
    };

	/**
	 * Copy of the {@link Context} provided which is used for accessing storage locations
	 * and getting resources from the host application context.
	 */
	private Context context = null;
	
    /**
     * Encapsulated application configuration loaded from configuration block
     */
    private SettingsParser appConfig = null;
    
    /**
     * Current state of the configuration settings
     */
    private Settings settings = null;
    
    /**
     * Selective authentication state of application .
     */
    private boolean appAuthenticated = false;
    
    /**
     * Internal handle for accessing device information
     */
    private GsmaRegistration deviceInfo = null;
    
    /**
     * Encapsulated handle for storage of reported message information.
     */
    private ReportDB reportStore = null;
    
    /**
     * Handle for storage of current and historical statistical information
     */
    private StatsDB statsStore = null;
    
    /**
     * Handle for periodic timer for update checks
     */
    private Timer updateTimer;
    
    /**
     * Handle for periodic timer for posting statistics data
     */
    private Timer statsTimer;
    
    /**
     * Self-reference to make class a singleton
     */
    private static MessageReporter instance = null;
    
    /**
     * Protected constructor; instances are obtained through {@link #getInstance(Context)}
     */
    protected MessageReporter(Context context) {
        // The application context is kept rather than the one passed in, so the singleton does not
        // hold on to an Activity.
        this.context = context.getApplicationContext();
        deviceInfo = new GsmaRegistration(this.context);
        statsStore = new StatsDB(this.context);
        // The run counter increases once per construction, which getInstance limits to once per
        // process.
        statsStore.incrementNumRuns();
        // ReportDB receives statsStore, so statsStore must be created first.
        reportStore = new ReportDB(this.context, statsStore);
        settings = new Settings();
    }
    
    /**
   	 * Restrict creation of object to a single instance
   	 * 
   	 * @return Pointer to single {@link MessageReporter} instance 
   	 */
   	public static MessageReporter getInstance(Context appContext) {
   		// Only the first caller's context is used; later calls return the existing instance
   		// whatever they pass.
   		if (instance == null) {
   			instance = new MessageReporter(appContext);
   		}
   		
		return instance;
   	}
   	
	/**
	 * Method that performs checks of authentication byte string and configures 
	 * the application if valid.  Should be initiated before any other functional
	 * calls are made, else most will return {@link ErrVal#APP_AUTHENTICATION}.
	 * 
	 * @param blobBytes Byte representation of the various IDs and secret keys used
	 *                  to prove the submitting application is trusted.
	 * @return {@link ErrVal#APP_AUTHENTICATION}, {@link ErrVal#INVALID_CONFIG},
	 *         {@link ErrVal#INVALID_FILE}, {@link ErrVal#NOT_FOUND}, or
	 *         {@link ErrVal#NONE}
	 */
	public ErrVal authenticateApplication(byte[] blobBytes) {
		ErrVal returnValue = ErrVal.NONE;
		
        // Authenticate application
        NativeSigner sValidator = NativeSigner.getInstance(context);
        boolean cValid = sValidator.verify(blobBytes);
        
        // Apply logging settings
        SLog.initialize((SLog.LogFilter) settings.get(Option.LOG_LEVEL), settings.getBoolean(Option.LOG_FILE));
        SLog.i("MessageReporter", "Application authentication requested");
        
        // Use app authentication info to decrypt encrypted blob... blob size is stored as a 16-bit value
        byte [] mBlob = null;
        byte [] mDecrypted = null;
        if (cValid) {
            try {
                ByteBuffer bbSize = ByteBuffer.allocate(2);
                InputStream fIn;
                
                // try to read from file first
                try {
                    // A file saved by a configuration update takes precedence over the copy
                    // bundled in the assets. Deleting that file makes the next authentication fall
                    // back to the asset.
                    fIn = context.openFileInput("appconf.dat");
                } catch (FileNotFoundException exFNF) {
                    // if couldn't load from file, try getting it from assets instead
                    fIn = context.getAssets().open("appconf.dat");
                }
                
                // appconf.dat layout is one version byte that must be 1, then a two-byte
                // big-endian length, then that many blob bytes. For example, the bytes 01 00 10
                // announce a 16-byte blob. ConfigUpdateListener writes the same layout.
                int fVer = fIn.read();
                if (fVer == 1) {
                    if( 2 == fIn.read( bbSize.array(), 0, 2)) {
                        short sSize = bbSize.getShort();
                        mBlob = new byte[sSize];
                        int tSize = fIn.read(mBlob, 0, sSize);
                        // Only one read is made, so a short read gives INVALID_FILE and leaves the
                        // application unauthenticated.
                        if (tSize < sSize) {
                            SLog.e("MessageReporter", "Read too little from appconf.dat: expected " + sSize + " read " + tSize);
                            mBlob = null;
                            returnValue = ErrVal.INVALID_FILE;
                        }
                    } else {
                        returnValue = ErrVal.INVALID_FILE;
                    }
                } else {
                    returnValue = ErrVal.INVALID_FILE;
                }
                fIn.close();
            } catch (Exception exIO) {
            	SLog.e("MessageReporter", "Unable to open appconf.dat: " + exIO.getMessage());
                mBlob = null;
                // Any exception, including a missing asset, ends up as NOT_FOUND.
                returnValue = ErrVal.NOT_FOUND;
            }
            
            // Decrypt blob, to interpet its encapsulated fields
            if (mBlob != null) {
                mDecrypted = sValidator.encrypt(mBlob);
                
                // Interpet configuration block
                if (mDecrypted != null) {
                    // The live settings are handed to the block. The update path instead uses a
                    // scratch Settings and copies it over only after isParsed succeeds.
                    appConfig = new SettingsParser(mDecrypted, settings);
                }
            } // if mBlob exists
        } else {
        	SLog.w("MessageReporter", "Invalid application authentication data");
        	returnValue = ErrVal.APP_AUTHENTICATION;
        } // if cValid
        
        // Only a parsed block sets appAuthenticated, which every request method and enqueueReports
        // check before doing anything.
        if (appConfig != null) {
        	if (!appConfig.isParsed()) {
        		SLog.w("MessageReporter", "Invalid configuration block");
        		returnValue = ErrVal.INVALID_CONFIG;
        	} else {
        		// Set flag so that other functions can be called
        		appAuthenticated = true;
        		SLog.i("MessageReporter", "Application authenticated");
        		
        		// Perform any updates or configurations necessary now that 
        		// application authentication is complete.
        		performPostAuthenticationTasks();
        	}
        }
        
        return returnValue;
	}
	
	/**
	 * Method called to perform all necessary tasks and setup for a successfully 
	 * authenticated application launch.
	 */
	private void performPostAuthenticationTasks() {
		SLog.v("MessageReporter", "Performing post-authentication tasks");
		
		// Stop the timers of an earlier authentication, if any
		if (updateTimer != null) {
			updateTimer.cancel();
		}
		if (statsTimer != null) {
			statsTimer.cancel();
		}
		
		// Store the current installation date for tracking purposes
		SettingValue install = new SettingValue();
		// The install date is stored in seconds; for example, 90,500 ms becomes 90. getStatsJSON
		// reports the same date in milliseconds.
		install.value = statsStore.getInstallDate().getTime() / 1000;
		// explicit makes setConfigOption refuse later changes and makes isReadOnly report true,
		// although INSTALL_DATE's policy itself is not checked here.
		install.explicit = true;	// Mark as read-only for application setting
		settings.putEntry(Option.INSTALL_DATE, install);
		
		// Create configuration-based schedule for update checking
		Random jGen = new Random();
		// The period is in seconds, and a value of 0 or less disables update checks.
		long cqPeriod = settings.getInt(Option.CONFIG_CHECK_PERIOD);
		if (cqPeriod > 0) {
			int cqJitter = settings.getInt(Option.CONFIG_CHECK_JITTER);
			if (cqJitter > 0) {
				// Jitter adds 0 to jitter-1 extra seconds. For example, period 3600 with jitter
				// 600 gives 3600 to 4199 s, which is then converted to milliseconds.
				cqPeriod += jGen.nextInt(cqJitter);
			}
			
			SLog.d("MessageReporter", "Scheduling update timer for " + cqPeriod + "secs");
			cqPeriod = cqPeriod * 1000;
			
			updateTimer = new Timer();
			updateTimer.schedule(new UpdateCheckTask(), cqPeriod, cqPeriod);
		}
		
		// Create configuration-based schedule for statistic posting
		long spPeriod = settings.getInt(Option.STATS_SEND_PERIOD);
		// Statistics posting needs both STATS_SEND and a period above 0.
		if (settings.getBoolean(Option.STATS_SEND) && spPeriod > 0) {
			int spJitter = settings.getInt(Option.STATS_JITTER);
			if (spJitter > 0) {
				spPeriod += jGen.nextInt(spJitter);
			}
			
			spPeriod = spPeriod * 1000;
			
			// Determines if an immediate post is necessary due to previously
			// unposted statistics.
			Long delay = spPeriod;
			Date currDate = new Date();
			Long lastSend = statsStore.getLastStatsDate().getTime();
			// A last-send time of 0 counts as no previous post, so the first post waits a full
			// period.
			if (lastSend > 0) {
				Long delta = currDate.getTime() - lastSend;
				
				// An overdue post is sent now, and the timer then waits a full period. With a
				// period of 86,400,000 ms, a last post 90,000,000 ms ago posts immediately. A last
				// post 36,000,000 ms ago instead delays the first timer post by 50,400,000 ms.
				if (delta >= delay) {
					requestStatsPost();
				} else {
					delay -= delta;
				}
			}
			
			// Start schedule for future posting
			SLog.d("MessageReporter", "Scheduling statistics timer for " + delay / 1000 + "secs");
			statsTimer = new Timer();
			statsTimer.schedule(new StatsPostTask(), delay, spPeriod);
		}
	}
	
	/**
	 * Method for dynamically setting/updating the next firing of the update
	 * timer timer in accordance with jitter application
	 * 
	 * @param period New period value in seconds
	 */
	private void rescheduleUpdateTimer(Integer period) {
		// Stop and clear previous update timer, if one was made
		if (updateTimer != null) {
			updateTimer.cancel();
			updateTimer.purge();
		}
		// A period of 0 or less, or none, leaves update checks off
		if (period == null || period <= 0) {
			return;
		}
		
		// Adjust the period if jitter required
		int jitter = settings.getInt(Option.CONFIG_CHECK_JITTER);
		if (jitter > 0) {
			Random jGen = new Random();
			period = period + jGen.nextInt(jitter);
		}
		
		// Reschedule the next update check
		long mPeriod = period * 1000;
		SLog.d("MessageReporter", "Re-scheduling update timer for " + period + "secs");
		updateTimer = new Timer();
		updateTimer.schedule(new UpdateCheckTask(), mPeriod, mPeriod);
	}

	/**
	 * Method for dynamically setting/updating the next firing of the statistics
	 * timer in accordance with jitter application.
	 * 
	 * @param period New period value in seconds
	 */
	private void rescheduleStatsTimer(Integer period) {
		// Stop and clear previous statistics timer, if one was made
		if (statsTimer != null) {
			statsTimer.cancel();
			statsTimer.purge();
		}
		// A period of 0 or less, or none, leaves statistics posting off
		if (period == null || period <= 0) {
			return;
		}
		
		// Adjust the period if jitter required
		int jitter = settings.getInt(Option.STATS_JITTER);
		if (jitter > 0) {
			Random jGen = new Random();
			period = period + jGen.nextInt(jitter);
		}
		
		// Reschedule the next statistics post
		long mPeriod = period * 1000;
		SLog.d("MessageReporter", "Re-scheduling statistics timer for " + period + "secs");
		statsTimer = new Timer();
		statsTimer.schedule(new StatsPostTask(), mPeriod, mPeriod);
	}
	
	/**
	 * Method for adjusting one of the configuration settings.
	 * 
	 * @param option Configuration option to be set
	 * @param value  Value to set for configuration option
	 * @return {@link ErrVal#INVALID_ARGUMENT}, {@link ErrVal#READ_ONLY_OPTION}, or 
	 *         {@link ErrVal#NONE} depending on result of set operation.
	 * @see Option
	 */
    public ErrVal setConfigOption(Option option, Object value) {
    	ErrVal returnValue = ErrVal.NONE;
    	SLog.i("MessageReporter", "Setting config option " + option.toString());
    	
    	if (option.getPolicy() == Policy.READ_ONLY) {
    		SLog.w("MessageReporter", "Attempt to set read-only option " + option.toString());
    		returnValue = ErrVal.READ_ONLY_OPTION;
    	} else if (value == null || value.getClass() == option.getType()) {
    		SettingValue settingValue = settings.getEntry(option);
    		if (settingValue == null) 
    			settingValue = new SettingValue();
    		
    		// Verify policy for requested option is not read-only
    		if (!settingValue.explicit)
    			settingValue.value = value;
    		else {
        		SLog.w("MessageReporter", "Attempt to set read-only option " + option.toString());
        		returnValue = ErrVal.READ_ONLY_OPTION;
    		}
    		
    		if (returnValue == ErrVal.NONE) {
	    		settings.putEntry(option, settingValue);
	    		
	    		// A new period takes effect at once by rebuilding its timer. The Integer casts
	    		// rely on the type check above.
	    		switch (option) {
		    		case CONFIG_CHECK_PERIOD:
		    			rescheduleUpdateTimer((Integer)value);
		    			break;
		    		case STATS_SEND_PERIOD:
		    			rescheduleStatsTimer((Integer)value);
		    			break;
		    		default:
		    			// Intentionally blank
		    	}
	    		
	    		SLog.v("MessageReporter", "Config option successfully set.");
    		}
    	} else {
    		// value is non-null here, because null took the branch above.
    		SLog.w("MessageReporter", "Invalid argument for option " + option.toString() +
    		        " expected " + option.getType().toString() + 
    		        " received " + value.getClass().toString());
    		returnValue = ErrVal.INVALID_ARGUMENT;
    	}
    	
    	return returnValue;
    }
    
    /**
     * Method for retrieving the current configuration setting for the specified option.
     * 
     * @param option {@link Option} for which current setting is to be returned
     * @return Value for setting referenced (object must be cast to proper type)
     */
    public Object getConfigOption(Option option) {
    	SLog.i("MessageReporter", "Getting config option " + option.toString());
    	return settings.get(option);
    }
    
    /**
     * Method to check if given option is read-only
     * 
     * @param option {@link Option} to check policy against
     * @return <code>true</code> if policy value is read-only / explicit,
     *         <code>false</code> otherwise.
     */
    public Boolean isReadOnly(Option option) {
        Boolean returnValue = false;
        
    	// An option counts as read-only either by its policy or by an entry marked explicit.
    	if (option.getPolicy() == Policy.READ_ONLY)
    		returnValue = true;
    	else {
    		SettingValue value = settings.getEntry(option);
    		if (value != null) 
    			returnValue = value.explicit;
    	}
    	return returnValue;
    }
    
	/**
   	 * Method for determining registration status of device
   	 * 
   	 * @return boolean indicating whether used device is currently registered
   	 */
   	public boolean isDeviceRegistered() {
   		boolean cReturn = false;
   		
   		if( deviceInfo != null && deviceInfo.isRegistered() )
   			cReturn = true;
   		
		SLog.v("MessageReporter", "Checking device registration: " + (cReturn ? "TRUE" : "FALSE"));
   		
   		return cReturn;
   	}
   	
	/**
	 * Method that creates the request necessary to post collected statistics back
	 * to the servers.
	 * 
	 * @return {@link ErrVal#APP_AUTHENTICATION}, {@link ErrVal#INVALID_CONFIG},
	 *         {@link ErrVal#NO_CONNECTION}, {@link ErrVal#CONNECTION_FAILURE},
	 *         {@link ErrVal#NONE}
	 */
  	public ErrVal requestStatsPost() {
  		ErrVal returnValue = ErrVal.NONE;
        
  		SLog.v("MessageReporter", "Attempting to post statistics");
        if (appAuthenticated) {
        	if( !Util.hasConnectivity(context) ) {
        		SLog.w("MessageReporter", "No connectivity for statiscs post");
        		returnValue = ErrVal.NO_CONNECTION;
        	} else {
        		// Initiate statistics request based on protocol
        		StatsRequest mRequest = null;
        		Proto protocol = (Proto)settings.get(Option.REPORT_PROTOCOL);
        		// Only HTTP and MMS have request classes; any other protocol returns
        		// INVALID_CONFIG without contacting a server.
        		switch (protocol) {
        			case HTTP:
                  		mRequest = HttpStatsRequest.getInstance(context, deviceInfo, settings, statsStore);
        				break;
        			case MMS:
        				mRequest = MmsStatisticsRequest.getInstance(context, deviceInfo, settings, statsStore);
        				break;
        			default:
        				returnValue = ErrVal.INVALID_CONFIG;
        				break;
        		}
        		
        		// Execute request
        		if (mRequest != null) {
        			// false means the connection could not be started. The outcome arrives later
        			// through StatsPostListener.
        			if (!mRequest.post(new StatsPostListener())) {
        				SLog.e("MessageReporter", "Unable to initiate connection for statistics post");
        				returnValue = ErrVal.CONNECTION_FAILURE;
        			} else {
        	    		SLog.v("MessageReporter", "Statistics post requested");
        			}
        		}
        	}
        } else {
        	SLog.w("MessageReporter", "Attempting statistics post while app is not authenticated");
        	returnValue = ErrVal.APP_AUTHENTICATION;
        }
        
        return returnValue;
  	}

  	/**
  	 * Method that initiates the request to check for updates to the configuration
  	 * settings.
  	 * 
  	 * @return {@link ErrVal#APP_AUTHENTICATION},
  	 *         {@link ErrVal#NO_CONNECTION}, {@link ErrVal#NONE}
  	 */
  	public ErrVal requestUpdateCheck() {
  		ErrVal returnValue = ErrVal.NONE;
        
  		SLog.v("MessageReporter", "Attempting to request update check");
        if (appAuthenticated) {
	        if( !Util.hasConnectivity(context) ) {
	    		SLog.w("MessageReporter", "No connectivity for update check");
	    		returnValue = ErrVal.NO_CONNECTION;
	    	} else {
	            // Request configuration update
	            ConfigRequest.getInstance(context, deviceInfo, settings).setListener(new ConfigUpdateListener());
	            SLog.v("MessageReporter", "Update check requested");
	        }
        } else {
    		SLog.w("MessageReporter", "Attempting update check while app is not authenticated");
        	returnValue = ErrVal.APP_AUTHENTICATION;
        }
        
        return returnValue;
	}
	
	/**
	 * Method that initiates the asynchronous device registration request, or
	 * generates a local registration when remote registration is disabled.
	 * 
	 * @return {@link ErrVal#APP_AUTHENTICATION}, {@link ErrVal#INVALID_CONFIG},
	 *         {@link ErrVal#NO_CONNECTION}, {@link ErrVal#CONNECTION_FAILURE},
	 *         {@link ErrVal#INVALID_REGISTRATION} or {@link ErrVal#NONE}
	 */
  	public ErrVal requestDeviceRegistration() {
        ErrVal returnValue = ErrVal.NONE;
        
        SLog.i("MessageReporter", "Requesting Device registration");
        if (appAuthenticated) {
	        // A registered or pending device returns NONE without a new request. This lets the
	        // retry tasks and listeners call here repeatedly without starting duplicate
	        // registrations.
	        if( deviceInfo.isRegistered() || deviceInfo.isPending() ) {
	        	SLog.i("MessageReporter", "Device registration already in progress, ignoring new...");
	        } else if (!settings.getBoolean(Option.REGISTER_ENABLED)) {
	        	try {
		            // Remote registration disabled, generate a local registration token
		            String cPhone = deviceInfo.getPhoneNumber();
		            String cDevID = deviceInfo.getDeviceIdHash();
		            Date   cDate  = new Date();
		
		            // The buffer is sized as phone length plus device id length plus 8 bytes for
		            // the seconds value. A 10-character number and a 40-character id give 58
		            // bytes.
		            ByteBuffer bTok = ByteBuffer.allocate(cPhone.length() + cDevID.length() + 8);
		
		            SLog.v("MessageReporter", "Generating local registration, no data to be sent");
		            
		            bTok.put(cPhone.getBytes());
		            bTok.put(cDevID.getBytes());
		            // Including the time in seconds makes each generated token differ between
		            // registrations.
		            bTok.putLong(cDate.getTime() / 1000);
		
		            // Generate SHA1 hash of token data
		            MessageDigest md = MessageDigest.getInstance("SHA1");
		            byte[] tHash = md.digest(bTok.array());
		
		            // Save token to persistant memory
		            deviceInfo.saveRegistration(Util.toHexString(tHash), cDate);
					
					// Calling onRegistered directly sends queued unsent reports right away, just
					// as a remote registration would.
					RegistrationResultListener mReg = new RegistrationResultListener();
					mReg.onRegistered();
	        	} catch( Exception exReg ) {
	        		// Any exception here is logged and returned as INVALID_REGISTRATION.
	        		SLog.e("MessageReporter", "Local registration failed: " + exReg.toString());
	        		returnValue = ErrVal.INVALID_REGISTRATION;
	        	}
	        } else if( !Util.hasConnectivity(context) ) {
	    		SLog.e("MessageReporter", "No connectivity for device registration");
	    		returnValue = ErrVal.NO_CONNECTION;
	    	} else {
	    		// Initiate registration request based on protocol
	    		RegistrationRequest mRequest = null;
	    		Proto protocol = (Proto)settings.get(Option.REPORT_PROTOCOL);
	    		switch (protocol) {
	    			case HTTP:
	    				mRequest = SmsRegistrationRequest.getInstance(context, deviceInfo, settings);
	    				break;
	    			case MMS:
	    				mRequest = MmsRegistrationRequest.getInstance(context, deviceInfo, settings);
	    				break;
	    			default:
	    				returnValue = ErrVal.INVALID_CONFIG;
	    				break;
	    		}
	    		
	    		// Execute request
	    		if (mRequest != null) {
		    		// The result arrives asynchronously. onRegistered sends unsent reports, and
		    		// scheduleRetry runs this method again after the given delay.
		    		if (!mRequest.register(new RegistrationResultListener())) {
		    			SLog.e("MessageReporter", "Unable to initiate connection for device registration");
		    			returnValue = ErrVal.CONNECTION_FAILURE;
		    		} else {
		    	        SLog.i("MessageReporter", "Device registration request sent");
		    		}
	    		}
	    	}
        } else {
    		SLog.w("MessageReporter", "Attempting device registration while app is not authenticated");
        	returnValue = ErrVal.APP_AUTHENTICATION;
        }
        
        return returnValue;
	}
    
    /**
     * Public interface to report messages by their message database ids.
     * 
     * This function is the most convenient way for an application to report
     * a message as spam.  Even if the original message does not have characteristics 
     * recognised as spam, every message the user chooses to report should be submitted.
     * Nothing restricts an application from filtering out incoming
     * messages that are reasonably certain to be spam and reporting them without user 
     * intervention.
     * 
     * The method performs a number of functions...
     * <ol>
     *   <li>Creates a reported message ArrayList.</li>
     *   <li>Retreives all messages listed by their id from the message database.</li>
     *   <li>Calls {#enqueueReports} to add the reports to the database, initiate the report request, etc.</li>
     * </ol>
     * 
     * @param msgIDs  List of ids representing the target messages to be made into reports.
     * @param msgType The type of messages being reported, any of {@link MsgType#SMS},
     *                 {@link MsgType#MMS}, or {@link MsgType#EMAIL}
     * @param abuse   The abuse category the reported messages belong to, any of 
     *                   {@link AbuseType#LEGITIMATE}, {@link AbuseType#SPAM}, 
     *                   {@link AbuseType#MALWARE}, or {@link AbuseType#PHISHING}
     */
    public void reportMessagesById(ArrayList<Integer> msgIDs, MsgType msgType, AbuseType abuse)
    {
        ArrayList<MessageReport> msgList = new ArrayList<MessageReport>();
        
        MessageReader reader = null; 
        // Only SMS and MMS can be read. Any other type returns without storing or reporting
        // anything.
        switch (msgType) {
        	case SMS:
                reader = new SMSMessageReader(); 
                break;
        	case MMS:
                reader = new MMSMessageReader(); 
                break;
        	default:
        		return;
        }
        
        for( Integer mEntry: msgIDs) {
            // A message that cannot be read or converted is skipped; the remaining ids are still
            // reported.
            try {
                // Get message
                JSONObject mCurr = reader.getMessageById( context, mEntry.intValue());
                MessageReport newReport = new MessageReport(msgType, abuse, mCurr);
                msgList.add( newReport );
            } catch( Exception exReport ) {
            	SLog.e("MessageReporter", "Failed creating message report for id " + mEntry + ": " + exReport.toString());
            }
        } // for mEntry
        
        if( msgList.size() > 0 ) {
            this.enqueueReports( msgList, false );
        }
    }
    

    /**
     * Public interface which provides method that handles format conversion and submission
     * for reporting previously constructed {@link MessageReport} objects.
     * 
     * This method is a wrapper for {@link #enqueueReports(ArrayList, Boolean)} to 
     * always pass a <code>repeatAttempted</code> value of <code>false</code>.
     * 
     * @param tmpList ArrayList of {@link MessageReport} objects to be submitted/stored for reporting
     * @see #enqueueReports(ArrayList, Boolean)
     */
    public void reportMessages( ArrayList<MessageReport> tmpList)
    {
        enqueueReports( tmpList, false );        
    }
    
    /**
     * Handles database storage, submit initiation, and error handling of reported
     * messages.
     * 
     * This method handles all initial submission preparation for any requests made
     * to add reported messages to the database.  The basic actions performed are ...
     * <ol>
     *   <li>The number of reports in the database are retrieved to determine if
     *       database cleaning is necessary.
     *   <li>Database cleaning is performed if necessary before adding new reports.
     *   <li>Report messages added to the database.
     *   <li>If existing device registration is confirmed, reports queued for submission, but
     *       if no registration is present submission is deferred until registration attempt succeeds.
     * </ol>
     * 
     * @param tmpList         ArrayList of {@link MessageReport} objects to be submitted/stored for reporting
     * @param repeatAttempted Set to <code>true</code> if this is an attempt to retry
     *                          previously submitted failed report requests, or <code>false</code>
     *                          if originating from public submission interface.  This behavior affects
     *                          log reporting and filtering the use of delays
     */
    final void enqueueReports(ArrayList<MessageReport> tmpList, Boolean repeatAttempted) {
    	SLog.i("MessageReporter", "Reporting " + tmpList.size() + " message(s)");
    	// Without authentication, nothing is stored or sent and no error is reported to the
    	// caller.
    	if (appAuthenticated) {
    		try {
	    		// List for messages that will be included in yet to be initialized request
	    		ArrayList<SmsReport> mNewList = new ArrayList<SmsReport>();
	            
	    		// Cleanup database before adding new records
	    		PersistOption pOption = (PersistOption)settings.get(Option.MSG_PERSIST_POLICY);
	    		
	    		if (pOption == PersistOption.PERSIST_COUNT) {
	    			int msgCount  = settings.getInt(Option.MSG_PERSIST_COUNT);
	    			
	    			// A negative count turns trimming off.
	    			if( msgCount >= 0 ) {
	    				// The trim leaves room for the new reports, so stored sent reports plus
	    				// new ones stay within MSG_PERSIST_COUNT. For example, a count of 100 with
	    				// 5 new reports keeps 95 sent ones, and a count of 2 with 3 new reports
	    				// keeps none.
	    				int totalDesired = msgCount - tmpList.size();
	    				if( totalDesired < 0 ) totalDesired = 0;
	    				
	    				// Only SENT reports are counted and trimmed; unsent and attempted reports
	    				// stay.
	    				int totalInDatabase = this.countReports(ReportFilter.SENT);
	    				if( totalInDatabase > totalDesired ) {
	        				SLog.v("MessageReporter", "Cleaning old messages, keeping max " + totalDesired);
	    					reportStore.trimSentReports( totalDesired );
	    				}
	    			}
	    		} else if (pOption == PersistOption.PERSIST_AGE) {
	    			int mAge  = settings.getInt(Option.MSG_PERSIST_AGE);
	    			SLog.v("MessageReporter", "Cleaning messages older than " + mAge + " secs");
	    			// MSG_PERSIST_AGE is in seconds.
	    			reportStore.deleteOlderThan(mAge);
	    		}
	            
	            // Store all incoming messages into the report database
	            for( MessageReport msgCurrent: tmpList ) {
	    			// Store report message in database
	    			SmsReport substitute_msg = reportStore.saveReport(msgCurrent);
	    			
	                // Determine if initialization succeeded
	                if( substitute_msg != null ) {
	                	SLog.i("MessageReporter", "Report for " + substitute_msg.getMsgType()
	                			+ " message as " + substitute_msg.getAbuseType() + " added");
	                	
	                    mNewList.add( substitute_msg );
	                } else {
	                	SLog.e("MessageReporter", "Failed to save report to DB - UUID: "
	                			+ msgCurrent.getUUID() + " origin: " + msgCurrent.getSender());
	                	// Neither sent nor counted; the remaining reports go on
	                	continue;
	                } // if report != null
	                
	                // Update Statistics
	                switch (substitute_msg.getAbuse()) {
	                    case LEGITIMATE:
	                    	statsStore.incrementTotalLegit();
	                    	break;
	                    case SPAM:
	                    	statsStore.incrementTotalSpam();
	                    	break;
					default:
						// Intentionally blank
	                }
	            } // for msgCurrent
	            // Each ReportDB use here is followed by close. loadReports and countReports close
	            // after themselves.
	            reportStore.close();
	            
	            // Determine if update request necessary
	            if( deviceInfo.isRegistered() ) {
	            	// Add in any unsent records that need to be resubmitted as well
	            	RetryOption retryOpt = (RetryOption)settings.get(Option.REPORT_RETRY_POLICY);				
	            	// Earlier attempted reports are resent only on a timer retry or under
	            	// LAZY_RETRY. Otherwise only this call's reports are sent.
	            	if( repeatAttempted || (retryOpt == RetryOption.LAZY_RETRY )) {
	            		
	              		// Clear database of attempted reports that have too many retry attempts
	                	int attemptCount = settings.getInt(Option.REPORT_RETRY_COUNT);
	                	if( attemptCount >= 0 ) {
	                		SLog.v("MessageReporter", "Deleting failed reports that have been attempted " + attemptCount + " times");
	                		// Exhausted reports are deleted before the attempted list is loaded,
	                		// so they are never resent. A negative count keeps them all.
	                		reportStore.deleteExhausted( attemptCount );
	                	}
	                	ArrayList<SmsReport> subsequentList = loadReports(ReportFilter.ATTEMPTED);
	                	SLog.v("MessageReporter", "Adding failed reports for retry");
	                	
	                	// Check for existence of delay policy and if unattempted records respect this information
	                	if( repeatAttempted ) {
		                	int dPeriod   = settings.getInt(Option.REPORT_RETRY_PERIOD);
		                	int tmpTotal  = mNewList.size(); // Needed to calculate number of reports added during this subroutine
		                	int totalAdded = 0;
	                		for( SmsReport tmpReport: subsequentList ) {
	                			Long cTime = new Date().getTime();
	                			Long lTime = cTime - tmpReport.getSentTime();
	                			if (lTime >= dPeriod * 1000) {
	                				mNewList.add( tmpReport );
	                			}
	                		}
	                		totalAdded = mNewList.size() - tmpTotal;
	                		SLog.d("MessageReporter", totalAdded + " reports with retry older than " + dPeriod + "secs added");
	            		} else {
	            			// If new request, add any previously unattempted
		                	mNewList.addAll( subsequentList );
		                	SLog.d("MessageReporter", subsequentList.size() + " reports added for retry");
	            		} // if repeatAttempted
	            	} // if repeatAttempted
	            	sendReports(mNewList);
		        
		            SLog.i("MessageReporter", mNewList.size() + " message report(s) queued for delivery");
	            } else {
		            SLog.i("MessageReporter", "Device not registered, leaving requests in queue");
	            	
	            	// Request device registration if feature enabled
	            	if (settings.getBoolean(Option.AUTO_REGISTER)) {
	            		SLog.v("MessageReporter", "Making automating registration request");
	            		requestDeviceRegistration();
	            	}
	            }
    		} catch( Exception exReport ) {
    			// Any exception ends processing of the remaining reports and is only logged; the
    			// caller receives no result.
    			SLog.e("MessageReporter", "Failed reporting messages: " + exReport.getMessage());
    		}
        } // if appAuthenticated        
    }
    
    /**
     * Handles submitting reports to the servers for assessment and filtering.
     * 
     * This method receives an ArrayList of SmsReport objects and passes them to
     * the request handler of the configured protocol, together with a listener
     * that handles retries if the need arises.
     * 
     * @param sms_list ArrayList of SmsReport objects that are to be submitted
     * @see #enqueueReports(ArrayList, Boolean)
     * @see #loadReports(ReportFilter)
     */
    private void sendReports( ArrayList<SmsReport> sms_list )
    {
        // Check whether connectivity is available before continuing
        if( !Util.hasConnectivity(context) ) {
            SLog.w("MessageReporter", "No connectivity for spam report request");
            return;
        }
        
        // Initiate report submit request based on protocol
        ReportRequest mRequest = null;
        Proto protocol = (Proto)settings.get(Option.REPORT_PROTOCOL);
        switch (protocol) {
        	case HTTP:
        		mRequest = SpamReportRequest.getInstance(context, deviceInfo, settings, reportStore);
        		break;
        	case MMS:
        		mRequest = MmsSpamReportRequest.getInstance(context, deviceInfo, settings, reportStore);
        		break;
        	default:
        		// Not breaking, as failure will be logged
        }
        
        // An unknown protocol and a failed submit are both only logged.
        if (mRequest == null || !mRequest.submit(sms_list, new ReportSendListener())) {
			SLog.e("MessageReporter", "Failed establishing connection over " + protocol.toString() + 
					" for reporting");
        }
    }
    
    public JSONObject getDeviceJSON() {
		SLog.i("MessageReporter", "Retreiving DeviceJSON");
    	JSONObject obj = new JSONObject();
    	// A JSONException stops filling, so the returned object holds only the keys put before it.
    	try {
    		obj.put("id", deviceInfo.getDeviceIdHash());
    		obj.put("imsi", deviceInfo.getSubscriberIdHash());
    		obj.put("mcc+mnc", deviceInfo.getNetworkOperator());
    		obj.put("spn", deviceInfo.getNetworkOperatorName());
    		obj.put("model", deviceInfo.getModel());
    		obj.put("lang", deviceInfo.getLocale());
    		obj.put("os", deviceInfo.getDisplay());
    		obj.put("screen", deviceInfo.getScreenMetrics());
    	} catch (JSONException exJSON) {
    		SLog.e("MessageReporter", "Failed retreiving JSON device info: " + exJSON.getMessage());
    	}
    	return obj;
    }
    
    public JSONObject getStatsJSON() {
		SLog.i("MessageReporter", "Retreiving StatsJSON");
    	JSONObject obj = new JSONObject();
    	// Dates are given as millisecond timestamps in strings, unlike the INSTALL_DATE setting,
    	// which is in seconds.
    	try {
    		obj.put("laststats", String.valueOf(statsStore.getLastStatsDate().getTime()));
    		obj.put("installdate", String.valueOf(statsStore.getInstallDate().getTime()));
    		obj.put("numruns", String.valueOf(statsStore.getNumRuns()));
    		obj.put("numspam", String.valueOf(statsStore.getTotalSpam()));
    		obj.put("numlegit", String.valueOf(statsStore.getTotalLegit()));
    	} catch (JSONException exJSON) {
    		SLog.e("MessageReporter", "Failed generating JSON stats: " + exJSON.getMessage());
    	}
    	return obj;
    }
    
    /**
     * Removes all reports in the supplied list from the internal database.
     * 
     * @param msgList ArrayList of {@link MessageReport} objects that should be
     *                  removed from the internal database.
     */
    public void removeMessages( ArrayList<MessageReport> msgList ) {
        SLog.i("MessageReporter", "Removing " + msgList.size() + " messages from DB");
        //  Remove each message from the report database
        for( MessageReport msgCurrent: msgList ) {
            // 0 means no stored row matched this report.
            if( reportStore.deleteReport( msgCurrent ) == 0 ) {
            	SLog.e("MessageReporter", "Failed to delete from DB - ID: "
            			+ msgCurrent.getId() + " origin: " + msgCurrent.getSender());
            }
        } // for
        
        reportStore.close();    // Close database
    }
    
    /**
     * Returns the number of reports stored in the internal database.
     * 
     * @return Total number of reports currently in the database
     */
    public int getReportedMessageCount() {
        return countReports(ReportFilter.ALL);
    }
    
    /**
     * Returns an array list of all {@link MessageReport} objects currently in
     * the internal report database.
     * 
     * @return ArrayList of {@link MessageReport} objects
     */
    public ArrayList<MessageReport> getReportedMessages() {
        ArrayList<SmsReport> smsMsgList = loadReports(ReportFilter.ALL);
        
        ArrayList<MessageReport> msgList = new ArrayList<MessageReport>();
        // SmsReport entries are returned as MessageReport, so the list can be passed straight back
        // to reportMessages.
        msgList.addAll(smsMsgList);
        
        return msgList;
    }

    /**
     * Returns an array list of {@link SmsReport} objects from the internal
     * database based on the supplied filter parameter.
     * 
     * @param filterType Type of filter to be applied in the query
     * @return ArrayList of {@link SmsReport} objects that fit filter criteria
     */
    private ArrayList<SmsReport> loadReports(ReportFilter filterType) {
        ArrayList<SmsReport> smsMsgList = reportStore.loadReports(filterType);
        reportStore.close();    // Close database
        return smsMsgList;
    }
    
    /**
     * Returns the number of reports matching the filter criteria that exist
     * in the internal database.
     * 
     * @param filterType Type of filter to be apply in the search
     * @return Total number of reports that fit filter criteria
     */
    private int countReports(ReportFilter filterType) {
        int rCount = reportStore.countReports(filterType);
        reportStore.close();    // Close database
        return rCount;
    }
    

    
    ///////////////////////
    // Internal protocol //
    ///////////////////////

    
	/**
	 * Listener that validates and stores a received configuration block.
	 */
	private final class ConfigUpdateListener implements ConfigRequest.ConfigListener {
		@Override
		public final void onConfigBytes(byte[] configBytes) {
			SLog.v("MessageReporter", "Updating application configuration block");
			
			NativeSigner nSigner = NativeSigner.getInstance(context);
			// The received bytes go through the same encrypt call that authenticateApplication
			// applies to the stored blob. The raw configBytes, not the result, are what get
			// written to the file, so a reload repeats this step.
			byte[] mEncrypted = nSigner.encrypt(configBytes);
			
			if (mEncrypted != null) {
				// Parsing goes into a scratch Settings, so a block that fails isParsed leaves the
				// live settings, the timers and appConfig untouched.
				Settings tempSettings = new Settings();
				SettingsParser tempBlock = new SettingsParser(mEncrypted, tempSettings);
				if (tempBlock.isParsed()) {
					try {
						// Save updated configuration file replacing old config
						ByteBuffer bbSize = ByteBuffer.allocate(2);
						bbSize.putShort((short)configBytes.length);
						FileOutputStream fOut = context.openFileOutput("appconf.dat", 0);
						fOut.write(1);
						fOut.write(bbSize.array(), 0, 2);
						fOut.write(configBytes, 0, configBytes.length);
						fOut.close();
					} catch (Exception exIO) {
						SLog.e("MessageReporter", "Unable to create config file: " + exIO.getMessage());
						// A partly written file is removed, so the next start falls back to the
						// bundled asset.
						context.deleteFile("appconf.dat");
					}
					
					// Check if update check period has been affected
					int tempPeriod = tempSettings.getInt(Option.CONFIG_CHECK_PERIOD);
					if (tempPeriod != settings.getInt(Option.CONFIG_CHECK_PERIOD).intValue()) {
						rescheduleUpdateTimer(tempPeriod);
					}
					
					tempPeriod = tempSettings.getInt(Option.STATS_SEND_PERIOD);
					if (tempPeriod != settings.getInt(Option.STATS_SEND_PERIOD).intValue()) {
						rescheduleStatsTimer(tempPeriod);
					}
					
					// Update memory variables on success
					appConfig = tempBlock;
					// The live settings change only after parsing and saving have been attempted.
					settings.copyFrom(tempSettings);
				} else {
					SLog.w("MessageReporter", "Invalid configuration block");
				}
			}
		}
	}
	
	/**
	 * Internal class that handles updates to a device's registration and state
	 * based on successful asynchronous operation.
	 */
	private final class RegistrationResultListener implements RegistrationRequest.RegistrationListener {
		@Override
		public final void onRegistered() {
            ArrayList<SmsReport> nreportList = loadReports(ReportFilter.UNSENT);
            if( nreportList.size() > 0 ) {
                sendReports( nreportList );
            }
		}

		@Override
		public final void scheduleRetry(long delay) {
            SLog.d("MessageReporter", "Re-scheduling registration for " + delay + "secs");
            Timer timer = new Timer();
            // The delay is in seconds, and each retry uses its own one-shot Timer.
            timer.schedule( new RegistrationRetryTask(), delay * 1000 );
		}
	}
	
	/**
	 * Timer task for performing delayed device registration attempt.
	 */
	private final class RegistrationRetryTask extends TimerTask {
		@Override
		public final void run() {
			requestDeviceRegistration();
		}
    }
	
	
	/**
	 * Timer task for retrying previously attempted report submissions.
	 */
	private final class ReportRetryTask extends TimerTask {
		@Override
		public final void run() {
			// An empty list with repeatAttempted true stores nothing new. It only resends
			// attempted reports whose last send is at least REPORT_RETRY_PERIOD seconds old.
			enqueueReports((new ArrayList<MessageReport>()), true);
		}
    }
	
	/**
	 * Internal class that handles failure results from report submission requests
	 */
	private final class ReportSendListener implements ReportRequest.ReportListener {
		@Override
		public final void onFinished() {
	        SLog.d("MessageReporter", "Requesting Re-registration");
	        
			// Finish off flow with re-registration request
			requestDeviceRegistration();
		}

		@Override
		public final void scheduleRetry(long delay) {
	        SLog.d("MessageReporter", "Re-scheduling registration for " + delay + "secs");
	        Timer timer = new Timer();
	        // The retry goes through enqueueReports with repeatAttempted set to true.
	        timer.schedule( new ReportRetryTask(), delay * 1000 );
		}
	}

	/**
	 * Timer task for periodic configuration update checks.
	 */
	private final class UpdateCheckTask extends TimerTask {
		@Override
		public final void run() {
			requestUpdateCheck();
		}
    }
    
	/**
	 * Listener used when making statistics post requests
	 */
	private final class StatsPostListener implements StatsRequest.StatsListener {
		@Override
		public final void onUnregistered() {
	        SLog.d("MessageReporter", "Requesting Re-registration");
			requestDeviceRegistration();
		}

		@Override
		public final void scheduleRetry(long delay) {
	        SLog.d("MessageReporter", "Re-scheduling registration for " + delay + "secs");
	        Timer timer = new Timer();
	        // This is a one-shot post after delay seconds, separate from the periodic statsTimer.
	        timer.schedule( new StatsPostTask(), delay * 1000 );
		}
	}

	/**
	 * Timer task for posting current statistics data.
	 */
	private final class StatsPostTask extends TimerTask {
		@Override
		public final void run() {
			requestStatsPost();
		}
    }
}
