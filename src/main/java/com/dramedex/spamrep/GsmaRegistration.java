/*
 * Collects telephony, build, locale and screen details when constructed, hashes the device and
 * subscriber identifiers with SHA-1, and tracks whether this device holds a stored registration
 * token. The constructor reads a private file made of a version line followed by one JSON object
 * holding time, token and the raw identifiers. A stored registration counts only when the version
 * matches and every identifier in the file equals the value read now. saveRegistration rewrites
 * that file and sets registered, and clearRegistration deletes it. The pending flag is set by
 * markPending and cleared by setRetries or saveRegistration.
 */
package com.dramedex.spamrep;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.dramedex.spamrep.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

final public class GsmaRegistration
{
	/**
	 * Resolved under context.getFilesDir(), so the file is private to the app and is removed along
	 * with the app's data.
	 */
	private final String registrationFileName = "GSMADevReg.dat";
	/**
	 * Written as the first line of the file. On load, any other number makes the whole file be
	 * ignored, which leaves registered false and token null.
	 */
	private final int registrationVersion = 1;
	/**
	 * Passed to MessageDigest.getInstance. If the platform lacks it, both hashes become "" and
	 * construction carries on.
	 */
	private final String digestAlgorithm = "SHA1";
	
	/**
	 * Set to the digest of the raw id, or to "" when the id is null or hashing fails, so it is
	 * never null after construction.
	 */
	private String deviceIdHash;
	private String subscriberIdHash;
	private String networkOperatorName;
	private String networkOperator;
	private String networkCountryIso;
	private String networkType;
	private String phoneType;
	private String phoneNumber;
	private String simSerial;
	private String simCountryIso;
	private String simOperator;
	private String simOperatorName;
	private String model;
	private String manufacturer;
	private String brand;
	private String display;
	private String locale;
	private String screenMetrics;
	private String token;
	private Date registrationTime;
	/**
	 * True only after a load whose version and identifiers all match, or after a saveRegistration
	 * whose write succeeds.
	 */
	private boolean registered = false;
	private boolean pending = false;
	private int retries = 0;
	/**
	 * Every key here is both saved to the file and checked on load. If a key is added, an older
	 * file that lacks it makes json.getString throw. That exception is caught, so the device reads
	 * as unregistered.
	 */
	private HashMap<String, String> identifiers = new HashMap<String, String>();
	private File registrationFile;

