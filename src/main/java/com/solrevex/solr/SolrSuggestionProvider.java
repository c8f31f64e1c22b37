package com.solrevex.solr;

import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.operator.Operator;
import com.solrevex.parameter.SuggestionProvider;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.solr.connection.SolrConnection;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.ProgressListener;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ConfigurationManager;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.common.SolrException;

/**
 * Provides a set of item (collection or field) names to GUI editors. Several Solr parameters must
 * be provided by the plugin.
 * 
 */
public class SolrSuggestionProvider implements SuggestionProvider<String> {

	private SolrParameterProvider solrParameterProvider;

	private Type type;

	public static enum Type {
		COLLECTIONS, FIELDS, DATE_FIELDS
	};

	private static final String I18N_ERR_ARG_SOLR_PRAM_PROVIDER = I18N.getErrorMessage("error.solr.argument_not_set",
			"solrParameterProvider");

	/**
	 * Both arguments are required; null for either throws IllegalArgumentException.
	 */
	public SolrSuggestionProvider(SolrParameterProvider solrParameterProvider, Type type) {
		if (solrParameterProvider == null) {
			throw new IllegalArgumentException(I18N.getErrorMessage("error.solr.argument_not_set",
					"Solr parameter provider"));
		}
		if (type == null) {
			throw new IllegalArgumentException(I18N_ERR_ARG_SOLR_PRAM_PROVIDER);
		}
		this.solrParameterProvider = solrParameterProvider;
		this.type = type;
	}

	@Override
	public ResourceAction getAction() {
		// No extra action is offered next to the suggestions.
		return null;
	}

	@Override
	public List<String> getSuggestions(Operator op, ProgressListener pl) {
		// Progress is reset here and always completed in the finally block, even when the lookup
		// fails.
		pl.setCompleted(0);
		List<String> suggestions = new LinkedList<String>();
		try {
			SolrConnection solrConnection = (SolrConnection) ConfigurationManager.getInstance().lookup("solr",
					solrParameterProvider.getConfigurableName(), solrParameterProvider.getRepositoryAccessor());
			if (type == Type.COLLECTIONS) {
				suggestions.addAll(solrConnection.getCollections());
			} else if (type == Type.FIELDS) {
				List<String> fields = new LinkedList<String>(solrConnection.getCollectionFields(
						solrParameterProvider.getCollectionName(), solrParameterProvider.isGenerated()).keySet());
				suggestions.addAll(fields);
			} else if (type == Type.DATE_FIELDS) {
				List<String> fields = new LinkedList<String>();
				Map<String, SolrFieldInfo> fieldMap = solrConnection.getCollectionFields(
						solrParameterProvider.getCollectionName(), solrParameterProvider.isGenerated());
				for (Map.Entry<String, SolrFieldInfo> fieldEntry : fieldMap.entrySet()) {
					// Keeps only fields whose type is in SolrjTypeUtil's date set, e.g. "date" or
					// "tdate". The added "score" field is "double", so it never matches.
					if (SolrjTypeUtil.getSolrDateTypes().contains(fieldEntry.getValue().getFieldType()))
						fields.add(fieldEntry.getKey());
				}
				suggestions.addAll(fields);
			}
		} catch (ConfigurationException | SolrException | SolrServerException | IOException
				| UndefinedParameterError e) {
			// Any of these failures yields an empty list, since results are added only after a
			// full retrieval. The cause is logged only in debug mode.
			boolean debugMode = Boolean.parseBoolean(ParameterService.getParameterValue("solrevex.general.debugmode"));
			if (debugMode) {
				LogService.getRoot().log(Level.WARNING, I18N.getErrorMessage("error.solr.server_general"),
						e);
			}
		} finally {
			pl.complete();
		}
		// Sorted so the order does not depend on the order of the field map.
		Collections.sort(suggestions);
		return suggestions;
	}

}
