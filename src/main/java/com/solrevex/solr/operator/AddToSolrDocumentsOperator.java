/*
 * Collects the text documents from every connected collection input, turns each one into a Solr
 * input document and uploads them all to one collection, then commits once and passes the inputs
 * through unchanged. doWork first gathers the documents, then opens the server connection and
 * reads the collection's field schema, then maps each document's metadata keys onto schema fields.
 * Keys with no schema field are skipped and logged once at the end. The solrInputDocument field is
 * shared with addSingleValue, which appends to whichever document doWork created last, so doWork
 * must create it before calling the helper.
 */
package com.solrevex.solr.operator;

import com.solrevex.PluginInitSolr;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.PortPairExtender;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.text.Document;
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
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.SolrInputDocument;
import org.json.JSONArray;
import org.json.JSONException;

public class AddToSolrDocumentsOperator extends Operator implements SolrParameterProvider {
	private static final String INPUT_PORT_EXTENDER = "documents";

	static {
		// Runs once when the class is loaded, before any instance of the operator is built.
		PluginInitSolr.verifyInstallation();
	}

	private static final String I18N_ERR_UNATHORIZED = I18N.getErrorMessage("error.solr.server_unauthorized");
	private static final String I18N_PARM_CONNECTION = I18N.getGUIMessage("gui.parameter.solr.connection.message");
	private static final String I18N_PARM_COLLECTION = I18N.getGUIMessage("gui.parameter.solr.collection.message");
	private static final String I18N_PARM_BODY = I18N.getGUIMessage("gui.parameter.solr.field_for_body");

	private static final String I18N_UPLOAD_START = I18N.getGUIMessage("gui.solr.upload_start");
	private static final String I18N_UPLOAD_END = I18N.getGUIMessage("gui.solr.upload_end");
	
	/**
	 * Pairs each connected input port with an output port; each input is expected to carry an
	 * IOObjectCollection.
	 */
	PortPairExtender portPairExtender = new PortPairExtender(INPUT_PORT_EXTENDER, getInputPorts(), getOutputPorts(), new MetaData(IOObjectCollection.class));
	
	/**
	 * The document being built for the current input document; replaced for every document in
	 * doWork and filled by addSingleValue.
	 */
	private SolrInputDocument solrInputDocument;
	
