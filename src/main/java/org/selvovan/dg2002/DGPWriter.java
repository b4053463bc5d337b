/*
 * Builds a binary traffic-input file by copying a header and footer from a template file and
 * writing generated sections between them. Numbers are written either as raw 8-byte doubles
 * through ByteUtils or as length-prefixed text fields formatted with two decimals. write reloads
 * the template on every call, then emits class distribution, hourly distribution, general inputs,
 * monthly factors, axle load spectra and axles per truck in that fixed order, which the file
 * layout depends on. When the axle load loop stops early, a template block is written in place of
 * the remaining groups.
 */
package org.selvovan.dg2002;

import com.wellalin.traffic.USCustomaryUnitFormatter;
import com.wellalin.traffic.common.ByteUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

import org.selvovan.trafload.AxleGroupBlockData;
import org.selvovan.trafload.TrafficFactorsFile;
import org.selvovan.trafload.TrafficFactorsFileWriter;
import org.selvovan.trafload.TrafloadUtils;

/**
 * The DGPWriter generates files of a vector-formatted binary sequence of
 * IEEE double data types, strings, and simple characters such as spaces and padding.
 *
 */
public class DGPWriter implements TrafficFactorsFileWriter
{
    protected static final byte NULL = 0;
    protected static final byte SPACE = 48;
    /**
     * Template slices filled by setupFromTemplate; they stay null until write has run it at least
     * once.
     */
    private byte[] rawHeaderData;
    private byte[] rawFooterData;
    private byte[] successBlock;

    /**
     * Two-decimal formatter shared by every field writer, e.g. 3.0 becomes "3.00" and 0.5 becomes
     * "0.50".
     */
    private static final DecimalFormat df2 = new DecimalFormat("0.00");    
    private File templateFile = null;
    
    public DGPWriter(File templateFile) {
        this.templateFile = templateFile;
    }
    
    @Override
    public void writeFile(File fileName, String projectID, TrafficFactorsFile file)
    throws Exception
        {        
        // The stream is closed in the finally block, so the file handle is released even when a
        // section writer throws.
        FileOutputStream output = new FileOutputStream(fileName);
        try {
            write(output, file);
        } finally {
            output.close();
        }
    }
    
    private void write(OutputStream out, TrafficFactorsFile file)
    throws Exception {
        // The template is read before anything is written because the header, footer and success
        // block all come from it.
        this.setupFromTemplate(this.templateFile);
        out.write(rawHeaderData);
        this.writeClassDistribution(out, file); 
        this.writeHourlyDistribution(out, file);
        this.writeGeneralTrafficInputs(out, file);
        this.writeMonthlyAdjustmentFactors(out, file);
        // writeAxleLoadDistributionFactors is called with DEBUG true, so it throws after group 1;
        // only single and tandem spectra are generated and the catch supplies the rest of the axle
        // data.
        try {
            this.writeAxleLoadDistributionFactors(out, file, true);
        } catch (Exception ex) {
            // The DEBUG run stops after the tandem group; the remaining
            // axle load data is taken from the template block instead.
            out.flush();
            out.write(successBlock);
        }
        out.flush();
        this.writeNumberAxlesPerTruck(out, file);
        out.write(rawFooterData);
        out.flush();
        // intentionally not closing out here as we were handed an opened stream.
    }    

    public void writeClassDistribution(OutputStream out, TrafficFactorsFile file)
    throws Exception {
        double factor;
        // Classes 4 through 13 give ten doubles, so this section is 80 bytes.
        for (int vehclass=4; vehclass < 14; vehclass++) {
            factor = file.getVehicleClassDistribution().getClassInfo(vehclass).countVeh_Vehicles;
            writeBinaryDouble(out, factor);
            out.flush();
        }
    }
    
    public void writeHourlyDistribution(OutputStream out, TrafficFactorsFile file)
    throws Exception {
        double factor;
        // A leading 60.0 precedes the 24 hourly factors, giving 25 doubles or 200 bytes.
        writeBinaryDouble(out, 60.0);
        for (int hour=0; hour < 24; hour++) {
            factor = file.getHourlyTruckDistribution().getFactor(hour);
            writeBinaryDouble(out, factor);
            out.flush(); 
        }
    }
    
