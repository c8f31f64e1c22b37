package com.solrevex.solr;

import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.repository.RepositoryAccessor;

/**
 * Provides information needed by operators that connect to Solr servers. The information
 * usually comprises parameter values of the calling operator.
 * 
 * @see SolrSuggestionProvider
 * 
 */
public interface SolrParameterProvider {

	/**
	 * @return The name of the Solr collection to be processed.
	 * @throws UndefinedParameterError
	 */
	public abstract String getCollectionName() throws UndefinedParameterError;

	/**
	 * @return The name of the Solr connection in the repository.
	 * @throws UndefinedParameterError
	 */
	public abstract String getConfigurableName() throws UndefinedParameterError;

	/**
	 * @return Whether generated (dynamic) fields should be used when requesting the collection
	 *         fields.
	 */
	public boolean isGenerated() throws UndefinedParameterError;

	/**
	 * @return The accessor needed to look up the Solr connection in the repository
	 */
	public RepositoryAccessor getRepositoryAccessor();

}
