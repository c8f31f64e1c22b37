/* Stand-in for the host program: a port that delivers an object and its metadata. */
package com.solrevex.operator.ports;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.ports.metadata.MetaData;

public class OutputPort {

	private final String name;

	private IOObject data;

	private MetaData metaData;

	public OutputPort(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void deliver(IOObject data) {
		this.data = data;
	}

	public IOObject getData() {
		return data;
	}

	public void deliverMD(MetaData metaData) {
		this.metaData = metaData;
	}

	public MetaData getMetaData() {
		return metaData;
	}
}
