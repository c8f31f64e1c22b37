/* Stand-in for the host program: the result of a configurable's action. */
package com.solrevex.tools.config.actions;

public interface ActionResult {

	enum Result {
		SUCCESS, FAILURE, NONE
	}

	Result getResult();

	String getMessage();
}
