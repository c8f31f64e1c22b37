/* Stand-in for the host program: a text parameter whose editor suggests values. */
package com.solrevex.parameter;

public class ParameterTypeSuggestion extends ParameterType {

	private final SuggestionProvider<?> provider;

	public ParameterTypeSuggestion(String key, String description, SuggestionProvider<?> provider) {
		super(key, description);
		this.provider = provider;
	}

	public SuggestionProvider<?> getSuggestionProvider() {
		return provider;
	}
}
