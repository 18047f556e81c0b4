package com.dramedex.spamrep;

import android.net.ConnectivityManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

/**
 * The host's part that Robolectric lacks: a device's legacy MMS routing, answering as a device
 * whose MMS APN is up.
 */
@Implements(ConnectivityManager.class)
public class MmsRoutingShadow extends ShadowConnectivityManager {
    /** Whether a route to the MMSC is granted. */
    public static volatile boolean routeAvailable = true;
    /** The IPv4 addresses routes were asked for. */
    public static final List<Integer> routes = new CopyOnWriteArrayList<>();

    @Implementation
    protected int startUsingNetworkFeature(int networkType, String feature) {
        return 0; // the APN is already active
    }

    @Implementation
    protected boolean requestRouteToHost(int networkType, int hostAddress) {
        routes.add(hostAddress);
        return routeAvailable;
    }
}
