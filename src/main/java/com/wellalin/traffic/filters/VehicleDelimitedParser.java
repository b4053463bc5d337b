package com.wellalin.traffic.filters;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.ixnovia.io.DelimitedRecordSet;
import com.ixnovia.io.StringTool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Parses Vehicle from a CSV line 
 */
public class VehicleDelimitedParser extends TrafficFileDecoder {
	/*
	 * Conversions
	 */
    private HashMap<String,Field> fieldLookup;

    //How to get the info read from the CSV file back into the VSD record.
    //Each entry names a field (optionally with a conversion in brackets) for the matching column of the input file.
    //The number of entries must match the number of column headings in the first line of the input file.
    private String[] fieldIndex;

    public VehicleDelimitedParser() {
        getInfo().dataTypes.setWIMStandardProperties(false);
        getInfo().key = "csv";
        getInfo().description = "Wellalin CSV";
        getInfo().setVendor(EquipmentVendor.Wellalin);
        getInfo().device = "Wellalin";
        getInfo().setFormatAsText(true);
        getInfo().setChannel(1, 99);

        fieldLookup = new HashMap<String,Field>();
        setDefaultFieldLookup();
    }

    public void setDateFieldFormat(String f) {
        // The date pattern is replaced for later loads; a bracketed pattern from configuration
        // data, applied in setFieldLookup, takes precedence over it.
        fieldLookup.put("DATE", new DateField("DATE", TimeUtils.simpleDateFormat(f)));
    }

    
    @Override
	public void doProduce(String address) throws Exception {
		load(new File(address), TreatmentOfLocID.lookup_explode, this);
	}
	
	/**
	 * How to determine the LOCID of each vehicle: 
	 * If usefile - always use the LOCID from the file (this.getLocIdFromChannel is not used).
	 * If lookup_explode - look up the LOCID from the channel; if the lookup fails, the vehicle is not processed, 
	 * If lookup_continue - look up the LOCID from the channel; if the lookup fails, continue processing with a Locid of 0
	 *
	 */
	public enum TreatmentOfLocID {
		usefile, lookup_explode, lookup_continue
	};

