/* Stand-in for the host program: an action that a configurable offers. */
package com.solrevex.tools.config.actions;

public interface ConfigurableAction {

	ActionResult doWork();

	String getIconName();

	String getName();

	String getTooltip();

	boolean hasUI();
}
