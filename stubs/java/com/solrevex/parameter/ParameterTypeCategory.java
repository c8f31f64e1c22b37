/* Stand-in for the host program: a parameter taking one of some names; its default is an index into them. */
package com.solrevex.parameter;

public class ParameterTypeCategory extends ParameterType {

	public ParameterTypeCategory(String key, String description, String[] categories, int defaultIndex,
			boolean expert) {
		super(key, description);
		setDefaultValue(categories[defaultIndex]);
		setExpert(expert);
	}
}
