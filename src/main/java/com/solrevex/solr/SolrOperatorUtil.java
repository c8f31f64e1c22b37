package com.solrevex.solr;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.repository.RepositoryAccessor;
import com.solrevex.solr.connection.SolrConnection;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ConfigurationManager;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.request.CoreAdminRequest;
import org.apache.solr.client.solrj.request.LukeRequest;
import org.apache.solr.client.solrj.response.CoreAdminResponse;
import org.apache.solr.client.solrj.response.LukeResponse;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.luke.FieldFlag;
import org.apache.solr.common.params.CoreAdminParams;
import org.apache.solr.common.util.NamedList;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Solr related utility methods to be used by operators.
 * 
 */
public abstract class SolrOperatorUtil {

	private static final String SCORE_KEY = "score";

	private static final String SCORE_TYPE = "double";

	private static final String I18N_LUKE_DYN = I18N.getGUIMessage("gui.solr.request_luke_dynammic");

	private static final String I18N_LUKE_STATIC = I18N.getGUIMessage("gui.solr.request_luke_static");

	private static final String I18N_ERR_ARG_SOLR_SERVER = I18N.getErrorMessage("error.solr.argument_not_set",
			"solrServer");

	private static final String I18N_ERR_ARG_OPERATOR = I18N.getErrorMessage("error.solr.argument_not_set",
			"operator");

	private static final String I18N_ERR_CONNECTION_UNDEFINED = I18N.getErrorMessage(
			"error.solr.connection_parameter_undefined");

	private static final String I18N_ERR_UNEXPECTED_LIST = I18N.getErrorMessage("error.solr.unexpected_list");

	/**
	 * To retrieve the collections in a Solr instance the Core Admin interface is used.
	 * 
	 * @param solrServer
	 * @return The collection names (aliases) of the Solr case given.
	 * @throws SolrServerException
	 * @throws IOException
	 * @throws SolrException
	 */
	public static List<String> getCollections(SolrServer solrServer) throws SolrServerException, SolrException,
			IOException {
		if (solrServer == null) {
			throw new IllegalArgumentException(I18N_ERR_ARG_SOLR_SERVER);
		}
		CoreAdminRequest coreAdminRequest = new CoreAdminRequest();
		coreAdminRequest.setAction(CoreAdminParams.CoreAdminAction.STATUS);
		// Only the core names are read, so index statistics are not requested.
		coreAdminRequest.setIndexInfoNeeded(false);
		CoreAdminResponse coreAdminResponse = coreAdminRequest.process(solrServer);
		NamedList<NamedList<Object>> coreStatus = coreAdminResponse.getCoreStatus();
		List<String> collections = new LinkedList<String>();
		// Each key of the status list is a core name. Sorting keeps the order stable whatever
		// order the server returns.
		for (Map.Entry<String, NamedList<Object>> entry : coreStatus) {
			collections.add(entry.getKey());
		}
		Collections.sort(collections);
		return collections;
	}

	/**
	 * Request the fields in the schema of a Solr instance. It is important to note that this method
	 * assumes the Solr server support the LUKE serialization.
	 * 
	 * @param solrServer
	 *            The Solr server object.
	 * @param addDynamicFields
	 *            If true, the fields are requested without schema information and marked as
	 *            dynamic, and a score field is added.
	 * @return A map containing the field names (keys) and the corresponding type (values)
	 *         registered in the collection.
	 * @throws SolrServerException
	 * @throws IOException
	 * @throws SolrException
	 */
	public static Map<String, SolrFieldInfo> requestSolrFields(SolrServer solrServer, boolean addDynamicFields)
			throws SolrServerException, SolrException, IOException {
		if (solrServer == null) {
			throw new IllegalArgumentException(I18N_ERR_ARG_SOLR_SERVER);
		}
		Map<String, SolrFieldInfo> fieldInfoMap = new HashMap<String, SolrFieldInfo>();
		LukeRequest lukeRequest = new LukeRequest();
		// Both modes send a Luke request. Only the non-dynamic mode asks for the schema and later
		// reads the field flags.
		if (addDynamicFields) {
			// Use LUKE to get field names and types.
			lukeRequest.setShowSchema(false);
			LogService.getRoot().info(I18N_LUKE_DYN);
		} else {
			// Use LUKE to get schema file info.
			lukeRequest.setShowSchema(true);
			LogService.getRoot().info(I18N_LUKE_STATIC);
		}
		LukeResponse lukeResponse = lukeRequest.process(solrServer);

		Set<String> keys = lukeResponse.getFieldInfo().keySet();
		Iterator<String> it = keys.iterator();
		while (it.hasNext()) {
			String key = it.next();
			// Flags are not read here. Binary false and multi-valued true are fixed values, and
			// SolrjTypeUtil ignores both for dynamic fields.
			if (addDynamicFields) {
				SolrFieldInfo solrFieldInfo = new SolrFieldInfo();
				LukeResponse.FieldInfo fieldInfo = lukeResponse.getFieldInfo(key);
				solrFieldInfo.setFieldType(fieldInfo.getType());
				solrFieldInfo.setDynamic(true);
				solrFieldInfo.setBinary(false);
				solrFieldInfo.setMultiValued(true);
				fieldInfoMap.put(key, solrFieldInfo);
			} else {
				SolrFieldInfo solrFieldInfo = new SolrFieldInfo();
				LukeResponse.FieldInfo fieldInfo = lukeResponse.getFieldInfo(key);
				solrFieldInfo.setFieldType(fieldInfo.getType());
				solrFieldInfo.setDynamic(false);
				// Only BINARY and MULTI_VALUED are read; any other flags have no effect on the
				// result.
				EnumSet<FieldFlag> flags = fieldInfo.getFlags();
				if (flags.contains(FieldFlag.BINARY)) {
					solrFieldInfo.setBinary(true);
				} else {
					solrFieldInfo.setBinary(false);
				}
				if (flags.contains(FieldFlag.MULTI_VALUED)) {
					solrFieldInfo.setMultiValued(true);
				} else {
					solrFieldInfo.setMultiValued(false);
				}
				fieldInfoMap.put(key, solrFieldInfo);
			}
		}
		// Added after the loop, so it replaces any field named "score" returned by the server. A
		// single-valued "double" maps to REAL.
		if (addDynamicFields) {
			// Add the score field.
			SolrFieldInfo solrFieldInfo = new SolrFieldInfo();
			solrFieldInfo.setDynamic(true);
			solrFieldInfo.setFieldType(SCORE_TYPE);
			solrFieldInfo.setBinary(false);
			solrFieldInfo.setMultiValued(false);
			fieldInfoMap.put(SCORE_KEY, solrFieldInfo);
		}
		return fieldInfoMap;
	}

