/*
 * Checks Sampler's output on example.arff with coverage 0.5 and sample size 10. Each sample file
 * must start with every positive line, in dataset order, followed by at most 10 distinct negative
 * lines. Sampling must stop with the first sample that brings the distinct negatives seen up to
 * half of all negatives.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SamplerTest {
	@TempDir
	File folder;

	static List<String> dataLines(File arff) throws Exception {
		List<String> lines = Files.readAllLines(arff.toPath());
		// Returns the lines after @data; when @data is absent, indexOf gives -1 and the whole file
		// is returned.
		return lines.subList(lines.indexOf("@data") + 1, lines.size());
	}

	@Test
	void samplesHoldEveryPositiveAndDistinctNegativesUntilTheCoverageIsReached() throws Exception {
		Sampler.performSampling("../data/example.arff", folder.getPath() + "/", 0.5, 10);
		List<String> data = dataLines(new File("../data/example.arff"));
		List<String> positives = data.stream().filter(line -> line.endsWith("Yes")).toList();
		int negatives = data.size() - positives.size();
		Set<String> covered = new HashSet<String>();
		for(int n = 1; n <= folder.list().length; n++) {
			// This is checked before sample n is added, so every sample must have been written
			// while coverage was still short of half; only the last one may reach it.
			assertTrue(covered.size() < 0.5 * negatives, "sample" + n + " was written after the coverage was reached");
			List<String> sample = dataLines(new File(folder, "sample" + n + ".arff"));
			assertEquals(positives, sample.subList(0, positives.size()));
			List<String> sampled = sample.subList(positives.size(), sample.size());
			assertTrue(sampled.size() <= 10);
			assertEquals(sampled.size(), new HashSet<String>(sampled).size());
			assertTrue(sampled.stream().allMatch(line -> line.endsWith("No")));
			covered.addAll(sampled);
		}
		assertTrue(covered.size() >= 0.5 * negatives);
	}
}
