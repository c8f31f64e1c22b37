/* Stand-in for the host program: a parameter naming a configurable of one type. */
package com.solrevex.tools.config;

import com.solrevex.parameter.ParameterType;

public class ParameterTypeConfigurable extends ParameterType {

	public ParameterTypeConfigurable(String key, String description, String typeId) {
		super(key, description);
	}
}
