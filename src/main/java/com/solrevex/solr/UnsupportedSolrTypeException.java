package com.solrevex.solr;

/**
 * To be used in {@link SolrjTypeUtil#getAttributeType(SolrFieldInfo)} to
 * indicate a Solr type is not supported in Rapid Miner.
 * 
 * 
 */
public class UnsupportedSolrTypeException extends Exception {

	private static final long serialVersionUID = 1L;

	private String solrType;

	public UnsupportedSolrTypeException(String message, String solrType) {
		super(message);
		// Keeps the rejected type name, e.g. "binary", so callers can report it.
		this.solrType = solrType;
	}

	public String getSolrType() {
		return solrType;
	}

}
