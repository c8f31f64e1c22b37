/* Stand-in for the host program: the metadata of a collection, by the metadata of its elements. */
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.IOObjectCollection;

public class CollectionMetaData extends MetaData {

	private final MetaData elementMetaData;

	public CollectionMetaData(MetaData elementMetaData) {
		super(IOObjectCollection.class);
		this.elementMetaData = elementMetaData;
	}

	@Override
	public String toString() {
		return super.toString() + " of " + elementMetaData;
	}
}
