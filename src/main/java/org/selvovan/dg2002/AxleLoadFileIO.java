package org.selvovan.dg2002;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.StringTokenizer;

import org.selvovan.trafload.AxleLoadDistributionFactors;
import org.selvovan.trafload.HourlyTruckDistribution;
import org.selvovan.trafload.MonthlyAdjustmentFactors;
import org.selvovan.trafload.TrafficFactorsFile;
import org.selvovan.trafload.TrafficFactorsFilesWriter;
import org.selvovan.trafload.TrafloadUtils;
import org.selvovan.trafload.VehicleClassDistributionFactors;

/**
 * Functions that read and write various ALF file components to/from text. Most
 * components have separate read/write methods for files and for streams
 * to make it easy to test against programmatic strings.
 */
public class AxleLoadFileIO implements TrafficFactorsFilesWriter
{
   ///////////////////////////////////////////////////////////////
   //data
   //////////////////////////////////////////////////////////////    

   private static String DELIM = ","; //all fields are comma delimited
   
   
   ///////////////////////////////////////////////////////////////
   //in use -- write
   //////////////////////////////////////////////////////////////    
   
    /**
    * Writes configurable components of the TrafficData factors to an output
    * directory. This function does not handle general traffic data inputs (lanes,
    * directional distribution, etc). It writes files with the following
    * structure:
    *  -OutputDir
    *      project.alf: axle load distribution factors file
    *      project.maf: monthly adjustment factors file
    *      project_AxlesPerTruck.dat: number of single, tandem, tridem, and quad axles per truck
    *      TODproject.txt: hourly truck distribution
    * 
    * @param outputDir
     * @param projectID
     * @param file
     * @throws if the process could not be completed successfully.
     * @return an array representing the files added to the outputDir.
     */
    @Override
    public File[] writeFiles(File outputDir, String projectID, TrafficFactorsFile file) throws Exception
    {
        // Order matches the layout in the doc comment: alf, maf, axles per truck, time of day. A
        // failure partway leaves the earlier files written.
        File[] result = new File[4];
        
        result[0] = new File(outputDir, projectID+".alf");
        // The ALF file is always written with CRLF line endings, while the other files use the
        // platform line separator.
        writeALF(result[0], file.getAxleLoadDistributionFactors(), "\r\n");
        
        { //write monthly adjustment factors
            result[1] = new File(outputDir, projectID+".maf");
            writeMonthly(result[1], file.getMonthlyAdjustmentFactors());
        }
        
        { //write number of axles per truck        
            result[2] = new File(outputDir, projectID+"_AxlesPerTruck.dat");
            printAxles(result[2], file.getVehicleClassDistribution());
        }
        
        { //write hourly truck distribution
            result[3] = new File(outputDir, "TOD"+projectID+".txt");
            printHourly(result[3], file.getHourlyTruckDistribution()); 
        }
        return result;
    }   
    
   ///////////////////////////////////////////////////////////////
   //in use - read text
   //////////////////////////////////////////////////////////////    

    /**
     * Read a DG2002 file -- text format.
     * 
     * @param directory the directory through which files will be read.
     * @param projectId the base name for the project.
     */
    public void readDG2002Text(String directory, String projectId, TrafficFactorsFile file) throws Exception
    {
        // The file names must match those produced by writeFiles, including the "TOD" prefix on
        // the hourly file.
        readALF(directory + "/" + projectId + ".alf", file.getAxleLoadDistributionFactors());        
        
        readMonthly(directory + "/" + projectId + ".maf", file.getMonthlyAdjustmentFactors());        
        
        readAxles(directory + "/" + projectId + "_AxlesPerTruck.dat", file.getVehicleClassDistribution());
        
        readHourly(directory + "/TOD" + projectId + ".txt", file.getHourlyTruckDistribution());
    }    
   
   
   ////////////////////////////////////////////
   // functions that map string IO to/from
   // file and InputStream
   ///////////////////////////////////////////

    /**
     * Read the <i>.alf</i> file format.
     */
    public void readALF(String fileName, AxleLoadDistributionFactors factors)
            throws Exception
    {
        FileInputStream fis = new FileInputStream(fileName);
        try
        {
            readALF(fis, factors);             
        }
        finally
        {
            fis.close();
        }
    }

    public void readALF(InputStream in, AxleLoadDistributionFactors factors)
            throws Exception
    {
        // Uses the platform default charset. The reader is not closed here, so the caller owns the
        // stream.
        InputStreamReader isr = new InputStreamReader(in);
        BufferedReader reader = new BufferedReader(isr);

        //ALF files have the same number of lines: one per axle group, month
        //and vehicle class
        for (int axlegroup = 0; axlegroup < 4; axlegroup++)
        {
            for (int month = 0; month < 12; month++)
            {
                // Classes 4-13, giving 4*12*10 = 480 lines. A short file simply leaves the
                // remaining entries unset because null lines are skipped.
                for (int vehclass = 4; vehclass < 14; vehclass++)
                    readALFLine(reader.readLine(), axlegroup, month, vehclass, factors);
            }
        }
    }

