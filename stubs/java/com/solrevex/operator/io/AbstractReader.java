/* Stand-in for the host program: an operator that reads an object and delivers it on its "output" port. */
package com.solrevex.operator.io;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.MetaData;

public abstract class AbstractReader<T extends IOObject> extends Operator {

	private final OutputPort outputPort = getOutputPorts().createPort("output");

	private final Class<? extends T> generatedClass;

	public AbstractReader(OperatorDescription description, Class<? extends T> generatedClass) {
		super(description);
		this.generatedClass = generatedClass;
		getTransformer().addRule(() -> {
			try {
				outputPort.deliverMD(getGeneratedMetaData());
			} catch (OperatorException e) {
				outputPort.deliverMD(new MetaData(generatedClass));
			}
		});
	}

	public MetaData getGeneratedMetaData() throws OperatorException {
		return new MetaData(generatedClass);
	}

	public abstract T read() throws OperatorException;

	@Override
	public void doWork() throws OperatorException {
		outputPort.deliver(read());
	}
}
