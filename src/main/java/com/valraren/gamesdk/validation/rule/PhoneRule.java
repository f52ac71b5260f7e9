/*
 * Accepts text only when the whole of it matches Android's Patterns.PHONE; matches() is used
 * rather than find(), so a number embedded in other words fails.
 */
package com.valraren.gamesdk.validation.rule;

import android.content.Context;
import android.util.Patterns;

import com.valraren.gamesdk.R;
import com.valraren.gamesdk.validation.ValidationException;
import com.valraren.gamesdk.validation.ValidationRule;

import java.util.regex.Pattern;

public class PhoneRule extends ValidationRule {
	private static final Pattern PHONE_PATTERN = Patterns.PHONE;
	private static final int MESSAGE_RES_ID = R.string.validator_phone;;

	public PhoneRule(Context context) {
		super(context, MESSAGE_RES_ID);
	}

	@Override
	public boolean validate(String text) throws ValidationException {
		return PHONE_PATTERN.matcher(text).matches();
	}
}
