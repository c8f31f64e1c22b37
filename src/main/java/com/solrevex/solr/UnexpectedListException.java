package com.solrevex.solr;

/**
 * This exception is intended to handle outputs from Solr operators that do not contain
 * exactly one item.
 * 
 * 
 */
public class UnexpectedListException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Carries only a message; no cause is kept.
	 */
	public UnexpectedListException(String message) {
		super(message);
	}

}