	GsmaRegistration(Context context)
	{
		String deviceId = null;
		String subId = null;
		
		// Emulator builds get fixed placeholder values
		if (Build.PRODUCT.endsWith("sdk"))
		{
			deviceId = "Id_Emulater";
			phoneNumber = "1234567890";
			subId = "SubId_Emulater";
			networkCountryIso = "CC_Emulater";
			networkOperator = "NetOp_Emulater";
			networkOperatorName = "OpName_Emulater";
			simSerial = "SIM_Emulater";
			simCountryIso = "SimCC_Emulater";
			simOperator = "SimOp_Emulater";
			simOperatorName = "SimOpName_Emulater";
			phoneType = "PhoneType_Emulater";
			networkType = "NetType_Emulater";
		}
		else
		{
			// If the manager is null, every telephony field stays null rather than "", so those
			// getters can return null. In that case deviceId and subId stay null too, and both
			// hashes become "".
			TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Any exception from a getter stops the remaining reads. Fields read before it keep
			// their values, and the later ones stay null.
			try
			{	
				if (manager != null)
				{
					deviceId = manager.getDeviceId();
					subId = manager.getSubscriberId();
					phoneNumber = manager.getLine1Number();
					if (phoneNumber == null)
						phoneNumber = "";
					networkCountryIso = manager.getNetworkCountryIso();
					if (networkCountryIso == null)
						networkCountryIso = "";
					networkOperator = manager.getNetworkOperator();
					if (networkOperator == null)
						networkOperator = "";
					networkOperatorName = manager.getNetworkOperatorName();
					if (networkOperatorName == null)
						networkOperatorName = "";
					simSerial = manager.getSimSerialNumber();
					if (simSerial == null)
						simSerial = "";
					simCountryIso = manager.getSimCountryIso();
					if (simCountryIso == null)
						simCountryIso = "";
					simOperator = manager.getSimOperator();
					if (simOperator == null)
						simOperator = "";
					simOperatorName = manager.getSimOperatorName();
					if (simOperatorName == null)
						simOperatorName = "";
					
					// PHONE_TYPE_NONE and any unlisted code fall into the default branch and give
					// "NONE". Because the SIP case comes after default, a SIP value still reaches
					// its own label.
					switch (manager.getPhoneType())
					{
					case TelephonyManager.PHONE_TYPE_GSM:
						phoneType = "GSM";
						break;
					case TelephonyManager.PHONE_TYPE_CDMA:
						phoneType = "CDMA";
						break;
					case TelephonyManager.PHONE_TYPE_NONE:
					default:
						phoneType = "NONE";
						break;
					case TelephonyManager.PHONE_TYPE_SIP:
						phoneType = "SIP";
						break;	
					} 
					if (phoneType == null)
						phoneType = "";
					
					// Any network code not listed here, including newer ones, falls into the
					// default branch and gives "UNKNOWN".
					switch (manager.getNetworkType())					
					{
					case TelephonyManager.NETWORK_TYPE_CDMA:
						networkType = "CDMA";
						break;
					case TelephonyManager.NETWORK_TYPE_EDGE:
						networkType = "EDGE";
						break;
					case TelephonyManager.NETWORK_TYPE_EVDO_0:
						networkType = "EVDO revision 0";
						break;
					case TelephonyManager.NETWORK_TYPE_EVDO_A:
						networkType = "EVDO revision A";
						break;
					case TelephonyManager.NETWORK_TYPE_GPRS:
						networkType = "GPRS";
						break;
					case TelephonyManager.NETWORK_TYPE_HSDPA:
						networkType = "HSDPA";
						break;
					case TelephonyManager.NETWORK_TYPE_HSPA:
						networkType = "HSPA";
						break;
					case TelephonyManager.NETWORK_TYPE_HSUPA:
						networkType = "HSUPA";
						break;
					case TelephonyManager.NETWORK_TYPE_1xRTT:
						networkType = "1xRTT";
						break;
					case TelephonyManager.NETWORK_TYPE_UMTS:
						networkType = "UMTS";
						break;
					case TelephonyManager.NETWORK_TYPE_IDEN:
						networkType = "iDen";
						break;
					case TelephonyManager.NETWORK_TYPE_EVDO_B:
						networkType = "EVDO revision B";
						break;
					case TelephonyManager.NETWORK_TYPE_LTE:
						networkType = "LTE";
						break;
					case TelephonyManager.NETWORK_TYPE_EHRPD:
						networkType = "eHRPD";
						break;
					case TelephonyManager.NETWORK_TYPE_HSPAP:
						networkType = "HSPA+";
						break;
					case TelephonyManager.NETWORK_TYPE_UNKNOWN:
					default:
						networkType = "UNKNOWN";
						break;
					}
					if (networkType == null)
						networkType = "";
				} 
			}
			catch (Exception e)
			{
				SLog.e("GSMA Registration", "Failed retreiving device info");
			}
		}
		try
		{
			// One digest instance serves both ids. digest() completes a hash and resets the
			// instance, so the later subId hash does not include the device id bytes.
			MessageDigest digest = MessageDigest.getInstance(digestAlgorithm);
			if (deviceId != null)
			{
				// getBytes() uses the platform default charset, so the hash input is the id's
				// bytes in that encoding.
				deviceIdHash = Util.toHexString(digest.digest(deviceId.getBytes()));
				digest.reset();
			}
			else
				deviceIdHash = "";
				
			if (subId != null)
				subscriberIdHash = Util.toHexString(digest.digest(subId.getBytes()));
			else
				subscriberIdHash = "";
		} 
		catch (NoSuchAlgorithmException e)
		{
			deviceIdHash = "";
			subscriberIdHash = "";
			SLog.e("GSMA Registration", "Failed creating digests for id and subId : " + e.getMessage());
		}
		
		// These come from Build and the default Locale, so they are set even when telephony is
		// unavailable or the reads above threw.
		model = android.os.Build.MODEL;
		manufacturer = android.os.Build.MANUFACTURER;
		brand = android.os.Build.BRAND;
		display = android.os.Build.DISPLAY;
		locale = Locale.getDefault().toString();
							
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics); 
		// The text description produced by DisplayMetrics.toString() is stored as-is.
		screenMetrics = metrics.toString();
		
		// deviceId is the raw value, not its hash. A missing value is kept as "", so that it is
		// saved and compares equal on load.
		identifiers.put("deviceid", deviceId == null ? "" : deviceId);
		// Uses the same rule as deviceid. When the manager is null, phoneNumber is still null here
		// and is stored as "".
		identifiers.put("phonenum", phoneNumber == null ? "" : phoneNumber);
		
