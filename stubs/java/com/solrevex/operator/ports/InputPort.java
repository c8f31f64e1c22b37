/* Stand-in for the host program: a port that receives an object. */
package com.solrevex.operator.ports;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.OperatorException;

public class InputPort {

	private final String name;

	private IOObject data;

	public InputPort(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void receive(IOObject data) {
		this.data = data;
	}

	public <T extends IOObject> T getData(Class<T> desiredClass) throws OperatorException {
		if (!desiredClass.isInstance(data)) {
			throw new OperatorException("No " + desiredClass.getSimpleName() + " at input port " + name);
		}
		return desiredClass.cast(data);
	}

	IOObject getDataOrNull() {
		return data;
	}
}
