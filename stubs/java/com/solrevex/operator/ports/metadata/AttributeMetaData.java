/* Stand-in for the host program: the metadata of an attribute. */
package com.solrevex.operator.ports.metadata;

import com.solrevex.tools.Ontology;

public class AttributeMetaData {

	private final String name;

	private final int valueType;

	public AttributeMetaData(String name, int valueType) {
		this.name = name;
		this.valueType = valueType;
	}

	@Override
	public String toString() {
		return name + ":" + Ontology.VALUE_TYPE_NAMES[valueType];
	}
}
