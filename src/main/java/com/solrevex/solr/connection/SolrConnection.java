package com.solrevex.solr.connection;

import com.solrevex.solr.SolrFieldInfo;
import com.solrevex.solr.SolrOperatorUtil;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.config.AbstractConfigurable;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.TestConfigurableAction;
import com.solrevex.tools.config.actions.ActionResult;
import com.solrevex.tools.config.actions.ConfigurableAction;
import com.solrevex.tools.config.actions.SimpleActionResult;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.protocol.HttpContext;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.HttpClientUtil;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.params.ModifiableSolrParams;

@SuppressWarnings("deprecation")
public class SolrConnection extends AbstractConfigurable {
	/*
	 * Adds a preemptive HTTP Basic authentication header to every request.
	 */
	private class BasicAccessAuthenticator implements HttpRequestInterceptor {
		/**
		 * Created once per interceptor, so every request from one client carries the user and
		 * password captured when the client was built.
		 */
		private final UsernamePasswordCredentials credentials;

		public BasicAccessAuthenticator(String user, String password) {
			credentials = new UsernamePasswordCredentials(user, password);
		}

		@Override
		public void process(HttpRequest request, HttpContext context)
				throws HttpException, IOException, AuthenticationException {
			// The header is computed before the request is sent, so the server never has to answer
			// with a 401 challenge first.
			BasicScheme basicScheme = new BasicScheme();
			Header header = basicScheme.authenticate(credentials, request,
					context);
			request.addHeader(header);
		}
	}

	/**
	 * The caches are not allowed to be changed by two threads at the same time.
	 * Hence we lock them with this lock.
	 */
	private Object cacheLock = new Object();

	private static final String I18N_ACT_CACHE_ICO = I18N.getGUIMessage(
			"configurable.action.clear_solr_cache.icon");
	private static final String I18N_ACT_CACHE_NAME = I18N
			.getGUIMessage("configurable.action.clear_solr_cache.label");
	private static final String I18N_ACT_CACHE_TIP = I18N.getGUIMessage(
			"configurable.action.clear_solr_cache.tip");

	private static final String I18N_ERR_ARG_COLLECTION_NAME = I18N
			.getErrorMessage("error.solr.argument_not_set", "collectionName");
	private static final String I18N_ERR_SERVER_PARAM = I18N.getErrorMessage(
			"error.solr.server_url_parameters");
	private static final String I18N_ERR_SERVER_URL = I18N.getErrorMessage(
			"error.solr.server_url_missing");
	private static final String I18N_MSG_CON_SUCC = I18N.getGUIMessage(
			"gui.solr.action.message.connection.success");
	private static final String I18N_MSG_RESET_SUCC = I18N.getGUIMessage(
			"gui.solr.action.message.reset.success");

	private List<ConfigurableAction> actionList;

	// TODO Reevaluate this cache as it needs to be cleared on errors in case of
	// schema change by the user.
	/**
	 * This is a map of maps containing the values from the Solr fields. The
	 * first map is from collection name to the map of fields, which in turn is
	 * from field name to Solr field info
	 */
	private Map<String, Map<String, SolrFieldInfo>> collectionFields = new HashMap<String, Map<String, SolrFieldInfo>>();
	private List<String> collections;
	private Map<String, Map<String, SolrFieldInfo>> dynamicCollectionFields = new HashMap<String, Map<String, SolrFieldInfo>>();
	private HttpSolrServer httpSolrServer;

