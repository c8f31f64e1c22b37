/* Stand-in for the host program: the role of an attribute in an example set. */
package com.solrevex.example;

public class AttributeRole {

	private final Attribute attribute;

	public AttributeRole(Attribute attribute) {
		this.attribute = attribute;
	}

	public Attribute getAttribute() {
		return attribute;
	}
}
