/*
 * Checks an email address with a regular expression that must match the whole text; null or empty
 * text fails.
 */
package com.valraren.gamesdk.validation.rule;

import android.content.Context;
import android.text.TextUtils;

import com.valraren.gamesdk.R;
import com.valraren.gamesdk.validation.ValidationRule;

import java.util.regex.Pattern;

public class EmailValidationRule extends ValidationRule {
	private String domain;
	private static final int EMAIL_MESSAGE_RES_ID = R.string.validator_email;

	public EmailValidationRule(Context context, int messageResId) {
		super(context, messageResId);
		domain = "";
	}

	@Override
	public boolean validate(String text) {
		Pattern emailPattern;

		if (isNotEmpty(text)) {
			if (isNotEmpty(domain)) {
				// With a domain set, anything before "@" is accepted, but the part after it must
				// match the domain, which is read as a regex.
				emailPattern = Pattern.compile(".+@" + domain);
			} else {
				emailPattern = Pattern.compile(".+@.+\\.[a-z]+");
			}
			return emailPattern.matcher(text).matches();
		}
		return false;
	}

	private boolean isNotEmpty(String text) {
		return !TextUtils.isEmpty(text);
	}
}
