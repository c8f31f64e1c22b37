/* Stand-in for the host program: a table of examples over attributes. */
package com.solrevex.example;

import com.solrevex.operator.IOObject;

import java.util.Iterator;
import java.util.List;

public class ExampleSet implements IOObject, Iterable<Example> {

	private final List<Attribute> attributes;

	private final List<double[]> rows;

	public ExampleSet(List<Attribute> attributes, List<double[]> rows) {
		this.attributes = attributes;
		this.rows = rows;
	}

	public Attributes getAttributes() {
		return new Attributes(attributes);
	}

	@Override
	public Iterator<Example> iterator() {
		return rows.stream().map(row -> new Example(attributes, row)).iterator();
	}
}