		registrationFile = new File(context.getFilesDir(), registrationFileName);
		if (registrationFile.exists())
		{
			try
			{
				BufferedReader reader = new BufferedReader(new FileReader(registrationFile));

				// The first line must parse as an int. An empty file or text that is not a number
				// throws, the exception is caught, and the device reads as unregistered.
				int version = Integer.parseInt(reader.readLine());
				if (version == registrationVersion)
				{
					String serialized = "";
					String s;
					// Lines are joined without separators. This works because json.toString() in
					// saveRegistration writes the object on one line.
					while ((s = reader.readLine()) != null)
						serialized += s;
					reader.close();
					
					JSONObject json = new JSONObject(serialized);
					// Time and token are loaded before the identifiers are compared. After a
					// mismatch, getToken still returns the stored token even though isRegistered
					// is false.
					registrationTime = new Date(json.getLong("time"));
					token = json.getString("token");
					// Starts at true and is cleared at the first differing key. Example: the file
					// has phonenum "" and the line number now reads "123", so registered ends
					// false.
					registered = true;
					// check if identifiers haven't changed
					for (String key : identifiers.keySet())
					{
						if (!json.getString(key).equals(identifiers.get(key)))
						{
							registered = false;
							break;
						}
					}
				}						
			}
			catch (Exception e)
			{
				// Covers I/O, JSON and parse failures alike.
				SLog.e("GSMA Registration", "Failed reading registration info - " + e.getLocalizedMessage());
				registered = false;
			}
		}	
	}

	public String getDeviceIdHash()
	{
		return deviceIdHash;
	}

	public String getSubscriberIdHash()
	{
		return subscriberIdHash;
	}
	
	public String getNetworkOperatorName()
	{
		return networkOperatorName;
	}

	public String getNetworkOperator()
	{
		return networkOperator;
	}
	
	public String getSimCountryIso()
	{
		return simCountryIso;
	}

	public String getSimOperator()
	{
		return simOperator;
	}
	
	public String getSimOperatorName()
	{
		return simOperatorName;
	}

	public String getPhoneNumber()
	{
		return phoneNumber;
	}

	public String getNetworkCountryIso()
	{
		return networkCountryIso;
	}

	public String getPhoneType()
	{
		return phoneType;
	}

	public String getScreenMetrics()
	{
		return screenMetrics;
	}

	public String getLocale()
	{
		return locale;
	}

	public String getModel()
	{
		return model;
	}

	public String getDisplay()
	{
		return display;
	}

	public String getToken()
	{
		return token;
	}
	
	public boolean isRegistered()
	{
		return registered;
	}

	public boolean isPending()
	{
		return pending;
	}

	/**
	 * Only sets the flag. It is cleared by setRetries or by any call to saveRegistration.
	 */
	public void markPending()
	{
		this.pending = true;
	}

	/**
	 * Clears pending along with storing the count.
	 */
	public void setRetries(int retries)
	{
		this.pending = false;
		this.retries = retries;
	}

	/**
	 * Overwrites the file with the current version and the identifiers captured at construction,
	 * then sets registered. If opening the writer fails, token and time keep their old values. If
	 * a later step fails, they hold the new values but registered is false.
	 */
	public void saveRegistration(String token, Date time)
	{
		try
		{
			if (!registrationFile.exists())
				registrationFile.createNewFile();
			FileWriter writer = new FileWriter(registrationFile, false);
			
			this.registrationTime = time;
			this.token = token;
		
			JSONObject json = new JSONObject();
			json.put("time", registrationTime.getTime());
			json.put("token", this.token);
			for (String key : identifiers.keySet())
				json.put(key, identifiers.get(key)); 	
			// This format must match what the constructor reads: an integer line, then the JSON
			// text.
			writer.write(registrationVersion + "\n");
			writer.write(json.toString());
			writer.close();
			registered = true;
		}
		catch (Exception e)
		{
			SLog.e("GSMA Registration", "Failed writing registration info - " + e.getLocalizedMessage());
			registered = false;
		}
		// Cleared whether or not the write succeeded.
		pending = false;
	}
	
	/**
	 * Deletes the file and forgets token and time, but leaves pending and the captured identifiers
	 * unchanged, so saveRegistration can be called again.
	 */
	public void clearRegistration()
	{
		registered = false;
		if (registrationFile.exists())
			registrationFile.delete(); 
		token = null;
		registrationTime = null;
	}

	public String getManufacturer()
	{
		return manufacturer;
	}

	public String getBrand()
	{
		return brand;
	}

	public String getNetworkType()
	{
		return networkType;
	}
}
