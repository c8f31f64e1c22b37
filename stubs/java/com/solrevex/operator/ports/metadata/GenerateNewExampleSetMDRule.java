/* Stand-in for the host program: a rule that delivers new example set metadata on a port. */
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.ports.OutputPort;

public abstract class GenerateNewExampleSetMDRule implements MDTransformationRule {

	private final OutputPort outputPort;

	public GenerateNewExampleSetMDRule(OutputPort outputPort) {
		this.outputPort = outputPort;
	}

	@Override
	public void transformMD() {
		outputPort.deliverMD(modifyMetaData(new ExampleSetMetaData()));
	}

	public abstract MetaData modifyMetaData(ExampleSetMetaData metaData);
}
