package com.solrevex.solr;

/**
 * Holds field type information from Solr's schema.xml
 * 
 * 
 */
public class SolrFieldInfo {

	/**
	 * Null until set; SolrjTypeUtil maps a null type to nominal.
	 */
	private String fieldType;

	private boolean isBinary;

	private boolean isDynamic;

	private boolean isMultiValued;

	/**
	 * All flags start false, so every flag must be set explicitly.
	 */
	public SolrFieldInfo() {}

	public String getFieldType() {
		return fieldType;
	}

	public boolean isBinary() {
		return isBinary;
	}

	/**
	 * @return Indicates the field is dynamic.
	 */
	public boolean isDynamic() {
		return isDynamic;
	}

	public boolean isMultiValued() {
		return isMultiValued;
	}

	public void setBinary(boolean binary) {
		this.isBinary = binary;
	}

	public void setDynamic(boolean isDynamic) {
		this.isDynamic = isDynamic;
	}

	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}

	public void setMultiValued(boolean multiValued) {
		this.isMultiValued = multiValued;
	}

}
