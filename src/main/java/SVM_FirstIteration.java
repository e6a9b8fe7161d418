/*
 * Estimates a constant from a first pass over a folder of sample files. Samples that already have
 * rows in label_probabilities can be skipped. The instances of class value 0.0 in the first
 * remaining sample are loaded as the known positives, and FirstIteration_Thread runs over
 * contiguous ranges of files. The return value is the mean over the samples processed of the
 * average probability given to those positives. Threads report each sample's sum through the
 * synchronized updateC, which updates the shared static totals and appends the running estimate to
 * CValue.txt.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import weka.core.Instances;

/**
 * This class calculates the Threshold parameter for the Second Step of the algorithm
 *
 */
public class SVM_FirstIteration {
	//PARAMETERS
	static String url, user, pass;
	/**
	 * Shared with the threads; after filtering only the samples still to compute remain.
	 */
	static File[] files;
	static double accumulatorC = 0.0;  // Accumulates the probabilities of the labelled positives over all samples
	static int globalSampleCount = 0;  // Counts the number of samples evaluated
	static BufferedWriter outFile;
	/**
	 * Read by every thread to decide whether an instance is a known positive.
	 */
	static Instances positives;
	
	public static double executeFirstIteration(String connectionUrl, String username, String password, String folderPath, int numThreads, int filter) throws Exception {
		url = connectionUrl;
		user = username;
		pass = password;
		if(filter == 1) {
			System.out.println("Filtering already computed samples: ENABLED");
		}
		else {
			System.out.println("Filtering already computed samples: DISABLED");
		}
		
		files = new File(folderPath).listFiles();
		
		//Filtering already computed samples
		if(filter == 1) {
			Connection conn = DriverManager.getConnection(url, user, pass);
			List<File> tempFiles = new ArrayList<File>();
			for(int i = 0; i < files.length; i++) {
				// Any existing row for the file name counts as done, even if the sample was
				// interrupted part way.
				PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) AS number FROM label_probabilities WHERE sample_name = ?");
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
		
		// The estimate divides by the number of samples processed, so zero samples would leave it
		// undefined.
		if(files.length == 0) {
			System.out.println("Impossible to estimate the constant from 0 samples.");
			System.exit(1);
		}
		
		//Loading positive samples into memory
		FileReader firstReader = new FileReader(files[0]);
		Instances firstSample = new Instances(firstReader);
		firstReader.close();
		firstSample.setClassIndex(firstSample.numAttributes() - 1);
		// Copies the header with zero rows, so the positives keep the attribute layout the threads
		// compare against.
		positives = new Instances(firstSample, 0);
		for(int j = 0; j < firstSample.numInstances(); j++) {
			// Class value 0.0 means the first declared class label.
			if(firstSample.instance(j).value(firstSample.numAttributes()-1) == 0.0)
				positives.add(firstSample.instance(j));
		}
		System.out.println("Loaded " + positives.size() + " positive instances");
		
		//Estimating Threshold parameter
		int splitSize = files.length / numThreads;
		Thread[] threads = new FirstIteration_Thread[numThreads];
		for(int i = 0; i < numThreads; i++) {
			int startIndex = (i * splitSize);
			int endIndex = ((i+1) * splitSize) - 1;
			if(i == (numThreads - 1))
				endIndex = files.length - 1;
			threads[i] = new FirstIteration_Thread(files, positives, startIndex, endIndex, url, user, pass);
			threads[i].start();
		}
		for(int i = 0; i < numThreads; i++) {
			threads[i].join();
		}
		
		// Example: 4 positives and 2 samples with sums 3.0 and 3.4 give (6.4 / 4) / 2 = 0.8.
		return ((accumulatorC / positives.numInstances()) / globalSampleCount);
	}
	
	/**
	 * Synchronized so that concurrent threads do not lose increments to the shared totals.
	 */
	public synchronized static void updateC(double increment) {
		try {
			globalSampleCount++;
			accumulatorC += increment;
			double currentC = (accumulatorC / positives.numInstances()) / globalSampleCount;
			// Opened in append mode on every call, so lines from earlier runs stay in the file.
			BufferedWriter cValueFile = new BufferedWriter(new FileWriter("CValue.txt", true));
			cValueFile.write(globalSampleCount + "\t" + currentC + "\n");
			cValueFile.close();
			System.out.println("GLOBAL: " + globalSampleCount + "/" + files.length);
		} catch(IOException e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
}
