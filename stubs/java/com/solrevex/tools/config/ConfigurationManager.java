/* Stand-in for the host program: keeps the configurators that plug-ins register and the configurables defined with them. */
package com.solrevex.tools.config;

import com.solrevex.parameter.ParameterType;
import com.solrevex.repository.RepositoryAccessor;

import java.util.HashMap;
import java.util.Map;

public final class ConfigurationManager {

	private static final ConfigurationManager INSTANCE = new ConfigurationManager();

	private final Map<String, AbstractConfigurator<?>> configurators = new HashMap<>();

	private final Map<String, Map<String, AbstractConfigurable>> configurables = new HashMap<>();

	public static ConfigurationManager getInstance() {
		return INSTANCE;
	}

	public void register(AbstractConfigurator<?> configurator) {
		configurators.put(configurator.getTypeId(), configurator);
		configurables.put(configurator.getTypeId(), new HashMap<>());
	}

	/**
	 * Defines (or replaces) a configurable; parameters left out take the configurator's defaults.
	 */
	public AbstractConfigurable define(String typeId, String name, Map<String, String> parameters)
			throws ConfigurationException, ReflectiveOperationException {
		AbstractConfigurator<?> configurator = configurators.get(typeId);
		if (configurator == null) {
			throw new ConfigurationException("Unknown configuration type: " + typeId);
		}
		AbstractConfigurable configurable = configurator.getConfigurableClass().getDeclaredConstructor().newInstance();
		for (ParameterType type : configurator.getParameterTypes(null)) {
			Object value = type.getDefaultValue();
			configurable.setParameter(type.getKey(), parameters.getOrDefault(type.getKey(), value == null ? null : value.toString()));
		}
		configurables.get(typeId).put(name, configurable);
		return configurable;
	}

	public AbstractConfigurable lookup(String typeId, String name, RepositoryAccessor accessor)
			throws ConfigurationException {
		Map<String, AbstractConfigurable> ofType = configurables.get(typeId);
		if (ofType == null) {
			throw new ConfigurationException("Unknown configuration type: " + typeId);
		}
		AbstractConfigurable configurable = ofType.get(name);
		if (configurable == null) {
			throw new ConfigurationException("Unknown " + typeId + " configuration: " + name);
		}
		return configurable;
	}
}
