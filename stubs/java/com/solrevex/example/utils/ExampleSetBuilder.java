/* Stand-in for the host program: builds an example set row by row. */
package com.solrevex.example.utils;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;

import java.util.ArrayList;
import java.util.List;

public class ExampleSetBuilder {

	private final List<Attribute> attributes;

	private final List<double[]> rows = new ArrayList<>();

	public ExampleSetBuilder(List<Attribute> attributes) {
		this.attributes = attributes;
	}

	public ExampleSetBuilder addRow(double[] row) {
		rows.add(row);
		return this;
	}

	public ExampleSet build() {
		return new ExampleSet(new ArrayList<>(attributes), rows);
	}
}