	private TestConfigurableAction testAction = new TestConfigurableAction() {

		@Override
		public ActionResult doWork() {
			ActionResult.Result result = ActionResult.Result.NONE;
			String message = null;

			// Drops the cached server, collection list and field maps before probing, so the test
			// uses the current parameters and not a server built from earlier ones.
			clearCaches();

			synchronized (cacheLock) {
				String url = getParameter(SolrConnectionConfigurator.SOLR_SERVER_URL);

				// A URL with a query string is rejected here with its own message, before
				// createHttpSolrServer would throw for the same case.
				if (url != null && url.contains("?")) {
					result = ActionResult.Result.FAILURE;
					message = I18N_ERR_SERVER_PARAM;
					return new SimpleActionResult(message, result);
				}

				// check url
				try {
					httpSolrServer = getSolrServer();
				} catch (ConfigurationException | SolrException e) {
					result = ActionResult.Result.FAILURE;
					message = I18N.getGUIMessage(
							"gui.solr.action.message.request.failure.server_url",
							e);
					return new SimpleActionResult(message, result);
				}

				// check if the base url is well-formed
				try {
					// The URL object is built only to validate the base URL and is then discarded.
					new URL(httpSolrServer.getBaseURL());
				} catch (MalformedURLException e) {
					result = ActionResult.Result.FAILURE;
					message = I18N.getGUIMessage(
							"gui.solr.action.message.request.failure.server_url",
							e);
					return new SimpleActionResult(message, result);
				}

				// check if the server can return something
				List<String> collections = null;
				// This local list shadows the field, so a successful test does not fill the
				// collections cache. If any catch below runs, the list stays null and the failure
				// message stands.
				try {
					collections = SolrOperatorUtil
							.getCollections(httpSolrServer);
				} catch (SolrServerException e) {
                    result = ActionResult.Result.FAILURE;
                    message = I18N.getGUIMessage(
                            "gui.solr.action.message.request.failure.server",
                            e);
                } catch (IOException e) {
                    result = ActionResult.Result.FAILURE;
                    message = I18N.getGUIMessage(
                            "gui.solr.action.message.request.failure.low_level",
                            e);
				} catch (SolrException e) {
					// check for authentication error
					if (e.code() == 401) {
						result = ActionResult.Result.FAILURE;
						message = I18N
								.getGUIMessage(
										"gui.solr.action.message.request.failure.remote_unauthorized",
										e);
					} else {
						result = ActionResult.Result.FAILURE;
						message = I18N
								.getGUIMessage(
										"gui.solr.action.message.request.failure.remote",
										e.code(), e);
					}
				}

				// SUCCESS is set whenever the server returned a list, including an empty one.
				if (collections != null) {
					result = ActionResult.Result.SUCCESS;
					message = I18N_MSG_CON_SUCC;
				}
			}

			return new SimpleActionResult(message, result);
		}
	};

	public SolrConnection() {

		// Holds only the cache-reset action. The test action is exposed through getTestAction.
		actionList = new LinkedList<ConfigurableAction>();

		// action to clear cache
		ConfigurableAction resetSolrFieldsAction = new ConfigurableAction() {
			@Override
			public ActionResult doWork() {
				// The URL is read only for the log entry; the clearing does not depend on it.
				String url = getParameter(SolrConnectionConfigurator.SOLR_SERVER_URL);

				// Log clearing
				LogService.getRoot().log(
						Level.INFO,
						I18N.getGUIMessage("gui.solr.clearing_cache"), url);

				// do the clearing
				clearCaches();

				ActionResult.Result result = ActionResult.Result.SUCCESS;
				String message = I18N_MSG_RESET_SUCC;

				return new SimpleActionResult(message, result);
			}

			@Override
			public String getIconName() {
				return I18N_ACT_CACHE_ICO;
			}

			@Override
			public String getName() {
				return I18N_ACT_CACHE_NAME;
			}

			@Override
			public String getTooltip() {
				return I18N_ACT_CACHE_TIP;
			}

			@Override
			public boolean hasUI() {
				return false;
			}

		};
		actionList.add(resetSolrFieldsAction);
	}

	@Override
	public Collection<ConfigurableAction> getActions() {
		return actionList;
	}

