package com.solrevex.solr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.solrevex.PluginInitSolr;
import com.solrevex.Process;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.text.Document;
import com.solrevex.parameter.ParameterTypeDate;
import com.solrevex.solr.connection.SolrConnection;
import com.solrevex.solr.operator.AddToSolrDocumentsOperator;
import com.solrevex.solr.operator.AddToSolrExampleSetOperator;
import com.solrevex.solr.operator.SearchSolrToDocumentsOperator;
import com.solrevex.solr.operator.SearchSolrToExampleSetOperator;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.ProgressListener;
import com.solrevex.tools.config.ConfigurationManager;
import com.solrevex.tools.config.actions.ActionResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.util.DateUtil;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One test a job of the plug-in, against the Solr servers that stubs/solr/solr.sh runs.
 */
public class SolrJobsTest {

	static final String URL = "http://localhost:" + System.getenv().getOrDefault("SOLR_PORT", "8983") + "/solr/";

	static final String AUTH_URL = "http://localhost:" + System.getenv().getOrDefault("SOLR_AUTH_PORT", "8984")
			+ "/solr/";

	static HttpSolrServer solr;

	@BeforeClass
	public static void indexFixtures() throws Exception {
		PluginInitSolr.initPlugin();
		connection("local", "server_url", URL);
		solr = new HttpSolrServer(URL + "collection1");
		solr.deleteByQuery("*:*");
		solr.add(doc("id", "f1", "title", "Alpha", "body", "red apple", "count", 3, "views", 100L, "price", 1.5f,
				"weight", 2.25, "active", true, "created", date("2024-01-15T12:30:00Z"), "tags", Arrays.asList("x", "y"),
				"color_s", "red"));
		solr.add(doc("id", "f2", "title", "Beta", "body", "green pear", "count", 5, "views", 200L, "active", false,
				"created", date("2024-03-02T08:00:00Z"), "tags", Arrays.asList("y")));
		solr.add(doc("id", "f3", "title", "Gamma", "body", "blue plum", "created", date("2024-03-20T00:00:00Z")));
		solr.commit();
	}

	static SolrInputDocument doc(Object... fields) {
		SolrInputDocument doc = new SolrInputDocument();
		for (int i = 0; i < fields.length; i += 2) {
			doc.addField((String) fields[i], fields[i + 1]);
		}
		return doc;
	}

	static Date date(String iso) throws Exception {
		return DateUtil.parseDate(iso);
	}

	static SolrConnection connection(String name, String... parameters) throws Exception {
		Map<String, String> values = new HashMap<>();
		for (int i = 0; i < parameters.length; i += 2) {
			values.put(parameters[i], parameters[i + 1]);
		}
		ConfigurationManager.getInstance().define("solr", name, values);
		return (SolrConnection) ConfigurationManager.getInstance().lookup("solr", name, null);
	}

	/**
	 * The operator in a process, its connection "local", its collection collection1, then the given
	 * parameters.
	 */
	static <T extends Operator> T operator(Class<T> type, String... parameters) throws Exception {
		T operator = type.getConstructor(OperatorDescription.class).newInstance(new OperatorDescription());
		new Process().add(operator);
		operator.setParameter("connection", "local");
		operator.setParameter("collection", "collection1");
		for (int i = 0; i < parameters.length; i += 2) {
			operator.setParameter(parameters[i], parameters[i + 1]);
		}
		return operator;
	}

	static IOObject output(Operator operator, String port) {
		for (OutputPort outputPort : operator.getOutputPorts().getAllPorts()) {
			if (outputPort.getName().equals(port)) {
				return outputPort.getData();
			}
		}
		throw new AssertionError("no port " + port);
	}

	static List<String> row(ExampleSet exampleSet, Example example) {
		List<String> row = new ArrayList<>();
		exampleSet.getAttributes().allAttributeRoles()
				.forEachRemaining(role -> row.add(example.getValueAsString(role.getAttribute())));
		return row;
	}

	@Test
	public void pluginStartRegistersTheSolrConfigurator() throws Exception {
		assertTrue(connection("started") instanceof SolrConnection);
	}

	@Test
	public void connectionTakesTheDefaultUrlAndTheGivenParameters() throws Exception {
		assertEquals("http://localhost:8983/solr/", connection("defaults").getParameter("server_url"));
		assertEquals("u", connection("given", "user", "u").getParameter("user"));
		assertEquals("false", connection("given").getParameter("uses_authentication"));
	}

	@Test
	public void testActionSucceedsOnAReachableSolr() throws Exception {
		ActionResult result = connection("local", "server_url", URL).getTestAction().doWork();
		assertEquals(result.getMessage(), ActionResult.Result.SUCCESS, result.getResult());
	}

