/* Stand-in for the host program: creates attributes. */
package com.solrevex.example.table;

import com.solrevex.example.Attribute;

public final class AttributeFactory {

	private AttributeFactory() {}

	public static Attribute createAttribute(String name, int valueType) {
		return new Attribute(name, valueType);
	}
}
