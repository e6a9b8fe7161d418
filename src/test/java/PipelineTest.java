/*
 * Runs the whole pipeline once, as a separate JVM in a temporary folder, and then checks the
 * stored tables and written files test by test. The @BeforeAll step empties the three tables,
 * writes parameters.ini and the folders Start expects, and links libsvm/ to ../stubs/libsvm. It
 * requires the run to end with "Finish." and exit code 0. All tests share the output string, the
 * run folder and one connection. expectedDataset rebuilds the final dataset from
 * positive_probabilities, and assertDataset compares that with a written file.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import weka.core.Instances;

/** One whole run of Start, with the LIBSVM stand-in as libsvm/, checked job by job. */
class PipelineTest {
	/**
	 * URL and PARAMETERS are also used by FirstIterationTest and StartConfigurationTest.
	 */
	static final String URL = "jdbc:postgresql://localhost:5432/pulearning_test";
	/**
	 * The dataset path is made absolute because Start runs with the temporary folder as its
	 * working directory, while samples_folder stays relative to that folder.
	 */
	static final String PARAMETERS = "host=localhost\nport=5432\ndatabase=pulearning_test\nusername=postgres\npassword=\n"
			+ "samples_folder=samples/\ndataset=" + new File("../data/example.arff").getAbsolutePath() + "\n"
			+ "sampling_coverage=0.5\nsample_size=10\nperform_sampling=true\nthreads=2\n";

	@TempDir
	static File run;
	static String output;
	static Connection conn;

	/** Runs Start in folder as a new process; returns its output and "exit" with its exit code. */
	static String start(File folder) throws Exception {
		// Starts the same java executable with this JVM's class path, so Start and its libraries
		// resolve as they do in the tests; stderr is merged so error messages land in the returned
		// text.
		Process process = new ProcessBuilder(ProcessHandle.current().info().command().get(), "-cp", System.getProperty("java.class.path"), "Start")
				.directory(folder).redirectErrorStream(true).start();
		// All output is read before waitFor, so the child cannot block on a full pipe.
		String printed = new String(process.getInputStream().readAllBytes());
		return printed + "exit " + process.waitFor();
	}

	@BeforeAll
	static void runWholePipeline() throws Exception {
		conn = DriverManager.getConnection(URL, "postgres", "");
		// Empties all three tables so the counts and averages checked below come from this run
		// only.
		conn.createStatement().execute("TRUNCATE label_probabilities, positive_weights, positive_probabilities");
		Files.writeString(new File(run, "parameters.ini").toPath(), PARAMETERS);
		new File(run, "samples").mkdir();
		new File(run, "tmpSVM").mkdir();
		// libsvm/ in the working directory is a symbolic link, so the svm-train and svm-predict
		// scripts run where they are.
		Files.createSymbolicLink(run.toPath().resolve("libsvm"), Path.of("../stubs/libsvm").toAbsolutePath());
		output = start(run);
		assertTrue(output.endsWith("Finish.\nexit 0"), output);
	}

	@AfterAll
	static void close() throws Exception {
		conn.close();
	}

