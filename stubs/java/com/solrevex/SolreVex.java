/* Stand-in for the host program: its start. It loads the Solr plug-in, defines connections, runs one
 * operator (or a connection's action, a parameter's suggestions, an operator's metadata) and prints
 * the outputs. See the README for the arguments and the input formats. */
package com.solrevex;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.text.Document;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeDate;
import com.solrevex.parameter.ParameterTypeSuggestion;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.ProgressListener;
import com.solrevex.tools.config.AbstractConfigurable;
import com.solrevex.tools.config.ConfigurationManager;
import com.solrevex.tools.config.actions.ActionResult;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

public class SolreVex {

	private static final String USAGE = "usage: SolreVex run|metadata OPERATOR | suggest OPERATOR PARAMETER"
			+ " | test|clear CONNECTION, then TYPE.NAME.KEY=VALUE (a connection), input=FILE|- (a writer's input)"
			+ " and KEY=VALUE (an operator parameter)";

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println(USAGE);
			System.exit(2);
		}
		try {
			PluginInitSolr.initPlugin();
		} catch (ExceptionInInitializerError e) {
			System.err.println("The installation check refused the plug-in: " + e.getCause().getCause().getMessage());
			System.exit(1);
		}
		Map<String, Map<String, String>> configurables = new LinkedHashMap<>();
		Map<String, String> parameters = new LinkedHashMap<>();
		String input = null;
		int first = args[0].equals("suggest") ? 3 : 2;
		for (String arg : Arrays.copyOfRange(args, first, args.length)) {
			String key = arg.substring(0, arg.indexOf('='));
			String value = arg.substring(key.length() + 1);
			if (key.equals("input")) {
				input = value;
			} else if (key.indexOf('.') > 0 && key.indexOf('.') < key.lastIndexOf('.')) {
				String typeAndName = key.substring(0, key.lastIndexOf('.'));
				configurables.computeIfAbsent(typeAndName, k -> new HashMap<>()).put(key.substring(typeAndName.length() + 1), value);
			} else {
				parameters.put(key, value);
			}
		}
		for (Map.Entry<String, Map<String, String>> configurable : configurables.entrySet()) {
			String[] typeAndName = configurable.getKey().split("\\.", 2);
			ConfigurationManager.getInstance().define(typeAndName[0], typeAndName[1], configurable.getValue());
		}
		try {
			System.exit(run(args, parameters, input));
		} catch (com.solrevex.operator.OperatorException | com.solrevex.tools.config.ConfigurationException e) {
			System.err.println("Error: " + e.getMessage());
			System.exit(1);
		}
	}

	private static int run(String[] args, Map<String, String> parameters, String input) throws Exception {
		if (args[0].equals("test") || args[0].equals("clear")) {
			AbstractConfigurable connection = ConfigurationManager.getInstance().lookup("solr", args[1], null);
			ActionResult result = args[0].equals("test") ? connection.getTestAction().doWork()
					: connection.getActions().iterator().next().doWork();
			System.out.println(result.getResult() + ": " + result.getMessage());
			return result.getResult() == ActionResult.Result.SUCCESS ? 0 : 1;
		}
		Operator operator = (Operator) Class.forName("com.solrevex.solr.operator." + args[1])
				.getConstructor(OperatorDescription.class).newInstance(new OperatorDescription());
		Process process = new Process();
		process.add(operator);
		parameters.forEach(operator::setParameter);
		if (args[0].equals("suggest")) {
			ParameterTypeSuggestion type = findSuggestion(operator.getParameterTypes(), args[2]);
			if (type == null) {
				System.err.println("No suggestion parameter " + args[2]);
				return 2;
			}
			type.getSuggestionProvider().getSuggestions(operator, new ProgressListener()).forEach(System.out::println);
		} else if (args[0].equals("metadata")) {
			operator.getTransformer().transformMetaData();
			for (OutputPort port : operator.getOutputPorts().getAllPorts()) {
				System.out.println(port.getName() + ": " + port.getMetaData());
			}
		} else {
			if (input != null) {
				InputPort port = operator.getInputPorts().getAllPorts().get(0);
				try (BufferedReader in = new BufferedReader(input.equals("-") ? new InputStreamReader(System.in)
						: new FileReader(input))) {
					port.receive(port.getName().equals("input") ? readExampleSet(in) : readDocuments(in));
				}
			}
			process.run();
			for (OutputPort port : operator.getOutputPorts().getAllPorts()) {
				if (port.getData() != null) {
					System.out.println("== " + port.getName());
					print(port.getData());
				}
			}
		}
		return 0;
	}

	private static ParameterTypeSuggestion findSuggestion(List<ParameterType> types, String key) {
		for (ParameterType type : types) {
			if (type.getKey().equals(key) && type instanceof ParameterTypeSuggestion) {
				return (ParameterTypeSuggestion) type;
			}
			ParameterTypeSuggestion inner = findSuggestion(type.getInnerTypes(), key);
			if (inner != null) {
				return inner;
			}
		}
		return null;
	}

	/**
	 * Tab-separated, a header of NAME:TYPE cells, then a row an example; '?' or nothing is missing.
	 */
	private static ExampleSet readExampleSet(BufferedReader in) throws Exception {
		List<Attribute> attributes = new ArrayList<>();
		for (String cell : in.readLine().split("\t")) {
			String[] nameAndType = cell.split(":", 2);
			attributes.add(AttributeFactory.createAttribute(nameAndType[0], typeOf(nameAndType[1])));
		}
		ExampleSetBuilder builder = ExampleSets.from(attributes);
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			String[] cells = line.split("\t", -1);
			double[] row = new double[attributes.size()];
			for (int i = 0; i < row.length; i++) {
				Object value = parse(attributes.get(i).getValueType(), i < cells.length ? cells[i] : "");
				row[i] = value == null ? Double.NaN
						: value instanceof String ? attributes.get(i).getMapping().mapString((String) value)
						: value instanceof Date ? ((Date) value).getTime() : (Double) value;
			}
			builder.addRow(row);
		}
		return builder.build();
	}

	/**
	 * A line a document: its text, then tab-separated KEY:TYPE=VALUE metadata.
	 */
	private static IOObjectCollection<Document> readDocuments(BufferedReader in) throws Exception {
		IOObjectCollection<Document> documents = new IOObjectCollection<>();
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			String[] cells = line.split("\t");
			Document document = new Document(cells[0]);
			for (String cell : Arrays.copyOfRange(cells, 1, cells.length)) {
				String[] keyAndType = cell.substring(0, cell.indexOf('=')).split(":", 2);
				int type = typeOf(keyAndType[1]);
				Object value = parse(type, cell.substring(cell.indexOf('=') + 1));
				document.addMetaData(keyAndType[0], value == null ? Double.NaN : value, type);
			}
			documents.add(document);
		}
		return documents;
	}

	private static int typeOf(String name) {
		int type = Arrays.asList(Ontology.VALUE_TYPE_NAMES).indexOf(name);
		if (type <= 0) {
			throw new IllegalArgumentException("Unknown value type " + name);
		}
		return type;
	}

	/**
	 * A nominal value as its text, a number as a Double, a date as a Date; null for a missing one.
	 */
	private static Object parse(int type, String text) throws Exception {
		if (text.isEmpty() || text.equals("?")) {
			return null;
		} else if (type == Ontology.DATE_TIME) {
			return ParameterTypeDate.DATE_FORMAT.get().parse(text);
		} else if (type == Ontology.INTEGER || type == Ontology.REAL) {
			return Double.valueOf(text);
		}
		return text;
	}

	private static void print(IOObject object) {
		if (object instanceof ExampleSet) {
			ExampleSet exampleSet = (ExampleSet) object;
			List<Attribute> attributes = new ArrayList<>();
			StringJoiner header = new StringJoiner("\t");
			for (Iterator<AttributeRole> roles = exampleSet.getAttributes().allAttributeRoles(); roles.hasNext();) {
				Attribute attribute = roles.next().getAttribute();
				attributes.add(attribute);
				header.add(attribute.getName() + ":" + Ontology.VALUE_TYPE_NAMES[attribute.getValueType()]);
			}
			System.out.println(header);
			for (Example example : exampleSet) {
				StringJoiner row = new StringJoiner("\t");
				attributes.forEach(attribute -> row.add(example.getValueAsString(attribute)));
				System.out.println(row);
			}
		} else if (object instanceof IOObjectCollection) {
			((IOObjectCollection<?>) object).getObjects().forEach(SolreVex::print);
		} else if (object instanceof Document) {
			Document document = (Document) object;
			StringJoiner line = new StringJoiner("\t");
			line.add(document.getDisplayText());
			for (String key : document.getMetaDataKeys()) {
				Object value = document.getMetaDataValue(key);
				line.add(key + ":" + Ontology.VALUE_TYPE_NAMES[document.getMetaDataType(key)] + "="
						+ (value instanceof Date ? ParameterTypeDate.DATE_FORMAT.get().format(value) : value));
			}
			System.out.println(line);
		}
	}
}
