package com.dramedex.mms;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Mapping class to make it easy to retrieve APN information from the Android
 * MMS Apn Provider
 */
final class CarrierUris implements BaseColumns {
  /**
   * Base URI of the carriers provider; the reader appends "current" to it.
   */
  public static final Uri carriersUri = Uri.parse("content://telephony/carriers");
}
