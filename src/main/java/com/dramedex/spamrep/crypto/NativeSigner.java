/*
 * Loads the native library named NS once, when the class is first initialized, and keeps one
 * lazily created instance that holds a single engine object. verify, encrypt and sign each pass
 * the given bytes to that engine and return its result.
 */
package com.dramedex.spamrep.crypto;

import android.content.Context;

import com.dramedex.spamrep.SLog;
import com.dramedex.spamrep.ns;

/**
 * A proxy to the native methods in the NS library.
 */
public final class NativeSigner {
	private ns engine = null;
	private static NativeSigner instance = null;
	
	// load the shared library we're referencing
    static {
    	try{
	        System.loadLibrary("NS");
	    } catch(Exception e){
			SLog.e("SW", "Failed to load NS " + e.getMessage());
		}
    }
    
    private NativeSigner(Context context){
    	this.engine = new ns(context);
    }
    
    public final static NativeSigner getInstance(Context context){
    	// Later calls return the first instance, so the context they pass is ignored.
    	if(null == instance){
    		instance = new NativeSigner(context);
    	}
    	return instance;
    }
    
    public final boolean verify(byte[] in){
    	return this.engine.i(in);
    }

    public final byte[] encrypt(byte[] in){
    	return this.engine.d(in);
    }
    
    public final byte[] sign(byte[] in){
    	return this.engine.s(in);
    }
}
