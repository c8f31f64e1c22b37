/* Stand-in for the host program: a rule that computes the metadata of output ports. */
package com.solrevex.operator.ports.metadata;

public interface MDTransformationRule {

	void transformMD();
}
