/*
 * Reads run settings from parameters.ini, checks them and builds a PostgreSQL JDBC URL, then runs
 * the pipeline in a fixed order. First it optionally samples the training dataset into the samples
 * folder. Next comes a first SVM pass over the samples, which returns an average labelled value.
 * That value sets a factor used to fill the positive_weights table in one multi-statement SQL
 * string. A second, instance-weighted SVM pass runs only after those rows are written.
 */
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Properties;

public class Start {

    public static void main(String[] args) throws Exception {

        Properties prop = new Properties();
        Integer threads = null;
        Integer sampleSize = null;
        Double coverage = null;
        String url = null;
        String usr = null;
        String pwd = null;
        String folderSampledFiles = null;
        String datasetTrainingSet = null;
        Boolean performSampling = null;
        try {

            FileInputStream input = new FileInputStream("parameters.ini");

            // load a properties file
            prop.load(input);
            input.close();
            String host = prop.getProperty("host");
            String port = prop.getProperty("port");
            String database = prop.getProperty("database");
            usr = prop.getProperty("username");
            pwd = prop.getProperty("password");
            folderSampledFiles = prop.getProperty("samples_folder");
            datasetTrainingSet = prop.getProperty("dataset");

            try {
                // If sampling_coverage is missing or not strictly between 0 and 1, the program
                // exits only when perform_sampling is true. Otherwise it carries on, and coverage
                // may be null or out of range.
                coverage = Double.valueOf(prop.getProperty("sampling_coverage"));
                if (coverage <=0 || coverage >= 1){
                    throw new Exception();
                }
            } catch (Exception e) {
                System.out.println("Invalid value for the sampling_coverage parameter. It must be between 0 and 1");
                e.printStackTrace();
                // The coverage is only needed for sampling.
                if (Boolean.valueOf(prop.getProperty("perform_sampling"))) {
                    System.exit(1);
                }
            }

            try {
                // A missing key makes Integer.valueOf throw, and the generic catch exits. So
                // sample_size is required even when sampling is off.
                sampleSize = Integer.valueOf(prop.getProperty("sample_size"));
                if (sampleSize <=0) {
                    throw new Exception();
                }
            } catch (Exception e) {
                System.out.println("Invalid value for the sample_size parameter.");
                System.exit(1);
            }
            try {
                // Boolean.valueOf does not throw. A missing key or any text other than "true" (in
                // any case) gives false, so performSampling is never null after this line.
                performSampling = Boolean.valueOf(prop.getProperty("perform_sampling"));
            } catch (Exception e) {
                System.out.println("Invalid value for the perform_sampling parameter. Only true or false are allowed.");
                System.exit(1);
            }

            try {
                // Integer.valueOf(null) also throws NumberFormatException, so a missing threads
                // key ends here as well.
                threads = Integer.valueOf(prop.getProperty("threads"));
                if (threads <= 0) {
                    throw new NumberFormatException();
                }
            } catch (NumberFormatException e) {
                System.out.println("Invalid number of thread specified in the configuration file.");
                System.exit(1);
            }

            // threads and sampleSize are not listed because the blocks above have already checked
            // them or exited.
            if (host == null || port == null || database == null || usr == null || pwd == null || folderSampledFiles == null || datasetTrainingSet == null || performSampling == null) {
                System.out.println("Some parameters of the configuration file are not set. Please check it.");
                System.out.println("These parameters have to be set:");
                System.out.println("\thost");
                System.out.println("\tport");
                System.out.println("\tdatabase");
                System.out.println("\tusername");
                System.out.println("\tpassword");
                System.out.println("\tsamples_folder");
                System.exit(1);
            } else {
                url = "jdbc:postgresql://" + host + ":" + port + "/" + database;
            }

        } catch (IOException io) {
            io.printStackTrace();
            System.out.println("Error while reading the configuration file parameters.ini");
            System.exit(1);
        }

        //PERFORMING THE SAMPLING
        if (performSampling){
            System.out.println("Performing sampling...");
            Sampler.performSampling(datasetTrainingSet, folderSampledFiles, coverage, sampleSize);
        }

        //FIRST ITERATION OF SVM ON ALL THE SAMPLES
        System.out.println("Executing the first iteration of SVM on all the samples...");
        Double svmLabelledAverage = SVM_FirstIteration.executeFirstIteration(url, usr, pwd, folderSampledFiles, threads, 1);

        // Turns the average a from the first pass into the factor (1-a)/a. For example, a=0.25
        // gives 0.75/0.25 = 3.
        Double norm_weight = (1 - svmLabelledAverage) / svmLabelledAverage;
        // Positive pairs get weight 1. Each unlabelled pair gets its average probability p, and
        // its weight becomes factor*p/(1-p). norm_positive_weight then caps this at 1. With factor
        // 3: p=0.2 gives 3*0.25 = 0.75, and p=0.5 gives 3, which is stored as 1.
        String sql = "INSERT INTO positive_weights(mirna, gene, avg_labelled_weight, positive_weight) (SELECT mirna, gene, 1, 1 FROM label_probabilities WHERE labelled_as_positive = TRUE " +
                "UNION SELECT mirna, " +
                "gene, AVG(labelled_probability), NULL " +
                "FROM label_probabilities " +
                "WHERE labelled_as_positive = FALSE " +
                "GROUP BY mirna, gene); " +
                "UPDATE positive_weights SET positive_weight = ? " +
                "*avg_labelled_weight/(1-avg_labelled_weight) " +
                "WHERE positive_weight IS NULL; " +
                "UPDATE positive_weights SET norm_positive_weight = positive_weight WHERE positive_weight <=1; "
                + "UPDATE positive_weights SET norm_positive_weight = 1 WHERE positive_weight > 1;";



        //INSERTING THE INSTANCE WEIGHTS INTO DB
        Connection con = DriverManager.getConnection(url, usr, pwd);
        PreparedStatement preparedStmt = con.prepareStatement(sql);
        // The string has a single placeholder, the factor in the first UPDATE, so index 1 binds
        // norm_weight.
        preparedStmt.setDouble(1, norm_weight);
        preparedStmt.executeUpdate();
        preparedStmt.close();
        con.close();
        //SECOND ITERATION OF WEIGHTED SVM ON ALL THE SAMPLES
        System.out.println("Executing the second iteration of (instance-weighted) SVM on all the samples..");
        // JDBC connections auto-commit by default, so the weight rows are committed before this
        // pass starts.
        SVMWeight_SecondIteration.executeSecondIteration(url, usr, pwd, folderSampledFiles, threads, 1);
    }
}
