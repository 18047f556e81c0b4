package com.dramedex.spamrep.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;

import com.dramedex.mms.MmsApnReader;
import com.dramedex.mms.MmsApnReader.ApnSettings;
import com.dramedex.spamrep.SLog;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

public final class MmsConnectionHelper {

    public enum ConnectionState {
        FAILED,
        READY,
        WAIT
    }

    public interface ConnectionCallback {
        public void onConnectivityAvailable();
    }

    /**
     * While this is null, the MMSC always comes from the APN list or the built-in default.
     */
    private static final String mmscOverride = null;

    private Context context;

    private ConnectivityManager connectivityManager;

    private ConnectionCallback callback;

    private PowerManager.WakeLock wakeLock;

    /**
     * Static, so every helper shares the last resolved address per host. It is the fallback when
     * DNS fails.
     */
    private static HashMap<String,Integer> addressCache = null;


    /**
     * Each instance registers its own connectivity receiver. Creating the wake lock here does not
     * hold it.
     */
    MmsConnectionHelper(Context context, ConnectionCallback callback) {
        this.context = context;
        this.callback = callback;
        
        connectivityManager = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);

        ConnectivityReceiver receiver = new ConnectivityReceiver();

        if (addressCache == null) {
            addressCache = new HashMap<String,Integer>();
        }

        IntentFilter requestFilter = new IntentFilter();
        requestFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        this.context.registerReceiver(receiver, requestFilter);