	/**
	 * Retrieves all information about the collection from the Solr server to
	 * create personalized Attributes from it.
	 * <p>
	 * NOTE: Do not use this information to determine additional parameters
	 * required for the configuration of a Solr Operator.
	 * </p>
	 * 
	 * @param collectionName
	 *            name of the collection
	 * @param addDynamicFields
	 *            flag indicating if the collection parameters returned should
	 *            include those dynamic fields returned from the system info
	 *            handler
	 * @return map from the field name to the field as a {@link SolrFieldInfo}
	 * @throws SolrException
	 * @throws SolrServerException
	 * @throws IOException
	 * @throws ConfigurationException
	 *             if server is not configured correctly
	 */
	public Map<String, SolrFieldInfo> getCollectionFields(String collectionName,
			boolean addDynamicFields) throws SolrException,
			SolrServerException, IOException, ConfigurationException {
		// A null name would become a map key and the text "null" in a URL, so it is rejected up
		// front.
		if (collectionName == null) {
			throw new IllegalArgumentException(I18N_ERR_ARG_COLLECTION_NAME);
		}

		Map<String, SolrFieldInfo> returnFields = null;

		synchronized (cacheLock) {
			// Plain fields are fetched once per collection and kept until clearCaches, so a schema
			// change on the server is not seen before then.
			if (!collectionFields.containsKey(collectionName)) {
				HttpSolrServer httpSolrServer = getSolrServer(collectionName);
				Map<String, SolrFieldInfo> fieldInfoMap = SolrOperatorUtil
						.requestSolrFields(httpSolrServer, false);
				collectionFields.put(collectionName, fieldInfoMap);
			}

			// This block looks up the plain fields for the same collection, which the block above
			// has just ensured are cached.
			if (addDynamicFields
					&& !dynamicCollectionFields.containsKey(collectionName)) {
				HttpSolrServer httpSolrServer = getSolrServer(collectionName);
				Map<String, SolrFieldInfo> fieldInfoMap = SolrOperatorUtil
						.requestSolrFields(httpSolrServer, true);

				// The loop iterates over a copy of the keys because it removes entries from
				// fieldInfoMap.
				Set<String> keys = new HashSet<String>(fieldInfoMap.keySet());

				// take all entries from the dynamic fields that are not
				// existing in the standard fields
				for (String key : keys) {
					if (collectionFields.get(collectionName)
							.containsKey(key)) {
						// A name found by both fetches keeps only its plain entry. For example,
						// plain {id, title} and dynamic {id, title, attr_x} leave {attr_x} in the
						// dynamic cache.
						fieldInfoMap.remove(key);
					}
				}

				dynamicCollectionFields.put(collectionName, fieldInfoMap);
			    LogService.getRoot().info(I18N.getGUIMessage("gui.solr.added_additional_fields", fieldInfoMap.keySet()));
			}

			// With dynamic fields the result is the cached dynamic map itself, with the plain
			// fields merged in, so that cached map holds both sets afterwards.
			if (addDynamicFields) {
				// just take all found in the standard fields too
				returnFields = dynamicCollectionFields.get(collectionName);
				returnFields.putAll(collectionFields.get(collectionName));
			} else {
				// The returned map is the cached instance, not a copy.
				returnFields = collectionFields.get(collectionName);
			}
		}

		return returnFields;
	}

	/**
	 * Retrieves the collection names any kind of solr server setup.
	 * 
	 * @return list of collection names
	 * @throws SolrServerException
	 * @throws SolrException
	 * @throws IOException
	 * @throws ConfigurationException
	 *             if server is not configured correctly
	 */
	public List<String> getCollections() throws SolrServerException,
			SolrException, IOException, ConfigurationException {
		synchronized (cacheLock) {
			// Only null triggers a fetch. An empty list stays cached until clearCaches.
			if (collections == null) {
				collections = SolrOperatorUtil.getCollections(getSolrServer());
			}

			return this.collections;
		}
	}

	/**
	 * This method returns an instance of {@link HttpSolrServer} which uses the
	 * Solr server url without appending anything.
	 * 
	 * @return a {@link HttpSolrServer} initialized with the server url
	 * @throws ConfigurationException
	 *             if server is not configured correctly
	 */
	public HttpSolrServer getSolrServer() throws ConfigurationException {
		synchronized (cacheLock) {
			// One instance is shared by all callers until clearCaches sets it back to null.
			if (httpSolrServer == null) {
				String url = getParameter(SolrConnectionConfigurator.SOLR_SERVER_URL);

				LogService.getRoot().log(
						Level.INFO,
						I18N.getGUIMessage("gui.solr.connecting_to_server",
								url));

				// The check comes after the log call, so the attempted URL appears in the log even
				// when it is empty.
				if (url == null || url.isEmpty()) {
					throw new ConfigurationException(I18N_ERR_SERVER_URL);
				}

				httpSolrServer = createHttpSolrServer(url);
			}

			return httpSolrServer;
		}
	}
	
	/**
	 * This method returns an instance of {@link HttpSolrServer} which uses the
	 * Solr server url with the collection name appended.
	 * <p>
	 * Usually it is not necessary to add the Solr collection name, since most
	 * of the Solr request calls take care of that. Consequently this bit is
	 * misleading, but in some cases, like for instance the Schema request, the
	 * name has to be appended.
	 * </p>
	 * 
	 * @return a {@link HttpSolrServer} initialized with the server url
	 * 
	 * @param collectionName
	 *            the Solr collection name
	 * @throws ConfigurationException
	 *             if server is not configured correctly
	 */
	public HttpSolrServer getSolrServer(String collectionName)
			throws IllegalArgumentException, ConfigurationException {
		if (collectionName == null) {
			throw new IllegalArgumentException(I18N_ERR_ARG_COLLECTION_NAME);
		}

		String url = getParameter(SolrConnectionConfigurator.SOLR_SERVER_URL);

		if (url != null && !url.isEmpty()) {
			if (url.endsWith("/")) {
				url += collectionName;
			} else {
				url += "/" + collectionName;
			}
			// Shares the HTTP client (and its authentication) of the instance cached by
			// getSolrServer(), whose base URL stays the server URL.
			HttpSolrServer httpSolrServer = new HttpSolrServer(url, getSolrServer().getHttpClient());
			return httpSolrServer;
		} else {
			throw new ConfigurationException(I18N_ERR_SERVER_URL);
		}
	}