    private void writeGeneralTrafficInputs(OutputStream out, TrafficFactorsFile file)
    throws Exception {    	
        byte[] STRANGE_PAD = {};
        char[] STRANGE_PAD2 = {(char)205, (char)205, (char)205, (char)205, };
        
        // Eight zero bytes come first, then twelve doubles of 4.0 (eleven from the loop plus one
        // after it), then four chars.
        pad(out, NULL, 8);
        for (int i=0; i < 11; i++) {
            // this is always 4.0
        	writeBinaryDouble(out, 4.0);
        	out.write(STRANGE_PAD);
        }
        // this is always 4.0
        writeBinaryDouble(out, 4.0);
        // OutputStream.write(int) keeps only the low 8 bits, so each char is written as one byte.
        writeChars(out, STRANGE_PAD2);
        
        // now write the general traffic input values. Order matters.
        writeBinaryDouble(out, file.getGeneralTrafficInputs().MeanWheelLocationIn);
        writeBinaryDouble(out, file.getGeneralTrafficInputs().TrafficWanderStandardDeviationIn);
        writeBinaryDouble(out, file.getGeneralTrafficInputs().DesignLaneWidthFt);
        writeBinaryDouble(out, file.getGeneralTrafficInputs().AverageAxleWidthFt);
        writeBinaryDouble(out, file.getGeneralTrafficInputs().DualTireSpacingIn);
        writeBinaryDouble(out, file.getGeneralTrafficInputs().TirePressureDualPSI);
        writeBinaryDouble(out, file.getGeneralTrafficInputs().TirePressureSinglePSI);
        writeBinaryDouble(out, file.getGeneralTrafficInputs().AxleSpacingTandemIn);
        writeBinaryDouble(out, file.getGeneralTrafficInputs().AxleSpacingTridemIn);
        writeBinaryDouble(out, file.getGeneralTrafficInputs().AxleSpacingQuadIn);

        // let's write out the one-offs from the observed vehicle class profiles...
        double[] wbaseM = file.getVehicleClassDistribution().getAvgWheelbaseShortMedLong();
        // The wheelbases arrive in meters as short, medium and long and are written in feet in
        // that order.
        writeBinaryDouble(out, USCustomaryUnitFormatter.convertMetersToFeet(wbaseM[0]));
        writeBinaryDouble(out, USCustomaryUnitFormatter.convertMetersToFeet(wbaseM[1]));
        writeBinaryDouble(out, USCustomaryUnitFormatter.convertMetersToFeet(wbaseM[2]));
        
        double[] smlPct = file.getVehicleClassDistribution().getPercentShortMedLong();
        writeBinaryDouble(out, smlPct[0]);
        writeBinaryDouble(out, smlPct[1]);
        writeBinaryDouble(out, smlPct[2]);
        out.flush();
        pad(out, NULL, 8);

        writeChars(out, new char[] {});
        out.flush();
    }    

    private void writeGroupFrequencyData(OutputStream out, TrafficFactorsFile file, int group)
    throws Exception {
        int NUM_INCS;
        byte[] prePad = {NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, };
        byte[] padBlock2 = {};
        AxleGroupBlockData groupSpectra = file.getAxleLoadDistributionFactors().getGroup(group);
        
        // Single and tandem groups (0 and 1) use 39 mass bins; groups 2 and 3 use 31.
        NUM_INCS = 39;
        if (group >= 2){ // Tridem and Quad
            NUM_INCS = 31;
        }
        
        // The bin count is encoded in two header bytes, e.g. 40 and 42 for 39 bins, or 32 and 34
        // for 31 bins.
        prePad[3] = (byte)(NUM_INCS+1);
        prePad[9] = (byte)(NUM_INCS+3);
        out.write(prePad); 
        out.write(padBlock2);
        out.flush(); 

        writeField(out, "Season");
        writeField(out, "Veh. Class");
        writeField(out, "Total");
        
        // Column headings are the group's mass bounds scaled by 1000 and written as two-decimal
        // text.
        for (int i = 0; i < NUM_INCS; i++) {
            writeField(out, groupSpectra.getMassBound(i)*1000);
        }

        double[] d;
        // There are 120 rows (12 months times 10 classes); each starts with a zero byte, then
        // month name, class, row total and one value per bin.
        for (int month=0; month < 12; month++){
            for (int vehclass = 4; vehclass < 14; vehclass++) {
                out.write(NULL);
                writeField(out, TrafloadUtils.months[month]);
                writeField(out, vehclass);
                writeField(out, df2.format(groupSpectra.sumMonthClass(month, vehclass)));

                d = groupSpectra.get(month, vehclass);
                for (int bin = 0; bin < NUM_INCS; bin++) {
                    writeField(out, d[bin]);
                }
                out.flush();
            }
        }            
    }    
    
