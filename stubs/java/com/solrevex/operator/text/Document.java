/* Stand-in for the host program: a text document with typed metadata. */
package com.solrevex.operator.text;

import com.solrevex.operator.IOObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class Document implements IOObject {

	private final String text;

	private final Map<String, Object> metaData = new LinkedHashMap<>();

	private final Map<String, Integer> metaDataTypes = new LinkedHashMap<>();

	public Document(String text) {
		this.text = text;
	}

	public void addMetaData(String key, Object value, int valueType) {
		metaData.put(key, value);
		metaDataTypes.put(key, valueType);
	}

	public Set<String> getMetaDataKeys() {
		return metaData.keySet();
	}

	public Object getMetaDataValue(String key) {
		return metaData.get(key);
	}

	public int getMetaDataType(String key) {
		return metaDataTypes.get(key);
	}

	public String getDisplayText() {
		return text;
	}
}
