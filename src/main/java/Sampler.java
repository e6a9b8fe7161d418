/*
 * Splits an ARFF dataset into its header, its positive rows and its negative rows. A data line
 * counts as negative only if it ends with "No". It then writes numbered sample files, each holding
 * every positive plus up to sampleSize distinct negatives drawn at random. Sampling stops once the
 * share of negatives drawn at least once reaches coverage. Progress is printed and appended to a
 * log file named after sampleSize.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Class to generate samples from a dataset
 *
 */
public class Sampler {
	
	public static void performSampling(String inputFile, String outputPath, double coverage, int sampleSize) throws IOException
	{
		List<String> lines=new ArrayList<String>();		
		String positiveExamples="";
		
		BufferedReader dataset=new BufferedReader(new FileReader(inputFile));
		String line;
		String header="";
		boolean data=false;
		// The first line is dropped; each sample writes its own @relation line in its place.
		dataset.readLine();
		int countPositives=0;
		while ((line=dataset.readLine())!=null)
		{			
			if (line.startsWith("@data"))
			{
				data=true;
				continue;
			}						
			if (data==false)
			{
				header+=line+"\n";
			}
			else
			{
				// Every other data line counts as positive, empty lines included.
				if (line.endsWith("No"))
					lines.add(line);
				else
				{
					countPositives++;
					positiveExamples+=line+"\n";
				}
			}	
		}
		dataset.close();
				
		System.out.println("Positive Examples: "+countPositives);
		System.out.println("Negative Examples: "+lines.size());
		
		Set<Integer> insertedIndexes=new HashSet<Integer>();
		int countSample=1;
		Random rand=new Random();
		// The ratio only counts negatives drawn in any sample so far; with no negative rows it is
		// NaN and no sample is written.
		while ((1.0*insertedIndexes.size()/lines.size())<coverage)
		{
			Set<Integer> sampleSet=new HashSet<Integer>();			
			System.out.print("Writing sample: "+countSample);
			BufferedWriter out=new BufferedWriter(new FileWriter("coverage"+sampleSize+".txt",true));
			out.write("Writing sample: "+countSample);
			// outputPath is prefixed as is, so it must end with a path separator.
			BufferedWriter sample=new BufferedWriter(new FileWriter(outputPath+"sample"+countSample+".arff"));
			sample.write("@relation "+"sample"+countSample+"\n");
			sample.write(header);
			sample.write("@data\n");
			sample.write(positiveExamples);
			
			String sampleData="";
			for (int i=0;i<sampleSize;i++)
			{
				// Draws with replacement; repeated draws are dropped, so a sample can hold fewer
				// than sampleSize negatives.
				int instance=rand.nextInt(lines.size());
				// Grows across all samples and drives the coverage test.
				insertedIndexes.add(instance);
				if (!sampleSet.contains(instance))
				{
					sampleData+=lines.get(instance)+"\n";
					sampleSet.add(instance);
				}			
			}
			sample.write(sampleData);
			sample.close();
			countSample++;
		
			System.out.println(" - Instances: "+sampleSet.size()+" - Covered: "+(100.0*insertedIndexes.size()/lines.size())+"% - Remaining: "+(lines.size()-insertedIndexes.size()));
			out.write(" - Instances: "+sampleSet.size()+" - Covered: "+(100.0*insertedIndexes.size()/lines.size())+"% - Remaining: "+(lines.size()-insertedIndexes.size())+"\n");
			out.close();
		}
			System.out.println(lines.size());
		
	}
}
