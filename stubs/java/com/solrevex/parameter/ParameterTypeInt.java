/* Stand-in for the host program: an integer parameter within a range. */
package com.solrevex.parameter;

public class ParameterTypeInt extends ParameterType {

	public ParameterTypeInt(String key, String description, int min, int max) {
		super(key, description);
	}

	public ParameterTypeInt(String key, String description, int min, int max, int defaultValue) {
		this(key, description, min, max);
		setDefaultValue(defaultValue);
	}
}