	@Test
	void weightsFollowTheMeanProbabilityOfEachPair() throws Exception {
		// The last running estimate is the C that the run used
		List<String> cValues = Files.readAllLines(new File(run, "CValue.txt").toPath());
		// Each CValue.txt line is tab separated, with the estimate in the second column.
		double c = Double.parseDouble(cValues.get(cValues.size() - 1).split("\t")[1]);
		// Joins each weight row with all of its pair's label_probabilities rows across samples;
		// column 6 counts the distinct weight rows in each group.
		ResultSet rs = conn.createStatement().executeQuery("SELECT w.avg_labelled_weight, w.positive_weight, w.norm_positive_weight, "
				+ "BOOL_OR(l.labelled_as_positive), AVG(l.labelled_probability), COUNT(DISTINCT w) "
				+ "FROM positive_weights w JOIN label_probabilities l USING (mirna, gene) GROUP BY w.mirna, w.gene, 1, 2, 3");
		int pairs = 0;
		while(rs.next()) {
			pairs++;
			assertEquals(1, rs.getInt(6));
			// An unlabelled pair gets (1 - c) / c · p / (1 - p), where p is its mean probability;
			// for example, c = 0.5 and p = 0.2 give 1 · 0.25 = 0.25. A labelled positive gets 1.
			double weight = rs.getBoolean(4) ? 1 : (1 - c) / c * rs.getDouble(5) / (1 - rs.getDouble(5));
			assertEquals(rs.getBoolean(4) ? 1 : rs.getDouble(5), rs.getDouble(1), 1e-9);
			assertEquals(weight, rs.getDouble(2), 1e-9);
			// The normalized weight is capped at 1; for example, c = 0.25 and p = 0.5 give 3 · 1 =
			// 3, which is stored as 1.
			assertEquals(Math.min(weight, 1), rs.getDouble(3), 1e-9);
		}
		rs = conn.createStatement().executeQuery("SELECT COUNT(DISTINCT (mirna, gene)) FROM label_probabilities");
		rs.next();
		// Every pair that appears in label_probabilities must have had exactly one weight group
		// above.
		assertEquals(rs.getInt(1), pairs);
	}

