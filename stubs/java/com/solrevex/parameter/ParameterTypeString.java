/* Stand-in for the host program: a text parameter. */
package com.solrevex.parameter;

public class ParameterTypeString extends ParameterType {

	public ParameterTypeString(String key, String description, boolean optional) {
		super(key, description);
		setOptional(optional);
	}

	public ParameterTypeString(String key, String description, boolean optional, boolean expert) {
		this(key, description, optional);
		setExpert(expert);
	}
}
