/*
 * Checked exception a rule throws when it cannot judge the text; TextViewValidator shows its
 * message as the field error.
 */
package com.valraren.gamesdk.validation;

public class ValidationException extends Exception {
	private static final long serialVersionUID = 1L;

	public ValidationException() {
		super();
	}

	public ValidationException(String message) {
		super(message);
	}
}
