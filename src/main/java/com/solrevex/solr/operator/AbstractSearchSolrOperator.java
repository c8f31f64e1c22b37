/*
 * Searches a Solr collection through a configured connection and turns the response into the
 * operator's main result and, optionally, a facet table. getParameterTypes declares the query,
 * paging, sorting and facet settings. read() reads those settings back into a SolrQuery, sends it,
 * and hands the document list to the subclass through extractResults. When faceting is on, read()
 * also builds a field/value/count example set and delivers it on a second port, matching the
 * metadata rule set up in the constructor. Solr and configuration failures are turned into
 * UserErrors.
 */
package com.solrevex.solr.operator;

import com.solrevex.PluginInitSolr;
import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.io.AbstractReader;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.GenerateNewExampleSetMDRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeDate;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeSuggestion;
import com.solrevex.parameter.ParameterTypeText;
import com.solrevex.parameter.ParameterTypeTupel;
import com.solrevex.parameter.TextType;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.repository.RepositoryAccessor;
import com.solrevex.solr.SolrFieldInfo;
import com.solrevex.solr.SolrOperatorUtil;
import com.solrevex.solr.SolrParameterProvider;
import com.solrevex.solr.SolrSuggestionProvider;
import com.solrevex.tools.I18N;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.client.solrj.response.FacetField;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.RangeFacet;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrException;

/**
 * Operator searching a Solr core, i.e. an index created by an Apache Solr
 * server.
 */
public abstract class AbstractSearchSolrOperator<T extends IOObject> extends AbstractReader<T> implements SolrParameterProvider{

    /**
     * Parameter keys shared outside this class; the connection and collection keys are the ones
     * the SolrParameterProvider getters below read.
     */
    public static final String PARAMETER_ADD_GENERATED_FIELDS = "include_generated_fields";
    public static final String PARAMETER_COLLECTION = "collection";
    public static final String PARAMETER_CONNECTION = "connection";
    public static final String PARAMETER_ROWS = "limit";

    /**
     * Column names of the facet table; both the constructor's metadata rule and read() use them,
     * so the predicted and the delivered columns always agree.
     */
    private static final String FACET_ATTRIBUTE_COUNT = "count";
    private static final String FACET_ATTRIBUTE_FIELD = "field";
    private static final String FACET_ATTRIBUTE_VALUE = "value";
    
    /**
     * Tupel parameter containing the configuration settings for a single date
     * facet.
     */
    private static final String PARAMETER_DATE_FACET = "date_facet";
    
    /**
     * Date parameter containing the end date of a date facet.
     */
    private static final String PARAMETER_DATE_FACET_END = "date_facet_end";
    
    /**
     * Suggestion parameter containing the date / time field to use for a date
     * facet.
     */
    private static final String PARAMETER_DATE_FACET_FIELD = "date_facet_field";
    
    /**
     * Integer parameter containing part of the "date gap" of a date facet search.
     */
    private static final String PARAMETER_DATE_FACET_GAP = "date_facet_gap";
    
    /**
     * Date parameter containing the start date of a date facet.
     */
    private static final String PARAMETER_DATE_FACET_START = "date_facet_start";
    
    /**
     * Category parameter containing the units of the date facet gap.
     */
    private static final String PARAMETER_DATE_FACET_UNITS = "date_facet_units";
    
    /**
     * Default value for the date facet units parameter.
     */
    private static final int PARAMETER_DATE_FACET_UNITS_DEFAULT = 2;
    
    /**
     * Values for the date facet units parameter (the default value is an index
     * into this array).
     */
    private static final String[] PARAMETER_DATE_FACET_UNITS_VALUES = {"YEARS", "MONTHS", "DAYS", "HOURS", "MINUTES", "SECONDS", "MILLIS"};
    
    /**
     * Enumeration parameter containing date fields facets.
     */
    private static final String PARAMETER_DATE_FACETS = "date_facets";
    
    /**
     * Field suggestion parameter used in the enumeration {@value #PARAMETER_FACETS}
     * to select the the field to facet on.
     */
    private static final String PARAMETER_FACET_SUGGESTION = "facet_suggestion";
    
    /**
     * Tupel parameter containing a single facet setting (i.e. the field to facet
     * on).
     */
    private static final String PARAMETER_FACET_TUPEL = "facet";
	
