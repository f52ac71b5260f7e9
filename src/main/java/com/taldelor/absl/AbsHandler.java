/*
 * Declares Handler-like methods for scheduling, posting, dispatching and handling messages behind
 * an interface.
 */
package com.taldelor.absl;

import android.os.Message;

public interface AbsHandler {
	public boolean sendMessageAtTime(Message msg, long when);
	public void postAbs(Runnable r);
	public void dispatchMessage(Message msg);
	public void handleMessage(Message msg);
}
