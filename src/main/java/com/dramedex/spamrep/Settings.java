/*
 * Holds the SDK's configuration as a map from each Option to a SettingValue, falling back to the
 * option's built-in default when no entry has been stored. Each Option constant carries an access
 * Policy, a declared Java type and an optional default, and the typed getters use the declared
 * type to decide whether to return anything. Within the package, putEntry, getEntry and copyFrom
 * let the configuration parser and other SDK code fill or clone the map, while the public getters
 * only read it.
 */
package com.dramedex.spamrep;

import com.dramedex.spamrep.util.Util;

import java.util.HashMap;

/**
 * The Settings class stores settings that are used by the SDK
 *
 */
public class Settings {

	// Classes to describe options that have a finite set of "enumerable" values	
	public enum RetryOption {
		/**
		 * Each constant carries a short code that toString returns and convert matches against, so
		 * the parsed text must be "NO", "LAZY" or "TIMED", not the constant name.
		 */
		NO_RETRY("NO"),
		LAZY_RETRY("LAZY"),
		TIMED_RETRY("TIMED");
		
		private String value = null;
		
		private RetryOption(String name) {
			value = name;
		}
		
		@Override
		public final String toString() {
			return value;
		}
		
		/**
		 * Matching is exact and case-sensitive: "TIMED" gives TIMED_RETRY, while "timed",
		 * "TIMED_RETRY" or null give null, which callers must treat as invalid.
		 */
		public static RetryOption convert(String option) {
			if (NO_RETRY.toString().equals(option))
				return NO_RETRY;
			if (LAZY_RETRY.toString().equals(option))
				return LAZY_RETRY;
			if (TIMED_RETRY.toString().equals(option))
				return TIMED_RETRY;
			
			return null;
		}
	}
	
	public enum PersistOption {
		PERSIST_COUNT("COUNT"),
		PERSIST_AGE("AGE");
		
		private String value = null;
		
		PersistOption(String name) {
			value = name;
		}
		
		@Override
		public final String toString() {
			return value;
		}
		
		/**
		 * Same exact, case-sensitive match on the short codes: "AGE" gives PERSIST_AGE, anything
		 * else including null gives null.
		 */
		public static PersistOption convert(String option) {
			if (PERSIST_COUNT.toString().equals(option))
				return PERSIST_COUNT;
			if (PERSIST_AGE.toString().equals(option))
				return PERSIST_AGE;
			
			return null;
		}
	}
	
	public enum Proto {
		HTTP,
		MMS;
		
		/**
		 * Proto keeps the default toString, so the constant names are compared ignoring case:
		 * "http" or "Mms" match, any other text or null gives null.
		 */
		public static Proto convert(String val) {
			if (HTTP.toString().equalsIgnoreCase(val))
				return HTTP;
			if (MMS.toString().equalsIgnoreCase(val))
				return MMS;
			
			return null;
		}
	}
	
	public enum Policy {
		READ_ONLY,
		READ_WRITE,
		APP_CONFIG
	}
	
	public enum Option {
		
		// Default application configurable options
	    INSTALL_DATE(Policy.READ_ONLY, Long.class),
	    CONFIG_SERIAL(Policy.READ_ONLY, Integer.class),
	    APPLICATION_NAME(Policy.READ_ONLY, String.class),
	    APPLICATION_ID(Policy.READ_ONLY, String.class),
	    AUTO_REGISTER(Policy.APP_CONFIG, Boolean.class, false),
	    MSG_PERSIST_POLICY(Policy.APP_CONFIG, PersistOption.class, PersistOption.PERSIST_COUNT),
	    MSG_PERSIST_COUNT(Policy.APP_CONFIG, Integer.class, 0),
	    /**
	     * Defaults are written as products: 5 * 24 * 60 * 60 = 432000 here, 2 * 60 = 120 for the
	     * retry periods, 24 * 60 * 60 = 86400 for the stats period and 2 * 60 * 60 = 7200 for the
	     * config check period.
	     */
	    MSG_PERSIST_AGE(Policy.APP_CONFIG, Integer.class, 5 * 24 * 60 * 60),
	    SENDER_PREFIX(Policy.APP_CONFIG, Integer.class, -1),
	    REPORTER_PREFIX(Policy.APP_CONFIG, Integer.class, -1),
	    REPORT_PROTOCOL(Policy.APP_CONFIG, Proto.class, Proto.HTTP),
	    REPORT_MAX_SIZE(Policy.APP_CONFIG, Integer.class, Util.NO_MAX_MESSAGE_SIZE),
	    REPORT_ADDRESS(Policy.APP_CONFIG, String.class),
	    REPORT_RETRY_POLICY(Policy.APP_CONFIG, RetryOption.class, RetryOption.LAZY_RETRY),
	    REPORT_RETRY_COUNT(Policy.APP_CONFIG, Integer.class, 3),
	    REPORT_RETRY_PERIOD(Policy.APP_CONFIG, Integer.class, 2 * 60),
	    REPORT_RETRY_JITTER(Policy.APP_CONFIG, Integer.class, 60),
	    REGISTER_ENABLED(Policy.APP_CONFIG, Boolean.class, false),
	    REGISTER_ADDRESS(Policy.APP_CONFIG, String.class),
	    REGISTER_RETRY_COUNT(Policy.APP_CONFIG, Integer.class, 3),
	    REGISTER_RETRY_PERIOD(Policy.APP_CONFIG, Integer.class, 2 * 60),
	    REGISTER_RETRY_JITTER(Policy.APP_CONFIG, Integer.class, 60),
	    STATS_SEND(Policy.APP_CONFIG, Boolean.class, true),
	    STATS_ADDRESS(Policy.APP_CONFIG, String.class),
	    STATS_SEND_PERIOD(Policy.APP_CONFIG, Integer.class, 24 * 60 * 60),
	    STATS_RETRY_POLICY(Policy.APP_CONFIG, RetryOption.class, RetryOption.NO_RETRY),
	    STATS_RETRY_COUNT(Policy.APP_CONFIG, Integer.class, 0),
	    STATS_RETRY_PERIOD(Policy.APP_CONFIG, Integer.class, 0),
	    STATS_JITTER(Policy.APP_CONFIG, Integer.class, 60),
	    CONFIG_FILE(Policy.APP_CONFIG, String.class),
	    CONFIG_CHECK_PERIOD(Policy.APP_CONFIG, Integer.class, 2 * 60 * 60),
	    CONFIG_CHECK_JITTER(Policy.APP_CONFIG, Integer.class, 60),
	    
