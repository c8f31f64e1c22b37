/* Stand-in for the host program: the input or output ports of an operator. */
package com.solrevex.operator.ports;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class Ports<P> {

	private final Function<String, P> factory;

	private final List<P> ports = new ArrayList<>();

	public Ports(Function<String, P> factory) {
		this.factory = factory;
	}

	public P createPort(String name) {
		P port = factory.apply(name);
		ports.add(port);
		return port;
	}

	public List<P> getAllPorts() {
		return ports;
	}
}
