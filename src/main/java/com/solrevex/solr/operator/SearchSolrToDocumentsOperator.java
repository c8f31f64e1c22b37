/*
 * Turns the list of Solr results handed to extractResults into a collection of text documents, one
 * per result. The document text comes from the configured body field, and an empty string is used
 * when that field is absent. Every other returned field is added as typed metadata, in
 * alphabetical order, but only if it is known to the schema and has a supported type.
 * getParameterTypes inserts the body-field parameter just before the first expert parameter of the
 * inherited list.
 */
package com.solrevex.solr.operator;

import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.CollectionMetaData;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.text.Document;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeSuggestion;
import com.solrevex.solr.SolrFieldInfo;
import com.solrevex.solr.SolrOperatorUtil;
import com.solrevex.solr.SolrSuggestionProvider;
import com.solrevex.solr.SolrjTypeUtil;
import com.solrevex.solr.UnsupportedSolrTypeException;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.config.ConfigurationException;

import java.io.IOException;
import java.text.ParseException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.util.DateUtil;

/**
 * Operator that fetches documents from solr server based on specified queries
 * 
 * @solrevex.index Solr
 */
public class SearchSolrToDocumentsOperator extends AbstractSearchSolrOperator<IOObjectCollection> {
	
	/**
	 * Key of the parameter naming the Solr field whose value becomes the document text.
	 */
	public static final String PARAMETER_BODY_FIELD = "document_body_field";
	
	private static final String I18N_ERR_UNATHORIZED = I18N.getErrorMessage("error.solr.server_unauthorized");
	private static final String I18N_PARM_BODY = I18N.getGUIMessage("gui.parameter.solr.field_as_body");
	
	public SearchSolrToDocumentsOperator(OperatorDescription description) {
		super(description, IOObjectCollection.class);
	}


    @Override
    public MetaData getGeneratedMetaData() throws OperatorException {
        // Declares the output as a collection whose elements are Documents.
        CollectionMetaData collectionMeta = new CollectionMetaData(new MetaData(Document.class));
        return collectionMeta;
    }
	
	@Override
	public List<ParameterType> getParameterTypes() {
		// The inherited parameters are copied into a new list. If they are [query, collection,
		// rows] and rows is expert, the result is [query, collection, document_body_field, rows].
		// If no inherited parameter is expert, the body parameter is never added.
		List<ParameterType> types = new LinkedList<ParameterType>();
		boolean foundExpert = false;
		for (ParameterType type : super.getParameterTypes()){
			if (!foundExpert) {
				if (type.isExpert()) {
					foundExpert = true;
					types.add(new ParameterTypeSuggestion(PARAMETER_BODY_FIELD, I18N_PARM_BODY, new SolrSuggestionProvider(this, SolrSuggestionProvider.Type.FIELDS)));
				} 
			}
			types.add(type);
		}
		return types;
	}
	

