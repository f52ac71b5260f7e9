/*
 * Rejects an ID or passport number only when it exactly equals one of the five listed digit runs;
 * every other text passes, including empty or null.
 */
package com.valraren.gamesdk.validation.rule;

import android.content.Context;
import android.text.TextUtils;

import com.valraren.gamesdk.R;
import com.valraren.gamesdk.validation.ValidationRule;

public class IdPassportRule extends ValidationRule {
	private static final int MESSAGE_RES_ID  = R.string.validator_id_passport;

	public IdPassportRule(Context context) {
		super(context, MESSAGE_RES_ID);
	}

	@Override
	public boolean validate(String text) {
		return !TextUtils.equals(text, "123456789") &&  
				!TextUtils.equals(text, "1234567890") && 
				!TextUtils.equals(text, "0123456789") && 
				!TextUtils.equals(text, "12345678") && 
				!TextUtils.equals(text, "1234567");
	}
}
