package com.taldelor;

import android.content.SharedPreferences;

final class Taldelor$1 implements Runnable {
	private Taldelor taldelor;
	final SharedPreferences preference;

	Taldelor$1(Taldelor taldelor, SharedPreferences pre) {
		this.taldelor = taldelor;
		this.preference = pre;
	}
	
	@Override
	public final void run() {
		// 注册机器码
		final boolean succ = taldelor.registerMachine();

		// The registration result is handed to the handler so that the follow-up runs there, not
		// on this thread.
		taldelor.handler.postAbs(new Taldelor$1$1(this, succ));
	}
}
