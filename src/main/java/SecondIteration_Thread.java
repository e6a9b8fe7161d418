/*
 * Each thread handles every sample file in its inclusive range. It exports the instances in libsvm
 * text format, labelling and weighting each one from its class and a normalised weight in
 * positive_weights. It then trains an external svm-train with per-instance weights and probability
 * output and predicts the same data with svm-predict. Finally it inserts each pair's probability
 * of label 1 into positive_probabilities. The _pairs.txt file is written in the same order as the
 * training rows, so prediction line n is matched back to pair n. Each thread has its own
 * connection, and updateCounter is called after each sample.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import weka.core.Instance;
import weka.core.Instances;

class SecondIteration_Thread extends Thread {
	private File[] files;
	private String tempSVMPath;
	private int startIndex;
	private int endIndex;
	private Connection conn;
	
	public SecondIteration_Thread(File[] files, String tempSVMPath, int startIndex, int endIndex, String url, String user, String pass) throws SQLException {
		this.files = files;
		this.tempSVMPath = tempSVMPath;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		System.out.println("START: " + startIndex + " - END: " + endIndex);		
		this.conn = DriverManager.getConnection(url, user, pass);
	}
	
	public void run() {
		try {
			for(int i = startIndex; i <= endIndex; i++) {
				System.out.println(files[i].getName() + " " + (i+1) + "/" + files.length);
				String query = "SELECT norm_positive_weight FROM positive_weights WHERE mirna = ? AND gene = ?";
				
				//Exporting the sample in SVM.light format
				BufferedWriter pairsWriter = new BufferedWriter(new FileWriter(tempSVMPath + files[i].getName() + "_pairs.txt"));
				BufferedWriter trainingWriter = new BufferedWriter(new FileWriter(tempSVMPath + files[i].getName() + "_training.txt"));
				BufferedWriter weightsWriter = new BufferedWriter(new FileWriter(tempSVMPath + files[i].getName() + "_weights.txt"));
				BufferedWriter testWriter = new BufferedWriter(new FileWriter(tempSVMPath + files[i].getName() + "_test.txt"));
				FileReader sampleReader = new FileReader(files[i]);
				Instances sample = new Instances(sampleReader);
				sampleReader.close();
				pairsWriter.write("mirna\tgene\tpositiveLabel\n");
				for(int j = 0; j < sample.numInstances(); j++) {
					Instance inst = sample.instance(j);
					String features = "";
					// Attributes 2 up to the class become features numbered from 1: with 5
					// attributes, k runs 2 and 3, giving "1:v2 2:v3".
					for(int k = 2; k < (inst.numAttributes()-1); k++) {
						features += (k-1) + ":";
						features += inst.value(k);
						if(k < (inst.numAttributes()-2))
							features += " ";
					}
					PreparedStatement ps = conn.prepareStatement(query);
					ps.setString(1, inst.stringValue(0));
					ps.setString(2, inst.stringValue(1));
					ResultSet rs = ps.executeQuery();
					// Only the first row is read; a pair is expected to have a weight row.
					rs.next();
					Double positiveWeight = rs.getDouble("norm_positive_weight");
					rs.close(); ps.close();
									
					// True only for class "Yes", and stored as labelled_as_positive.
					boolean positiveLabel = true;
					if(inst.stringValue(inst.numAttributes()-1).equals("Yes")) {
						trainingWriter.write("1 " + features + "\n");
						// The test file repeats the training rows, so predictions are made on the
						// training data.
						testWriter.write("1 " + features + "\n");
						weightsWriter.write("1\n");
					}
					else if(positiveWeight>0.5) {
						trainingWriter.write("1 " + features + "\n");
						testWriter.write("1 " + features + "\n");
						weightsWriter.write(positiveWeight + "\n");
						positiveLabel = false;
					}
					else {
						trainingWriter.write("0 " + features + "\n");
						testWriter.write("0 " + features + "\n");
						weightsWriter.write((1.0 - positiveWeight) + "\n");
						positiveLabel = false;
					}
					pairsWriter.write(inst.stringValue(0) + "\t" + inst.stringValue(1) + "\t" + positiveLabel + "\n");
				}
				pairsWriter.close();
				trainingWriter.close();
				weightsWriter.close();
				testWriter.close();
				
				query = "INSERT INTO positive_probabilities(mirna,gene,positive_probability,labelled_as_positive,sample_name) VALUES(?,?,?,?,?)";
				// "sample3.arff" gives "sample3".
				String sampleName = files[i].getName().split("\\.")[0];
				String trainingFile = tempSVMPath + sampleName + ".arff_training.txt";
				String testFile = tempSVMPath + sampleName + ".arff_test.txt";
				String weightFile = tempSVMPath + sampleName + ".arff_weights.txt";
				String pairs = tempSVMPath + sampleName + ".arff_pairs.txt";
												
				
				//TRAINING
				System.out.println("\tTraining phase...");
				
				// -b 1 builds a model with probability output and -W passes the per-instance
				// weights file.
				String command = "libsvm/svm-train -b 1 -W " + weightFile + " " + trainingFile + " " + tempSVMPath + sampleName +".model";
				System.out.println(command);
				// The command is split on spaces, so no path may contain one; a non-zero exit code
				// is turned into an IOException, which ends the process.
				Process trainProcess = new ProcessBuilder(command.split(" ")).inheritIO().start();
				if(trainProcess.waitFor() != 0)
					throw new IOException("Failed: " + command);
				
				//PREDICT
				System.out.println("\tPrediction phase...");
				
				command = "libsvm/svm-predict -b 1 " + testFile + " " + tempSVMPath + sampleName + ".model" + " " + 
								tempSVMPath + sampleName + ".prediction";
				Process predictionProcess = new ProcessBuilder(command.split(" ")).inheritIO().start();
				if(predictionProcess.waitFor() != 0)
					throw new IOException("Failed: " + command);
				
				BufferedReader pairsFile = new BufferedReader(new FileReader(pairs));
				BufferedReader predictionFile = new BufferedReader(new FileReader(tempSVMPath + sampleName + ".prediction"));
				
				//PRINT TO DB
				System.out.println("\tWriting to database...");
				// Both headers are read first so that line n of the predictions stays aligned with
				// pair n. The prediction header lists the labels in the order that they first appear
				// in the training file, so label 1 (positive) may be in either probability column.
				String predictionLine = predictionFile.readLine();
				// The header has the same number of tokens as each data line, whose first token is
				// the predicted label, so this index also locates the probability: header "labels
				// 0 1" gives index 2, and line "0 0.83 0.17" gives 0.17.
				int positiveColumn = Arrays.asList(predictionLine.split(" ")).indexOf("1");
				// Skips the pairs header written before the rows.
				String pairsLine = pairsFile.readLine();
				while ((pairsLine=pairsFile.readLine()) != null) {
					try {
						predictionLine = predictionFile.readLine();
						PreparedStatement ps = conn.prepareStatement(query);
						ps.setString(1, pairsLine.split("\t")[0]);
						ps.setString(2, pairsLine.split("\t")[1]);
						ps.setDouble(3, Double.parseDouble(predictionLine.split(" ")[positiveColumn]));
						ps.setBoolean(4, Boolean.parseBoolean(pairsLine.split("\t")[2]));
						// Stored with ".arff", the form the filter query and the sample-number
						// substring in printFinalDataset expect.
						ps.setString(5, sampleName + ".arff");
						ps.executeUpdate();
						ps.close();
					} catch (Exception e) {
						// A failed row stops the whole process, as any other error here does.
						e.printStackTrace();
						System.exit(1);
					}
				}
				pairsFile.close(); predictionFile.close();
				
				System.out.println("");
				// The counter only advances once every row of the sample has been inserted.
				SVMWeight_SecondIteration.updateCounter();
			}
			conn.close();
		} catch (NumberFormatException | IOException | InterruptedException | SQLException e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
}
