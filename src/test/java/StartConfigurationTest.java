/*
 * Runs Start three times in a fresh temporary folder. A missing parameters.ini, a sample_size of 0
 * and a missing threads entry must each print their own message and end the process with exit code
 * 1.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartConfigurationTest {
	@TempDir
	File folder;

	void assertExitsWith(String message) throws Exception {
		String output = PipelineTest.start(folder);
		assertTrue(output.contains(message) && output.endsWith("exit 1"), output);
	}

	@Test
	void configurationErrorsAreReportedAndEndTheRun() throws Exception {
		// The fresh folder holds no parameters.ini yet.
		assertExitsWith("Error while reading the configuration file parameters.ini");
		File parameters = new File(folder, "parameters.ini");
		Files.writeString(parameters.toPath(), PipelineTest.PARAMETERS.replace("sample_size=10", "sample_size=0"));
		assertExitsWith("Invalid value for the sample_size parameter.");
		Files.writeString(parameters.toPath(), PipelineTest.PARAMETERS.replace("threads=2\n", ""));
		assertExitsWith("Invalid number of thread specified in the configuration file.");
	}
}