    /**
     * Boolean parameter indicating if we should facet the search.
     */
    private static final String PARAMETER_FACETED = "faceted_search";
    
    /**
     * Enumeration parameter containing all the fields for which results should
     * be faceted.
     */
    private static final String PARAMETER_FACETS = "categorical_facets";
	
	/**
	 * The additional filter query used to restrict the search results.
	 */
	private static final String PARAMETER_FILTER_QUERY = "filter_query";
	
	/**
	 * Starting offset of the returned results.
	 */
	private static final String PARAMETER_OFFSET = "offset";
	
	/**
	 * Query to send to the Solr server.
	 */
	private static final String PARAMETER_QUERY = "query";
    
	/**
	 * Boolean parameter indicating if the search results should be sorted.
	 */
    private static final String PARAMETER_SORT = "sort";
    
    /**
     * Selects the field that is sorted on if sorting the search results.
     * Only makes sense if sorting is enabled.
     */
    private static final String PARAMETER_SORT_FIELD = "sort_field";
    
    /**
     * Specifies the order of the sort. Only makes sense if sorting is enabled.
     */
    private static final String PARAMETER_SORT_ORDER = "sort_order";
	private static final String PARAMETER_SORT_ORDER_ASC = "ascending";
	/**
	 * Sort order choices; read() compares the chosen value with the ascending entry and treats any
	 * other value as descending, and index 0 is the default.
	 */
	private static final String[] PARAMETER_SORT_ORDER_VALUES = {PARAMETER_SORT_ORDER_ASC, "descending"};

	/**
	 * GUI texts for the parameters, resolved once in the static block below and shared by every
	 * parameter type built in getParameterTypes.
	 */
	private static final String I18N_PARM_CONNECTION;
	private static final String I18N_PARM_COLLECTION;
	private static final String I18N_PARM_QUERY;
	private static final String I18N_PARM_FILTER_QUERY;
	private static final String I18N_PARM_OFFSET;
	private static final String I18N_PARM_ROWS;
	private static final String I18N_PARM_SORT;
	private static final String I18N_PARM_SORT_FIELD;
	private static final String I18N_PARM_SORT_ORDER;
	private static final String I18N_PARM_FACETED;
	private static final String I18N_PARM_FACET;
	private static final String I18N_PARM_D_FACET_DATE;
	private static final String I18N_PARM_D_FACET_START;
	private static final String I18N_PARM_D_FACET_END;
	private static final String I18N_PARM_D_FACET_GAP;
	private static final String I18N_PARM_D_FACET_UNITS;
	private static final String I18N_PARM_D_FACETS;
	private static final String I18N_PARM_D_FACET;
	private static final String I18N_PARM_GENERATED;
    
	/**
	 * Second output port carrying the facet table; it is created in a field initializer, which
	 * runs before the constructor body registers rules on it.
	 */
	private OutputPort facetOut = getOutputPorts().createPort("facets");

	static {
		// Runs before any message lookup, once when the class is loaded.
		PluginInitSolr.verifyInstallation();
		I18N_PARM_CONNECTION = I18N.getGUIMessage("gui.parameter.solr.connection.message");
		I18N_PARM_COLLECTION = I18N.getGUIMessage("gui.parameter.solr.collection.message");
		I18N_PARM_QUERY = I18N.getGUIMessage("gui.parameter.solr.query.message");
		I18N_PARM_FILTER_QUERY = I18N.getGUIMessage("gui.parameter.solr.filter_query.message");
		I18N_PARM_OFFSET = I18N.getGUIMessage("gui.parameter.solr.offset.message");
		I18N_PARM_ROWS = I18N.getGUIMessage("gui.parameter.solr.rows.message");
		I18N_PARM_SORT = I18N.getGUIMessage("gui.parameter.solr.sort.message");
		I18N_PARM_SORT_FIELD = I18N.getGUIMessage("gui.parameter.solr.sort_field");
		I18N_PARM_SORT_ORDER = I18N.getGUIMessage("gui.parameter.solr.sort_order");
		I18N_PARM_FACETED = I18N.getGUIMessage("gui.parameter.solr.faceted.message");
		I18N_PARM_FACET = I18N.getGUIMessage("gui.parameter.solr.facet.message");
		I18N_PARM_D_FACET_DATE = I18N.getGUIMessage("gui.parameter.solr.date_facet_date_field.message");
		I18N_PARM_D_FACET_START = I18N.getGUIMessage("gui.parameter.solr.date_facet_start_date.message");
		I18N_PARM_D_FACET_END = I18N.getGUIMessage("gui.parameter.solr.date_facet_end_date.message");
		I18N_PARM_D_FACET_GAP = I18N.getGUIMessage("gui.parameter.solr.date_facet_gap.message");
		I18N_PARM_D_FACET_UNITS = I18N.getGUIMessage("gui.parameter.solr.date_facet_units.message");
		I18N_PARM_D_FACETS = I18N.getGUIMessage("gui.parameter.solr.date_facets.message");
		I18N_PARM_D_FACET = I18N.getGUIMessage("gui.parameter.solr.date_facet.message");
		I18N_PARM_GENERATED = I18N.getGUIMessage("gui.parameter.solr.generated_fields");
	}
	
