/* Stand-in for the host program: a column of an example set with its value type. */
package com.solrevex.example;

import com.solrevex.example.table.NominalMapping;
import com.solrevex.tools.Ontology;

public class Attribute {

	private final String name;

	private final int valueType;

	private final NominalMapping mapping = new NominalMapping();

	public Attribute(String name, int valueType) {
		this.name = name;
		this.valueType = valueType;
	}

	public String getName() {
		return name;
	}

	public int getValueType() {
		return valueType;
	}

	public NominalMapping getMapping() {
		return mapping;
	}

	public boolean isNominal() {
		return valueType == Ontology.NOMINAL || valueType == Ontology.BINOMINAL || valueType == Ontology.POLYNOMINAL;
	}

	public boolean isNumerical() {
		return valueType == Ontology.INTEGER || valueType == Ontology.REAL;
	}

	public boolean isDateTime() {
		return valueType == Ontology.DATE_TIME;
	}
}