    private void readALFLine(String data, int axlegroup, int month, int vehclass, AxleLoadDistributionFactors factors)
            throws Exception
    {
        // A missing line is ignored rather than treated as an error.
        if (data == null)
            return;
       
        // read data.
        StringTokenizer st = new StringTokenizer(data, DELIM);
        // The leading total column is discarded; only the per-bin values are stored. A line with
        // fewer than three tokens throws NoSuchElementException.
        st.nextToken(); //month name
        st.nextToken(); //vehicle class
        st.nextToken(); //the total
        int inc = 0;
        while (st.hasMoreTokens())
        {
            double datapoint = Double.parseDouble(st.nextToken());
            factors.getGroup(axlegroup).set(month, vehclass, inc, datapoint);
            // The bin index is not bounded here; any limit depends on AxleGroupBlockData.set.
            inc++;
        }
    }

    public void writeALF(File fileName, AxleLoadDistributionFactors factors, String EOL)
            throws Exception
    {
        FileOutputStream fos = new FileOutputStream(fileName);
        try
        {
            writeALF(factors, fos, EOL);
        }
        finally
        {
           fos.close();
        }
    }
    
    /**
     * Writes an ALF file to the output stream, using EOL as the end of line.
     *
     */
    public void writeALF(AxleLoadDistributionFactors factors, OutputStream os, String EOL) throws Exception
    {
        DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
        PrintWriter pw = new PrintWriter(os);
        
        //ALF files are written in a very specific order -- group 0, then month,
        //then vehicle class      
        for (int axlegroup = 0; axlegroup < 4; axlegroup++)
        {
            for (int month = 0; month < 12; month++)
            {
                for (int vehclass = 4; vehclass < 14; vehclass++)
                    printALFLine(month, vehclass, factors.getGroup(axlegroup).get(month, vehclass), 
                        factors.getGroup(axlegroup).sumMonthClass(month, vehclass), pw, EOL, df);
            }
        }        
    }

    private void printALFLine(int month, int vehclass, double[] values, double sumValue, PrintWriter pw, String EOL, DecimalFormat df) throws Exception
    {
        // months must have 12 entries, indexed 0-11.
        pw.print(TrafloadUtils.months[month]);
        pw.print(DELIM);
        pw.print(vehclass);
        pw.print(DELIM);
        pw.print(df.format(sumValue));
        
        // Always writes 39 bins for every group, so values must have at least 39 entries even for
        // groups with fewer meaningful bins.
        for (int i = 0; i < 39; i++)
        {
            pw.print(DELIM);
            pw.print(df.format(values[i]));
        }
        pw.print(EOL);
        // Each line is flushed because the PrintWriter is never closed and would otherwise lose
        // its buffer.
        pw.flush();
    }

    /**
     * Read the <i>.maf</i> file format. This is the MonthlyAdjustmentFactors
     * file, which specifies how the average annual daily traffic is modified
     * for each vehicle class in every month. It is based on FHWA classes 4-13.
     */
    public void readMonthly(String fileName, MonthlyAdjustmentFactors factors)
        throws Exception
    {
        FileInputStream fis = new FileInputStream(fileName);
        try
        {
            readMonthly(fis, factors);
        }
        finally
        {
            fis.close();
        }
    }
    
    public void readMonthly(InputStream in, MonthlyAdjustmentFactors factors)
            throws Exception
    {
        InputStreamReader isr = new InputStreamReader(in);
        BufferedReader reader = new BufferedReader(isr);
        // The header line written by writeMonthly is skipped here.
        reader.readLine(); //skip header            

        //one line per month, holding the factors for classes 4-13
        for (int month = 0; month < 12; month++)
            readLine(reader.readLine(), month, factors);
    }    

    private void readLine(String data, int month, MonthlyAdjustmentFactors factors)
            throws Exception
    {
        if (data == null)
            return;
       
        // read data.
        StringTokenizer st = new StringTokenizer(data, DELIM);
        st.nextToken(); //month name
        int vehclass = 4;
        // Extra columns beyond class 13 are ignored, such as the empty field after the trailing
        // comma written by writeMonthly. Short lines leave the higher classes unset.
        while (st.hasMoreTokens() && vehclass < 14)
        {
            double datapoint = Double.parseDouble(st.nextToken());
            factors.setFactor(month, vehclass, datapoint);
            vehclass++;
        }
    }      

    public void writeMonthly(File fileName, MonthlyAdjustmentFactors factors) throws Exception
    {
        FileOutputStream fos = new FileOutputStream(fileName);
        try
        {
            writeMonthly(factors, fos);
        }
        finally
        {
            fos.close();
        }
    }    
    
