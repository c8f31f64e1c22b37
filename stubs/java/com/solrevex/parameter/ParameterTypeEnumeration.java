/* Stand-in for the host program: a list of values of one type, written as its entries joined by commas. */
package com.solrevex.parameter;

import java.util.Collections;
import java.util.List;

public class ParameterTypeEnumeration extends ParameterType {

	private final ParameterType valueType;

	public ParameterTypeEnumeration(String key, String description, ParameterType valueType) {
		super(key, description);
		this.valueType = valueType;
	}

	@Override
	public List<ParameterType> getInnerTypes() {
		return Collections.singletonList(valueType);
	}

	public static String[] transformString2Enumeration(String value) {
		return value == null || value.isEmpty() ? new String[0] : value.split(",", -1);
	}
}
