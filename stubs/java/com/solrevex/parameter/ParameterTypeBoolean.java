/* Stand-in for the host program: a boolean parameter. */
package com.solrevex.parameter;

public class ParameterTypeBoolean extends ParameterType {

	public ParameterTypeBoolean(String key, String description, boolean defaultValue, boolean expert) {
		super(key, description);
		setDefaultValue(defaultValue);
		setExpert(expert);
	}
}
