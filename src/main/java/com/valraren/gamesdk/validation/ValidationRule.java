/*
 * Base for one text check: subclasses implement validate, and the failure message is looked up
 * once from the resource id at construction, so the context must be non-null.
 */
package com.valraren.gamesdk.validation;

import android.content.Context;

public abstract class ValidationRule {
	private String message;
	private int messageResId;
	private Context context;

	public ValidationRule(Context context, int messageResId) {
		this.context = context;
		this.messageResId = messageResId;
		message = this.context.getString(messageResId);
	}

	public String getMessage() {
		return message;
	}

	public abstract boolean validate(String text) throws ValidationException;

}
