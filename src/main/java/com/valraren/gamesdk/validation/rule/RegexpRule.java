/*
 * Matches the whole text against a caller-supplied regular expression. setPattern must be called
 * before validation; otherwise validate throws ValidationException, which TextViewValidator turns
 * into the field error.
 */
package com.valraren.gamesdk.validation.rule;

import android.content.Context;

import com.valraren.gamesdk.R;
import com.valraren.gamesdk.validation.ValidationException;
import com.valraren.gamesdk.validation.ValidationRule;

import java.util.regex.Pattern;

public class RegexpRule extends ValidationRule {
	private static final int MESSAGE_RES_ID = R.string.validator_regexp;
	private Pattern pattern;

	public RegexpRule(Context context, int messageResId) {
		super(context, messageResId);
	}

	public void setPattern(String patternStr) {
		// An invalid expression fails here with PatternSyntaxException rather than later during
		// validation.
		pattern = Pattern.compile(patternStr);
	}

	@Override
	public boolean validate(String text) throws ValidationException {
		if (pattern == null) {
			throw new ValidationException("You can set Regexp Pattern first");
		}
		return pattern.matcher(text).matches();
	}

}
