/*
 * Stand-in for the "weights for data instances" build of LIBSVM's svm-train and svm-predict,
 * which no package registry serves; started by the svm-train and svm-predict scripts beside it.
 * The work is handed on to Weka's SMO: each instance weight scales C for its instance, and the
 * -b 1 probabilities come from SMO's calibration models, fitted on 5 folds as LIBSVM's are.
 * LIBSVM's defaults: C = 1, RBF kernel with gamma = 1 / number of features. The model file is a
 * serialized Weka model, read only by this stand-in's svm-predict.
 */
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import weka.classifiers.functions.SMO;
import weka.classifiers.functions.supportVector.RBFKernel;
import weka.core.Attribute;
import weka.core.DenseInstance;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.SelectedTag;
import weka.core.Utils;

public class LibsvmWeightsStandIn {

	/**
	 * train [-b 1] [-W weight_file] training_file model_file
	 * predict [-b 1] test_file model_file output_file
	 */
	public static void main(String[] args) throws Exception {
		Map<String, String> options = new HashMap<String, String>();
		int i = 1;
		for(; args[i].startsWith("-"); i += 2)
			options.put(args[i], args[i+1]);
		if(args[0].equals("train"))
			train(args[i], options.get("-W"), args[i+1]);
		else
			predict(args[i], args[i+1], args[i+2]);
	}

	static void train(String trainingFile, String weightFile, String modelFile) throws Exception {
		List<String[]> lines = read(trainingFile);
		// Labels in the order they first appear, as LIBSVM lists them
		ArrayList<String> labels = new ArrayList<String>();
		int features = 0;
		for(String[] line : lines) {
			if(!labels.contains(line[0]))
				labels.add(line[0]);
			for(int k = 1; k < line.length; k++)
				features = Math.max(features, Integer.parseInt(line[k].split(":")[0]));
		}
		Instances data = toInstances(lines, labels, features);
		if(weightFile != null) {
			List<String> weights = Files.readAllLines(Paths.get(weightFile));
			for(int j = 0; j < data.numInstances(); j++)
				data.instance(j).setWeight(Double.parseDouble(weights.get(j).trim()));
		}
		// With one label only, no SVM is trained: that label is predicted with probability 1
		SMO smo = null;
		if(labels.size() > 1) {
			smo = new SMO();
			smo.setC(1);
			RBFKernel kernel = new RBFKernel();
			kernel.setGamma(1.0 / features);
			smo.setKernel(kernel);
			smo.setFilterType(new SelectedTag(SMO.FILTER_NONE, SMO.TAGS_FILTER));
			smo.setBuildCalibrationModels(true);
			// LIBSVM fits its probabilities on 5-fold cross-validation
			smo.setNumFolds(5);
			smo.buildClassifier(data);
		}
		ObjectOutputStream model = new ObjectOutputStream(new FileOutputStream(modelFile));
		model.writeObject(new Instances(data, 0));
		model.writeObject(smo);
		model.close();
	}

	static void predict(String testFile, String modelFile, String outputFile) throws Exception {
		ObjectInputStream model = new ObjectInputStream(new FileInputStream(modelFile));
		Instances header = (Instances) model.readObject();
		SMO smo = (SMO) model.readObject();
		model.close();
		ArrayList<String> labels = new ArrayList<String>();
		for(int k = 0; k < header.classAttribute().numValues(); k++)
			labels.add(header.classAttribute().value(k));
		Instances test = toInstances(read(testFile), labels, header.numAttributes() - 1);
		PrintWriter out = new PrintWriter(outputFile);
		out.println("labels " + String.join(" ", labels));
		for(Instance instance : test) {
			double[] distribution = smo == null ? new double[] {1} : smo.distributionForInstance(instance);
			StringBuilder line = new StringBuilder(labels.get(Utils.maxIndex(distribution)));
			for(double probability : distribution)
				line.append(" ").append(probability);
			out.println(line);
		}
		out.close();
	}

	/** Lines of "label index:value ...", blank lines left out. */
	static List<String[]> read(String file) throws Exception {
		List<String[]> lines = new ArrayList<String[]>();
		for(String line : Files.readAllLines(Paths.get(file)))
			if(!line.isBlank())
				lines.add(line.trim().split("\\s+"));
		return lines;
	}

	/** Absent features are 0; features past the model's, and labels it lacks, are left out. */
	static Instances toInstances(List<String[]> lines, ArrayList<String> labels, int features) {
		ArrayList<Attribute> attributes = new ArrayList<Attribute>();
		for(int k = 1; k <= features; k++)
			attributes.add(new Attribute("f" + k));
		attributes.add(new Attribute("label", labels));
		Instances data = new Instances("svm", attributes, lines.size());
		data.setClassIndex(features);
		for(String[] line : lines) {
			double[] values = new double[features + 1];
			for(int k = 1; k < line.length; k++) {
				String[] pair = line[k].split(":");
				int index = Integer.parseInt(pair[0]);
				if(index <= features)
					values[index - 1] = Double.parseDouble(pair[1]);
			}
			int label = labels.indexOf(line[0]);
			values[features] = label < 0 ? Utils.missingValue() : label;
			data.add(new DenseInstance(1, values));
		}
		return data;
	}
}