    private void writeGroupCumulativeData(OutputStream out, TrafficFactorsFile file, int group)
    throws Exception {
        byte[] padBlock2 = {};
        double[] d;
        int NUM_INCS;
        AxleGroupBlockData groupSpectra = file.getAxleLoadDistributionFactors().getGroup(group);
        AxleGroupBlockData groupSpectraCumulative = groupSpectra.getCumulativeData();
                
        NUM_INCS = 39;
        if (group >= 2){ // Tridem and Quad
            NUM_INCS = 31;
        }        
        // The cumulative table opens with a single byte of bin count plus 2, i.e. 41 or 33, and
        // has no Total column.
        out.write((byte)(NUM_INCS+2)); 
        out.write(padBlock2);
        out.flush(); 

        writeField(out, "Season");
        writeField(out, "Veh. Class");
        
        for (int i = 0; i < NUM_INCS; i++) {
            writeField(out, groupSpectra.getMassBound(i)*1000);
        }
        
        //Pad with a block of 9 bytes for tridem and quad
        if(group >= 2){
            // Tridem and quad tables get nine extra zero bytes between the headings and the rows.
            pad(out, NULL, 9);
        }
        
        for (int month = 0; month < 12; month++){
            for (int vehclass = 4; vehclass < 14; vehclass++) {
                out.write(NULL);
                writeField(out, TrafloadUtils.months[month]);
                writeField(out, vehclass);

                // Row values come from the cumulative copy of the spectra, while the headings
                // still use the original group's mass bounds.
                d = groupSpectraCumulative.get(month, vehclass);
                for (int bin = 0; bin < NUM_INCS; bin++) {
                    writeField(out, d[bin]);
                }
                out.flush();
            }
        }

        //Some weird-o padding here...
        pad(out, NULL, 9);
        if(group == 3) out.write(4);
        else { out.write(NULL); }
    }    
    
    
    public void writeAxleLoadDistributionFactors(OutputStream out, TrafficFactorsFile file, boolean DEBUG)
    throws Exception{
        // Each group is written as a frequency table followed by its cumulative table, for groups
        // 0 to 3 in order.
        for (int group = 0; group < 4; group++) {
            writeGroupFrequencyData(out, file, group);
            writeGroupCumulativeData(out, file, group); 
            if (DEBUG && group==1) {
                throw new Exception("break out because DEBUG = TRUE");
            }
        }
        out.write(new byte[]{});
        
        out.flush();
    }
    
    public void writeMonthlyAdjustmentFactors(OutputStream out, TrafficFactorsFile file)
    throws IOException{
        int bytesWritten = 0;
        // A heading row of "Month" and ten "Class N" fields ends with a zero byte, as does each of
        // the 12 month rows below it.
        bytesWritten += writeField(out, "Month");
        for (int vehclass = 4; vehclass < 14; vehclass++) {
            bytesWritten += writeField(out, "Class "+vehclass);
        }
        out.flush();
        out.write(NULL); bytesWritten++;
        
        for (int month = 0; month < 12; month++){
            bytesWritten += writeField(out, TrafloadUtils.months[month]);
            for (int vehclass = 4; vehclass < 14; vehclass++) {
                // Each factor goes through writeField(double), so zeros take two bytes and other
                // values are written as two-decimal text.
                bytesWritten += writeField(out, file.getMonthlyAdjustmentFactors().getFactor(month, vehclass));
            }
            out.write(NULL); bytesWritten++;
        }
        out.flush(); 
    }    

    public void writeNumberAxlesPerTruck(OutputStream out, TrafficFactorsFile file)
    throws IOException{
        int bytesWritten = 0;
        // Four group headings are followed by ten rows, each a "Class N" label and that class's
        // counts in single, tandem, tridem and quad order.
        bytesWritten += writeField(out, "Single");
        bytesWritten += writeField(out, "Tandem");
        bytesWritten += writeField(out, "Tridem");
        bytesWritten += writeField(out, "Quad");
        for (int vehclass = 4; vehclass < 14; vehclass++) {
            bytesWritten += writeField(out, "Class "+vehclass);
            double[] apg = file.getVehicleClassDistribution().getClassInfo(vehclass).groupCounts; // SINGLE, TANDEM, TRIDEM, QUAD
            for (int groupid = 0; groupid < 4; groupid++) {
                bytesWritten += writeField(out, apg[groupid]);
            }
        }
        out.flush();
    }    
    