	@Test
	public void clearCacheActionForgetsTheFields() throws Exception {
		SolrConnection connection = connection("cleared", "server_url", URL);
		Map<String, SolrFieldInfo> fields = connection.getCollectionFields("collection1", false);
		assertSame(fields, connection.getCollectionFields("collection1", false));
		ActionResult result = connection.getActions().iterator().next().doWork();
		assertEquals(ActionResult.Result.SUCCESS, result.getResult());
		assertNotSame(fields, connection.getCollectionFields("collection1", false));
	}

	@Test
	public void basicAuthenticationCarriesTheUser() throws Exception {
		ActionResult refused = connection("auth", "server_url", AUTH_URL).getTestAction().doWork();
		assertEquals(ActionResult.Result.FAILURE, refused.getResult());
		assertTrue(refused.getMessage(), refused.getMessage().contains("unauthorized"));
		connection("auth", "server_url", AUTH_URL, "uses_authentication", "true", "user", "solr", "password",
				"SolrRocks");
		assertEquals(ActionResult.Result.SUCCESS, ConfigurationManager.getInstance().lookup("solr", "auth", null)
				.getTestAction().doWork().getResult());
		SearchSolrToExampleSetOperator search = operator(SearchSolrToExampleSetOperator.class, "connection", "auth",
				"query", "id:f1");
		search.doWork();
		assertTrue(((ExampleSet) output(search, "output")).getAttributes().allAttributeRoles().hasNext());
	}

	@Test
	public void suggestionsListCollectionsFieldsAndDateFields() throws Exception {
		SearchSolrToExampleSetOperator search = operator(SearchSolrToExampleSetOperator.class);
		ProgressListener progress = new ProgressListener();
		assertEquals(Collections.singletonList("collection1"),
				new SolrSuggestionProvider(search, SolrSuggestionProvider.Type.COLLECTIONS).getSuggestions(search, progress));
		List<String> fields = new SolrSuggestionProvider(search, SolrSuggestionProvider.Type.FIELDS).getSuggestions(search,
				progress);
		assertTrue(fields.contains("title") && fields.contains("tags") && !fields.contains("color_s"));
		assertEquals(Collections.singletonList("created"),
				new SolrSuggestionProvider(search, SolrSuggestionProvider.Type.DATE_FIELDS).getSuggestions(search, progress));
		search.setParameter("include_generated_fields", "true");
		fields = new SolrSuggestionProvider(search, SolrSuggestionProvider.Type.FIELDS).getSuggestions(search, progress);
		assertTrue(fields.contains("color_s") && fields.contains("score") && fields.contains("title"));
	}

	@Test
	public void searchToExampleSetTypesSortsPagesAndFacets() throws Exception {
		SearchSolrToExampleSetOperator search = operator(SearchSolrToExampleSetOperator.class, "query", "*:*",
				"filter_query", "id:f*", "offset", "1", "limit", "2", "sort", "true", "sort_field", "title",
				"sort_order", "descending", "faceted_search", "true", "categorical_facets", "tags",
				"date_facets", "created.2024-01-01 00:00:00.2024-04-01 00:00:00.1.MONTHS");
		search.doWork();
		ExampleSet exampleSet = (ExampleSet) output(search, "output");
		List<String> names = new ArrayList<>();
		List<Integer> types = new ArrayList<>();
		exampleSet.getAttributes().allAttributeRoles().forEachRemaining(role -> {
			names.add(role.getAttribute().getName());
			types.add(role.getAttribute().getValueType());
		});
		assertEquals(Arrays.asList("_version_", "active", "body", "count", "created", "id", "price", "tags", "title",
				"views", "weight"), names);
		assertEquals(Arrays.asList(Ontology.REAL, Ontology.BINOMINAL, Ontology.NOMINAL, Ontology.INTEGER,
				Ontology.DATE_TIME, Ontology.NOMINAL, Ontology.REAL, Ontology.NOMINAL, Ontology.NOMINAL, Ontology.REAL,
				Ontology.REAL), types);
		List<List<String>> rows = new ArrayList<>();
		exampleSet.forEach(example -> rows.add(row(exampleSet, example)));
		assertEquals(Arrays.asList(
				Arrays.asList("?", "false", "green pear", "5", "2024-03-02 08:00:00", "f2", "?", "[\"y\"]", "Beta", "200", "?"),
				Arrays.asList("?", "true", "red apple", "3", "2024-01-15 12:30:00", "f1", "1.5", "[\"x\",\"y\"]", "Alpha", "100", "2.25")),
				rows);
		ExampleSet facets = (ExampleSet) output(search, "facets");
		Set<List<String>> facetRows = new HashSet<>();
		facets.forEach(example -> facetRows.add(row(facets, example)));
		assertEquals(new HashSet<>(Arrays.asList(Arrays.asList("tags", "y", "2"), Arrays.asList("tags", "x", "1"),
				Arrays.asList("created", "2024-01-01T00:00:00Z", "1"), Arrays.asList("created", "2024-02-01T00:00:00Z", "0"),
				Arrays.asList("created", "2024-03-01T00:00:00Z", "2"))), facetRows);
		search.getTransformer().transformMetaData();
		assertTrue(search.getOutputPorts().getAllPorts().get(0).getMetaData().toString().contains("count:integer"));
		assertTrue(search.getOutputPorts().getAllPorts().get(1).getMetaData().toString().contains("field:polynominal"));
		search.setParameter("faceted_search", "false");
		search.getTransformer().transformMetaData();
		assertNull(search.getOutputPorts().getAllPorts().get(1).getMetaData());
	}