    /**
     * Writes the monthly adjustment factors for each month and
     * vehicle class.
     * 
     */
    public void writeMonthly(MonthlyAdjustmentFactors factors, OutputStream os) throws Exception
    {
        DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
        PrintWriter pw = new PrintWriter(os);
        
        //header
        pw.println("Month,Class 4,Class 5,Class 6,Class 7,Class 8,Class 9,Class 10,Class 11,Class 12,Class 13");
        
        for (int month = 0; month < 12; month++)
        {
            pw.print(TrafloadUtils.months[month]);
            pw.print(',');
            for (int vehclass = 4; vehclass < 14; vehclass++)
            {
                pw.print(df.format(factors.getFactor(month, vehclass)));
                // Every row ends with a trailing comma; readLine tolerates it because
                // StringTokenizer drops empty tokens.
                pw.print(',');
            }
            pw.println();
            pw.flush();            
        }
    }

    
    
    public void printAxles(File fileName, VehicleClassDistributionFactors data) throws Exception
    {
        PrintStream fos = new PrintStream(new FileOutputStream(fileName));
        try
        {
            printAxles(fos, data);
        }
        finally
        {
            fos.close();
        }
    }    
    
    public void printAxles(PrintStream out, VehicleClassDistributionFactors data) throws Exception
    {
        DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
        double[] gpv;

        //write the column names
        out.println(",Single,Tandem,Tridem,Quad");

        //for each vehicle class write the group percentages
        for (int vehclass = 4; vehclass < 14; vehclass++)
        {
            out.print("Class " + vehclass);

            //populate the group percentage array
            gpv = data.getClassInfo(vehclass).getGroupFractions();

            // now go through the array and write the percentages to the output file
            for (int groupid = 0; groupid < 4; groupid++)
            {
                out.print(',');
                // Exact zero is written as "0" rather than "0.00"; both parse to the same value on
                // reading.
                if (gpv[groupid] == 0)
                    out.print('0');
                else
                    out.print(df.format(gpv[groupid]));
            }
            out.println();
            out.flush();
        }
    }

    public void readAxles(String fileName, VehicleClassDistributionFactors data) throws Exception
    {
        FileInputStream fis = new FileInputStream(fileName);
        try
        {
            readAxles(fis, data);
        }
        finally
        {
            fis.close();
        }
    }    
    
    public void readAxles(InputStream in, VehicleClassDistributionFactors data) throws Exception
    {
        InputStreamReader isr = new InputStreamReader(in);
        BufferedReader reader = new BufferedReader(isr);
        String inputLine;

        // skip the header
        reader.readLine();
        
        // read each vehicle class and corresponding group percentages
        for (int vehclass = 4; vehclass < 14; vehclass++)
        {
            // there should be five fields per line where the first field is the
            // vehicle class and the next are the fraction of vehicle
            // class traffic made up of each axle group.
            inputLine = reader.readLine();
            // A missing line gives a null here and makes the constructor throw, unlike the ALF and
            // MAF readers, which skip missing lines.
            StringTokenizer st = new StringTokenizer(inputLine, ",");
            
            st.nextToken(); // the class
            for (int groupid = 0; groupid < 4; groupid++)
            {
                double value = Double.parseDouble(st.nextToken());
                // The values are passed to addGroup, not set directly; what addGroup does with
                // repeated reads is decided by the data class.
                data.getClassInfo(vehclass).addGroup(groupid, value);               
            }
        }
    }

    public void printHourly(File fileName, HourlyTruckDistribution data) throws Exception
    {
        PrintStream fos = new PrintStream(new FileOutputStream(fileName));
        try
        {
            printHourly(fos, data);
        }
        finally
        {
            fos.close();
        }
    }
    
    /**
     * Writes the hourly factors to a single row in output stream.
     */
    public void printHourly(PrintStream out, HourlyTruckDistribution data) throws Exception
    {
        DecimalFormat df = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.ROOT));
        
        // All 24 values go on a single row with a trailing comma and no line ending. The
        // one-decimal format rounds, so precision is lost on a round trip.
        for (int hour = 0; hour < 24; hour++)
        {
            out.print(df.format(data.getFactor(hour)));
            out.print(',');
        }
    }    
    
    public void readHourly(String fileName, HourlyTruckDistribution data) throws Exception
    {
        FileInputStream fis = new FileInputStream(fileName);
        try
        {
            readHourly(fis, data);
        }
        finally
        {
            fis.close();
        }
    }    
    
    private void readHourly(InputStream in, HourlyTruckDistribution data) throws Exception
    {
        InputStreamReader isr = new InputStreamReader(in);
        BufferedReader reader = new BufferedReader(isr);
        
        // read the truck hourly data
        // as a simple string
        StringTokenizer st = new StringTokenizer(reader.readLine(), ",");
        for (int hour = 0; hour < 24; hour++)
        {
            data.setFactor(hour, Double.parseDouble(st.nextToken()));
        }
    }    
}
