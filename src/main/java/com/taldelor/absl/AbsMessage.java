/*
 * Mutable holder mirroring the what, arg1, arg2 and obj fields of android.os.Message.
 */
package com.taldelor.absl;

public class AbsMessage {
	public int what;
	public int arg1;
	public int arg2;
	public Object obj;
}
