/*
 * Stores a Context and calls native n() in the constructor, before i, d or s can be used.
 */
package com.dramedex.spamrep;

import android.content.Context;

public class ns
{
	private native void n();
	public native boolean i(byte[] in);
	public native byte[] d(byte[] in);
	public native byte[] s(byte[] in);

	private Context context = null;
		
	public ns(Context context)
	{
		this.context = context;
		n();
	}
}
