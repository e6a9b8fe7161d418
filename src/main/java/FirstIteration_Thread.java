/*
 * Each thread trains one probability-output SVM per sample file in its inclusive index range and
 * scores every instance of that same sample with it. For every instance it inserts a row into
 * label_probabilities holding the first entry of the class distribution. If the instance's first
 * two attribute values match a row in the shared positives set, that probability is also added to
 * a per-sample sum. When a sample is finished, the sum goes to SVM_FirstIteration.updateC. Each
 * thread opens its own JDBC connection in the constructor and closes it when run ends, and
 * reading, training or classification errors call System.exit(1).
 */
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import weka.classifiers.Classifier;
import weka.classifiers.functions.LibSVM;
import weka.classifiers.meta.FilteredClassifier;
import weka.core.Instance;
import weka.core.Instances;
import weka.filters.unsupervised.attribute.Remove;

/**
 * Thread class, first iteration to calculate the non labelled pair probabilities
 *
 */
class FirstIteration_Thread extends Thread {
	private File[] files;
	private Instances positives;
	private int startIndex;
	private int endIndex;
	private Connection conn;
	/**
	 * Sum of the probabilities given to known positives in the sample being processed; reset to
	 * zero for each sample and handed to updateC when the sample is done.
	 */
	private double currentCValue;
	
	/**
	 * Both indexes are inclusive; the connection is opened here, so a SQLException stops the
	 * caller before the thread starts.
	 */
	public FirstIteration_Thread(File[] files, Instances positives, int startIndex, int endIndex, String url, String user, String pass) throws SQLException {
		this.files = files;
		this.positives = positives;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		System.out.println("START: " + startIndex + " - END: " + endIndex);
		this.conn = DriverManager.getConnection(url, user, pass);
		this.currentCValue = 0.0;
	}
	
	public void run() {
		// An empty range is allowed: with splitSize 0 a thread gets start 0 and end -1 and does no
		// work.
		for(int i = startIndex; i <= endIndex; i++) {
			currentCValue = 0.0;
			System.out.println(files[i].getName() + " " + (i+1) + "/" + files.length);
			Instances currentSample = null;
			try(FileReader reader = new FileReader(files[i])) {
				currentSample = new Instances(reader);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				System.exit(1);
			} catch (IOException e2) {
				e2.printStackTrace();
				System.exit(1);
			}
			// The last attribute is the class; the positives set loaded by SVM_FirstIteration uses
			// the same layout.
			currentSample.setClassIndex(currentSample.numAttributes() - 1);
			
			FilteredClassifier classifier = new FilteredClassifier();
			LibSVM svm = new LibSVM();
			// Without probability estimates the distribution would hold hard 0/1 votes instead of
			// probabilities.
			svm.setProbabilityEstimates(true);
			Remove remove =new Remove();
			// Indices are zero-based, so the first two attributes are hidden from the SVM; they
			// stay in the instance and are used to match positives and fill the mirna and gene
			// columns.
			remove.setAttributeIndicesArray(new int[]{0,1});
			classifier.setClassifier(svm);
			classifier.setFilter(remove);
			
			try {
				classifier.buildClassifier(currentSample);
			} catch (Exception e) {
				e.printStackTrace();
				System.exit(1);
			}
			
			// Calculating probabilities
			for(int j = 0; j < currentSample.numInstances(); j++) {
				// Instances are scored by the model trained on this same sample, which is why
				// inSample is passed as true.
				Instance currentInstance = currentSample.instance(j);
				try {
					classifyInstance(files[i].getName(), currentInstance, classifier, true);
				} catch (Exception e) {
					e.printStackTrace();
					System.exit(1);
				}
			}
			// Called once per sample, after all of its rows have been inserted.
			SVM_FirstIteration.updateC(currentCValue);
		}
		try {
			conn.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	private void classifyInstance(String sampleName, Instance currentInstance, Classifier classifier, boolean inSample) throws Exception {
		// Index 0 is the probability of the first class value, the value SVM_FirstIteration uses
		// to pick positives.
		double instanceProb = classifier.distributionForInstance(currentInstance)[0];
		
		boolean isPositive = false;
		// Linear scan that stops at the first match, so each instance costs up to one comparison
		// per positive.
		for(int k = 0; k < positives.numInstances() && isPositive == false; k++) {
			if(positives.instance(k).stringValue(0).equals(currentInstance.stringValue(0)) &&
			   positives.instance(k).stringValue(1).equals(currentInstance.stringValue(1)))
				isPositive = true;
		}
		
		if(isPositive)
			currentCValue += instanceProb;
		
		// An insert failure stops the whole process, as any other error in this thread does.
		try {
			// One row per instance per sample; the sample file name lets SVM_FirstIteration skip
			// already scored samples.
			String query = "INSERT INTO label_probabilities (mirna,gene,sample_name,labelled_probability,labelled_as_positive, in_sample) VALUES (?,?,?,?,?,?)";
			PreparedStatement ps = conn.prepareStatement(query);
			ps.setString(1, currentInstance.stringValue(0));
			ps.setString(2, currentInstance.stringValue(1));
			ps.setString(3, sampleName);
			ps.setDouble(4, instanceProb);
			ps.setBoolean(5, isPositive);
			ps.setBoolean(6, inSample);
			ps.executeUpdate();
			ps.close();
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
}
