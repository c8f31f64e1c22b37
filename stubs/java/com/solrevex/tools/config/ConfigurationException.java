/* Stand-in for the host program: a configuration that cannot be found or used. */
package com.solrevex.tools.config;

public class ConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConfigurationException(String message) {
		super(message);
	}
}
