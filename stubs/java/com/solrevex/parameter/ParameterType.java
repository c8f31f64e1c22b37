/* Stand-in for the host program: a parameter of an operator or a configurable; optional unless set otherwise. */
package com.solrevex.parameter;

import com.solrevex.parameter.conditions.BooleanParameterCondition;

import java.util.Collections;
import java.util.List;

public abstract class ParameterType {

	private final String key;

	private Object defaultValue;

	private boolean optional = true;

	private boolean expert;

	public ParameterType(String key, String description) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}

	public boolean isOptional() {
		return optional;
	}

	public void setOptional(boolean optional) {
		this.optional = optional;
	}

	public boolean isExpert() {
		return expert;
	}

	public void setExpert(boolean expert) {
		this.expert = expert;
	}

	/**
	 * The types this one is made of, for a list or a tuple.
	 */
	public List<ParameterType> getInnerTypes() {
		return Collections.emptyList();
	}

	public void registerDependencyCondition(BooleanParameterCondition condition) {}
}
