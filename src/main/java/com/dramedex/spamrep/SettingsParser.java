/*
 * Reads a JSON configuration from raw bytes and writes one SettingValue per recognised key into
 * the supplied Settings, all inside the constructor. Required keys are read with getX calls and
 * optional ones with optX calls whose fallback is the matching Option default, and some keys are
 * required only when a chosen policy calls for them. A key's explicit flag records whether it
 * appears in the comma-separated read_only_keys list. Any failure is caught and logged, so callers
 * must check isParsed after construction.
 */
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

	/**
	 * The parsed JSON object is kept on the instance after the constructor returns.
	 */
	private JSONObject json;
	/**
	 * Stays false unless every step of the constructor's try block completes.
	 */
	private boolean parsed = false;
	private int version = 0;
	private int serial = 0;
	
	/**
	 * All parsing happens here and writes straight into settings; errors never escape the
	 * constructor, so success is only visible through isParsed.
	 */
	SettingsParser(byte[] data, Settings settings) { 
		
		HashSet<String> readOnlyKeys = new HashSet<String>();
		
		try {
			// Generate the JSON object
			json = new JSONObject(new String(data));
			
			// Parse these values separately
			version = json.getInt("ver");
			// getInt throws when the key is missing or not numeric, which aborts the whole parse;
			// ver is read and stored on the instance but never written to settings.
			serial = json.getInt("srl");
			Settings.SettingValue serialEntry = new Settings.SettingValue();
			serialEntry.value = serial;
			serialEntry.explicit = true;
			// The serial is always marked explicit, unlike most later keys, whose flag depends on
			// read_only_keys.
			settings.putEntry(Settings.Option.CONFIG_SERIAL, serialEntry);
			
			// Copy any "read only" keys (all keys are writable by default)
			String keys = null;
			// Split on commas with exact matching, so "auto_reg,proto" gives {"auto_reg",
			// "proto"}, while "auto_reg, proto" gives " proto" with a leading space, which never
			// matches a key name below.
			if((keys = json.optString("read_only_keys")) != null) {
				for(String key: keys.split(",")) {
					readOnlyKeys.add(key);
				}
			}
			
			// App name
			Settings.SettingValue appNameEntry = new Settings.SettingValue();
			// getString makes app_name and app_id mandatory; a missing key throws and ends the
			// parse.
			appNameEntry.value = json.getString("app_name");
			appNameEntry.explicit = true;
			settings.putEntry(Settings.Option.APPLICATION_NAME, appNameEntry);

			// App id
			Settings.SettingValue appIdEntry = new Settings.SettingValue();
			appIdEntry.value = json.getString("app_id");
			appIdEntry.explicit = true;
			settings.putEntry(Settings.Option.APPLICATION_ID, appIdEntry);
			
			// Automatic application registration
			Settings.SettingValue autoRegisterEntry = new Settings.SettingValue();
			autoRegisterEntry.value = json.getBoolean("auto_reg");
			// From here on, explicit is true only when the JSON key name appears in
			// read_only_keys.
			autoRegisterEntry.explicit = readOnlyKeys.contains("auto_reg");
			settings.putEntry(Settings.Option.AUTO_REGISTER, autoRegisterEntry);
			
			// Stats enabled
			Settings.SettingValue sendStatsEntry = new Settings.SettingValue();
			sendStatsEntry.value = json.getBoolean("send_stats");
			sendStatsEntry.explicit = readOnlyKeys.contains("send_stats");
			settings.putEntry(Settings.Option.STATS_SEND, sendStatsEntry);
			
			// Message persistence options (optional)
			String policy = null;
			// With a null fallback, optString yields null when the key is absent, so the whole
			// block is skipped and MSG_PERSIST_POLICY, MSG_PERSIST_COUNT and MSG_PERSIST_AGE keep
			// their defaults (PERSIST_COUNT, 0, 432000).
			if((policy = json.optString("persist_policy", null)) != null)  {
			
				// Persistence policy
				Settings.SettingValue persistPolicyEntry = new Settings.SettingValue();
				// A value other than "COUNT" or "AGE" converts to null and is rejected by the
				// check below, ending the parse.
				persistPolicyEntry.value = Settings.PersistOption.convert(policy);
				if (persistPolicyEntry.value == null)
					throw (new Exception("Invalid option for persist_policy"));
				persistPolicyEntry.explicit = readOnlyKeys.contains("persist_policy");
				settings.putEntry(Settings.Option.MSG_PERSIST_POLICY, persistPolicyEntry);
				
				// Persistence setting depending on the policy
				if (persistPolicyEntry.value == Settings.PersistOption.PERSIST_COUNT) {
					Settings.SettingValue persistLimitEntry = new Settings.SettingValue();
					persistLimitEntry.value = json.getInt("persist_count");
					persistLimitEntry.explicit = readOnlyKeys.contains("persist_count");
					settings.putEntry(Settings.Option.MSG_PERSIST_COUNT, persistLimitEntry);
				} else if (persistPolicyEntry.value == Settings.PersistOption.PERSIST_AGE) {
					Settings.SettingValue persistLimitEntry = new Settings.SettingValue();
					persistLimitEntry.value = json.getInt("persist_age");
					persistLimitEntry.explicit = readOnlyKeys.contains("persist_age");
					settings.putEntry(Settings.Option.MSG_PERSIST_AGE, persistLimitEntry);
				}
			}
			
			// Sender prefixes
			Settings.SettingValue senderPrefixEntry = new Settings.SettingValue();
			// The fallback is the option's own default, so an absent snd_prefix stores -1, the
			// same value get would return without an entry, but now as a stored entry.
			senderPrefixEntry.value = json.optInt("snd_prefix", (Integer)Settings.Option.SENDER_PREFIX.getDefaultValue());
			senderPrefixEntry.explicit = readOnlyKeys.contains("snd_prefix");
			settings.putEntry(Settings.Option.SENDER_PREFIX, senderPrefixEntry);
			
			// Reporter prefixes
			Settings.SettingValue reporterPrefixEntry = new Settings.SettingValue();
			reporterPrefixEntry.value = json.optInt("rep_prefix", (Integer)Settings.Option.REPORTER_PREFIX.getDefaultValue());
			reporterPrefixEntry.explicit = readOnlyKeys.contains("rep_prefix");
			settings.putEntry(Settings.Option.REPORTER_PREFIX, reporterPrefixEntry);
			
			// Report protocol
			Settings.SettingValue protocolEntry = new Settings.SettingValue();
			// proto is mandatory, but an unrecognised name converts to null without an exception
			// and is still stored, so get(REPORT_PROTOCOL) then returns null instead of the HTTP
			// default.
			protocolEntry.value = Settings.Proto.convert(json.getString("proto"));
			protocolEntry.explicit = readOnlyKeys.contains("proto");
			settings.putEntry(Settings.Option.REPORT_PROTOCOL, protocolEntry);
			
			// Report maximum size
			Settings.SettingValue maxSizeEntry = new Settings.SettingValue();
			maxSizeEntry.value = json.optInt("maxsize", (Integer)Settings.Option.REPORT_MAX_SIZE.getDefaultValue());
			maxSizeEntry.explicit = readOnlyKeys.contains("maxsize");
			settings.putEntry(Settings.Option.REPORT_MAX_SIZE, maxSizeEntry);
			
			// Register enabled
			Settings.SettingValue registerEnabledEntry = new Settings.SettingValue();
			// optBoolean returns false when reg_enable is absent or not a boolean.
			registerEnabledEntry.value = json.optBoolean("reg_enable");
			registerEnabledEntry.explicit = readOnlyKeys.contains("reg_enable");
			settings.putEntry(Settings.Option.REGISTER_ENABLED, registerEnabledEntry);
			
			// Register address
			Settings.SettingValue registerAddressEntry = new Settings.SettingValue();
			registerAddressEntry.value = json.getString("reg_addr");
			registerAddressEntry.explicit = readOnlyKeys.contains("reg_addr");
			settings.putEntry(Settings.Option.REGISTER_ADDRESS, registerAddressEntry);
			
			// Register retry count
			Settings.SettingValue registerRetryCountEntry = new Settings.SettingValue();
			registerRetryCountEntry.value = json.optInt("reg_retry_count", (Integer)Settings.Option.REGISTER_RETRY_COUNT.getDefaultValue());
			registerRetryCountEntry.explicit = readOnlyKeys.contains("reg_retry_count");
			settings.putEntry(Settings.Option.REGISTER_RETRY_COUNT, registerRetryCountEntry);
			
			// Register retry period
			Settings.SettingValue registerRetryPeriodEntry = new Settings.SettingValue();
			registerRetryPeriodEntry.value = json.optInt("reg_retry_period", (Integer)Settings.Option.REGISTER_RETRY_PERIOD.getDefaultValue());
			registerRetryPeriodEntry.explicit = readOnlyKeys.contains("reg_retry_period");
			settings.putEntry(Settings.Option.REGISTER_RETRY_PERIOD, registerRetryPeriodEntry);
			
			// Register retry jitter
			Settings.SettingValue registerRetryJitterEntry = new Settings.SettingValue();
			registerRetryJitterEntry.value = json.optInt("reg_retry_jitter", (Integer)Settings.Option.REGISTER_RETRY_JITTER.getDefaultValue());
			registerRetryJitterEntry.explicit = readOnlyKeys.contains("reg_retry_jitter");
			settings.putEntry(Settings.Option.REGISTER_RETRY_JITTER, registerRetryJitterEntry);
			
			// Report address
			Settings.SettingValue reportAddressEntry = new Settings.SettingValue();
			reportAddressEntry.value = json.getString("report_addr");
			reportAddressEntry.explicit = readOnlyKeys.contains("report_addr");
			settings.putEntry(Settings.Option.REPORT_ADDRESS, reportAddressEntry);
			
			// Report retry policy
			Settings.SettingValue reportRetryPolicyEntry = new Settings.SettingValue();
			// The policy key is mandatory and must be exactly "NO", "LAZY" or "TIMED"; anything
			// else converts to null and throws just below.
			reportRetryPolicyEntry.value = Settings.RetryOption.convert(json.getString("report_retry_policy"));
			if (reportRetryPolicyEntry.value == null)
				throw (new Exception("Invalid option for report_retry_policy"));
			reportRetryPolicyEntry.explicit = readOnlyKeys.contains("report_retry_policy");
			settings.putEntry(Settings.Option.REPORT_RETRY_POLICY, reportRetryPolicyEntry);
			
			// "TIMED" requires report_retry_period and writes no retry count; "LAZY" reads an
			// optional report_retry_count (default 3); "NO" writes neither, so both keep whatever
			// values they already had.
			if (reportRetryPolicyEntry.value == Settings.RetryOption.TIMED_RETRY) {
				Settings.SettingValue reportRetryEntry = new Settings.SettingValue();
				reportRetryEntry.value = json.getInt("report_retry_period");
				reportRetryEntry.explicit = readOnlyKeys.contains("report_retry_period");
				settings.putEntry(Settings.Option.REPORT_RETRY_PERIOD, reportRetryEntry);
			} else {
				if (reportRetryPolicyEntry.value != Settings.RetryOption.NO_RETRY) {
					Settings.SettingValue reportRetryEntry = new Settings.SettingValue();
					reportRetryEntry.value = json.optInt("report_retry_count", (Integer)Settings.Option.REPORT_RETRY_COUNT.getDefaultValue());
					reportRetryEntry.explicit = readOnlyKeys.contains("report_retry_count");
					settings.putEntry(Settings.Option.REPORT_RETRY_COUNT, reportRetryEntry);
				}
			}
			
			// Report retry jitter
			Settings.SettingValue reportRetryJitterEntry = new Settings.SettingValue();
			reportRetryJitterEntry.value = json.optInt("report_retry_jitter", (Integer)Settings.Option.REPORT_RETRY_JITTER.getDefaultValue());
			reportRetryJitterEntry.explicit = readOnlyKeys.contains("report_retry_jitter");
			settings.putEntry(Settings.Option.REPORT_RETRY_JITTER, reportRetryJitterEntry);

			// Stats address
			Settings.SettingValue statsAddressEntry = new Settings.SettingValue();
			statsAddressEntry.value = json.getString("stats_addr");
			statsAddressEntry.explicit = readOnlyKeys.contains("stats_addr");
			settings.putEntry(Settings.Option.STATS_ADDRESS, statsAddressEntry);
			
			// Stats retry policy (only NO or TIMED; lazy retry is not allowed for stats)
			Settings.SettingValue statsRetryPolicyEntry = new Settings.SettingValue();
			statsRetryPolicyEntry.value = Settings.RetryOption.convert(json.getString("stats_retry_policy"));
			// A null from convert also fails this test, so both unknown text and "LAZY" end the
			// parse here.
			if (statsRetryPolicyEntry.value != Settings.RetryOption.NO_RETRY && statsRetryPolicyEntry.value != Settings.RetryOption.TIMED_RETRY) {
				throw (new Exception("Invalid option for stats_retry_policy"));
			}
			statsRetryPolicyEntry.explicit = readOnlyKeys.contains("stats_retry_policy");
			settings.putEntry(Settings.Option.STATS_RETRY_POLICY, statsRetryPolicyEntry);
			
			// For "TIMED", stats_retry_period is required and stats_retry_count is optional
			// (default 0); for "NO", neither is written and both keep their prior values.
			if (statsRetryPolicyEntry.value == Settings.RetryOption.TIMED_RETRY) {
				Settings.SettingValue statsRetryPeriodEntry = new Settings.SettingValue();
				statsRetryPeriodEntry.value = json.getInt("stats_retry_period");
				statsRetryPeriodEntry.explicit = readOnlyKeys.contains("stats_retry_period");
				settings.putEntry(Settings.Option.STATS_RETRY_PERIOD, statsRetryPeriodEntry);
				
				Settings.SettingValue statsRetryCountEntry = new Settings.SettingValue();
				statsRetryCountEntry.value = json.optInt("stats_retry_count", (Integer)Settings.Option.STATS_RETRY_COUNT.getDefaultValue());
				statsRetryCountEntry.explicit = readOnlyKeys.contains("stats_retry_count");
				settings.putEntry(Settings.Option.STATS_RETRY_COUNT, statsRetryCountEntry);
			}

			// Stats send period
			Settings.SettingValue statsSendPeriodEntry = new Settings.SettingValue();
			statsSendPeriodEntry.value = json.optInt("stats_send_period", (Integer)Settings.Option.STATS_SEND_PERIOD.getDefaultValue());
			statsSendPeriodEntry.explicit = readOnlyKeys.contains("stats_send_period");
			settings.putEntry(Settings.Option.STATS_SEND_PERIOD, statsSendPeriodEntry);

			// Stats jitter
			Settings.SettingValue statsJitterEntry = new Settings.SettingValue();
			statsJitterEntry.value = json.optInt("stats_jitter", (Integer)Settings.Option.STATS_JITTER.getDefaultValue());
			statsJitterEntry.explicit = readOnlyKeys.contains("stats_jitter");
			settings.putEntry(Settings.Option.STATS_JITTER, statsJitterEntry);
			
			// Configuration file
			Settings.SettingValue configFileEntry = new Settings.SettingValue();
			// config_file is mandatory, so a configuration without it fails even though every
			// later key is optional.
			configFileEntry.value = json.getString("config_file");
			configFileEntry.explicit = readOnlyKeys.contains("config_file");
			settings.putEntry(Settings.Option.CONFIG_FILE, configFileEntry);
			
			
			// Configuration check period
			Settings.SettingValue configCheckPeriodEntry = new Settings.SettingValue();
			configCheckPeriodEntry.value = json.optInt("config_check_period", (Integer)Settings.Option.CONFIG_CHECK_PERIOD.getDefaultValue());
			configCheckPeriodEntry.explicit = readOnlyKeys.contains("config_check_period");
			settings.putEntry(Settings.Option.CONFIG_CHECK_PERIOD, configCheckPeriodEntry);
			
			// Configuration check jitter
			Settings.SettingValue configCheckJitterEntry = new Settings.SettingValue();
			configCheckJitterEntry.value = json.optInt("config_check_jitter", (Integer)Settings.Option.CONFIG_CHECK_JITTER.getDefaultValue());
			configCheckJitterEntry.explicit = readOnlyKeys.contains("config_check_jitter");
			settings.putEntry(Settings.Option.CONFIG_CHECK_JITTER, configCheckJitterEntry);
			
			// Success!
			parsed = true;
		}
		catch (Exception ex) {
			
			// Catches both JSONException from missing or mistyped keys and the explicit throws
			// above; entries already put into settings before the failure are not removed, so
			// settings may be partly updated.
			SLog.e("ConfigParser", "Failed parsing config JSON string: " + ex.getMessage());
			parsed = false;
		}
	}
	
	/**
	 * Reports whether the constructor reached the end of its parse; when false, the Settings
	 * passed in may still hold entries from the steps that ran before the failure.
	 */
	final boolean isParsed() {
		return parsed;
	}
}
