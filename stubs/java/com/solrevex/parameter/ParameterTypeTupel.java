/* Stand-in for the host program: a tuple of values of several types, written as its parts joined by dots. */
package com.solrevex.parameter;

import java.util.Arrays;
import java.util.List;

public class ParameterTypeTupel extends ParameterType {

	private final ParameterType[] types;

	public ParameterTypeTupel(String key, String description, ParameterType... types) {
		super(key, description);
		this.types = types;
	}

	@Override
	public List<ParameterType> getInnerTypes() {
		return Arrays.asList(types);
	}

	public static String[] transformString2Tupel(String value) {
		return value.split("\\.", -1);
	}
}