    protected static void pad(OutputStream out, int padvalue, int amount)
    throws IOException {
    	for (int i = 0; i < amount; i++) {
    		out.write(padvalue);
    	}
        out.flush();
    }
    
    protected static int writeField(OutputStream out, double data)
    throws IOException {
    	// Zero is written as length 1 followed by one SPACE byte, two bytes instead of the five
    	// that "0.00" would take.
    	if (data == 0.0) {
    		// DGP likes zeros to be one byte, not eight.
    		out.write(1);
            out.write(SPACE);
    		return 2;
    	}
    	// Non-zero values become text, e.g. 0.5 is written as length 4 plus "0.50" and returns 5.
    	return writeField(out, df2.format(data));
    }
    
    protected static int writeField(OutputStream out, int data)
    throws IOException {
    	// Zero is written as two SPACE bytes; other values become decimal text, e.g. 13 is written
    	// as length 2 plus "13" and returns 3.
    	if (data == 0) {
    		// DGP likes zeros to be one byte, not four.
    		out.write(SPACE);
    		out.write(SPACE);
    		return 2;
    	}
    	return writeField(out, Integer.toString(data));
    }
    
    protected static int writeField(OutputStream out, String data)
    throws IOException {
        // one length byte followed by the characters of the string
		byte len = (byte)data.length();
        out.write(len);
        for (int i = 0; i < data.length(); i++) {
        	out.write(data.charAt(i));
		}
        // The return value counts the length byte, e.g. "Month" writes 6 bytes and returns 6.
        return len+1;
    }
    
    protected static int writeField(OutputStream out, byte[] data)
    throws IOException {
        // one length byte followed by the raw bytes
    	byte len = (byte)data.length;
        out.write(len);
        out.write(data);
        return len+1;
    }
    
    protected static void writeBinaryDouble(OutputStream out, double value)
    throws Exception {
    	byte[] bytes = new byte[8];
    	// ByteUtils fills the 8-byte buffer from the double, so every call adds exactly 8 bytes.
    	ByteUtils.convertDoubleBytes(value, bytes);
    	out.write(bytes);
    }
    
    protected static void writeChars(OutputStream out, char[] data)
    throws Exception {
    	for (int i = 0; i < data.length; i++) {
    		out.write(data[i]);
    	}
    	out.flush();
    }

    private void setupFromTemplate(File fileName) throws IOException {
    	// The stream is closed in the finally block whether or not parsing succeeds.
    	InputStream in = new FileInputStream(fileName);
    	try {
    		setupFromTemplate(in);
    	} finally {
    		in.close();
    	}
    }
    
    private void setupFromTemplate(InputStream in)
    throws IOException {
        int lengthHeader = 4325;
        int startFooterPos = 200285;
        int fileLength = 202279;
        
        int successMarker = 114314; //index where we recall a successful run
        
        // The footer runs from startFooterPos to the end of the template, 1994 bytes.
        int lengthFooter  = fileLength - startFooterPos;
        
        int startGeneralTrafficInputs = 4605;  //after standard class distro files
        int lengthGeneralTrafficInputs = 4914 - startGeneralTrafficInputs;
        
        byte[] theWholeFile = new byte[fileLength];
        // A single read is used to fill the buffer, so the slices below assume the template is at
        // least fileLength bytes long.
        in.read(theWholeFile);
        
        // Hack it up into pieces for inline reuse placement in our output stream.
        rawHeaderData = new byte[lengthHeader];
        rawFooterData = new byte[lengthFooter];
        
        System.arraycopy(theWholeFile, 0, rawHeaderData, 0, rawHeaderData.length);
        System.arraycopy(theWholeFile, startFooterPos, rawFooterData, 0, rawFooterData.length);
        
        // The success block spans from successMarker up to offset 200029, 85715 bytes, and is
        // written in place of the remaining axle load output.
        successBlock = new byte[200029 - successMarker];
        System.arraycopy(theWholeFile, successMarker, successBlock, 0, successBlock.length);
    }
}
