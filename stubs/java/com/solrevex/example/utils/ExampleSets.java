/* Stand-in for the host program: creates example set builders. */
package com.solrevex.example.utils;

import com.solrevex.example.Attribute;

import java.util.Arrays;
import java.util.List;

public final class ExampleSets {

	private ExampleSets() {}

	public static ExampleSetBuilder from(List<Attribute> attributes) {
		return new ExampleSetBuilder(attributes);
	}

	public static ExampleSetBuilder from(Attribute... attributes) {
		return from(Arrays.asList(attributes));
	}
}