	// #################################################################################
	// # Implementation of ConfigurableActions
	// #################################################################################

	@Override
	public TestConfigurableAction getTestAction() {
		return testAction;
	}

	// #################################################################################
	// # Implementation of AbstractConfigurable
	// #################################################################################

	@Override
	public String getTypeId() {
		return SolrConnectionConfigurator.TYPE_ID;
	}

	// #################################################################################
	// # Useful functions
	// #################################################################################

	/**
	 * Clears the caches of this {@link SolrConnection}
	 */
	private void clearCaches() {
		synchronized (cacheLock) {
			// New maps are assigned instead of clearing the old ones, so maps already handed to
			// callers keep their contents. The old server's HTTP client is closed first.
			if (httpSolrServer != null) {
				httpSolrServer.getHttpClient().getConnectionManager().shutdown();
			}
			httpSolrServer = null;
			collections = null;
			collectionFields = new HashMap<String, Map<String, SolrFieldInfo>>();
			dynamicCollectionFields = new HashMap<String, Map<String, SolrFieldInfo>>();
		}
	}

	/**
	 * Creates a HttpSolrServer instance for a correct Solr URL. In the
	 * case HTTP Basic Access Authentication is used, the user credentials will
	 * be embedded in the HTTP header of the connection.
	 * <p>
	 * The url can contain a core or collection, but must not contain any
	 * parameters.
	 * </p>
	 * 
	 * @param url
	 *            The Solr server URL.
	 * @return a {@link HttpSolrServer} instance
	 * @throws ConfigurationException
	 *             if server is not configured correctly
	 */
	private HttpSolrServer createHttpSolrServer(String url)
			throws IllegalArgumentException, ConfigurationException {
		HttpSolrServer httpSolrServer = null;

		if (url == null || url.isEmpty()) {
			throw new IllegalArgumentException(I18N_ERR_SERVER_URL);
		}

		// Parameters in the URL are not accepted, whether or not authentication is used.
		if (url.contains("?")) {
			throw new ConfigurationException(I18N_ERR_SERVER_PARAM);
		}

		// parseBoolean yields false for null or any text other than "true" in any case, so an
		// unset flag means no authentication.
		boolean useAuth = Boolean.parseBoolean(getParameter(SolrConnectionConfigurator.PARAMETER_USES_AUTHENTICATION));
        if(useAuth) {
            String user = getParameter(SolrConnectionConfigurator.PARAMETER_HTTP_BASIC_AUTH_USER);
            String password = getParameter(SolrConnectionConfigurator.PARAMETER_HTTP_BASIC_AUTH_PASSWORD);

            // create client
            ModifiableSolrParams params = new ModifiableSolrParams();
            // Connection limits are at most 128 overall and 32 per host. Redirects are not
            // followed.
            params.set(HttpClientUtil.PROP_MAX_CONNECTIONS, 128);
            params.set(HttpClientUtil.PROP_MAX_CONNECTIONS_PER_HOST, 32);
            params.set(HttpClientUtil.PROP_FOLLOW_REDIRECTS, false);

            // basic auth credentials for the client
            params.set(HttpClientUtil.PROP_BASIC_AUTH_USER, new String[] { user });
            params.set(HttpClientUtil.PROP_BASIC_AUTH_PASS, new String[] { password });

            HttpClient httpClient = HttpClientUtil.createClient(params);

            // add our bouncer for access
            AbstractHttpClient abstractHttpClient = (AbstractHttpClient) httpClient;
            abstractHttpClient.addRequestInterceptor(new BasicAccessAuthenticator(user, password));
            httpSolrServer = new HttpSolrServer(url, httpClient);
        } else {
            // Without authentication, HttpSolrServer builds its own default client.
            httpSolrServer = new HttpSolrServer(url);
        }
		
		return httpSolrServer;
	}
}
