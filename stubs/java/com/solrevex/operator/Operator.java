/* Stand-in for the host program: a step of a process with parameters, ports and a metadata transformer. */
package com.solrevex.operator;

import com.solrevex.Process;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.Ports;
import com.solrevex.operator.ports.metadata.MDTransformer;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.UndefinedParameterError;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public abstract class Operator implements ParameterHandler {

	private final Ports<InputPort> inputPorts = new Ports<>(InputPort::new);

	private final Ports<OutputPort> outputPorts = new Ports<>(OutputPort::new);

	private final MDTransformer transformer = new MDTransformer();

	private final Map<String, String> parameters = new HashMap<>();

	private Process process;

	public Operator(OperatorDescription description) {}

	public abstract void doWork() throws OperatorException;

	public List<ParameterType> getParameterTypes() {
		return new LinkedList<>();
	}

	public void setParameter(String key, String value) {
		parameters.put(key, value);
	}

	/**
	 * A set value, else the parameter's default; a required parameter with neither is an error.
	 */
	public String getParameterAsString(String key) throws UndefinedParameterError {
		if (parameters.get(key) != null) {
			return parameters.get(key);
		}
		for (ParameterType type : getParameterTypes()) {
			if (type.getKey().equals(key)) {
				if (type.getDefaultValue() != null) {
					return type.getDefaultValue().toString();
				}
				if (!type.isOptional()) {
					throw new UndefinedParameterError(key);
				}
			}
		}
		return null;
	}

	public int getParameterAsInt(String key) throws UndefinedParameterError {
		return Integer.parseInt(getParameterAsString(key));
	}

	public boolean getParameterAsBoolean(String key) {
		try {
			return Boolean.parseBoolean(getParameterAsString(key));
		} catch (UndefinedParameterError e) {
			return false;
		}
	}

	public Process getProcess() {
		return process;
	}

	public void setProcess(Process process) {
		this.process = process;
	}

	public Ports<InputPort> getInputPorts() {
		return inputPorts;
	}

	public Ports<OutputPort> getOutputPorts() {
		return outputPorts;
	}

	public MDTransformer getTransformer() {
		return transformer;
	}

	public void checkForStop() {}

	public Logger getLogger() {
		return Logger.getLogger(getClass().getName());
	}
}
