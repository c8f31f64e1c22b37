/* Stand-in for the host program: a required parameter that has no value. */
package com.solrevex.parameter;

import com.solrevex.operator.OperatorException;

public class UndefinedParameterError extends OperatorException {

	private static final long serialVersionUID = 1L;

	public UndefinedParameterError(String key) {
		super("The parameter '" + key + "' is not set.");
	}
}