	@Override
	protected IOObjectCollection<Document> extractResults(SolrDocumentList results) throws OperatorException {
		IOObjectCollection<Document> resultCollection = new IOObjectCollection<Document>();
		
		
		Map<String, SolrFieldInfo> solrFieldsToTypes;

		try {
			// Schema lookup failures are mapped by HTTP status the same way as in the upload
			// operators: 401, 400 and 404 get specific messages, others report the code.
			solrFieldsToTypes = getSolrFields();
        } catch (SolrException e) {
			if (e.code() == 401) { throw new UserError(this, e, "solr.server_error", I18N_ERR_UNATHORIZED); }
			if (e.code() == 400) { throw new UserError(this, e, "solr.server_bad_request"); }
			if (e.code() == 404) { throw new UserError(this, "solr.server_error", I18N.getErrorMessage("error.solr.collection.unknown", getParameterAsString("collection"))); }
			throw new UserError(this, e, "solr.server_error", I18N.getErrorMessage("error.solr.server_error_code", e.code()));
		} catch (SolrServerException | IOException | ConfigurationException e) {
			throw new UserError(this, e, "solr.server_error", e.getLocalizedMessage());
		}
		
		// Read once and used for every result.
		String bodyField = getParameterAsString(PARAMETER_BODY_FIELD);
	    
	    for (SolrDocument result : results) {
	    	Object body = result.getFieldValue(bodyField);
	    	
	    	// A result without the body field still yields a document, with empty text.
	    	Document doc = new Document(body != null ? body.toString() : "");
	        
	        // Field names are copied and sorted, so metadata order is alphabetical whatever order
	        // Solr returned.
	        List<String> sortedFieldNames = new LinkedList<String>(result.getFieldNames());
	        
	        Collections.sort(sortedFieldNames);
	        
	        for (String fieldName : sortedFieldNames) {
	            // The body field becomes the text and is not repeated as metadata.
	            if (fieldName.equals(bodyField)) {
	                continue;
	            }
	            //skip fields that are not part of the known Solr fields
	            if (!solrFieldsToTypes.keySet().contains(fieldName)) {
	                continue;
	            }
	            // Placeholder only; the value is either replaced by the looked-up type or the
	            // field is skipped.
	            int valueType = 0;
	            String solrType = null;
	            try {
        			SolrFieldInfo solrFieldInfo = solrFieldsToTypes.get(fieldName);
	                // Fields whose Solr type has no supported mapping are skipped and are reported
	                // only when debug mode is on.
	                valueType = SolrjTypeUtil.INSTANCE.getAttributeType(solrFieldInfo);
	            } catch (UnsupportedSolrTypeException e) {
	                if (Boolean.parseBoolean(ParameterService.getParameterValue("solrevex.general.debugmode"))) {
	                    LogService.getRoot().log(Level.INFO, I18N.getGUIMessage("gui.solr.unsupported_type", solrType, fieldName));
	                }
	                continue;
	            }
	            
	            Object fieldValue = result.getFieldValue(fieldName);
	            // Null values are skipped, so the document has no metadata entry for that field.
	            if (fieldValue == null) {
	            	continue;
	            }
	            switch (valueType) {
	            case Ontology.NOMINAL:
	                // Nominal content goes through parseInputLists before it is stored as a
	                // string.
	                fieldValue = SolrOperatorUtil.parseInputLists(fieldValue);
	                doc.addMetaData(fieldName, fieldValue.toString(), valueType);
	                break;
	            case Ontology.INTEGER:
	                // Integers are parsed from the value's string form; a value outside int range
	                // makes parseInt throw NumberFormatException, which is not caught here.
	                doc.addMetaData(fieldName, Integer.parseInt(fieldValue.toString()), valueType);
	                break;
	            case Ontology.REAL:
	                doc.addMetaData(fieldName, Double.parseDouble(fieldValue.toString()), valueType);
	                break;
	            case Ontology.BINOMINAL:
	                // parseBoolean is true only for "true" in any letter case, so every other
	                // value is stored as "false".
	                if(Boolean.parseBoolean(fieldValue.toString())){ //we have to convert Solr's boolean to what SolreVex expects
	                    doc.addMetaData(fieldName, "true", valueType);
	                }else{
	                    doc.addMetaData(fieldName, "false", valueType);
	                }
	                break;
	            case Ontology.DATE_TIME:
	                try {
	                    // Date objects are kept as they are; any other value is parsed from its
	                    // string form, and a parse failure stops the operator with the offending
	                    // value in the message.
	                    doc.addMetaData(fieldName, fieldValue instanceof java.util.Date ? fieldValue : DateUtil.parseDate(fieldValue.toString()), valueType);
	                } catch (ParseException e) {
                    	throw new OperatorException(I18N.getErrorMessage("error.solr.date_parsing", fieldValue.toString()), e);
	                }
	                break;
	            default:
                	// Any other type from getAttributeType stops extraction.
                	throw new OperatorException(I18N.getErrorMessage("error.solr.unknown_ontology_type", valueType));
	            } 
	        }
	        
	        // Each result adds exactly one document, even if all of its fields were skipped.
	        resultCollection.add(doc);
	    }
		
		return  resultCollection;
	}

}