    /**
     * Load a file into a VehicleFilter
     *
     * @param file          CSV file to parse
     * @param treatLocID    how the LOCID of each vehicle is determined
     * @param out           {@link com.wellalin.traffic.filters.VehicleFilter} to receive the parsed output
     */
    public void load(File file, TreatmentOfLocID treatLocID, VehicleFilter out) throws Exception
    {

        //read the file with appropriate drs element

        DelimitedRecordSet drs = new DelimitedRecordSet();
        drs.setColumnheadings(true);
        drs.load(file);
        if (fieldIndex != null) {
            //sets the instance field fieldLookup (fields custom to this load from fieldIndex, which we got from the configSet)
        	//fieldLookup aligns drs element headings to names used in this code.
            setFieldLookup(drs.getColHeadingNames());
        }
        //axles beyond this number are ignored
        final int MAX_AXLES=10;
        try {
			while (true) {
			    if (drs.next() == -1) break;
			
			    //loop for each vehicle pass event
                try {

                    Vehicle veh=new Vehicle();
    
                    //set lane
                    int lane=drs.getInt(fieldLookup.get("LANE").getName());
                    veh.setLane(lane);
    
                    //channel - same as lane
                    veh.setChannel(lane);
    
                    //locate loc id, based on channel/lane lookup
                    int locid = 0;
                    if (treatLocID == TreatmentOfLocID.usefile) {
                    	locid = drs.getInt(fieldLookup.get("LOCID").getName());
                    } else {
                    	try {
                    		// If lookup_continue is set and the lookup fails, locid stays 0.
                    		locid = getLocIdFromChannel(veh.getChannel());
                    	} catch (Exception ex) {
                    		if (treatLocID == TreatmentOfLocID.lookup_explode) {
                    			throw ex;
                    		}
                    	}
                    }
                    
                    //set locid
                    veh.setLocId(locid);
    
                    Field f = fieldLookup.get("DATE");
                    Date date = (Date) f.convert(drs.getString(f.getName()));
                    
                    //pick up time of day in milliseconds
                    f = fieldLookup.get("TIME");
                    Date time = (Date) f.convert(drs.getString(f.getName()));
    
                    //add date and time of day in mllisec, and we've got the clock time.
                    veh.setTime(date.getTime() + time.getTime());
                   
                    
                    //speed
                    f = fieldLookup.get("SPEED");
                    veh.setSpeed(f.convert(drs.getDouble(f.getName())));
    
                    //vehicle class
                    veh.setVehicleClass(drs.getInt(fieldLookup.get("VEHCLASS").getName()));
    
                    //gross vehicle mass
                    f = fieldLookup.get("GVM");
                    veh.setGrossMass(f.convert(drs.getDouble(f.getName())));

                    //tare (optional)
                    try {
                        f = fieldLookup.get("TARE");
                        veh.setTareMass(f.convert(drs.getDouble(f.getName())));
                    } catch (Exception ex)
                    {}
    
                    //ESA (optional)
                    try {

                        // Only the first argument is read from the file; the other three are
                        // always 0.
                        veh.setSA(drs.getDouble(fieldLookup.get("ESA").getName()), 0, 0, 0);
                        
                    } catch (Exception ex)
                    {}

                    //legal (optional)
                    try {
                        f = fieldLookup.get("LEGAL");
                        veh.setLegalMass(f.convert(drs.getDouble(f.getName())));
                    } catch (Exception ex)
                    {}

                    //length (optional)
                    try {
                        f = fieldLookup.get("LENGTH");
                        veh.setLength(f.convert(drs.getDouble(f.getName())));
                    } catch (Exception ex)
                    {}

                    //tag (optional)
                    try {
                        veh.setTransmetrictag(drs.getInt(fieldLookup.get("TAG").getName()));
                    } catch (Exception ex)
                    {}

                    //axles and layout
    
                    int naxles=drs.getInt(fieldLookup.get("NAXLES").getName());

                    //pick up axle data with first axle space being stated but not used
                    Field fAxleMass = fieldLookup.get("A1_MASS");
                    Field fAxleSpace = fieldLookup.get("A1_SPACE");
                    
                    // The first axle always gets spacing 0, even when naxles is 0 or missing
                    // columns would make later reads fail.
                    veh.addAxle(fAxleMass.convert(drs.getDouble(fAxleMass.getName())),0);
                    
                    // Axle i+1 takes its mass from A(i+1)_MASS and the spacing before it from
                    // A(i)_SPACE. With naxles 3, the loop adds A2_MASS with A1_SPACE, then A3_MASS
                    // with A2_SPACE. The cap keeps the keys within A1..A10 defined in
                    // setDefaultFieldLookup.
                    for (int i=1;i<naxles && i<MAX_AXLES;i++) {
                    	fAxleMass = fieldLookup.get("A"+(i+1)+"_MASS");
                    	fAxleSpace = fieldLookup.get("A"+(i)+"_SPACE");
                    	
                    	double aMass = fAxleMass.convert(drs.getDouble(fAxleMass.getName()));
                    	double aSpace = fAxleSpace.convert(drs.getDouble(fAxleSpace.getName()));
                    	
                    	veh.addAxle(aMass,aSpace);
                    }

                    //send vehicle down the filter queue, and closer to the database.  NOTE - YOU MUST SEND THE VEHICLE,
                    //otherwise no vehicles get into the database.
                    out.consume(veh);
                } catch (Exception ex) {
                	// A failure on one row is passed down the filter chain and parsing carries on
                	// with the next row, so one bad line does not stop the file.
                	out.forward(ex);
                }
			}
		} finally {
			drs.close();
		}
    }

	/**
	 * Sets the column definitions from the first line of the configuration data,
	 * or the standard column headings if there is none.
	 */
	protected void configSet(DecoderConfigurationData config) {
		//If there is a configuration file row, it will define the order of the first row of the file.
		//If there is no row, we will assume a standard order of columns.
		if (config.hasData()) {
			try {
				BufferedReader br = new BufferedReader(new FileReader(config.getConfigurationData()));
				try {
					String configLine = br.readLine();
					if (configLine != null) {
						// Only the first line of the configuration data is used; each comma
						// separated entry maps to one column of the input file, in order.
						fieldIndex = StringTool.split(configLine, ',');
					}
				} finally {
					br.close();
				}
				// If the configuration data cannot be read, execution falls through to the
				// standard headings of VehicleDelimitedWriter.
				return;
			} catch (Exception e) {
			}
		}
		// These headings are the columns the writer produces, so a file written by it can be read
		// back with no configuration.
		VehicleDelimitedWriter w = new VehicleDelimitedWriter();
		fieldIndex = w.getColumnHeadings();
	}

