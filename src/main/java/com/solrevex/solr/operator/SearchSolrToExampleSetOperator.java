/*
 * Turns Solr search results into an example set, using the field schema from getSolrFields to
 * decide which columns exist and what value type each has. getGeneratedMetaData builds the same
 * column list from the schema for metadata, and falls back to the parent's metadata when the
 * schema cannot be read. extractResults sorts the columns by field name and turns each returned
 * document into one row of doubles in that same order. Fields whose Solr type has no attribute
 * type are dropped on both paths.
 */
package com.solrevex.solr.operator;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.solr.SolrFieldInfo;
import com.solrevex.solr.SolrOperatorUtil;
import com.solrevex.solr.SolrjTypeUtil;
import com.solrevex.solr.UnsupportedSolrTypeException;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.config.ConfigurationException;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.util.DateUtil;

public class SearchSolrToExampleSetOperator extends AbstractSearchSolrOperator<ExampleSet> {

	/**
	 * Looked up once when the class loads and passed as the message argument when the server
	 * answers 401.
	 */
	private static final String I18N_ERR_UNATHORIZED = I18N.getErrorMessage("error.solr.server_unauthorized");

	public SearchSolrToExampleSetOperator(OperatorDescription description) {
		super(description, ExampleSet.class);
	}

	@Override
	public MetaData getGeneratedMetaData() {
		try {
			ExampleSetMetaData exampleSetMetaData = new ExampleSetMetaData();
			Map<String, SolrFieldInfo> solrFieldsMap = getSolrFields();

			// Sorting the names makes metadata columns follow the same name order that
			// extractResults uses for the real attributes.
			Set<String> solrFieldNames = solrFieldsMap.keySet();
			List<String> solrFieldNamesSorted = new ArrayList<>(solrFieldNames);
			Collections.sort(solrFieldNamesSorted);
			for (String solrField : solrFieldNamesSorted) {
				int solrType = 0;
				try {
					SolrFieldInfo solrFiledInfo = solrFieldsMap.get(solrField);
					solrType = SolrjTypeUtil.INSTANCE.getAttributeType(solrFiledInfo);
				} catch (UnsupportedSolrTypeException e) {
					// Unsupported fields are always skipped; they are logged only when the
					// debug-mode parameter parses as true.
					if (Boolean.parseBoolean(ParameterService.getParameterValue("solrevex.general.debugmode"))) {
						LogService.getRoot().log(Level.INFO, I18N.getGUIMessage("gui.solr.unsupported_type",
								solrType, solrField));
					}
					continue;
				}
				exampleSetMetaData.addAttribute(new AttributeMetaData(solrField, solrType));
			}

			// The configured "limit" parameter is reported as the example count; no documents are
			// counted here.
			exampleSetMetaData.setNumberOfExamples(getParameterAsInt("limit"));
			return exampleSetMetaData;
		} catch (SolrException | SolrServerException | IOException | ConfigurationException | OperatorException
				| IllegalArgumentException e) {
			// Any failure while reading the schema or parameters falls back to the superclass
			// metadata, and to an empty MetaData if that also throws.
			try {
				return super.getGeneratedMetaData();
			} catch (OperatorException oe) {
				return new MetaData();
			}
		}
	}

