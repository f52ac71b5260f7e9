/*
 * Rejects a password only when it is exactly "123456"; any other text passes, even the empty
 * string.
 */
package com.valraren.gamesdk.validation.rule;

import android.content.Context;
import android.text.TextUtils;

import com.valraren.gamesdk.R;
import com.valraren.gamesdk.validation.ValidationRule;

public class SimplePasswordRule extends ValidationRule {
	private static final int MESSAGE_RES_ID  = R.string.validator_simple_pw;

	public SimplePasswordRule(Context context) {
		super(context, MESSAGE_RES_ID);
	}

	@Override
	public boolean validate(String text) {
		return !TextUtils.equals(text, "123456");
	}
}
