package com.solrevex.solr;

import static com.solrevex.solr.SolrJobsTest.AUTH_URL;
import static com.solrevex.solr.SolrJobsTest.URL;
import static com.solrevex.solr.SolrJobsTest.connection;
import static com.solrevex.solr.SolrJobsTest.operator;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solrevex.example.Attribute;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.solr.connection.SolrConnection;
import com.solrevex.solr.operator.AddToSolrExampleSetOperator;
import com.solrevex.solr.operator.SearchSolrToExampleSetOperator;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.config.actions.ActionResult;

import java.io.File;
import java.net.URLClassLoader;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on: type mapping, list parsing, field caches, user errors and the
 * installation check.
 */
public class SolrRulesTest {

	@BeforeClass
	public static void indexFixtures() throws Exception {
		SolrJobsTest.indexFixtures();
	}

	private static SolrFieldInfo field(String type, boolean dynamic, boolean multiValued, boolean binary) {
		SolrFieldInfo info = new SolrFieldInfo();
		info.setFieldType(type);
		info.setDynamic(dynamic);
		info.setMultiValued(multiValued);
		info.setBinary(binary);
		return info;
	}

	private static void assertUnsupported(SolrFieldInfo info) {
		try {
			SolrjTypeUtil.INSTANCE.getAttributeType(info);
			fail("supported: " + info.getFieldType());
		} catch (UnsupportedSolrTypeException e) {
			assertEquals(info.getFieldType(), e.getSolrType());
		}
	}