	@Test
	void secondIterationStoresEveryPairOfEverySample() throws Exception {
		File[] samples = new File(run, "samples").listFiles();
		String secondIteration = output.substring(output.indexOf("Executing the second iteration"));
		// The second iteration's progress line must report every sample in the folder as done.
		assertTrue(secondIteration.contains("GLOBAL: " + samples.length + "/" + samples.length), secondIteration);
		PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*), MIN(positive_probability), MAX(positive_probability) FROM positive_probabilities WHERE sample_name = ?");
		for(File sample : samples) {
			ps.setString(1, sample.getName());
			ResultSet rs = ps.executeQuery();
			rs.next();
			assertEquals(new Instances(new FileReader(sample)).numInstances(), rs.getInt(1));
			assertTrue(rs.getDouble(2) >= 0 && rs.getDouble(3) <= 1);
		}
	}

	@Test
	void secondIterationStoresTheProbabilityOfLabelOneWhenLabelZeroComesFirst() throws Exception {
		// sample1 with its least weighted pair, trained as 0, moved to the front
		ResultSet rs = conn.createStatement().executeQuery("SELECT mirna || ',' || gene || ',' FROM label_probabilities JOIN positive_weights USING (mirna, gene) "
				+ "WHERE sample_name = 'sample1.arff' ORDER BY norm_positive_weight LIMIT 1");
		rs.next();
		String first = rs.getString(1);
		List<String> lines = new ArrayList<String>(Files.readAllLines(new File(run, "samples/sample1.arff").toPath()));
		String line = lines.stream().filter(l -> l.startsWith(first)).findFirst().get();
		lines.remove(line);
		// Putting that line directly after @data makes label 0 the first label in the training
		// file, so the prediction header lists label 0 before label 1.
		lines.add(lines.indexOf("@data") + 1, line);
		File folder = new File(run, "labelZeroFirst");
		folder.mkdir();
		Files.write(new File(folder, "sample0.arff").toPath(), lines);
		// tmpSVM/ and libsvm/ are found in the working directory, as by Start
		new File("tmpSVM").mkdir();
		// The link is created only once, because createSymbolicLink fails when the path already
		// exists.
		if(!new File("libsvm").exists())
			Files.createSymbolicLink(Path.of("libsvm"), Path.of("../stubs/libsvm").toAbsolutePath());
		try {
			SVMWeight_SecondIteration.executeSecondIteration(URL, "postgres", "", folder.getPath() + "/", 1, 1);
			List<String> predictions = Files.readAllLines(Path.of("tmpSVM/sample0.prediction"));
			// Confirms that the reordering took effect before the probabilities are compared.
			assertTrue(predictions.get(0).startsWith("labels 0"), predictions.get(0));
			Instances sample = new Instances(new FileReader(new File(folder, "sample0.arff")));
			PreparedStatement ps = conn.prepareStatement("SELECT positive_probability FROM positive_probabilities WHERE sample_name = 'sample0.arff' AND mirna = ? AND gene = ?");
			for(int j = 0; j < sample.numInstances(); j++) {
				ps.setString(1, sample.instance(j).stringValue(0));
				ps.setString(2, sample.instance(j).stringValue(1));
				rs = ps.executeQuery();
				rs.next();
				// svm-predict predicts label 1 where its probability is the larger
				assertEquals(predictions.get(j + 1).startsWith("1 "), rs.getDouble(1) > 0.5, predictions.get(j + 1));
			}
		} finally {
			// Deletes sample0's rows, because expectedDataset reads the whole
			// positive_probabilities table.
			conn.createStatement().execute("DELETE FROM positive_probabilities WHERE sample_name = 'sample0.arff'");
		}
	}

	/** The pairs of positive_probabilities: labelled positives at 1, others averaged over the samples numbered below limit. */
	static Map<String, Double> expectedDataset(int limit) throws Exception {
		Map<String, Double> expected = new HashMap<String, Double>();
		Map<String, Double> sums = new HashMap<String, Double>();
		Map<String, Integer> counts = new HashMap<String, Integer>();
		ResultSet rs = conn.createStatement().executeQuery("SELECT mirna, gene, sample_name, positive_probability, labelled_as_positive FROM positive_probabilities");
		while(rs.next()) {
			String pair = rs.getString(1) + "\t" + rs.getString(2);
			if(rs.getBoolean(5)) {
				expected.put(pair, 1.0);
			} else if(Integer.parseInt(rs.getString(3).replaceAll("\\D", "")) < limit) {
				sums.merge(pair, rs.getDouble(4), Double::sum);
				counts.merge(pair, 1, Integer::sum);
			}
		}
		// putIfAbsent keeps 1.0 for a pair that any row marks as a labelled positive, even if the
		// same pair also has averaged rows.
		sums.forEach((pair, sum) -> expected.putIfAbsent(pair, sum / counts.get(pair)));
		return expected;
	}

	/**
	 * Each line holds the pair key, a tab and the probability; the key is everything before the
	 * last tab, so it matches expectedDataset's mirna-tab-gene keys. Comparing the line count with
	 * the map size also catches a pair written twice, which the map alone would collapse.
	 */
	static void assertDataset(Map<String, Double> expected, File dataset) throws Exception {
		List<String> lines = Files.readAllLines(dataset.toPath());
		Map<String, Double> written = new HashMap<String, Double>();
		for(String line : lines)
			written.put(line.substring(0, line.lastIndexOf('\t')), Double.valueOf(line.substring(line.lastIndexOf('\t') + 1)));
		assertEquals(expected.size(), lines.size());
		assertEquals(expected.keySet(), written.keySet());
		expected.forEach((pair, probability) -> assertEquals(probability, written.get(pair), 1e-9, pair));
	}

	@Test
	void finalDatasetAveragesTheSamplesBelowTheLimit() throws Exception {
		// Integer.MAX_VALUE admits every sample, matching the full final_dataset.txt that Start
		// writes.
		assertDataset(expectedDataset(Integer.MAX_VALUE), new File(run, "final_dataset.txt"));
		File limited = new File(run, "limited.txt");
		// As executeSecondIteration leaves them
		SVMWeight_SecondIteration.url = URL;
		SVMWeight_SecondIteration.user = "postgres";
		SVMWeight_SecondIteration.pass = "";
		SVMWeight_SecondIteration.printFinalDataset(limited.getPath(), 2);
		assertDataset(expectedDataset(2), limited);
	}
}
