/* Stand-in for the host program: the value types of attributes. */
package com.solrevex.tools;

public final class Ontology {

	public static final int NOMINAL = 1;

	public static final int INTEGER = 3;

	public static final int REAL = 4;

	public static final int BINOMINAL = 6;

	public static final int POLYNOMINAL = 7;

	public static final int DATE_TIME = 9;

	/**
	 * The names of the value types, by their number.
	 */
	public static final String[] VALUE_TYPE_NAMES = { "", "nominal", "", "integer", "real", "", "binominal",
			"polynominal", "", "date_time" };

	private Ontology() {}
}