	private static void assertFails(Operator operator, String message) {
		try {
			operator.doWork();
			fail("no error, expected: " + message);
		} catch (OperatorException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}

	@Test
	public void typeMapping() throws Exception {
		SolrjTypeUtil types = SolrjTypeUtil.INSTANCE;
		assertEquals(Ontology.INTEGER, types.getAttributeType(field("tint", false, false, false)));
		assertEquals(Ontology.REAL, types.getAttributeType(field("long", false, false, false)));
		assertEquals(Ontology.BINOMINAL, types.getAttributeType(field("boolean", false, false, false)));
		assertEquals(Ontology.DATE_TIME, types.getAttributeType(field("tdate", false, false, false)));
		// multi-valued wins over the type name and over binary; dynamic fields ignore both flags
		assertEquals(Ontology.NOMINAL, types.getAttributeType(field("int", false, true, true)));
		assertEquals(Ontology.INTEGER, types.getAttributeType(field("int", true, true, true)));
		assertUnsupported(field("string", false, false, true));
		assertUnsupported(field("binary", true, false, false));
		assertEquals(Ontology.NOMINAL, types.getAttributeType(field("text_general", false, false, false)));
		assertEquals(Ontology.NOMINAL, types.getAttributeType(field(null, false, false, false)));
	}

	@Test
	public void parseOutputOneItemList() throws Exception {
		assertEquals(42, SolrOperatorUtil.parseOutputOneItemList("[42]"));
		assertEquals("abc", SolrOperatorUtil.parseOutputOneItemList("abc"));
		assertEquals("{", SolrOperatorUtil.parseOutputOneItemList(Collections.singletonList("{")));
		for (Object list : new Object[] { "[1,2]", "[]", Arrays.asList("{", "}") }) {
			try {
				SolrOperatorUtil.parseOutputOneItemList(list);
				fail("no error for " + list);
			} catch (UnexpectedListException e) {
				assertEquals("A list was given where one value is expected.", e.getMessage());
			}
		}
	}

	@Test
	public void parseInputLists() {
		assertEquals("abc", SolrOperatorUtil.parseInputLists("abc"));
		assertEquals("[\"a\"]", SolrOperatorUtil.parseInputLists(Collections.singletonList("[\"a\"]")));
		assertEquals("[\"a\",\"b\"]", SolrOperatorUtil.parseInputLists(Arrays.asList("a", "b")));
		assertEquals("[]", SolrOperatorUtil.parseInputLists(Collections.emptyList()));
		assertEquals("[\"{\",\"x\"]", SolrOperatorUtil.parseInputLists(Arrays.asList("{", "x")));
	}

	@Test
	public void fieldCachesWithAndWithoutGeneratedFields() throws Exception {
		SolrConnection connection = connection("caches", "server_url", URL);
		Map<String, SolrFieldInfo> plain = connection.getCollectionFields("collection1", false);
		assertTrue(plain.get("tags").isMultiValued() && !plain.get("tags").isDynamic());
		assertFalse(plain.containsKey("color_s") || plain.containsKey("score"));
		Map<String, SolrFieldInfo> generated = connection.getCollectionFields("collection1", true);
		assertTrue(generated.get("color_s").isDynamic() && generated.containsKey("score"));
		assertSame(plain.get("title"), generated.get("title"));
		assertSame(plain, connection.getCollectionFields("collection1", false));
		assertFalse(plain.containsKey("color_s"));
		// a collection's server must leave the connection's own URL as it is
		assertEquals(Collections.singletonList("collection1"), connection.getCollections());
	}

	@Test
	public void testActionFailures() throws Exception {
		String[][] cases = { { URL + "?wt=json", "must not contain parameters" }, { "", "URL is missing" },
				{ "foo", "no protocol" }, { "http://localhost:1/solr/", "could not be reached" },
				{ URL.replace("/solr/", "/nosolr/"), "HTTP code 404" } };
		for (String[] c : cases) {
			ActionResult result = connection("failing", "server_url", c[0]).getTestAction().doWork();
			assertEquals(ActionResult.Result.FAILURE, result.getResult());
			assertTrue(result.getMessage(), result.getMessage().contains(c[1]));
		}
	}

	@Test
	public void searchUserErrors() throws Exception {
		connection("refused", "server_url", AUTH_URL);
		String[][] cases = { { "collection", "nope", "The Solr collection nope is unknown." },
				{ "query", "foo:bar", "undefined field foo" }, { "connection", "refused", "unauthorized" },
				{ "connection", "unknown", "The Solr connection could not be found." },
				{ "date_facets", ".2024-01-01 00:00:00.2024-02-01 00:00:00.1.DAYS", "A date facet has no field." },
				{ "date_facets", "created.2024-01-01 00:00:00...DAYS", "The date facet on created is incomplete." },
				{ "date_facets", "created.2024-01-01.2024-02-01 00:00:00.1.DAYS",
						"The date 2024-01-01 of query.start does not match the format yyyy-MM-dd HH:mm:ss." } };
		for (String[] c : cases) {
			assertFails(operator(SearchSolrToExampleSetOperator.class, "query", "*:*", "faceted_search", "true", c[0],
					c[1]), c[2]);
		}
		SearchSolrToExampleSetOperator unset = operator(SearchSolrToExampleSetOperator.class, "query", "*:*");
		unset.setParameter("connection", null);
		assertFails(unset, "The Solr connection parameter is not set.");
	}

	@Test
	public void listForASingleValuedFieldStopsTheUpload() throws Exception {
		Attribute id = AttributeFactory.createAttribute("id", Ontology.NOMINAL);
		Attribute title = AttributeFactory.createAttribute("title", Ontology.NOMINAL);
		AddToSolrExampleSetOperator add = operator(AddToSolrExampleSetOperator.class);
		add.getInputPorts().getAllPorts().get(0).receive(ExampleSets.from(id, title)
				.addRow(new double[] { id.getMapping().mapString("w3"), title.getMapping().mapString("[\"a\",\"b\"]") })
				.build());
		assertFails(add, "A list was given for the single-valued field title.");
	}

	@Test
	public void unsignedBuildIsRefusedAtTheInstallationCheck() throws Exception {
		File classes = new File(com.solrevex.PluginInitSolr.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		try (URLClassLoader mainOnly = new URLClassLoader(new java.net.URL[] { classes.toURI().toURL() },
				ClassLoader.getPlatformClassLoader())) {
			Class.forName("com.solrevex.PluginInitSolr", true, mainOnly);
			fail("the installation check passed an unsigned build");
		} catch (ExceptionInInitializerError e) {
			assertTrue(e.getCause().getCause() instanceof GeneralSecurityException);
		}
	}
}