	    // Default user configurable options
	    APPLICATION_VERSION(Policy.READ_WRITE, String.class, "1.0"),
	    LOG_FILE(Policy.READ_WRITE, Boolean.class, true),
	    LOG_LEVEL(Policy.READ_WRITE, SLog.LogFilter.class, SLog.LogFilter.NONE);
	    
	    private Policy policy;
	    private Class<?> type;
	    private Object defaultValue;
	    
	    /**
	     * Options built with this constructor have a null default, so get returns null for them,
	     * e.g. APPLICATION_NAME or REPORT_ADDRESS, until an entry is stored.
	     */
	    Option(Policy policy, Class<?> type) {
	    	this.policy = policy;
	    	this.type = type;
	    	this.defaultValue = null;
	    }
	    
	    Option(Policy policy, Class<?> type, Object value) {
	    	this.policy = policy;
	    	this.type = type;
	    	this.defaultValue = value;
	    }

		final Policy getPolicy() {
			return policy;
		}
	    
		final Class<?> getType() {
			return type;
		}
	    
		final Object getDefaultValue() {
			return defaultValue;
		}
	}

	// Helper class for entries in the settings list
	static final class SettingValue {
		/**
		 * The parser sets explicit to true for the serial, application name and id, and for other
		 * keys only when the key is listed in read_only_keys.
		 */
		public Boolean explicit = false;
		public Object value = null;
	}
	
	// The actual data that stores the entries in the settings list
	private HashMap<Option, SettingValue> entries = new HashMap<Option, SettingValue>();
	
	Settings() {
	}
	
	/**
	 * putAll copies map references only, so both Settings then share the same SettingValue objects
	 * and changing a field of one entry is seen by both.
	 */
	final void copyFrom(Settings settings) {		
		entries.putAll(settings.entries);
	}
	
	final SettingValue getEntry(Option option) {
		return entries.get(option);
	}
	
	final void putEntry(Option option, SettingValue entry) {
		entries.put(option, entry);
	}
	
	/**
	 * Each typed getter returns null when the option's declared type differs, e.g.
	 * getInt(Option.REPORT_ADDRESS) is null because that option is declared as String; otherwise
	 * the cast assumes the stored value matches the declared type.
	 */
	public Integer getInt(Option option) {
		if (option.getType() != Integer.class) {
			return null;
		}
		return (Integer)get(option);
	}
	
	public Long getLong(Option option) {
		if (option.getType() != Long.class) {
			return null;
		}
		return (Long)get(option);
	}
	
	public String getString(Option option) {
		if (option.getType() != String.class) {
			return null;
		}
		return (String)get(option);
	}
	
	public Boolean getBoolean(Option option) {
		if (option.getType() != Boolean.class) {
			return null;
		}
		return (Boolean)get(option);
	}
	
	/**
	 * Gets the current value of a SDK setting.
	 * @param option The option from the Option enumeration.
	 * @return The stored value of the setting, or the option's default if none is stored.
	 */
	public Object get(Option option) {
		SettingValue entry = null;
		// The default is used only when no entry exists; an entry whose value is null still
		// returns null rather than the default.
		if ((entry = entries.get(option)) == null) {
			return option.getDefaultValue();
		}
		
		return entry.value;
	}
}
