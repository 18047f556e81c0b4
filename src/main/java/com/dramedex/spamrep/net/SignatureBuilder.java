package com.dramedex.spamrep.net;

import android.content.Context;

import com.dramedex.spamrep.crypto.NativeSigner;
import com.dramedex.spamrep.util.Base64;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A class that facilitates calculating the signature for a POST request.
 */
public final class SignatureBuilder {
	/**
	 * Counts bytes written. sign uses it to copy out the filled region when the buffer has no
	 * backing array.
	 */
	private int length = 0;
	private ByteBuffer buffer;
	NativeSigner signer;
	
	SignatureBuilder(Context context){
		this.signer = NativeSigner.getInstance(context);
		// Fixed 4096-byte capacity. Writing past it makes ByteBuffer throw
		// BufferOverflowException.
		this.buffer = ByteBuffer.allocate(4096);
	}
	
    /**
     * Add an int to the buffer.
     */
    public final int writeInt(int val) {
    	// Written big-endian, the ByteBuffer default order.
    	this.buffer.putInt(val);
    	this.length+=4;
    	return val;
    }

    /**
     * Add a long to the buffer.
     */
    public final long writeLong(long v) {
    	this.buffer.putLong(v);
    	this.length+=8;
    	return v;
    }

    /**
     * Add a string to the buffer. Strings are represented
     * internally as Java chars.
     */
    public final String writeString(String str) {
        if (str != null) {
            for (int i = 0; i < str.length(); i++){
            	// Each char takes two bytes. A null string writes nothing.
            	this.buffer.putChar(str.charAt(i));
            }
            this.length += str.length();
        }
        return str;
    }
    
    /**
     * Sign the buffer. NOTE: if any more data is added to the buffer,
     * you must re-sign the buffer or else your signature will be invalid.
     * @return the base64 encoded string signature
     * @throws Exception when the signature failed
     */
	public final String sign() throws Exception {
		String sig = null;
		byte[] array;
		
		if(!this.buffer.hasArray()){
			array = new byte[this.length];
			
			int pos = this.buffer.position();
			this.buffer.reset();
			for(int i = 0; i < this.length; i++){
				array[i] = this.buffer.get();
			}
			this.buffer.position(pos);
		} else {
			array = this.buffer.array();
		}
		
        byte[] b = null;

		try {
			b = this.signer.sign(array);
			if(b != null){
				sig = Base64.encodeBytes(b, Base64.URL_SAFE);
			}
		} catch(IOException ioe) {}

        // A null result from the signer and a swallowed IOException both end up here as one
        // generic Exception.
        if (sig == null) throw new Exception("unable to create signature");
        return sig;
    }
}