	public AddToSolrDocumentsOperator(OperatorDescription description) {
    	super(description);
    	// The pass-through rule gives each output port the meta data of its paired input.
    	getTransformer().addRule(portPairExtender.makePassThroughRule());
    	portPairExtender.start();
        
    }

	
	@Override
	public void doWork() throws OperatorException {

		// Flattens all documents from all connected collections into one list, in port order and
		// then collection order.
		List<Document> data = new LinkedList<Document>();
		for ( IOObjectCollection<Document> collection : portPairExtender.getData(IOObjectCollection.class)) {
			for (Document document: collection.getObjects()) {
				data.add(document);
			}
		}
		
		//create connection to solr instance
		HttpSolrServer server = null;
		
		Map<String, SolrFieldInfo> solrFields;

		// Failures while connecting or reading the schema become user errors keyed by HTTP status:
		// 401 reports missing authorization, 400 a bad request, 404 names the unknown collection,
		// and any other status is reported with its code.
		try {
			server = SolrOperatorUtil.getSolrConnection(this).getSolrServer(getParameterAsString("collection"));
			solrFields = SolrOperatorUtil.requestSolrFields(server, false);
		} catch (SolrException e) {
			if (e.code() == 401) { throw new UserError(this, e, "solr.server_error", I18N_ERR_UNATHORIZED); }
			if (e.code() == 400) { throw new UserError(this, e, "solr.server_bad_request"); }
			if (e.code() == 404) { throw new UserError(this, "solr.server_error", I18N.getErrorMessage("error.solr.collection.unknown", getParameterAsString("collection"))); }
			throw new UserError(this, e, "solr.server_error", I18N.getErrorMessage("error.solr.server_error_code", e.code()));
		} catch (SolrServerException | IOException | ConfigurationException e) {
			throw new UserError(this, e, "solr.server_error", e.getLocalizedMessage());
		}

		List<String> omittedMetaKeys = new LinkedList<String>();
		
		try {
			//adding each doc to solr server
			String bodyField = getParameterAsString("document_body_field");
			for (Document doc : data) {
				// Lets the user abort between documents; an abort here skips the final commit.
				checkForStop();
				//creating Solr doc
				solrInputDocument = new SolrInputDocument();
				
				//setting values for each field
				for (String metaKey : doc.getMetaDataKeys()) {
					Object value = doc.getMetaDataValue(metaKey);
					// Null metadata values are dropped, so the field is left out rather than sent
					// empty.
					if (value == null) {
						continue;
					}
					SolrFieldInfo solrFieldInfo = solrFields.get(metaKey);
					if (solrFieldInfo != null) {
						// For a multi-valued field the value's string form is parsed as a JSON
						// array: "[1,2]" gives two addField calls, while "abc" fails to parse and
						// is added as a single value.
						if (solrFieldInfo.isMultiValued()) {
							try {
								JSONArray ja = new JSONArray(value.toString());
								for (int i = 0 ; i < ja.length() ; i++) {
									addSingleValue(metaKey, ja.get(i));
								}
							} catch (JSONException e) {
								//if this attribute is not an array, simply add it directly
								addSingleValue(metaKey, value);
							}
						} else {
							try {
								// A value that parseOutputOneItemList treats as a list cannot go
								// into a single-valued field and stops the upload with an error
								// naming the field.
								addSingleValue(metaKey, SolrOperatorUtil.parseOutputOneItemList(value));
							} catch (UnexpectedListException e) {
								throw new OperatorException(I18N.getErrorMessage("error.solr.unexpected_list_for_field", metaKey), e);
							}
						}
					}
					else {
						// The contains check keeps each unknown key once, however many documents
						// carry it.
						if(!omittedMetaKeys.contains(metaKey)){//makes sure each metaData key it is only added once
							omittedMetaKeys.add(metaKey);
						}
					}
				}
				
				if (bodyField != null) {
					// addField appends, so if a metadata key shares the body field's name the
					// field receives both values.
					solrInputDocument.addField(bodyField, doc.getDisplayText());
				}
				
				//add doc to solr server
				server.add(solrInputDocument);
			}

			// Logged after all documents are added, even when nothing was omitted.
			getLogger().info(I18N.getGUIMessage("gui.solr.omitted_fields", omittedMetaKeys.toString()));

			//commit changes to solr
			getLogger().info(I18N_UPLOAD_START);
			// One commit covers every added document; an exception earlier in the loop means this
			// line is never reached.
			server.commit();
			getLogger().info(I18N_UPLOAD_END);			
			// Inputs are forwarded only after a successful commit.
			portPairExtender.passDataThrough();

			
		} catch (SolrServerException e) {
			throw new UserError(this, e, "solr.server_error", e.getLocalizedMessage());
		} catch (IOException e) {
			throw new UserError(this, e, "solr.server_error", e.getLocalizedMessage());
		} catch (SolrException e) {
			// Solr errors during add or commit use a different error key than those raised while
			// connecting.
			throw new UserError(this, e, "solr.solr_error", e.getLocalizedMessage());
		}
	}

	

	
	@Override
	public String getCollectionName() throws UndefinedParameterError {
		// Supplies the collection parameter through the SolrParameterProvider interface.
		return getParameterAsString("collection");
	}
	@Override
    public String getConfigurableName() throws UndefinedParameterError {
		return getParameterAsString("connection");
	}
	@Override public boolean isGenerated() throws UndefinedParameterError {
		return false;
	}
	
	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		ParameterType type;
		// Connection and collection are mandatory; the body field is optional and offers
		// field-name suggestions.
		type = new ParameterTypeConfigurable("connection", I18N_PARM_CONNECTION, "solr");
		type.setOptional(false);
		types.add(type);
		type = new ParameterTypeSuggestion("collection", I18N_PARM_COLLECTION, new SolrSuggestionProvider(this, SolrSuggestionProvider.Type.COLLECTIONS));
		type.setOptional(false);
		types.add(type);
		
		types.add(new ParameterTypeSuggestion("document_body_field", I18N_PARM_BODY, new SolrSuggestionProvider(this, SolrSuggestionProvider.Type.FIELDS)));
		return types;
	}
	
	@Override
	public RepositoryAccessor getRepositoryAccessor() {
		return getProcess().getRepositoryAccessor();
	}
	
	private void addSingleValue(String key, Object value) {
		// NaN marks a missing value and is dropped; whole doubles become Long, so 3.0 is stored as
		// 3L while 2.5 stays a Double.
		if (value instanceof Double) {
			if (Double.isNaN((Double)value)) { //filter out missing values
				return;
			}
			if (((Double)value) % 1 == 0) { //store whole-number doubles as Long
				value = ((Double)value).longValue();
			}
		}
		solrInputDocument.addField(key, value);		
	}



}
