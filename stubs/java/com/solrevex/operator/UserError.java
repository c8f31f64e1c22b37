/* Stand-in for the host program: an error the user can mend; its message is the text of its key with the arguments. */
package com.solrevex.operator;

import com.solrevex.tools.I18N;

public class UserError extends OperatorException {

	private static final long serialVersionUID = 1L;

	public UserError(Operator operator, String key, Object... args) {
		super(I18N.getErrorMessage(key, args));
	}

	public UserError(Operator operator, Throwable cause, String key, Object... args) {
		super(I18N.getErrorMessage(key, args), cause);
	}
}
