/* Stand-in for the host program: maps the nominal values of an attribute to numbers. */
package com.solrevex.example.table;

import java.util.ArrayList;
import java.util.List;

public class NominalMapping {

	private final List<String> values = new ArrayList<>();

	public int mapString(String value) {
		int index = values.indexOf(value);
		if (index < 0) {
			values.add(value);
			index = values.size() - 1;
		}
		return index;
	}

	public String mapIndex(int index) {
		return values.get(index);
	}
}