    //sets the instance field fieldLookup from fieldIndex, which we got previously from the configSet
    //fieldLookup aligns drs element headings to names used in the parser code.
    public void setFieldLookup(String[] fileHeadings) throws Exception {

    	// The heading count of the input file must equal the number of configured entries; a
    	// mismatch means the format is not recognised, so no row of the file is parsed.
    	if (fileHeadings.length!=fieldIndex.length)
    		ThrowWimnetException.formatNotRecognized("");
    	
        for (int i = 0; i < fieldIndex.length; i++) {
            if (fieldIndex[i] != null) {
            	Field newF = new Field(fieldIndex[i]);
            	Field f = fieldLookup.get(newF.getName());
                // Every configured name must be one of the fixed keys set up in
                // setDefaultFieldLookup; an unknown name stops the whole load.
                if (f == null) {
                	ThrowWimnetException.formatNotRecognized(fieldIndex[i]);
                }
                // The shared entry is renamed to the file's heading and stored again under that
                // heading, so later lookups by the fixed key still find it and now read the file's
                // column, with the configured conversion.
                f.setConversionInfo(newF.getConversionInfo());
            	f.setName(fileHeadings[i]);
                fieldLookup.put(f.getName(), f);
            }
        }
    }

    private void setDefaultFieldLookup() {
        //set the default field lookup
        fieldLookup.put("LOCID", new Field("LOCID"));
        fieldLookup.put("LANE", new Field("LANE"));
        setDateFieldFormat("dd/MM/yyyy"); // default field format
        //can override with another DateField
        fieldLookup.put("TIME", new DateField("TIME", TimeUtils.simpleDateFormat("HH:mm:ss.SSS")));
        fieldLookup.put("SPEED", new Field("SPEED"));
        fieldLookup.put("VEHCLASS", new Field("VEHCLASS"));
        fieldLookup.put("GVM", new Field("GVM"));
        fieldLookup.put("TARE", new Field("TARE"));
        fieldLookup.put("ESA", new Field("ESA"));
        fieldLookup.put("LEGAL", new Field("LEGAL"));
        fieldLookup.put("TAG", new Field("TAG"));
        fieldLookup.put("NAXLES", new Field("NAXLES"));
        fieldLookup.put("LENGTH", new Field("LENGTH"));
        //"A1_MASS" ... "A10_MASS" and "A1_SPACE" ... "A10_SPACE"
        for (int i=1;i<=10;i++) {
        	fieldLookup.put("A"+i+"_MASS", new Field("A"+i+"_MASS"));
        	fieldLookup.put("A"+i+"_SPACE", new Field("A"+i+"_SPACE"));
        }
    }

