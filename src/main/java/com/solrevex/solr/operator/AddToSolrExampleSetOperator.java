/*
 * Writes each row of an example set as one Solr document into the chosen collection, then commits
 * once and returns the set unchanged. write opens the connection, reads the collection's schema
 * fields, and for each example walks the attribute roles, matching attribute names to schema
 * fields. Scalar values go through the typed addSingleValue overload, which converts by attribute
 * type. Elements parsed from a JSON array go through the overload that takes a key and a value.
 * Both overloads write into the shared solrInputDocument field, which write recreates for every
 * example. Attributes with no schema field are collected once and logged after the loop.
 */
package com.solrevex.solr.operator;

import com.solrevex.PluginInitSolr;
import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.io.AbstractWriter;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeSuggestion;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.repository.RepositoryAccessor;
import com.solrevex.solr.SolrFieldInfo;
import com.solrevex.solr.SolrOperatorUtil;
import com.solrevex.solr.SolrParameterProvider;
import com.solrevex.solr.SolrSuggestionProvider;
import com.solrevex.solr.UnexpectedListException;
import com.solrevex.tools.I18N;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.io.IOException;
import java.sql.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.SolrInputDocument;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * This Operator uploads example sets into Solr.
 * 
 * @solrevex.index Solr
 */
public class AddToSolrExampleSetOperator extends AbstractWriter<ExampleSet> implements SolrParameterProvider{

	/**
	 * The Solr document for the current example; created in write and filled by both
	 * addSingleValue overloads.
	 */
	private SolrInputDocument solrInputDocument;

	static {
		// Runs once when the class is loaded, before any instance is built.
		PluginInitSolr.verifyInstallation();
	}
	
	private static final String I18N_ERR_UNATHORIZED = I18N.getErrorMessage("error.solr.server_unauthorized");
	private static final String I18N_PARM_CONNECTION = I18N.getGUIMessage("gui.parameter.solr.connection.message");
	private static final String I18N_PARM_COLLECTION = I18N.getGUIMessage("gui.parameter.solr.collection.message");
	
	private static final String I18N_UPLOAD_START = I18N.getGUIMessage("gui.solr.upload_start");
	private static final String I18N_UPLOAD_END = I18N.getGUIMessage("gui.solr.upload_end");

	@Override
	public String getCollectionName() throws UndefinedParameterError {
		return getParameterAsString("collection");
	}
	
	@Override
    public String getConfigurableName() throws UndefinedParameterError {
		return getParameterAsString("connection");
	}

	@Override 
	public boolean isGenerated() throws UndefinedParameterError {
		return false;
	}
	
	public AddToSolrExampleSetOperator(OperatorDescription description) {
		// Passing ExampleSet.class tells the writer base class which input type this operator
		// consumes.
		super(description, ExampleSet.class);
	}
	
	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		// Both parameters are mandatory; unlike the document variant there is no body-field
		// parameter.
		ParameterType type = new ParameterTypeConfigurable("connection", I18N_PARM_CONNECTION, "solr");
		type.setOptional(false);
		types.add(type);
		type = new ParameterTypeSuggestion("collection", I18N_PARM_COLLECTION, new SolrSuggestionProvider(this, SolrSuggestionProvider.Type.COLLECTIONS));
		type.setOptional(false);
		types.add(type);
		
