package com.dramedex.spamrep.net;

import android.content.Context;

import com.dramedex.spamrep.GsmaRegistration;
import com.dramedex.spamrep.Settings;
import com.dramedex.spamrep.util.Util;

/**
 * Configuration file downloader.
 */
public final class ConfigRequest extends AsyncRequest {

    public interface ConfigListener {
        public void onConfigBytes(byte[] bytes);
    }

    /**
     * Two GETs share one response callback. This flag tells the serial reply apart from the config
     * file reply.
     */
    protected Boolean awaitingSerial = false;

    /**
     * True while one of the two GETs is on its way, so a second lookup never overlaps the first.
     */
    protected Boolean requestPending = false;

    protected ConfigListener listener;

    protected String configPath;

    private static ConfigRequest instance = null;

    private ConfigRequest(Context context, GsmaRegistration deviceInfo, Settings settings) {
        super(context, deviceInfo, settings);
        // Used as a plain prefix, e.g. prefix + "srl.txt", so the configured value must end with
        // its separator.
        configPath = this.settings.getString(Settings.Option.CONFIG_FILE);
        listener = null;
    }

    public static ConfigRequest getInstance(Context context, GsmaRegistration deviceInfo, Settings settings) {
        if (instance == null) {
            instance = new ConfigRequest(context, deviceInfo, settings);
        }

        return instance;
    }

    /**
     * Sets a listener and begins the config file download.
     */
    public final void setListener(ConfigListener listener) {
        this.listener = listener;

        // Any earlier listener is replaced. A lookup already on its way delivers to this one.
        if (requestPending) {
            return;
        }
        // Download the name of the last file available by requesting srl.txt
        awaitingSerial = true;
        requestPending = true;
        sendGet(configPath + "srl.txt");
    }

    @Override
    protected final void onRequestSuccess(Response r) {
        String resp;
        Integer serial;

        requestPending = false;
        // An empty or missing body is ignored, and awaitingSerial keeps its value.
        if ((resp = r.getBody()) != null && resp.length() > 0) {
            // Get the data serial
            if (awaitingSerial == true) {

                awaitingSerial = false;

                try {
                    serial = Integer.parseInt(resp.trim());
                } catch (Exception e) {
                    // An unparsable serial becomes 0, so nothing is downloaded unless the stored
                    // serial is negative.
                    serial = 0;
                }

                // For example, srl.txt holds "42" and the stored serial is 41, so prefix +
                // "42.config" is requested.
                if (serial > settings.getInt(Settings.Option.CONFIG_SERIAL)) {
                    // Only start the download of the configuration if the serial was found to be 
                    // greater than the already-known local one
                    requestPending = true;
                    sendGet(configPath + serial.toString() + ".config");
                }
            } else {
                // It was the config-file request. Hand over the config file bytes to the listening object
                if (listener != null) {
                    // The config body is hex text. It is turned into raw bytes before it is handed
                    // over.
                    byte[] file = Util.fromHexString(resp.trim());

                    listener.onConfigBytes(file);
                }                
            }  
        }
    }

    @Override
    protected final void onRequestFailure(Response r) {
        awaitingSerial = false;    	
        requestPending = false;
        // After a failure no config bytes are delivered until setListener is called again.
        this.listener = null;
    }

}