	/**
	 * Constructor for the Solr reader operator.
	 * 
	 * @param description
	 *            the operator description
	 * @param generatedClass
	 *            the class of the demanded IOObject interface
	 */
	public AbstractSearchSolrOperator(final OperatorDescription description, final Class<? extends T> generatedClass) {
		// The raw cast passes the wildcard class object to the superclass constructor without a
		// generic type mismatch.
		super(description, (Class) generatedClass);
		
        // Declares that facetOut produces an example set; the rule added next supplies its columns
        // at design time.
        getTransformer().addGenerationRule(facetOut, ExampleSet.class);
        getTransformer().addRule(new GenerateNewExampleSetMDRule(facetOut) {
            @Override
            public MetaData modifyMetaData(ExampleSetMetaData exampleSetMetaData) {
                // Without faceting the rule yields no metadata for the facets port, matching
                // read(), which delivers nothing there in that case.
                boolean faceted = getParameterAsBoolean(AbstractSearchSolrOperator.PARAMETER_FACETED);
                if(!faceted) {
                    return null;
                }
                // Same three columns and value types that read() builds, so the predicted schema
                // matches the delivered table.
                exampleSetMetaData.addAttribute(new AttributeMetaData(FACET_ATTRIBUTE_FIELD, Ontology.POLYNOMINAL));
                exampleSetMetaData.addAttribute(new AttributeMetaData(FACET_ATTRIBUTE_VALUE, Ontology.POLYNOMINAL));
                exampleSetMetaData.addAttribute(new AttributeMetaData(FACET_ATTRIBUTE_COUNT, Ontology.INTEGER));                     
                return exampleSetMetaData;
            }
        });
	}
	
	/**
	 * Provider getters read the current parameter values on every call, so they follow later edits
	 * to the connection, collection and generated-fields settings.
	 */
	@Override
	public String getCollectionName() throws UndefinedParameterError {
		return getParameterAsString(PARAMETER_COLLECTION);
	}
	
	@Override
	public String getConfigurableName() throws UndefinedParameterError {
		return getParameterAsString(PARAMETER_CONNECTION);
	}
	
	@Override
	public boolean isGenerated() throws UndefinedParameterError {
		return getParameterAsBoolean(PARAMETER_ADD_GENERATED_FIELDS);
	}
	
