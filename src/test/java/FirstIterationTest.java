/*
 * Checks the first iteration against the pulearning_test PostgreSQL database. Samples are first
 * drawn into a temporary folder, and sample1 is registered as if an earlier run had computed it.
 * executeFirstIteration must then return a C estimate strictly between 0 and 1. It must also store
 * one probability row for every pair of each other sample, six of them labelled positive.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import weka.core.Instances;

class FirstIterationTest {
	@TempDir
	File folder;

	@Test
	void storesEveryPairOfEachNewSampleAndEstimatesC() throws Exception {
		Sampler.performSampling("../data/example.arff", folder.getPath() + "/", 0.5, 10);
		// Removes any CValue.txt left in the working directory by an earlier run, so the line
		// count below sees only this run's lines.
		new File("CValue.txt").delete();
		try(Connection conn = DriverManager.getConnection(PipelineTest.URL, "postgres", "")) {
			conn.createStatement().execute("TRUNCATE label_probabilities");
			// sample1 counts as computed by an earlier run
			conn.createStatement().execute("INSERT INTO label_probabilities(sample_name) VALUES ('sample1.arff')");

			double c = SVM_FirstIteration.executeFirstIteration(PipelineTest.URL, "postgres", "", folder.getPath() + "/", 2, 1);

			assertTrue(c > 0 && c < 1, "C = " + c);
			File[] samples = folder.listFiles();
			// One running C estimate is expected per processed sample, which is every sample
			// except the pre-registered sample1.
			assertEquals(samples.length - 1, Files.readAllLines(new File("CValue.txt").toPath()).size());
			PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*), COUNT(*) FILTER (WHERE labelled_as_positive) FROM label_probabilities WHERE sample_name = ?");
			for(File sample : samples) {
				ps.setString(1, sample.getName());
				ResultSet rs = ps.executeQuery();
				rs.next();
				if(sample.getName().equals("sample1.arff")) {
					assertEquals(1, rs.getInt(1));
				} else {
					assertEquals(new Instances(new FileReader(sample)).numInstances(), rs.getInt(1));
					// Six is the number of positive lines that Sampler copies into every sample
					// drawn from example.arff.
					assertEquals(6, rs.getInt(2));
				}
			}
		}
	}
}
