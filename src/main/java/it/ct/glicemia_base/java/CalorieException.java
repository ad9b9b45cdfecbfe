/*
 * Error for an invalid entry, carrying an identifier in the calorie_exception message family plus
 * a nutrient and value that getMessage substitutes into the localized text.
 */
package it.ct.glicemia_base.java;

import it.ct.common.java.ExceptionT;
import it.ct.common.java.LocalizedFormat;

public class CalorieException extends ExceptionT {
	// Nutriente that causes the error
	private final Calorie.Nutriente nutrient;
	private final double value;

	public CalorieException(int identifier) {
		// Defaults to CALORIE and the unset sentinel when no nutrient is involved.
		this(identifier, Calorie.Nutriente.CALORIE, Integer.MIN_VALUE);
	}

	public CalorieException(int identifier, Calorie.Nutriente theNutrient, double theValue) {
		super("calorie_exception", identifier);
		nutrient = theNutrient;
		value = theValue;
	}

	@Override
	public String getMessage() {
		return LocalizedFormat.format(super.getMessage(), new Object[]{nutrient.toString(), Double.valueOf(value)});
	}
}
