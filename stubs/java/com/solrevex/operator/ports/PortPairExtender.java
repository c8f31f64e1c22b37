/* Stand-in for the host program: pairs of input and output ports whose objects pass through. */
package com.solrevex.operator.ports;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;

import java.util.ArrayList;
import java.util.List;

public class PortPairExtender {

	private final String name;

	private final Ports<InputPort> inputPorts;

	private final Ports<OutputPort> outputPorts;

	private final MetaData preconditionMetaData;

	private final List<InputPort> ins = new ArrayList<>();

	private final List<OutputPort> outs = new ArrayList<>();

	public PortPairExtender(String name, Ports<InputPort> inputPorts, Ports<OutputPort> outputPorts,
			MetaData preconditionMetaData) {
		this.name = name;
		this.inputPorts = inputPorts;
		this.outputPorts = outputPorts;
		this.preconditionMetaData = preconditionMetaData;
	}

	/**
	 * Creates the first pair of ports.
	 */
	public void start() {
		ins.add(inputPorts.createPort(name + " 1"));
		outs.add(outputPorts.createPort(name + " 1"));
	}

	public MDTransformationRule makePassThroughRule() {
		return () -> outs.forEach(out -> out.deliverMD(preconditionMetaData));
	}

	public <T extends IOObject> List<T> getData(Class<T> desiredClass) {
		List<T> data = new ArrayList<>();
		for (InputPort in : ins) {
			if (desiredClass.isInstance(in.getDataOrNull())) {
				data.add(desiredClass.cast(in.getDataOrNull()));
			}
		}
		return data;
	}

	public void passDataThrough() {
		for (int i = 0; i < ins.size(); i++) {
			outs.get(i).deliver(ins.get(i).getDataOrNull());
		}
	}
}
