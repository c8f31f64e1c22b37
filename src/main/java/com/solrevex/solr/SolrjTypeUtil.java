package com.solrevex.solr;

import com.solrevex.tools.I18N;
import com.solrevex.tools.Ontology;

import java.util.HashSet;
import java.util.Set;

/**
 * Handles the type conversions from Solr to Rapid Miner requiring the Solr type set to be
 * configured by this class.
 * 
 */
public enum SolrjTypeUtil {

	/**
	 * Single instance. The type sets are static and filled once when the class is initialized.
	 */
	INSTANCE;

	/**
	 * Lookups are exact, case-sensitive matches against the type name reported by Solr.
	 */
	private static final Set<String> BINOMINAL_SOLR_TYPES = new HashSet<String>();

	private static final Set<String> DATE_SOLR_TYPES = new HashSet<String>();

	private static final Set<String> IGNORE_SOLR_TYPES = new HashSet<String>();

	private static final Set<String> INTEGER_SOLR_TYPES = new HashSet<String>();

	private static final Set<String> REAL_SOLR_TYPES = new HashSet<String>();

	/**
	 * Convenient values to be used as a mapping of nominal values to booleans.
	 */
	public static final String MAPPING_FALSE_VALUE = "false";

	public static final String MAPPING_TRUE_VALUE = "true";

	static {
		BINOMINAL_SOLR_TYPES.add("boolean");
	}

	static {
		DATE_SOLR_TYPES.add("date");
		DATE_SOLR_TYPES.add("tdate");
	}

	static {
		IGNORE_SOLR_TYPES.add("binary");
		IGNORE_SOLR_TYPES.add("random");
	}

	static {
		INTEGER_SOLR_TYPES.add("int");
		INTEGER_SOLR_TYPES.add("tint");
	}

	static {
		REAL_SOLR_TYPES.add("float");
		REAL_SOLR_TYPES.add("tfloat");
		REAL_SOLR_TYPES.add("long");
		REAL_SOLR_TYPES.add("tlong");
		REAL_SOLR_TYPES.add("double");
		REAL_SOLR_TYPES.add("tdouble");
	}

	public int getAttributeType(SolrFieldInfo solrFieldInfo) throws UnsupportedSolrTypeException {
		if (solrFieldInfo == null) {
			throw new IllegalArgumentException(I18N.getErrorMessage("error.solr.argument_not_set",
					"solrFieldInfo"));
		}
		String solrType = solrFieldInfo.getFieldType();
		// Dynamic fields skip the flag checks because their multi-valued and binary values are
		// fixed, not read from the schema; only the type name decides.
		if (solrFieldInfo.isDynamic()) {
			// Do nothing.
		} else {
			// Multi-valued takes precedence over binary and over the type name, so a multi-valued
			// "int" field is NOMINAL.
			if (solrFieldInfo.isMultiValued()) {
				return Ontology.NOMINAL;
			} else if (solrFieldInfo.isBinary()) {
				throw new UnsupportedSolrTypeException(I18N.getErrorMessage("error.solr.type_not_supported",
						solrType), solrType);
			}
		}
		if (BINOMINAL_SOLR_TYPES.contains(solrType)) {
			return Ontology.BINOMINAL;
		} else if (DATE_SOLR_TYPES.contains(solrType)) {
			return Ontology.DATE_TIME;
		} else if (IGNORE_SOLR_TYPES.contains(solrType)) {
			throw new UnsupportedSolrTypeException(I18N.getErrorMessage("error.solr.type_not_supported",
					solrType), solrType);
		} else if (INTEGER_SOLR_TYPES.contains(solrType)) {
			return Ontology.INTEGER;
		} else if (REAL_SOLR_TYPES.contains(solrType)) {
			return Ontology.REAL;
		} else {
			// Unknown type names, and a null type, fall back to NOMINAL.
			return Ontology.NOMINAL;
		}
	}

	/**
	 * Returns the shared set itself, so changes by a caller affect every later mapping.
	 */
	public static Set<String> getSolrDateTypes() {
		return DATE_SOLR_TYPES;
	}
}