		return types;
	}
	
	@Override
	public RepositoryAccessor getRepositoryAccessor() {
		return getProcess().getRepositoryAccessor();
	}
	
	@Override
	public ExampleSet write(ExampleSet data) throws OperatorException {
		//create connection to solr instance
		HttpSolrServer server = null;
		
		Map<String, SolrFieldInfo> solrFields;

		// Read once so the same name opens the server and appears in the unknown-collection
		// message.
		String collectionName = getParameterAsString("collection");
		// Connection and schema errors are mapped by HTTP status: 401, 400 and 404 get specific
		// messages, and any other status is reported with its code.
		try {
			server = SolrOperatorUtil.getSolrConnection(this).getSolrServer(collectionName);
			solrFields = SolrOperatorUtil.requestSolrFields(server, false);
		} catch (SolrException e) {
			if (e.code() == 401) { throw new UserError(this, e, "solr.server_error", I18N_ERR_UNATHORIZED); }
			if (e.code() == 400) { throw new UserError(this, e, "solr.server_bad_request"); }
			if (e.code() == 404) { throw new UserError(this, "solr.server_error", I18N.getErrorMessage("error.solr.collection.unknown", collectionName)); }
			throw new UserError(this, e, "solr.server_error", I18N.getErrorMessage("error.solr.server_error_code", e.code()));
		} catch (SolrServerException | IOException | ConfigurationException e) {
			throw new UserError(this, e, "solr.server_error", e.getLocalizedMessage());
		}
		
		// just for logging purposes, we store all metaDatas that were ignored
		List<String> omittedAttributes = new LinkedList<String>();

		try {
			//adding each doc to solr server
			for (Example example : data) {
				// Abort point between examples; stopping here skips the commit.
				checkForStop();

				//creating Solr doc
				solrInputDocument = new SolrInputDocument();

				//setting values for each field of Solr
				Iterator<AttributeRole> attIt = data.getAttributes().allAttributeRoles();
				// Every attribute role the set returns is checked, and only names that exist in
				// the schema are uploaded.
				while (attIt.hasNext()) {
					Attribute attribute = attIt.next().getAttribute();
					String attributeName = attribute.getName();
					SolrFieldInfo solrFieldInfo = solrFields.get(attributeName);
					if (solrFieldInfo != null) {
						if (solrFieldInfo.isMultiValued()) {
                            // Try parsing as json array
							try {
								// For a multi-valued field the value's string form is tried as a
								// JSON array, so "[\"a\",\"b\"]" adds two values; anything that
								// does not parse falls back to the typed conversion.
								JSONArray ja = new JSONArray(example.getValueAsString(attribute));
								for (int i = 0 ; i < ja.length() ; i++) {
									// Array elements use the key-and-value overload, which
									// performs no missing-value check.
									addSingleValue(attributeName, ja.get(i));
								}
							} catch (JSONException e) {
                                // Else just add the attribute value
								try {
									// The fallback goes through the typed overload, so missing
									// values are filtered there.
									addSingleValue(example, attribute);
								} catch (UnexpectedListException e1) {
									throw new OperatorException(I18N.getErrorMessage("error.solr.unexpected_list_for_field", attributeName), e1);
								}
							}
						} else {
							try {
								// Single-valued fields always use the typed conversion; a list
								// value becomes an error naming the attribute.
								addSingleValue(example, attribute);
							} catch (UnexpectedListException e) {
								throw new OperatorException(I18N.getErrorMessage("error.solr.unexpected_list_for_field", attributeName), e);
							} 
						}
					}
					else {
						// The contains check records each unmatched attribute only once, not once
						// per example.
						if(!omittedAttributes.contains(attributeName)){//makes sure each metaData key it is only added once
							omittedAttributes.add(attributeName);
						}
					}
				}

				//add doc to solr server
				server.add(solrInputDocument);
			}

			// Logged after every example has been added, even when the list is empty.
			getLogger().info(I18N.getGUIMessage("gui.solr.omitted_fields", omittedAttributes.toString()));

			//commit changes to solr
			getLogger().info(I18N_UPLOAD_START);
			// A single commit covers all examples; any exception before it means nothing is
			// committed here.
			server.commit();
			getLogger().info(I18N_UPLOAD_END);
			//upload to solr finished
		} catch (SolrServerException e) {
			throw new UserError(this, e, "solr.server_error", e.getLocalizedMessage());
		} catch (IOException e) {
			throw new UserError(this, e, "solr.server_error", e.getLocalizedMessage());
		} catch (SolrException e) {
			throw new UserError(this, e, "solr.solr_error", e.getLocalizedMessage());
		}
		// The input set is returned unmodified for downstream operators.
		return data;
	}


	/**
	 * Missing values are detected as NaN from getValue and skipped. Nominal values are checked
	 * first and sent as strings. Numerical values are sent as Long when whole, so 4.0 is stored as
	 * 4L while 4.5 stays a Double. Date-time values become dates, and any other type is ignored.
	 */
	private void addSingleValue(Example example, Attribute attribute) throws UnexpectedListException {
		if (Double.isNaN(example.getValue(attribute))) { // filter out missing values
			return;
		}
		if (attribute.isNominal()) {
			Object value = example.getValueAsString(attribute);
            // throws UnexpectedListException if the value is a list
            value = SolrOperatorUtil.parseOutputOneItemList(value);
			solrInputDocument.addField(attribute.getName(), value);
		}
		else if (attribute.isNumerical()) {
			Double dble = example.getNumericalValue(attribute);
			// If the value is integer, we should add it as Long
			if (dble % 1 == 0) {
				solrInputDocument.addField(attribute.getName(), dble.longValue());
			} else {
				solrInputDocument.addField(attribute.getName(), dble);
			}
		}
		else if (attribute.isDateTime()) {
			// The attribute's double value is taken as milliseconds since the epoch and truncated
			// to long; java.sql.Date extends java.util.Date.
			solrInputDocument.addField(attribute.getName(), new Date((long) example.getValue(attribute)));
		} else {
            // If it is none of the above, we do not know what to do with it.
			return;
		}
	}
	/**
	 * Takes values parsed from a JSON array; a whole Double such as 7.0 is stored as 7L, and every
	 * other value is added unchanged.
	 */
	private void addSingleValue(String key, Object value) {
		if (value instanceof Double) {
			if (((Double)value) % 1 == 0) { //store whole-number doubles as Long
				value = ((Double)value).longValue();
			}
		}
		solrInputDocument.addField(key, value);		
	}

}