	@Override
	public List<ParameterType> getParameterTypes() {
		final List<ParameterType> types = super.getParameterTypes();
		
		final ParameterType connectionType = new ParameterTypeConfigurable(PARAMETER_CONNECTION, I18N_PARM_CONNECTION, "solr");
		connectionType.setOptional(false);
		types.add(connectionType);
		
		// Collection names are suggested from the chosen connection, with this operator passed as
		// the parameter provider.
		final ParameterType collectionType = new ParameterTypeSuggestion(PARAMETER_COLLECTION, I18N_PARM_COLLECTION, new SolrSuggestionProvider(this, SolrSuggestionProvider.Type.COLLECTIONS));
		collectionType.setOptional(false);
		types.add(collectionType);
		
		final ParameterType queryType = new ParameterTypeText(PARAMETER_QUERY, I18N_PARM_QUERY, TextType.PLAIN, false);
		types.add(queryType);
		
		types.add(new ParameterTypeText(PARAMETER_FILTER_QUERY, I18N_PARM_FILTER_QUERY, TextType.PLAIN, true));
		
		// Offset may be zero or more (default 0) and the row limit at least 1 (default 100);
		// read() passes both unchanged to setStart and setRows.
		final ParameterType offsetType = new ParameterTypeInt(PARAMETER_OFFSET, I18N_PARM_OFFSET, 0, Integer.MAX_VALUE, 0);
		types.add(offsetType);
		
		final ParameterType rowsType = new ParameterTypeInt(PARAMETER_ROWS, I18N_PARM_ROWS, 1, Integer.MAX_VALUE, 100);
		types.add(rowsType);
		
		final ParameterType sortType = new ParameterTypeBoolean(PARAMETER_SORT, I18N_PARM_SORT, false, true);
		types.add(sortType);
		
		// Sort field and sort order are expert settings whose visibility depends on the sort flag.
		final ParameterType sortFieldType = new ParameterTypeSuggestion(PARAMETER_SORT_FIELD, I18N_PARM_SORT_FIELD, new SolrSuggestionProvider(this, SolrSuggestionProvider.Type.FIELDS));
		sortFieldType.setExpert(true);
		sortFieldType.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_SORT, true, true));
		types.add(sortFieldType);
		
		final ParameterType sortOrderType = new ParameterTypeCategory(PARAMETER_SORT_ORDER, I18N_PARM_SORT_ORDER, PARAMETER_SORT_ORDER_VALUES, 0, false);
		sortOrderType.setExpert(true);
		sortOrderType.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_SORT, false, true));
		types.add(sortOrderType);
		
        types.add(new ParameterTypeBoolean(PARAMETER_FACETED, I18N_PARM_FACETED, false, true));
        
        // Categorical facets form a list of one-element tuples, each holding a field name
        // suggested from the collection; read() splits them back into strings and skips empty
        // entries.
        ParameterType facetProvider = new ParameterTypeSuggestion(PARAMETER_FACET_SUGGESTION, I18N_PARM_FACET, new SolrSuggestionProvider(this, SolrSuggestionProvider.Type.FIELDS));
        ParameterTypeTupel facetTupel = new ParameterTypeTupel(PARAMETER_FACET_TUPEL, I18N_PARM_FACET, facetProvider); 
        ParameterTypeEnumeration facets = new ParameterTypeEnumeration(PARAMETER_FACETS, I18N_PARM_FACET, facetTupel);
        facets.setOptional(true);
        facets.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_FACETED, false, true));
        facets.setExpert(true);
        types.add(facets);
        
        // Each date facet tuple holds, in order, field, start, end, gap and unit, and read()
        // addresses them by indices 0 to 4 in that same order.
        ParameterType fieldType = new ParameterTypeSuggestion(PARAMETER_DATE_FACET_FIELD, I18N_PARM_D_FACET_DATE, new SolrSuggestionProvider(this, SolrSuggestionProvider.Type.DATE_FIELDS));
        ParameterType startType = new ParameterTypeDate(PARAMETER_DATE_FACET_START, I18N_PARM_D_FACET_START);
        ParameterType endType = new ParameterTypeDate(PARAMETER_DATE_FACET_END, I18N_PARM_D_FACET_END);
        // Gap has a lower bound of 1; together with the unit it forms the Solr gap string, e.g. 1
        // and DAYS give +1DAYS.
        ParameterType gapValue = new ParameterTypeInt(PARAMETER_DATE_FACET_GAP, I18N_PARM_D_FACET_GAP, 1, Integer.MAX_VALUE);
        // Default index 2 selects DAYS from the units array.
        ParameterTypeCategory unitCatType = new ParameterTypeCategory(PARAMETER_DATE_FACET_UNITS, I18N_PARM_D_FACET_UNITS, PARAMETER_DATE_FACET_UNITS_VALUES, PARAMETER_DATE_FACET_UNITS_DEFAULT, true);
        ParameterTypeTupel tupel = new ParameterTypeTupel(PARAMETER_DATE_FACET, I18N_PARM_D_FACET, fieldType, startType, endType, gapValue, unitCatType);
        ParameterTypeEnumeration dateFacets = new ParameterTypeEnumeration(PARAMETER_DATE_FACETS, I18N_PARM_D_FACETS, tupel);
        dateFacets.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_FACETED, false, true));
        dateFacets.setExpert(true);
        dateFacets.setOptional(true);
        types.add(dateFacets);
        
        // The same flag is passed by getSolrFields as the second argument of getCollectionFields.
        types.add(new ParameterTypeBoolean(PARAMETER_ADD_GENERATED_FIELDS, I18N_PARM_GENERATED, false, true));
		
		return types;
	}
	
	/**
     * Provides repository access through the process this operator belongs to.
     */
    @Override
    public RepositoryAccessor getRepositoryAccessor() {
    	return getProcess().getRepositoryAccessor();
    }
	
	/**
	 * Looks up the connection configured on this operator and asks it for the collection's fields,
	 * including generated ones only when the generated-fields parameter is set; all failures
	 * propagate to the caller.
	 */
	public Map<String, SolrFieldInfo> getSolrFields() throws SolrException, SolrServerException, IOException, ConfigurationException, OperatorException {
		final String collectionName = getParameterAsString(PARAMETER_COLLECTION);
		final boolean addDynamic = getParameterAsBoolean(PARAMETER_ADD_GENERATED_FIELDS);
		return SolrOperatorUtil.getSolrConnection(this).getCollectionFields(collectionName, addDynamic);
	}
	
	@Override
	public T read() throws OperatorException {
		HttpSolrServer server = null;
		// A configuration problem while resolving the connection becomes a UserError before any
		// query is built.
		try {
			server = SolrOperatorUtil.getSolrConnection(this).getSolrServer(getParameterAsString(PARAMETER_COLLECTION));
		} catch (final ConfigurationException e) {
			throw new UserError(this, e, "solr.server_error", e.getLocalizedMessage());
		}
		
		// Builds the request from the parameters: main query, filter query, paging window and a
		// score returned with each document.
		final SolrQuery query = new SolrQuery();
		query.setQuery(getParameterAsString(PARAMETER_QUERY));
		query.setFilterQueries(getParameterAsString(PARAMETER_FILTER_QUERY));
		// With offset 200 and limit 100 the server returns at most 100 documents, starting with
		// the 201st match.
		query.setStart(getParameterAsInt(PARAMETER_OFFSET));
		query.setRows(getParameterAsInt(PARAMETER_ROWS));
		query.setIncludeScore(true);
		final boolean sorted = getParameterAsBoolean(PARAMETER_SORT);
		// Sorting adds a single sort clause; the order value is compared with the ascending entry,
		// so any other value sorts descending.
		if (sorted) {
			final String sortField = getParameterAsString(PARAMETER_SORT_FIELD);
			if (getParameterAsString(PARAMETER_SORT_ORDER).equals(PARAMETER_SORT_ORDER_ASC)) {
				query.addSort(sortField, SolrQuery.ORDER.asc);
			} else {
				query.addSort(sortField, SolrQuery.ORDER.desc);
			}
		}
		
        final boolean faceted = getParameterAsBoolean(PARAMETER_FACETED);
        if (faceted) {
            query.setFacet(true);
            // The enumeration parameter is stored as one string and split back into its entries
            // here; empty entries are skipped rather than sent as facet fields.
            String[] facets = ParameterTypeEnumeration.transformString2Enumeration(getParameterAsString(PARAMETER_FACETS));
            for(String facet : facets) {
                if(!facet.isEmpty()) {
                    // remove a trailing dot from the field name
                    if (facet.endsWith(".")) {
                        facet = facet.substring(0, facet.length()-1);
                    }
                    query.addFacetField(facet);
                }
            }
            String[] dateFacets = ParameterTypeEnumeration.transformString2Enumeration(getParameterAsString(PARAMETER_DATE_FACETS));
            for(String dateFacet : dateFacets) {
                // Each entry is split into its tuple elements: 0 field, 1 start, 2 end, 3 gap, 4
                // unit.
                String[] dateParameters = ParameterTypeTupel.transformString2Tupel(dateFacet);
                // The field is checked first so a missing field gets its own error; every other
                // element must be non-empty, and that error names the field.
                if(dateParameters[0].isEmpty()) {
                	throw new UserError(this, "solr.missing_field");
                }
                for(int i=1; i<dateParameters.length; i++) {
                    if(dateParameters[i].isEmpty()) {
                    	throw new UserError(this, "solr.incomplete_date", dateParameters[0]);
                    }
                }
                Date start;
                //parse start date
                try {
                // Dates are parsed with the formatter the date parameter type exposes; on failure
                // the error reports the bad text, which bound it was and the expected pattern.
                start = ParameterTypeDate.DATE_FORMAT.get().parse(dateParameters[1]);
                } catch (ParseException e){
				throw new UserError(this, "solr.illegal_date", dateParameters[1],"query.start",((SimpleDateFormat) ParameterTypeDate.DATE_FORMAT.get()).toPattern());
                }
                Date end;
                //parse end date
                try {
                end = ParameterTypeDate.DATE_FORMAT.get().parse(dateParameters[2]);
                } catch (ParseException e){
				throw new UserError(this, "solr.illegal_date", dateParameters[2],"query.end",((SimpleDateFormat) ParameterTypeDate.DATE_FORMAT.get()).toPattern());
                }
                // The gap string is a plus sign, the number and the unit; e.g. gap 1 with unit
                // MONTHS gives +1MONTHS, so buckets from start to end are one month wide.
                query.addDateRangeFacet(dateParameters[0], start, end, "+" + dateParameters[3] + dateParameters[4]);
                }
        }
		
		try {
			// The query runs before any result extraction; server errors from it are translated in
			// the catch blocks below.
			final QueryResponse response = server.query(query);
			final SolrDocumentList results = response.getResults();
			// The subclass turns the returned document list into the main result before the facet
			// table is built.
			final T result = extractResults(results);
            if (faceted) {
            	// Field and value are nominal, so each string is mapped to its index in the
            	// attribute's mapping before being stored as a double.
            	final Attribute facetAtt = AttributeFactory.createAttribute(FACET_ATTRIBUTE_FIELD, Ontology.POLYNOMINAL);
            	final Attribute valueAtt = AttributeFactory.createAttribute(FACET_ATTRIBUTE_VALUE, Ontology.POLYNOMINAL);
            	final Attribute countAtt = AttributeFactory.createAttribute(FACET_ATTRIBUTE_COUNT, Ontology.INTEGER);
                
            	final ExampleSetBuilder builder = ExampleSets.from(facetAtt, valueAtt, countAtt);
                
                // Field facets and date facets share the FacetField type, so both are walked in
                // one loop.
                List<FacetField> allFacets = new ArrayList<>();
                allFacets.addAll(response.getFacetFields());
                allFacets.addAll(response.getFacetDates());
                for(FacetField facetField : allFacets) {
                    for(FacetField.Count count : facetField.getValues()) {
                        // One row per facet value; e.g. field category with value books counted 12
                        // times gives the row category, books, 12.
                        builder.addRow(new double[] {
                                           facetAtt.getMapping().mapString(facetField.getName()),
                                           valueAtt.getMapping().mapString(count.getName()),
                                           count.getCount()
                        		});
                    }
                }
                // Range facets have their own count type, whose bucket label comes from getValue,
                // so they are added in a separate loop into the same table.
                for(RangeFacet<?,?> facetRange : response.getFacetRanges()) {
                    for(RangeFacet.Count count : facetRange.getCounts()) {
                        builder.addRow(new double[] {
                                           facetAtt.getMapping().mapString(facetRange.getName()),
                                           valueAtt.getMapping().mapString(count.getValue()),
                                           count.getCount()
                        		});
                    }
                }
                // Delivered only when faceting is enabled; otherwise the facets port receives
                // nothing from this run.
                facetOut.deliver(builder.build());
            }
			return result;
		} catch (final SolrException e) {
			// Status codes map to specific errors: 401 unauthorized, 400 bad request with the
			// server's message, 404 unknown collection naming it, and any other code a generic
			// error quoting that code.
			if (e.code() == 401) {
				throw new UserError(this, e, "solr.server_error", I18N.getErrorMessage("error.solr.server_unauthorized"));
			} else if (e.code() == 400) {
				throw new UserError(this, "solr.server_bad_request", e.getLocalizedMessage());
			} else if (e.code() == 404) {
				throw new UserError(this, "solr.server_error", I18N.getErrorMessage("error.solr.collection.unknown", getParameterAsString(PARAMETER_COLLECTION)));
			}
			throw new UserError(this, e, "solr.server_error", I18N.getErrorMessage("error.solr.server_error_code", e.code()));
		} catch (final SolrServerException e) {
			// Transport-level failures keep their message and cause.
			throw new UserError(this, e, "solr.server_error", e.getLocalizedMessage());
		}
	}
	
	/**
	 * Called once per read() with the query's document list; implementations decide how documents
	 * become the returned object and may fail with OperatorException.
	 */
	protected abstract T extractResults(SolrDocumentList results) throws OperatorException;
	
}
