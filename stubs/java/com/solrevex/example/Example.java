/* Stand-in for the host program: one row of an example set; NaN is a missing value. */
package com.solrevex.example;

import com.solrevex.parameter.ParameterTypeDate;

import java.util.Date;
import java.util.List;

public class Example {

	private final List<Attribute> attributes;

	private final double[] values;

	public Example(List<Attribute> attributes, double[] values) {
		this.attributes = attributes;
		this.values = values;
	}

	public double getValue(Attribute attribute) {
		return values[attributes.indexOf(attribute)];
	}

	public double getNumericalValue(Attribute attribute) {
		return getValue(attribute);
	}

	public String getValueAsString(Attribute attribute) {
		double value = getValue(attribute);
		if (Double.isNaN(value)) {
			return "?";
		} else if (attribute.isNominal()) {
			return attribute.getMapping().mapIndex((int) value);
		} else if (attribute.isDateTime()) {
			return ParameterTypeDate.DATE_FORMAT.get().format(new Date((long) value));
		} else if (value % 1 == 0) {
			return Long.toString((long) value);
		}
		return Double.toString(value);
	}
}
