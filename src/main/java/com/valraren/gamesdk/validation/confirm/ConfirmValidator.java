/*
 * Passes only when two text fields hold equal, non-empty text, such as a password and its repeat,
 * and shows the error on the second field.
 */
package com.valraren.gamesdk.validation.confirm;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import com.valraren.gamesdk.R;
import com.valraren.gamesdk.validation.Validator;

public class ConfirmValidator extends Validator {
	private static final int MESSAGE_RES_ID = R.string.validator_confirm;
	private TextView firstView;
	private TextView secondView;
	private TextView errorView;
	private final int messageId;
	private Context context;

	public ConfirmValidator(TextView firstView, TextView secondView) {
		this.firstView = firstView;
		this.secondView = secondView;
		errorView = this.secondView;
		context = this.errorView.getContext();
		messageId = MESSAGE_RES_ID;
	}

	@Override
	public boolean isValid() {
		String firstText = firstView.getText().toString();
		String secondText = secondView.getText().toString();
		// Two empty fields fail even though they are equal. "ab" and "ab" pass, while "ab" and
		// "aB" fail because equals is case-sensitive.
		if (isNotEmpty(firstText) && firstText.equals(secondText)) {
			errorView.setError(null);
			return true;
		} else {
			errorView.setError(context.getString(messageId));
			return false;
		}
	}

	private boolean isNotEmpty(String s) {
		return !TextUtils.isEmpty(s);
	}
}
