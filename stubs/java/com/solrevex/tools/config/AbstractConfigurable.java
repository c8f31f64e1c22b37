/* Stand-in for the host program: a named configuration, such as a connection, with its parameter values. */
package com.solrevex.tools.config;

import com.solrevex.tools.config.actions.ConfigurableAction;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractConfigurable {

	private final Map<String, String> parameters = new HashMap<>();

	public String getParameter(String key) {
		return parameters.get(key);
	}

	public void setParameter(String key, String value) {
		parameters.put(key, value);
	}

	public abstract String getTypeId();

	public abstract Collection<ConfigurableAction> getActions();

	public abstract TestConfigurableAction getTestAction();
}
