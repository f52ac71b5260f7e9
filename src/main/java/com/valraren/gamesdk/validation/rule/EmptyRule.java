/*
 * Requires non-empty text: null and the empty string fail, while whitespace such as " " passes.
 */
package com.valraren.gamesdk.validation.rule;

import android.content.Context;
import android.text.TextUtils;

import com.valraren.gamesdk.R;
import com.valraren.gamesdk.validation.ValidationRule;

public class EmptyRule extends ValidationRule {

	private static final int MESSAGE_RES_ID = R.string.validator_empty;

	public EmptyRule(Context context) {
		super(context, MESSAGE_RES_ID);
	}

	@Override
	public boolean validate(String text) {
		return !TextUtils.isEmpty(text);
	}

}
