/* Stand-in for the host program: the attributes of an example set. */
package com.solrevex.example;

import java.util.Iterator;
import java.util.List;

public class Attributes {

	private final List<Attribute> attributes;

	public Attributes(List<Attribute> attributes) {
		this.attributes = attributes;
	}

	public Iterator<AttributeRole> allAttributeRoles() {
		return attributes.stream().map(AttributeRole::new).iterator();
	}
}