	@Test
	public void searchToDocumentsTakesTheBodyAsTextAndTypesTheMetadata() throws Exception {
		SearchSolrToDocumentsOperator search = operator(SearchSolrToDocumentsOperator.class, "query", "id:f1",
				"document_body_field", "body");
		search.doWork();
		@SuppressWarnings("unchecked")
		List<Document> documents = ((IOObjectCollection<Document>) output(search, "output")).getObjects();
		assertEquals(1, documents.size());
		Document document = documents.get(0);
		assertEquals("red apple", document.getDisplayText());
		assertFalse(document.getMetaDataKeys().contains("body"));
		assertEquals(3, document.getMetaDataValue("count"));
		assertEquals(2.25, document.getMetaDataValue("weight"));
		assertEquals("true", document.getMetaDataValue("active"));
		assertEquals(date("2024-01-15T12:30:00Z"), document.getMetaDataValue("created"));
		assertEquals("[\"x\",\"y\"]", document.getMetaDataValue("tags"));
	}

	@Test
	public void addExampleSetSendsOneDocumentPerExample() throws Exception {
		Attribute id = AttributeFactory.createAttribute("id", Ontology.NOMINAL);
		Attribute tags = AttributeFactory.createAttribute("tags", Ontology.NOMINAL);
		Attribute count = AttributeFactory.createAttribute("count", Ontology.INTEGER);
		Attribute price = AttributeFactory.createAttribute("price", Ontology.REAL);
		Attribute created = AttributeFactory.createAttribute("created", Ontology.DATE_TIME);
		Attribute extra = AttributeFactory.createAttribute("extra", Ontology.NOMINAL);
		ExampleSet input = ExampleSets.from(id, tags, count, price, created, extra)
				.addRow(new double[] { id.getMapping().mapString("w1"), tags.getMapping().mapString("[\"a\",\"b\"]"), 2,
						Double.NaN, date("2024-05-01T12:00:00Z").getTime(), extra.getMapping().mapString("e") })
				.build();
		AddToSolrExampleSetOperator add = operator(AddToSolrExampleSetOperator.class);
		add.getInputPorts().getAllPorts().get(0).receive(input);
		add.doWork();
		assertSame(input, output(add, "through"));
		SolrDocument stored = solr.query(new SolrQuery("id:w1")).getResults().get(0);
		assertEquals(Arrays.asList("a", "b"), stored.getFieldValues("tags"));
		assertEquals(2, stored.getFieldValue("count"));
		assertEquals(date("2024-05-01T12:00:00Z"), stored.getFieldValue("created"));
		assertNull(stored.getFieldValue("price"));
		assertNull(stored.getFieldValue("extra"));
	}

	@Test
	public void addDocumentsSendsMetadataAndBody() throws Exception {
		Document document = new Document("some body");
		document.addMetaData("id", "w2", Ontology.NOMINAL);
		document.addMetaData("tags", "[\"p\",\"q\"]", Ontology.NOMINAL);
		document.addMetaData("count", 7.0, Ontology.INTEGER);
		document.addMetaData("weight", Double.NaN, Ontology.REAL);
		document.addMetaData("created", ParameterTypeDate.DATE_FORMAT.get().parse("2024-06-01 12:00:00"),
				Ontology.DATE_TIME);
		IOObjectCollection<Document> input = new IOObjectCollection<>();
		input.add(document);
		AddToSolrDocumentsOperator add = operator(AddToSolrDocumentsOperator.class, "document_body_field", "body");
		add.getInputPorts().getAllPorts().get(0).receive(input);
		add.doWork();
		assertSame(input, output(add, "documents 1"));
		SolrDocument stored = solr.query(new SolrQuery("id:w2")).getResults().get(0);
		assertEquals("some body", stored.getFieldValue("body"));
		assertEquals(Arrays.asList("p", "q"), stored.getFieldValues("tags"));
		assertEquals(7, stored.getFieldValue("count"));
		assertEquals(date("2024-06-01T12:00:00Z"), stored.getFieldValue("created"));
		assertNull(stored.getFieldValue("weight"));
	}
}
