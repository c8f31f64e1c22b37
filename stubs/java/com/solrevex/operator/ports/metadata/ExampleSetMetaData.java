/* Stand-in for the host program: the metadata of an example set. */
package com.solrevex.operator.ports.metadata;

import com.solrevex.example.ExampleSet;

import java.util.ArrayList;
import java.util.List;

public class ExampleSetMetaData extends MetaData {

	private final List<AttributeMetaData> attributes = new ArrayList<>();

	private int numberOfExamples = -1;

	public ExampleSetMetaData() {
		super(ExampleSet.class);
	}

	public void addAttribute(AttributeMetaData attribute) {
		attributes.add(attribute);
	}

	public void setNumberOfExamples(int numberOfExamples) {
		this.numberOfExamples = numberOfExamples;
	}

	@Override
	public String toString() {
		return super.toString() + " " + attributes + (numberOfExamples < 0 ? "" : ", examples: " + numberOfExamples);
	}
}
