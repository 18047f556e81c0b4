package com.dramedex.spamrep;

import java.util.HashSet;

import org.json.JSONObject;

/**
 * Internal class for SDK use only (non-Javadoc).
 * 
 * Parses the static JSON configuration into the given settings.
 *
 */
final class SettingsParser {

	private JSONObject json;
	private boolean parsed = false;
	private int version = 0;
	private int serial = 0;
	
	/**
	 * Parses the whole document into settings. parsed ends true only if every step below succeeds.
	 */
	SettingsParser(byte[] data, Settings settings) { 
		
		HashSet<String> readOnlyKeys = new HashSet<String>();
		
		// new String(data) decodes with the platform default charset.
		try {
			// Generate the JSON object
			json = new JSONObject(new String(data));
			
			// Parse these values separately
			version = json.getInt("ver");
			// "ver" and "srl" are both required. The serial is stored with explicit set, while the
			// version stays only in this object.
			serial = json.getInt("srl");
			Settings.SettingValue e0 = new Settings.SettingValue();
			e0.value = serial;
			e0.explicit = true;
			// This is stored before any later key is read, so it remains in settings even if
			// parsing fails further on.
			settings.putEntry(Settings.Option.CONFIG_SERIAL, e0);
			
			// Copy any "read only" keys (all keys are writable by default)
			String keys = null;
			// read_only_keys is a comma-separated list. Names are matched exactly, so a space
			// after a comma becomes part of the next key name.
			if((keys = json.optString("read_only_keys")) != null) {
				for(String key: keys.split(",")) {
					readOnlyKeys.add(key);
				}
			}
			
			// App name
			Settings.SettingValue e1 = new Settings.SettingValue();
			// app_name and app_id are required and always marked explicit, whatever read_only_keys
			// says.
			e1.value = json.getString("app_name");
			e1.explicit = true;
			settings.putEntry(Settings.Option.APPLICATION_NAME, e1);

			// App id
			Settings.SettingValue e2 = new Settings.SettingValue();
			e2.value = json.getString("app_id");
			e2.explicit = true;
			settings.putEntry(Settings.Option.APPLICATION_ID, e2);
			
			// Automatic application registration
			Settings.SettingValue e3 = new Settings.SettingValue();
			// auto_reg and send_stats are required. Reading them throws if they are missing or not
			// booleans.
			e3.value = json.getBoolean("auto_reg");
			e3.explicit = readOnlyKeys.contains("auto_reg");
			settings.putEntry(Settings.Option.AUTO_REGISTER, e3);
			
			// Stats enabled
			Settings.SettingValue e4 = new Settings.SettingValue();
			e4.value = json.getBoolean("send_stats");
			e4.explicit = readOnlyKeys.contains("send_stats");
			settings.putEntry(Settings.Option.STATS_SEND, e4);
			
			// Message persistence options (optional)
			String policy = null;
			// persist_policy is optional. A null fallback tells an absent key apart. When absent,
			// the COUNT policy and a count of 0 come from the option defaults.
			if((policy = json.optString("persist_policy", null)) != null)  {
			
				// Persistence policy
				Settings.SettingValue e5 = new Settings.SettingValue();
				// Text other than "COUNT" or "AGE" throws here and aborts the parse.
				e5.value = Settings.PersistOption.convert(policy);
				if (e5.value == null)
					throw (new Exception("Invalid option for persist_policy"));
				e5.explicit = readOnlyKeys.contains("persist_policy");
				settings.putEntry(Settings.Option.MSG_PERSIST_POLICY, e5);
				
				// Persistence setting depending on the policy
				if (e5.value == Settings.PersistOption.PERSIST_COUNT) {
					Settings.SettingValue e6 = new Settings.SettingValue();
					e6.value = json.getInt("persist_count");
					e6.explicit = readOnlyKeys.contains("persist_count");
					settings.putEntry(Settings.Option.MSG_PERSIST_COUNT, e6);
				} else if (e5.value == Settings.PersistOption.PERSIST_AGE) {
					Settings.SettingValue e6 = new Settings.SettingValue();
					e6.value = json.getInt("persist_age");
					e6.explicit = readOnlyKeys.contains("persist_age");
					settings.putEntry(Settings.Option.MSG_PERSIST_AGE, e6);
				}
			}
			
			// Sender prefixes
			Settings.SettingValue e7 = new Settings.SettingValue();
			// optInt returns the fallback when the key is missing or not numeric, so these keys
			// never abort the parse.
			e7.value = json.optInt("snd_prefix", (Integer)Settings.Option.SENDER_PREFIX.getDefaultValue());
			e7.explicit = readOnlyKeys.contains("snd_prefix");
			settings.putEntry(Settings.Option.SENDER_PREFIX, e7);
			
			// Reporter prefixes
			Settings.SettingValue e8 = new Settings.SettingValue();
			e8.value = json.optInt("rep_prefix", (Integer)Settings.Option.REPORTER_PREFIX.getDefaultValue());
			e8.explicit = readOnlyKeys.contains("rep_prefix");
			settings.putEntry(Settings.Option.REPORTER_PREFIX, e8);
			
			// Report protocol
			Settings.SettingValue e9 = new Settings.SettingValue();
			// proto is required and matched case-insensitively.
			e9.value = Settings.Proto.convert(json.getString("proto"));
			e9.explicit = readOnlyKeys.contains("proto");
			settings.putEntry(Settings.Option.REPORT_PROTOCOL, e9);
			
			// Report maximum size
			Settings.SettingValue e10 = new Settings.SettingValue();
			e10.value = json.optInt("maxsize", (Integer)Settings.Option.REPORT_MAX_SIZE.getDefaultValue());
			e10.explicit = readOnlyKeys.contains("maxsize");
			settings.putEntry(Settings.Option.REPORT_MAX_SIZE, e10);
			
			// Register enabled
			Settings.SettingValue e11 = new Settings.SettingValue();
			// optBoolean gives false when reg_enable is missing, the same as the option default.
			e11.value = json.optBoolean("reg_enable");
			e11.explicit = readOnlyKeys.contains("reg_enable");
			settings.putEntry(Settings.Option.REGISTER_ENABLED, e11);
			
			// Register address
			Settings.SettingValue e12 = new Settings.SettingValue();
			// reg_addr, report_addr, stats_addr and config_file are required even when the related
			// feature is disabled.
			e12.value = json.getString("reg_addr");
			e12.explicit = readOnlyKeys.contains("reg_addr");
			settings.putEntry(Settings.Option.REGISTER_ADDRESS, e12);
			
			// Register retry count
			Settings.SettingValue e13 = new Settings.SettingValue();
			e13.value = json.optInt("reg_retry_count", (Integer)Settings.Option.REGISTER_RETRY_COUNT.getDefaultValue());
			e13.explicit = readOnlyKeys.contains("reg_retry_count");
			settings.putEntry(Settings.Option.REGISTER_RETRY_COUNT, e13);
			
			// Register retry period
			Settings.SettingValue e14 = new Settings.SettingValue();
			e14.value = json.optInt("reg_retry_period", (Integer)Settings.Option.REGISTER_RETRY_PERIOD.getDefaultValue());
			e14.explicit = readOnlyKeys.contains("reg_retry_period");
			settings.putEntry(Settings.Option.REGISTER_RETRY_PERIOD, e14);
			
			// Register retry jitter
			Settings.SettingValue e15 = new Settings.SettingValue();
			e15.value = json.optInt("reg_retry_jitter", (Integer)Settings.Option.REGISTER_RETRY_JITTER.getDefaultValue());
			e15.explicit = readOnlyKeys.contains("reg_retry_jitter");
			settings.putEntry(Settings.Option.REGISTER_RETRY_JITTER, e15);
			
			// Report address
			Settings.SettingValue e16 = new Settings.SettingValue();
			e16.value = json.getString("report_addr");
			e16.explicit = readOnlyKeys.contains("report_addr");
			settings.putEntry(Settings.Option.REPORT_ADDRESS, e16);
			
			// Report retry policy
			Settings.SettingValue e17 = new Settings.SettingValue();
			e17.value = Settings.RetryOption.convert(json.getString("report_retry_policy"));
			if (e17.value == null)
				throw (new Exception("Invalid option for report_retry_policy"));
			e17.explicit = readOnlyKeys.contains("report_retry_policy");
			settings.putEntry(Settings.Option.REPORT_RETRY_POLICY, e17);
			
			// TIMED requires report_retry_period and leaves the count at its default. LAZY reads
			// an optional count. NO reads neither key.
			if (e17.value == Settings.RetryOption.TIMED_RETRY) {
				Settings.SettingValue e18 = new Settings.SettingValue();
				e18.value = json.getInt("report_retry_period");
				e18.explicit = readOnlyKeys.contains("report_retry_period");
				settings.putEntry(Settings.Option.REPORT_RETRY_PERIOD, e18);
			} else {
				if (e17.value != Settings.RetryOption.NO_RETRY) {
					Settings.SettingValue e18 = new Settings.SettingValue();
					e18.value = json.optInt("report_retry_count", (Integer)Settings.Option.REPORT_RETRY_COUNT.getDefaultValue());
					e18.explicit = readOnlyKeys.contains("report_retry_count");
					settings.putEntry(Settings.Option.REPORT_RETRY_COUNT, e18);
				}
			}
			
			// Report retry jitter
			Settings.SettingValue e19 = new Settings.SettingValue();
			e19.value = json.optInt("report_retry_jitter", (Integer)Settings.Option.REPORT_RETRY_JITTER.getDefaultValue());
			e19.explicit = readOnlyKeys.contains("report_retry_jitter");
			settings.putEntry(Settings.Option.REPORT_RETRY_JITTER, e19);

			// Stats address
			Settings.SettingValue e20 = new Settings.SettingValue();
			e20.value = json.getString("stats_addr");
			e20.explicit = readOnlyKeys.contains("stats_addr");
			settings.putEntry(Settings.Option.STATS_ADDRESS, e20);
			
			// Stats retry policy (only NO or TIMED; lazy retry is not allowed for stats)
			Settings.SettingValue e21 = new Settings.SettingValue();
			e21.value = Settings.RetryOption.convert(json.getString("stats_retry_policy"));
			if (e21.value != Settings.RetryOption.NO_RETRY && e21.value != Settings.RetryOption.TIMED_RETRY) {
				throw (new Exception("Invalid option for stats_retry_policy"));
			}
			e21.explicit = readOnlyKeys.contains("stats_retry_policy");
			settings.putEntry(Settings.Option.STATS_RETRY_POLICY, e21);
			
			if (e21.value == Settings.RetryOption.TIMED_RETRY) {
				Settings.SettingValue e22 = new Settings.SettingValue();
				e22.value = json.getInt("stats_retry_period");
				e22.explicit = readOnlyKeys.contains("stats_retry_period");
				settings.putEntry(Settings.Option.STATS_RETRY_PERIOD, e22);
				
				Settings.SettingValue e23 = new Settings.SettingValue();
				e23.value = json.optInt("stats_retry_count", (Integer)Settings.Option.STATS_RETRY_COUNT.getDefaultValue());
				e23.explicit = readOnlyKeys.contains("stats_retry_count");
				settings.putEntry(Settings.Option.STATS_RETRY_COUNT, e23);
			}

			// Stats send period
			Settings.SettingValue e24 = new Settings.SettingValue();
			e24.value = json.optInt("stats_send_period", (Integer)Settings.Option.STATS_SEND_PERIOD.getDefaultValue());
			e24.explicit = readOnlyKeys.contains("stats_send_period");
			settings.putEntry(Settings.Option.STATS_SEND_PERIOD, e24);

			// Stats jitter
			Settings.SettingValue e26 = new Settings.SettingValue();
			e26.value = json.optInt("stats_jitter", (Integer)Settings.Option.STATS_JITTER.getDefaultValue());
			e26.explicit = readOnlyKeys.contains("stats_jitter");
			settings.putEntry(Settings.Option.STATS_JITTER, e26);
			
			// Configuration file
			Settings.SettingValue e27 = new Settings.SettingValue();
			e27.value = json.getString("config_file");
			e27.explicit = readOnlyKeys.contains("config_file");
			settings.putEntry(Settings.Option.CONFIG_FILE, e27);
			
			
			// Configuration check period
			Settings.SettingValue e28 = new Settings.SettingValue();
			e28.value = json.optInt("config_check_period", (Integer)Settings.Option.CONFIG_CHECK_PERIOD.getDefaultValue());
			e28.explicit = readOnlyKeys.contains("config_check_period");
			settings.putEntry(Settings.Option.CONFIG_CHECK_PERIOD, e28);
			
			// Configuration check jitter
			Settings.SettingValue e29 = new Settings.SettingValue();
			e29.value = json.optInt("config_check_jitter", (Integer)Settings.Option.CONFIG_CHECK_JITTER.getDefaultValue());
			e29.explicit = readOnlyKeys.contains("config_check_jitter");
			settings.putEntry(Settings.Option.CONFIG_CHECK_JITTER, e29);
			
			// Success!
			parsed = true;
		}
		catch (Exception ex) {
			
			// A missing required key, a type mismatch or a thrown option error lands here. Entries
			// already put stay in settings, so callers must check isParsed before relying on them.
			SLog.e("ConfigParser", "Failed parsing config JSON string: " + ex.getMessage());
			parsed = false;
		}
	}
	
	/**
	 * True only if the constructor reached the end of the parse without an exception.
	 */
	final boolean isParsed() {
		return parsed;
	}
}