	@Override
	protected ExampleSet extractResults(SolrDocumentList results) throws OperatorException {
		// extract solr types
		Map<String, SolrFieldInfo> solrFieldsToTypes;
		try {
			solrFieldsToTypes = getSolrFields();
		} catch (SolrException e) {
			// Status 401 reports unauthorized, 400 a bad request, and 404 an unknown collection
			// named by the "collection" parameter; any other code is reported with its number.
			if (e.code() == 401) {
				throw new UserError(this, e, "solr.server_error", I18N_ERR_UNATHORIZED);
			} else if (e.code() == 400) {
				throw new UserError(this, e, "solr.server_bad_request");
			} else if (e.code() == 404) {
				throw new UserError(this, "solr.server_error",
						I18N.getErrorMessage("error.solr.collection.unknown",
								getParameterAsString("collection")));
			}
			throw new UserError(this, e, "solr.server_error",
					I18N.getErrorMessage("error.solr.server_error_code", e.code()));
		} catch (SolrServerException | IOException | ConfigurationException e) {
			throw new UserError(this, e, "solr.server_error", e.getLocalizedMessage());
		}

		// create attributes for those solr attributes we support
		Map<String, Attribute> solrFieldsToAttributes = new HashMap<>();
		// The HashMap keeps no order; attributes are keyed by the Solr field name, which is also
		// each attribute's name.
		for (Map.Entry<String, SolrFieldInfo> solrFieldToType : solrFieldsToTypes.entrySet()) {
			String solrType = null;
			String solrField = null;
			int valueType;
			try {
				SolrFieldInfo solrFieldInfo = solrFieldToType.getValue();
				solrField = solrFieldToType.getKey();
				valueType = SolrjTypeUtil.INSTANCE.getAttributeType(solrFieldInfo);
			} catch (UnsupportedSolrTypeException e) {
				// only logged in debug mode
				if (Boolean.parseBoolean(ParameterService.getParameterValue("solrevex.general.debugmode"))) {
					LogService.getRoot().log(Level.INFO, I18N.getGUIMessage("gui.solr.unsupported_type", solrType, solrField));
				}
				continue;
			}
			Attribute attribute = AttributeFactory.createAttribute(solrFieldToType.getKey(), valueType);
			solrFieldsToAttributes.put(solrFieldToType.getKey(), attribute);
		}

		// sort the attributes
		final List<Attribute> orderedAttributes = new ArrayList<Attribute>(solrFieldsToAttributes.values());
		// Attributes are sorted by name so the builder's column order is fixed regardless of map
		// iteration order.
		Collections.sort(orderedAttributes, new Comparator<Attribute>() {

			@Override
			public int compare(Attribute attA, Attribute attB) {
				return attA.getName().compareTo(attB.getName());
			}

		});
		ExampleSetBuilder builder = ExampleSets.from(orderedAttributes);
		
		// solr returns attributes in random order, build ordered key list
		final List<String> orderedKeys = new ArrayList<String>(solrFieldsToAttributes.keySet());
		// Keys are ordered by their attribute's position in orderedAttributes. Because each
		// attribute is named after its key, this is name order too: for fields "b" and "a", both
		// lists become [a, b], so data[0] holds the value for "a".
		Collections.sort(orderedKeys, new Comparator<String>() {
			@Override
			public int compare(String keyA, String keyB) {
				return orderedAttributes.indexOf(solrFieldsToAttributes.get(keyA))-orderedAttributes.indexOf(solrFieldsToAttributes.get(keyB));
			}
		});

		for (SolrDocument result : results) {
			// One slot per supported field; index advances once per key, so slot i matches
			// orderedAttributes.get(i).
			double[] data = new double[solrFieldsToAttributes.size()];
			int index = 0;
			for (String solrField : orderedKeys) {
				int valueType = 0;
				try {
					// The type is looked up again for each cell; every key here came from a field
					// whose lookup already succeeded above.
					valueType = SolrjTypeUtil.INSTANCE.getAttributeType(solrFieldsToTypes.get(solrField));
				} catch (UnsupportedSolrTypeException e) {
					//ignore this field
					continue;
				}
				
				Object fieldValue = result.getFieldValue(solrField);
				// A field absent from this document becomes NaN in its column.
				if (fieldValue == null) {
					// field is missing
					data[index] = Double.NaN;
				} else {
					Attribute attribute = solrFieldsToAttributes.get(solrField);
					switch (valueType) {
					case Ontology.NOMINAL:
						// List values are first passed through parseInputLists, then the
						// attribute's mapping turns the resulting string into its numeric index.
						fieldValue = SolrOperatorUtil.parseInputLists(fieldValue);
						data[index] = attribute.getMapping().mapString(fieldValue.toString());
						break;
					case Ontology.INTEGER:
						// Non-integer text throws a NumberFormatException, which is not caught
						// here.
						data[index] = Integer.parseInt(fieldValue.toString());
						break;
					case Ontology.REAL:
						data[index] = Double.parseDouble(fieldValue.toString());
						break;
					case Ontology.BINOMINAL:
						// Any text other than "true" (case-insensitive) is stored as the mapped
						// "false" value.
						if (Boolean.parseBoolean(fieldValue.toString())) {
							data[index] = attribute.getMapping().mapString("true");
						} else {
							data[index] = attribute.getMapping().mapString("false");
						}
						break;
					case Ontology.DATE_TIME:
						try {
							// Date objects are used as they are, other values are parsed with
							// Solr's DateUtil, and the cell holds epoch milliseconds.
							Date date = fieldValue instanceof Date ? (Date) fieldValue : DateUtil.parseDate(fieldValue.toString());
							data[index] = date.getTime();
						} catch (ParseException e) {
							throw new OperatorException(
									I18N.getErrorMessage("error.solr.date_parsing", fieldValue.toString()), e);
						}

						break;
					// Any attribute type outside the five handled cases stops the whole
					// extraction.
					default:
						throw new OperatorException(I18N.getErrorMessage("error.solr.unknown_ontology_type", valueType));
					}
				}
				index++;
			}
			// Rows are added in the order the documents appear in the result list.
			builder.addRow(data);
		}
		return builder.build();
	}
}
