/*
 * Runs the second pass over a folder of sample files. Samples that already have rows in
 * positive_probabilities can be skipped, and the rest are split into contiguous ranges, one
 * SecondIteration_Thread each. The method waits for all threads, then exports final_dataset.txt
 * from the database. executeSecondIteration stores the connection settings in static fields that
 * printFinalDataset reads, so those fields must be set before printFinalDataset is called on its
 * own. The files array and globalSampleCount are shared with the threads through the synchronized
 * updateCounter.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SVMWeight_SecondIteration {
	static String url, user, pass;
	static int globalSampleCount = 0;
	/**
	 * Replaced by the filtered list when filtering is on; updateCounter prints progress against
	 * its length.
	 */
	static File[] files;
	
	public static void executeSecondIteration(String connectionUrl, String username, String password, String folderPath, int numThreads, int filter) throws IOException, InterruptedException, SQLException {
		url = connectionUrl;
		user = username;
		pass = password;
		// Directory for the libsvm input, model and prediction files; it is not created here, and
		// the threads write into it.
		String tempSVMPath = "./tmpSVM/";
		
		files = new File(folderPath).listFiles();
		
		//Filtering already computed samples
		if(filter==1) {
			Connection conn = DriverManager.getConnection(connectionUrl, username, password);
			List<File> tempFiles = new ArrayList<File>();
			for(int i = 0; i < files.length; i++) {
				// A sample counts as done if it has at least one row, so a sample only partly
				// inserted is skipped as well.
				PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) AS number FROM positive_probabilities WHERE sample_name = ?");
				ps.setString(1, files[i].getName());
				ResultSet rs = ps.executeQuery();
				rs.next();
				int number = rs.getInt("number");
				rs.close(); ps.close();
				if(number == 0) {
					tempFiles.add(files[i]);
				}
				else {
					System.out.println("Skipping " + files[i].getName());
				}
			}
			conn.close();
			
			System.out.println("Original number of files: " + files.length);
			files = tempFiles.toArray(new File[tempFiles.size()]);
			System.out.println("Number of files to compute: " + files.length);
		}
		
		//Creating threads
		int splitSize = files.length / numThreads;
		// Thread objects hold their own connection, so numThreads connections are open at once.
		Thread[] threads = new SecondIteration_Thread[numThreads];
		for(int i = 0; i < numThreads; i++) {
			int startIndex = (i * splitSize);
			int endIndex = ((i+1) * splitSize) - 1;
			if(i == (numThreads - 1))
				endIndex = files.length - 1;
			threads[i] = new SecondIteration_Thread(files, tempSVMPath, startIndex, endIndex, connectionUrl, username, password);
			threads[i].start();
		}
		for(int i = 0; i < numThreads; i++) {
			threads[i].join();
		}
		
		// A null count exports pairs from every sample.
		printFinalDataset("final_dataset.txt", null);
		
		System.out.println("Finish.");
	}
		
	/**
	 * Synchronized because every thread calls it after each finished sample.
	 */
	public static synchronized void updateCounter() {
		globalSampleCount++;
		System.out.println("GLOBAL: " + globalSampleCount + "/" + files.length);
	}
	
	/**
	 * For pairs not labelled positive the output probability is the mean over all stored samples;
	 * pairs labelled positive are always written with 1. UNION also drops duplicate result rows.
	 */
	public static void printFinalDataset(String outputPath, Integer samples) throws IOException, SQLException {
		String querySelect;
		if(samples != null) {
			System.out.println("Printing final dataset of " + samples + " samples to: " + outputPath);
			// The substring takes the sample number out of stored names such as "sample12.arff":
			// length 13, start 7, length 13-11=2 gives "12", so passing 12 keeps samples 1 to 11.
			querySelect = "SELECT mirna, gene, avg(positive_probability) AS prob FROM positive_probabilities " +
						  "WHERE substring(sample_name,7,character_length(sample_name)-11)::int < " + samples + " AND labelled_as_positive = FALSE GROUP BY mirna, gene " +
						  "UNION " +
						  "SELECT mirna, gene, 1 AS prob FROM positive_probabilities " + 
						  "WHERE labelled_as_positive = TRUE GROUP BY mirna, gene";
		}
		else {
			System.out.println("Printing final dataset to: " + outputPath);
			querySelect = "SELECT mirna, gene, avg(positive_probability) AS prob FROM positive_probabilities " +
						  "WHERE labelled_as_positive = FALSE GROUP BY mirna, gene " +
						  "UNION " + 
						  "SELECT mirna, gene, 1 AS prob FROM positive_probabilities " +
						  "WHERE labelled_as_positive = TRUE GROUP BY mirna, gene";
		}
		Connection conn = DriverManager.getConnection(url, user, pass);
		BufferedWriter out = new BufferedWriter(new FileWriter(outputPath));
		PreparedStatement ps = conn.prepareStatement(querySelect);
		ResultSet rs = ps.executeQuery();
		while(rs.next()) {
			String mirna = rs.getString("mirna");
			String gene = rs.getString("gene");
			Double prob = rs.getDouble("prob");
			// One tab-separated line per pair: mirna, gene, probability.
			out.write(mirna + "\t" + gene + "\t" + prob + "\n");
		}
		out.close();
		conn.close();
	}
}
