package com.solrevex.solr.connection;

import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypePassword;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.tools.I18N;
import com.solrevex.tools.config.AbstractConfigurator;

import java.util.LinkedList;
import java.util.List;

/**
 * This is the configurator for the Solr Connections. Its main functionality is
 * to take online changes of the connection parameters and give them to a
 * corresponding {@link SolrConnection} instance.
 * 
 */
public class SolrConnectionConfigurator extends
		AbstractConfigurator<SolrConnection> {

	/**
	 * The type name of the Solr connection.
	 */
	public static final String TYPE_ID = "solr";

	/**
	 * The I18N key base for all messages from the {@link SolrConnection}.
	 */
	public static final String I18N_BASE_KEY = "solr";
	
	/**
	 * The parameter name for "Solr Server Url"
	 */
	public static final String SOLR_SERVER_URL = "server_url";
	
	/**
	 * The parameter name for "HTTP Basic Authentication"
	 */
	public static final String PARAMETER_USES_AUTHENTICATION = "uses_authentication";
	
	/**
	 * The parameter name for "The HTTP Basic Authentication user name"
	 */
	public static final String PARAMETER_HTTP_BASIC_AUTH_USER = "user";
	
	/**
	 * The parameter name for "The HTTP Basic Authentication password"
	 */
	public static final String PARAMETER_HTTP_BASIC_AUTH_PASSWORD = "password";
	
	/**
	 * The default value for the Solr URL.
	 */
	private static final String DEFAULT_URL = "http://localhost:8983/solr/";
	
    /**
     * Labels are resolved once, when the class is loaded.
     */
    private static final String I18N_CONF_URL = I18N.getGUIMessage("gui.configurator.solr.solr_server_url");
    private static final String I18N_CONF_AUTH = I18N.getGUIMessage("gui.configurator.solr.http_basic_auth");
    private static final String I18N_CONF_USER = I18N.getGUIMessage("gui.configurator.solr.http_basic_auth.user");
    private static final String I18N_CONF_PSW = I18N.getGUIMessage("gui.configurator.solr.http_basic_auth.password");

	@Override
	public Class<SolrConnection> getConfigurableClass() {
		return SolrConnection.class;
	}

	@Override
	public String getI18NBaseKey() {
		return I18N_BASE_KEY;
	}

	@Override
	public List<ParameterType> getParameterTypes(ParameterHandler parameterHandler) {
		List<ParameterType> parameterTypes = new LinkedList<>();
		// The server URL defaults to a Solr instance on the local machine at port 8983.
		ParameterTypeString paramTypeString = new ParameterTypeString(SOLR_SERVER_URL, I18N_CONF_URL, false, false);
		paramTypeString.setDefaultValue(DEFAULT_URL);
		parameterTypes.add(paramTypeString);
		// Authentication is off by default. The user and password parameters below depend on this
		// flag.
		parameterTypes.add(new ParameterTypeBoolean(PARAMETER_USES_AUTHENTICATION, I18N_CONF_AUTH, false, false));
		paramTypeString = new ParameterTypeString(PARAMETER_HTTP_BASIC_AUTH_USER, I18N_CONF_USER, true);
		// The user parameter depends on uses_authentication being true. The password parameter
		// registers the same condition.
		paramTypeString.registerDependencyCondition(new BooleanParameterCondition(parameterHandler, PARAMETER_USES_AUTHENTICATION, true, true));
		parameterTypes.add(paramTypeString);
		ParameterTypePassword paramTypePassword = new ParameterTypePassword(PARAMETER_HTTP_BASIC_AUTH_PASSWORD, I18N_CONF_PSW);
		paramTypePassword.registerDependencyCondition(new BooleanParameterCondition(parameterHandler, PARAMETER_USES_AUTHENTICATION, true, true));
		parameterTypes.add(paramTypePassword);
		return parameterTypes;
	}

	@Override
	public String getTypeId() {
		// Must stay equal to SolrConnection.getTypeId, which returns this same constant.
		return TYPE_ID;
	}

}
