/* Stand-in for the host program: what is known of an object before it exists. */
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.IOObject;

public class MetaData {

	private final Class<?> objectClass;

	public MetaData() {
		this(IOObject.class);
	}

	public MetaData(Class<?> objectClass) {
		this.objectClass = objectClass;
	}

	@Override
	public String toString() {
		return objectClass.getSimpleName();
	}
}
