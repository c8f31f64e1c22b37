/* Stand-in for the host program: the failure of an operator. */
package com.solrevex.operator;

public class OperatorException extends Exception {

	private static final long serialVersionUID = 1L;

	public OperatorException(String message) {
		super(message);
	}

	public OperatorException(String message, Throwable cause) {
		super(message, cause);
	}
}
