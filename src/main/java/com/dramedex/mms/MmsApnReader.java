package com.dramedex.mms;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class acts as an engine to provide methods that interact with Android
 * Mms Apns under the hood.
 */
public final class MmsApnReader {
  // ///////////////////////////////////
  // Private constants
  // ///////////////////////////////////
  private static final String[] projection = new String[]{"type",
      "mmsc", "mmsproxy", "mmsport"};

  private Context context;

  public MmsApnReader(Context context) {
    this.context = context;
  }

  /**
   * Search the given comma-separated list for the given type.
   * <p/>
   * This may expect the list to have no spaces, but that's what Android does,
   * so who cares?
   */
  private static boolean matchesType(String typelist, String expectedType) {
    // An empty or null type list counts as a match, so an APN row with no type is treated as
    // usable for MMS.
    if (TextUtils.isEmpty(typelist)) {
      return true;
    }
    String[] types = typelist.split(",");
    for (int i = 0; i < types.length; i++) {
      String type = types[i];
      // Entries are compared exactly, with no trimming, and a "*" entry matches every type.
      if (type.equals(expectedType) || type.equals("*")) {
        return true;
      }
    }
    return false;
  }

  /**
   * Reads the current MMS APNs and returns a list of all MMS APNs.
   */
  public final List<ApnSettings> getMmsApns() {
    Cursor cr = this.context.getContentResolver().query(
        Uri.withAppendedPath(CarrierUris.carriersUri, "current"), projection, null, null, null);
    if (cr == null) {
      // A null cursor gives an empty list, so callers never receive null.
      return Collections.emptyList();
    }
    List<ApnSettings> list = new ArrayList<ApnSettings>();
    while (cr.moveToNext()) {
      // Column indexes follow the projection order: 0 type, 1 mmsc, 2 mmsproxy, 3 mmsport.
      if (matchesType(cr.getString(0), "mms")) {
        ApnSettings settings = new ApnSettings();
        // A row without an MMSC keeps mmsc null; establishConnection then uses its default.
        settings.mmsc = cr.isNull(1) ? null : cr.getString(1).trim();
        settings.mmsProxy = cr.getString(2);
        // mmsPort may not be blank, so we have to verify MMSProxy first
        if (settings.mmsProxy != null && settings.mmsProxy.trim().length() != 0) {
          settings.hasProxy = true;
          try {
            // A null or non-numeric port throws NumberFormatException here.
            settings.mmsPort = Integer.valueOf(cr.getString(3));
          }
          // defaults to -1 if the MMSPort is null.
          catch (NumberFormatException e) {
            settings.mmsPort = -1;
          }
        }
        list.add(settings);
      }
    }
    cr.close();
    return list;
  }

  public final class ApnSettings {
    public String mmsc = "";
    public String mmsProxy = "";
    public int mmsPort = -1;
    public boolean hasProxy = false;
  }
}