    /**
     * Splits the input csv files into one output file per station, named by the station's client ID
     * (or the LOCID if the station is unknown). Existing files in the output directory are deleted first.
     * @param inputFiles
     * @param outputDir
     * @param stns 
     * @throws Exception
     */
    public static final void split(File[] inputFiles, File outputDir, StationList stns) throws Exception {
    	
    	class CSVWriterFilter extends VehicleFilter {
    		private final File dir;
    		private HashMap<String, PrintWriter> outputs = new HashMap<String, PrintWriter>();
    		private int lastLocID;
    		private PrintWriter lastWriter;
    		private final StationList stations  = new StationList();
    		private CSVWriterFilter(File d, StationList ss, boolean clean) {
    			dir = d;
    			if (clean) {
    				// listFiles returns null if outputDir is not a readable directory, which
    				// throws here.
    				for (File f : dir.listFiles()) {
    					if (f.isFile()) {
    						f.delete();
    					}
    				}
    			}
    			if (ss != null) {
    				stations.add(ss);
    			}
    		}
			public void println(int locID, String header, String line) throws FileNotFoundException {
				TrafficMonitoringStation station = null;
				// Consecutive rows for the same LOCID reuse the last writer and skip the station
				// lookup. lastLocID starts at 0, so the null writer check forces a lookup on the
				// first row.
				if (locID != lastLocID || lastWriter == null) {
					lastLocID = locID;
    				station = stations.getSiteFromLocId(locID);
    				String ID = null;
					if (station != null) {
						ID = station.getClientID();
					} else {
						ID = Integer.toString(lastLocID);
					}
					// Writers are keyed by client ID, so different LOCIDs that belong to one
					// station are merged into one file that has a single header line.
					lastWriter = outputs.get(ID);
					if (lastWriter == null) {
	    				File outputFile = new File(dir, ID);
						lastWriter = new PrintWriter(outputFile);
						// The header line of the first input file that reaches this station is
						// written once; headers of later input files are not checked against it.
						lastWriter.println(header);
						outputs.put(ID, lastWriter);
					}
				}
				lastWriter.println(line);
				// Each line is flushed at once, so output is complete on disk even if a later row
				// throws before close.
				lastWriter.flush();
			}

			
			@Override
			public void doClose() {
				for (PrintWriter pw : outputs.values()) {
					pw.close();
				}
			}
    	}
    	
    	CSVWriterFilter out = new CSVWriterFilter(outputDir, stns, true);
    	try {
    	for (File f : inputFiles) {
    		if (f.isFile()) {
    			BufferedReader br = new BufferedReader(new FileReader(f));
    			try {
    				String header = br.readLine();
    				String line = br.readLine();
    				while (line != null) {
    					//the LOCID is the first column
    					int pos = line.indexOf(',');
    					// The first column must be the integer LOCID. A line with no comma gives
    					// indexOf -1, and substring then throws, which ends the split.
    					int locID = Integer.parseInt(line.substring(0, pos));
    					out.println(locID, header, line);
    					line = br.readLine();
    				}
    			} finally {
    				br.close();
    			}
    		}
    	}	
    	} finally {
    		// Closing the filter closes every per-station writer, also when a parse error ends the
    		// loop early.
    		out.close();
    	}
    }

    static class Field {
        private String name;
        protected String instructions;

        public Field(String details) {
            // The part before "(" is the name and the text between the first "(" and ")" is the
            // instructions; for example "DATE(yyyy-MM-dd)" gives the name DATE with a date
            // pattern.
            if (details.indexOf("(")!=-1 && details.indexOf(")")!=-1) {
                name= details.substring(0,details.indexOf("("));
                instructions = details.substring(details.indexOf("(")+1, details.indexOf(")"));
            } else {
                name = details;
            }
        }

        public void setName(String string) {
        	name = string;
        }
        
        public void setConversionInfo(String conversionInfo) {
        	instructions = conversionInfo;
        }

        protected String getConversionInfo() {
        	return instructions;
        }
        public String getName() {
            return name;
        }

        public Object convert(Object obj) throws Exception {
            return obj;
        }

        /**
         * Instructions in brackets, for example "GVM(0.001)", are taken as a multiplier: a reading
         * of 25000 becomes 25.0. Instructions that are not numbers leave the value unchanged.
         */
        public double convert(double value) {
        	if (instructions != null) {
            try {
				double multiplier = Double.parseDouble(instructions);
		        value*=multiplier;
			} catch (Exception e) {
			}
        	}
            return value;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    static class DateField extends Field {
        private SimpleDateFormat sdf;

        public DateField(String details) {
        	super(details);
        	sdf = TimeUtils.simpleDateFormat(getConversionInfo());
        }
        
        public DateField(String details, SimpleDateFormat sdf) {
            super(details);
            this.sdf = sdf;
        }

        @Override
        public void setConversionInfo(String conversionInfo) {
        	// A null conversion keeps the current pattern, so a configured column without brackets
        	// does not discard the default date or time format.
        	if (conversionInfo != null) {
            	instructions = conversionInfo;
            	sdf = TimeUtils.simpleDateFormat(conversionInfo);
        	}
        }

		@Override
        public Object convert(Object obj) throws Exception {
            // The object passed in must be a String; any other type throws ClassCastException.
            return sdf.parse((String)obj);
        }
    }
}
