/* Stand-in for the host program: a parameter holding a longer text. */
package com.solrevex.parameter;

public class ParameterTypeText extends ParameterTypeString {

	public ParameterTypeText(String key, String description, TextType type, boolean optional) {
		super(key, description, optional);
	}
}