	/**
	 * Verifies the output of the query operator. If it is a JSON array or a list, it must contain
	 * exactly one element.
	 * 
	 * @param output
	 * @return The only element of the array or list; the output itself if it is neither.
	 * @throws UnexpectedListException
	 *             If the array or list does not contain exactly one element.
	 */
	public static Object parseOutputOneItemList(Object output) throws UnexpectedListException {
		try {
			// Output must not be null. The string form is tried as a JSON array first: "[42]"
			// returns 42, "[1,2]" throws, and "abc" falls through to the catch.
			JSONArray jsonArray = new JSONArray(output.toString());
			if (jsonArray.length() != 1) {
				throw new UnexpectedListException(I18N_ERR_UNEXPECTED_LIST);
			} else {
				return jsonArray.get(0);
			}
		} catch (JSONException e) {
			// Only a List whose string form is not a JSON array reaches this check; any other
			// object is returned unchanged.
			if (output instanceof List) {
				List<?> list = (List<?>) output;
				if (list.size() == 1) {
					return list.get(0);
				} else {
					throw new UnexpectedListException(I18N_ERR_UNEXPECTED_LIST);
				}
			} else {
				return output;
			}
		}
	}

	/**
	 * Verifies the input for a query operator. If the input is only one item, the query could be
	 * simply passed to the Solr server as a line of a file (e.g. query). However, this method
	 * collapses the lines of the input in a JSON array for next operations.
	 * 
	 * @param input
	 * @return The input value converted to a JSON array representation.
	 */
	public static Object parseInputLists(Object input) {
		// An input that is not a List is returned unchanged, including null.
		if (input instanceof List) {
			List<?> list = (List<?>) input;
			if (list.size() == 1) {
				boolean isEmbeddedJsonArray = true;
				// A single element that is already a JSON array string is returned as it is, so it
				// is not nested inside a second array.
				try {
					@SuppressWarnings("unused")
					JSONArray jsonArray = new JSONArray(list.get(0).toString());
				} catch (JSONException e) {
					isEmbeddedJsonArray = false;
				}
				if (isEmbeddedJsonArray) {
					return list.get(0);
				}
			}
			try {
				// An empty list gives "[]" here.
				JSONArray jsonArray = new JSONArray(input.toString());
				return jsonArray.toString();
			} catch (JSONException e) {
				// Fallback when the list's string form does not parse: each element becomes one
				// array item.
				JSONArray jsonArray = new JSONArray();
				for (Object object : list) {
					jsonArray.put(object);
				}
				return jsonArray.toString();
			}
		}
		return input;
	}

	/**
	 * Retrieves the Solr connection object saved as a resource in the repository.
	 * 
	 * @param operator
	 * @return The {@link SolrConnection} object related to the operator and in the called process.
	 * @throws OperatorException
	 */
	public static SolrConnection getSolrConnection(Operator operator) throws OperatorException {
		if (operator == null) {
			throw new IllegalArgumentException(I18N_ERR_ARG_OPERATOR);
		}
		// Same type id as the lookup in SolrSuggestionProvider.
		String configurableTypeId = "solr";
		String connectionName = null;
		try {
			connectionName = operator.getParameterAsString("connection");
		} catch (UndefinedParameterError e) {
			throw new OperatorException(I18N_ERR_CONNECTION_UNDEFINED);
		}

		RepositoryAccessor repositoryAccessor = null;
		// An operator outside a process has no process, so the lookup receives a null accessor.
		com.solrevex.Process process = operator.getProcess();
		if (process != null) {
			repositoryAccessor = process.getRepositoryAccessor();
		}

		SolrConnection connection = null;
		try {
			connection = (SolrConnection) ConfigurationManager.getInstance().lookup(configurableTypeId, connectionName,
					repositoryAccessor);
		} catch (ConfigurationException e) {
			// Configuration failures are raised as a UserError tied to this operator.
			throw new UserError(operator, e, "solr.configuration_error");
		}
		return connection;
	}

}
