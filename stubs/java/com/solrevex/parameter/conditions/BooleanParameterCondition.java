/* Stand-in for the host program: shows a parameter only while a boolean parameter has a value; kept for the GUI. */
package com.solrevex.parameter.conditions;

import com.solrevex.parameter.ParameterHandler;

public class BooleanParameterCondition {

	public BooleanParameterCondition(ParameterHandler handler, String conditionParameter, boolean becomeMandatory,
			boolean conditionValue) {}
}
