/* Stand-in for the host program: an operator that writes the object on its "input" port and passes the result to "through". */
package com.solrevex.operator.io;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;

public abstract class AbstractWriter<T extends IOObject> extends Operator {

	private final InputPort inputPort = getInputPorts().createPort("input");

	private final OutputPort throughPort = getOutputPorts().createPort("through");

	private final Class<T> savedClass;

	public AbstractWriter(OperatorDescription description, Class<T> savedClass) {
		super(description);
		this.savedClass = savedClass;
	}

	public abstract T write(T ioobject) throws OperatorException;

	@Override
	public void doWork() throws OperatorException {
		throughPort.deliver(write(inputPort.getData(savedClass)));
	}
}
