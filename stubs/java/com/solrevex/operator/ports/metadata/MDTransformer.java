/* Stand-in for the host program: applies an operator's metadata rules in order. */
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.ports.OutputPort;

import java.util.ArrayList;
import java.util.List;

public class MDTransformer {

	private final List<MDTransformationRule> rules = new ArrayList<>();

	public void addRule(MDTransformationRule rule) {
		rules.add(rule);
	}

	public void addGenerationRule(OutputPort port, Class<? extends IOObject> generatedClass) {
		addRule(() -> port.deliverMD(new MetaData(generatedClass)));
	}

	public void transformMetaData() {
		rules.forEach(MDTransformationRule::transformMD);
	}
}
