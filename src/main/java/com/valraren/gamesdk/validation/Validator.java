/*
 * Common type for checks that report pass or fail through isValid.
 */
package com.valraren.gamesdk.validation;

public abstract class Validator {
	public abstract boolean isValid();
}