        acquireWakeLock();
    }

    /**
     * READY means establishConnection can run now. WAIT means the caller should wait for
     * onConnectivityAvailable. FAILED means MMS cannot be used.
     */
    public final ConnectionState beginConnectivity() {
        // Request a MMS connection. This call may be asynchronous, in this case it
        // may return either REQUEST_STARTED or ALREADY_ACTIVE
        int result = connectivityManager.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE,"enableMMS");

        SLog.v("MMSConnectionHelper", "beginMmsConnectivity: result="+result);

        ConnectionState retval;

        switch (result) {
            // APN already active
            case 0:
                // Even when the feature is already active, the MMS network may not be usable yet.
                // In that case the caller waits for the broadcast.
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_MMS);
                if (networkInfo != null && networkInfo.isAvailable()) {
                    retval = ConnectionState.READY;
                } else {
                    retval = ConnectionState.WAIT;
                }
                break;
            // MMS action started, waiting for broadcast on CONNECTIVITY_ACTION
            case 1:
                retval = ConnectionState.WAIT;
                break;   
            // Other possibilities are
            // APN_TYPE_NOT_AVAILABLE / APN_REQUEST_FAILED
            default:
                retval = ConnectionState.FAILED; 
                break;
        }

        return retval;
    }

    /**
     * Not reference counted, so one release in endConnectivity undoes any number of acquire calls.
     */
    private synchronized void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MMS Connectivity");
            wakeLock.setReferenceCounted(false);
        }
    }

    public final void endConnectivity() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * This does blocking DNS lookups and route requests, which is why callers run it in an
     * AsyncTask. It returns null if the URL cannot be parsed, no address is found or cached, or
     * the route request is refused. A host with no IPv4 address gets no route request.
     */
    public final ApnSettings establishConnection() {
        ApnSettings apnSettings = null;
        
        MmsApnReader reader = new MmsApnReader(context);
        List<ApnSettings> apns = reader.getMmsApns();
        
        if (mmscOverride != null) {
            // Use the override
            apnSettings = reader.new ApnSettings();
            apnSettings.mmsc = mmscOverride;
        } else {
            // Use the first one or default
            if (apns.size() > 0) {
                apnSettings = apns.get(0);
            }
        }
        
        // When no MMSC is known, fall back to the default one
        if (apnSettings == null || apnSettings.mmsc == null) {
            apnSettings = reader.new ApnSettings();
            apnSettings.mmsc = "http://mms.carrier.example/servlets/mms";
        }

        // If apn is available
        if (apnSettings != null) {
            SLog.v("MMSConnectionHelper", "Establishing MMS connection to " + apnSettings.mmsc
                    + (apnSettings.hasProxy ? " via proxy " + apnSettings.mmsProxy + ":" + apnSettings.mmsPort : " directly"));

            // Hold the wake lock while the connection is being set up
            wakeLock.acquire();

            // Resolve the MMSC hostname to an IP address
            String host;
            // With a proxy, the route is needed to the proxy and not to the MMSC itself.
            if (apnSettings.hasProxy) {
                SLog.v("MMSConnectionHelper", "Looking up proxy address for " + apnSettings.mmsProxy);
                host = apnSettings.mmsProxy;
            } else {
                try {
                    URL mmscUrl = new URL(apnSettings.mmsc);
                    SLog.v("MMSConnectionHelper", "Looking up address for " + mmscUrl.getHost());
                    host = mmscUrl.getHost();
                } catch (Exception e) {
                    SLog.e("MMSConnectionHelper", "Failed converting MMSC URL " + apnSettings.mmsc + " to hostname: " + e.getMessage());
                    host = "";
                    apnSettings = null;
                }
            }

            Integer inetAddress = null;

            if (host != null) {
                // Try resolving address        
                try {
                    InetAddress inetAddresses[];

                    inetAddresses = InetAddress.getAllByName(host);
                    
                    for (InetAddress address : inetAddresses) {
                        // A route can be asked for an IPv4 address only
                        if (!(address instanceof Inet4Address)) {
                            continue;
                        }
                        byte[] addr = address.getAddress();
                        inetAddress = (addr[3] & 0xff) << 24 | (addr[2] & 0xff) << 16 |
                                (addr[1] & 0xff) << 8  | (addr[0] & 0xff);

                        // Update our cache
                        addressCache.put(host, inetAddress);
                        // Only the first resolved IPv4 address is used and cached.
                        break;
                    }

                } catch (Exception e) {
                    SLog.e("MMSConnectionHelper", "Failed looking up address for host " + host + ": " + e.toString());

                    // If the address lookup fails, retry with the last-known IP for this MMSC.
                    SLog.v("MMSConnectionHelper", "Checking for cached address");
                    // A cached address keeps the connection going even though the lookup failed.
                    if ((inetAddress = addressCache.get(host)) == null) {
                        SLog.v("MMSConnectionHelper", "No cached address found.");

                        // Don't have a last-known IP, so we can't connect to the MMSC
                        apnSettings = null;
                    } else {
                        SLog.v("MMSConnectionHelper", "Found cached address " + Integer.toHexString(inetAddress));
                    }
                }
            }

            // If the address was resolved correctly or recovered
            if (inetAddress != null) {
                // Now we can request the route to the host
                SLog.v("MMSConnectionHelper", "Requesting MMS route to addr " + Integer.toHexString(inetAddress));
                Boolean result = connectivityManager.requestRouteToHost(
                        ConnectivityManager.TYPE_MOBILE_MMS, inetAddress);

                if (!result) {
                    SLog.e("MMSConnectionHelper", "Failed requesting MMS route to " + host + " as  " + Integer.toHexString(inetAddress));
                    // Without a route the MMSC cannot be reached, so null is returned.
                    apnSettings = null;
                } else {
                    SLog.v("MMSConnectionHelper", "Succeeded requesting MMS route to " + host + " as  " + Integer.toHexString(inetAddress));
                }
            }
        } else {
            SLog.w("MMSConnectionHelper", "Cannot establish MMS connection because no MMS APNs available");        
        }

        return apnSettings;
    }

    // Receiver for checking the state
    private final class ConnectivityReceiver extends BroadcastReceiver {
        /**
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
                        
            if (!action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                SLog.w("MMSConnectionHelper", "onReceived() called with " + intent + ", ignored");
                return;
            }

            // A "no connectivity" broadcast never triggers the callback.
            if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                SLog.w("MMSConnectionHelper", "onReceived() called with no connectivity");
                return;
            }
                       
            NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            
            if (networkInfo != null) {
                // Only a connected MOBILE_MMS network triggers the callback. Changes on other
                // networks are ignored.
                if (networkInfo.getType() != ConnectivityManager.TYPE_MOBILE_MMS || !networkInfo.isConnected()) {
                    SLog.v("MMSConnectionHelper", "Network MOBILE_MMS not connected");
                    return;
                } else {
                    SLog.v("MMSConnectionHelper", "Network MOBILE_MMS connected");

                    // Notify the listener                    
                    if (callback != null) {
                        // This can fire even if nothing asked for the APN. Callbacks must check
                        // for themselves whether work is pending.
                        callback.onConnectivityAvailable();
                    }
                }
            } else {
                // No network info
                SLog.v("MMSConnectionHelper", "Unable to obtain status of network MOBILE_MMS");  
            }
        }
    }
}
