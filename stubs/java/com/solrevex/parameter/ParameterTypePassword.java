/* Stand-in for the host program: a password parameter. */
package com.solrevex.parameter;

public class ParameterTypePassword extends ParameterTypeString {

	public ParameterTypePassword(String key, String description) {
		super(key, description, true);
	}
}
