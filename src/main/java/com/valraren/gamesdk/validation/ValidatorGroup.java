package com.valraren.gamesdk.validation;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs several validators together so every field shows its error at once.
 */
public class ValidatorGroup {
	private List<Validator> validators;

	public ValidatorGroup() {
		validators = new ArrayList<Validator>();
	}

	public void addValidator(Validator validator) {
		validators.add(validator);
	}

	public boolean isValid() {
		boolean isValid = true;
		for (Validator v : validators) {
			// Uses &= rather than returning early, so every validator runs and marks its own view.
			isValid &= v.isValid();
		}
		return isValid;
	}

	/**
	 * Clears the errors of the TextViewValidators; other kinds, such as a ConfirmValidator, are
	 * skipped.
	 */
	public void clearErrors() {
		for (Validator v : validators) {
			if (v instanceof TextViewValidator) {
				((TextViewValidator)v).getTextView().setError(null);
			}
		}
	}
}
