/*
 * Exception passing the fixed text "position_exception" and a message id to ExceptionT.
 */
package it.ct.common.android;

import it.ct.common.java.ExceptionT;

public class PositionException extends ExceptionT {

	public PositionException(int messageId) {
		super("position_exception", messageId);
	}

}
