/*
 * Checks one TextView's text against its rules in the order they were added, and shows the first
 * failing rule's message as the view's error.
 */
package com.valraren.gamesdk.validation;

import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TextViewValidator extends Validator{
	private List<ValidationRule> rules;
	private TextView textView;

	public TextViewValidator(TextView textView) {
		rules = new ArrayList<ValidationRule>();
		this.textView = textView;
	}

	public void addRule(ValidationRule rule) {
		rules.add(rule);
	}
	@Override
	public boolean isValid() {
		// Stops at the first failure. If every rule passes, or there are none, the error is
		// cleared and true is returned.
		for (ValidationRule rule : rules) {
			try {
				boolean result = rule.validate(textView.getText().toString());

				if (!result) {
					textView.setError(rule.getMessage());
					return false;
				}
			} catch (ValidationException e) {
				e.printStackTrace();
				textView.setError(e.getMessage());
				return false;
			}
		}
		textView.setError(null);
		return true;
	}
	
	public TextView getTextView() {
		return textView;
	}
}
