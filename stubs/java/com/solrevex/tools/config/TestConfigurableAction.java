/* Stand-in for the host program: the action that tests a configurable. */
package com.solrevex.tools.config;

import com.solrevex.tools.config.actions.ActionResult;

public abstract class TestConfigurableAction {

	public abstract ActionResult doWork();
}
