/*
 * Decodes a single-tube axle count CSV file into tallies. The file starts with quoted name/value
 * header lines, read into a RoadRunnerCSVHeader until the column header line appears; each later
 * row holds a date and an axle count. The same header reading answers station id, date and tabular
 * metadata requests, each reopening the file. Header comments are passed on as comment codes,
 * interpreted as free text.
 */
package com.caldelin.wim.roadwaydata;

import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.MetaDataFieldList;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.wellalin.traffic.qa.EnumQCErrorLevel;
import com.ixnovia.io.StringTool;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Reads Axle Count CSV file */

public class RoadRunnerCSVDecoder extends TrafficFileDecoder {

    public RoadRunnerCSVDecoder() throws Exception {
        super.getInfo().dataTypes.setAxleCountStandardProperties();
        super.getInfo().key = "rdwdac";
        super.getInfo().description = "Road Runner Axle Count CSV";
        super.getInfo().setVendor(EquipmentVendor.RoadwayData);
        super.getInfo().device = "Road Runner Single Tube";
        super.getInfo().setFormatAsText(true);
        super.getInfo().hasCommentCodes = true;
        super.getInfo().canExtractTabularMetaData = true;
        super.getInfo().setChannel(1, 1);

    }

    /**
     * Parses the first column of each data row, minute resolution.
     */
    private SimpleDateFormat sdf = TimeUtils.simpleDateFormat("MM/dd/yy HH:mm");
    
    @Override
    public void doProduce(String address) throws Exception {
        LineNumberReader lnr = new LineNumberReader(new FileReader(address));
        try {

            RoadRunnerCSVHeader header = new RoadRunnerCSVHeader();
            // Reading the header consumes those lines, so the loop below starts at the first data
            // row.
            readHeader(lnr, header);
            if (header.Comments != null)
                super.updateCommentCode(header.Comments);
            while (lnr.ready()) {
                String line = lnr.readLine();
                // Blank lines are skipped; any other row must have a date and an integer count or
                // parsing throws.
                if (line == null || line.trim().length() == 0)
                    continue;
                String[] data = StringTool.split(line, ',');
                Date date = sdf.parse(data[0]);
                int count = Integer.parseInt(data[1]);
                // Volume is taken as half the axle count, assuming two axles per vehicle: 37 axles
                // gives 18. The tally goes to the station's single position.
                WimnetTally wt = new WimnetTally();
                wt.setSubPeriodVolume(0, count/2);
                wt.setTime(date.getTime());
                wt.setAxleCount(count);
                // Every tally goes to position 0, the site's only channel.
                wt.setLocId(getSite().getPosition(0).getId());
                super.forward(wt);
                
            }
        } finally {
            lnr.close();
        }
        
    }

   
    /**
     * Stops once a column header line is recorded or the input ends; lines with no second double
     * quote are skipped.
     */
    public void readHeader(LineNumberReader reader, RoadRunnerCSVHeader result) throws Exception {

        String[] nameValue = new String[2];
        String line = "";
        while ((result.Column_Headers == null) && (line != null)) {
                line = reader.readLine();
                if (line == null)
                    break;
                if (line.indexOf('\"',1) < 0)
                    continue;
                parseHeaderRecs(line,nameValue);
                result.addNameValue(nameValue[0], nameValue[1]);
        }
    }
    
    
    
    private void parseHeaderRecs(String line, String[] nameValue) {
   
       // remove quotes
       int pos = line.indexOf('\"',1);
       // For "Location:","Site 4" the closing quote is at 10, so the name is Location: and the
       // value runs from 13 to before the final quote, giving Site 4.
       nameValue[0] = line.substring(1,pos);
       nameValue[1] = line.substring(pos+3,line.length()-1).trim();
       
    }
    
 
    
    /**
     * Opens the file on its own, reads only the header and always closes it.
     */
    private RoadRunnerCSVHeader readHeader(File f) throws Exception {
        LineNumberReader lnr = new LineNumberReader(new FileReader(f));
        try {
            RoadRunnerCSVHeader header = new RoadRunnerCSVHeader();
            readHeader(lnr, header);
            return header;
        } finally {
            lnr.close();
        }
    }

	@Override
	public int isRecognized(File file) {
		
		// Recognition goes by file name alone: any name ending in CSV, in any case, scores 1.
		return (file.getName().toUpperCase().endsWith("CSV")) ? 1: 0;
	}


	/**
	 * Comment coding with free text and no enums; every comment is kept whole at the unknown error
	 * level.
	 */
	public class RRCSVFileCommentCoding implements TrafficFileDecoder.FileCommentCoding {


		@Override
		public boolean hasFreeText() {
			return true;
		}

		@Override
		public NameDescriptionInterface[] getEnumSet(int enumSetID) {
			return null;
		}

		@Override
		public int numberOfEnums() {
			return 0;
		}

		@Override
		public CommentInterpretation interpret(String comment) {
			return new CommentInterpretation(comment,EnumQCErrorLevel.unknown);
		}   
	
	}

	@Override
	public FileCommentCoding getCommentCodes() {
		return new RRCSVFileCommentCoding();
	}

	@Override
	public String[] getTabularMetaDataHeader(String language) {
		return new String[] {
                "Location",
                "Start",
                "Unit Type",
                "Mode",
                "Serial Number",
                "ID",
                "Comments"
		};
	}

    

	@Override
	public MetaDataFieldList getTabularMetaData(
			TabularMetaDataSession session) throws Exception {
		RoadRunnerCSVHeader header = readHeader(session.getCurrentFile());	
		// Fields from index 2 follow the order of getTabularMetaDataHeader: Unit Type, Mode,
		// Serial Number, ID, Comments.
		MetaDataFieldList result = new MetaDataFieldList(header.Location, 1, session.getTabularMetaDataHeader().length-1);
		// getTime returns 0, so the date field is always 0.
		result.setDateField(header.getTime());
		int index = 2;
		result.setField(index++,header.Unit_Type);
		result.setField(index++,header.Mode);
		result.setField(index++,header.Serial_Number);
		result.setField(index++,header.ID);
		result.setField(index++,header.Comments);
		return result;	
		
	}

	@Override
	public String getStationId(File file) throws Exception {
		return readHeader(file).Location;
	}

	@Override
	public long getDate(File file) throws Exception {
		return readHeader(file).getTime();
	}



}
