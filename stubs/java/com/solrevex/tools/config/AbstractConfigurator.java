/* Stand-in for the host program: creates the configurables of one type and names their parameters. */
package com.solrevex.tools.config;

import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;

import java.util.List;

public abstract class AbstractConfigurator<T extends AbstractConfigurable> {

	public abstract Class<T> getConfigurableClass();

	public abstract String getI18NBaseKey();

	public abstract List<ParameterType> getParameterTypes(ParameterHandler parameterHandler);

	public abstract String getTypeId();
}
