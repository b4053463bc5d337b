/*
 * Decodes SCATS binary VS files, which hold a 12-byte header followed by blocks of intersection
 * records, one block per time slot. doProduce reads every block into a ScatsVSFile, and split then
 * writes one text file per intersection through SCATSTextFormatter. makeSites reads only the first
 * blocks to list the intersections as stations. makeStandardStation builds a station with one
 * logging position per channel and is also used by the text-file reader.
 */
package com.caldelin.wim.scats;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.ByteUtils;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoderInfo;
import com.wellalin.traffic.processor.MultiStationTrafficFileDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Iterator;

public class SCATSBinFileReader extends MultiStationTrafficFileDecoder
{
	private TrafficFileDecoderInfo info = new TrafficFileDecoderInfo(this);

	public SCATSBinFileReader()
	{
		info.key="scats_bin";
		info.description="SCATS VS bin";
		info.setVendor(EquipmentVendor.OBDEZA);
		info.device="SCATS";
		info.setFormatAsBinary();
		info.setChannel(1, 35);
	}

	@Override
	public TrafficFileDecoderInfo getInfo() {

		return this.info;
	}

	@Override
	public StationList readStations(File binfile) throws Exception {

		// Only the first block is scanned, so intersections absent from it are not listed.
		return this.makeSites(binfile.getAbsolutePath(), 1, "");

	}

	@Override
	public int split(File fromFile, File destinationFolder,
			WimnetProgressMeter.MeterCounter meter) throws Exception {

		// The progress meter is not passed on; 15-minute intervals are used.
		return split(fromFile, destinationFolder, 15);
	}

	/**
	 * Splits a SCATS VS file into its intesections component, one TXT file per intersection.
	 * @return the number of intersections written
	 */
	public int split(File VSFilename,File outDir,int minutesPerInterval) throws Exception
	{
		SCATS_Filename fn = new SCATS_Filename();
		SCATSTextFormatter formatter = new SCATSTextFormatter();
		ScatsVSFile VSFile = doProduce(VSFilename.getAbsolutePath());

		int[] siteids = VSFile.getIntersectionIds(0);
		for (int i=0;i<siteids.length;i++)
		{
			int siteid=siteids[i];
			// Each file name comes from the header date and the intersection id.
			File TXTFilename = new File(outDir.getPath(),fn.makeTXTFileName(VSFile.getHeader().date, siteid));
			formatter.print(TXTFilename.getAbsolutePath(), VSFile, siteid,minutesPerInterval);
		}
		return siteids.length;
	}


	public ScatsVSFile doProduce(String filename) throws Exception
	{
		FileInputStream in = new FileInputStream(filename);
		try {
			HeaderRec header=this.readHeader(in);
	
			ScatsVSFile result=new ScatsVSFile(filename,header);
	
			QuarterHourRec qhr=null;
			int block=-1;
			try
			{   
				// Reading stops once one byte or none remains, or when an EndOfFileException ends
				// the loop, in which case the periods read so far are returned.
				while (in.available()>1)
				{
					// The block counter doubles as the slot index, so the first block is slot 0.
					block++;
					qhr=this.readBlock(block, in);
					result.addPeriod(qhr);
				}
			}
			catch (EndOfFileException e)
			{
			}
			return result;
		}
		finally {
			in.close();
		}
	}

	private QuarterHourRec readBlock(int quarterHourIndex,InputStream in) throws Exception
	{
		QuarterHourRec result=new QuarterHourRec(quarterHourIndex);
		int i=0;
		QuarterHourIntersectionRec rec=null;
		// Reads intersection records until one flags the end of the block or the stream is empty.
		do
		{
			rec=this.readNext(result, in);
			i++;
		}
		while (in.available()>=1 && !rec.endOfBlock);
		// skip the 4 trailing bytes of the block
		in.read();
		in.read();
		in.read();
		in.read();
		return result;
	}

	private QuarterHourIntersectionRec readNext(QuarterHourRec parent,InputStream in) throws Exception
	{
		byte[] start= new byte[2];
		in.read(start);
		// The id is a little-endian 16-bit value: bytes 0x34 then 0x12 give 0x1234 = 4660; the
		// unsigned conversion keeps bytes of 0x80 and above from turning negative.
		int intId=ByteUtils.signedToUnsigned(start[0]);
		intId=intId+(ByteUtils.signedToUnsigned(start[1])<<8 );

		QuarterHourIntersectionRec result=parent.addIntersection(intId);
		byte[] two=new byte[2];

		int partid=0;
		int lastchannel=0;

		// Each channel entry is two bytes; an entry whose second byte is zero ends the record, and
		// a first entry that adds channel 0 marks the end of the block.
		do
		{
			if (in.available()>0)
			{
				in.read(two);
				lastchannel=result.addChannel(two);
				if (partid==0 && lastchannel==0)
				{
					result.endOfBlock=true;
				}
				partid++;
			}
			else
			{
				// Running out of input also ends the block so readBlock stops.
				result.endOfBlock=true;
				return result;
			}
		}

		while (two[1]!=0 );

		return result;
	}




	/**
	 * Reads the header and then countBlocks blocks from the start of the file, adding one station
	 * per intersection id not seen before.
	 */
	public StationList makeSites(String filename,int countBlocks,String siteDesc) throws Exception
	{

		StationList result=new StationList();

		FileInputStream in = new FileInputStream(filename);

		try {
			this.readHeader(in);
	
			for (int blockId=0;blockId<countBlocks;blockId++)		{
		
				QuarterHourRec rec1= readBlock(blockId, in);
		
				for (Iterator<Integer> it=rec1.getIds();it.hasNext();)
				{
					int i=it.next();
					QuarterHourIntersectionRec intrec=rec1.getIntersection(i);
					
					StringBuilder stationId = new StringBuilder();
					// Ids are zero-padded to five digits, e.g. 42 becomes "00042", matching the
					// station id that makeStandardStation assigns.
					SCATSTextFormatter.writeAndPad5(stationId, intrec.intersectionid, '0');
					if (!result.hasSite(stationId.toString()))
					{
						TrafficMonitoringStation site=makeStandardStation(intrec.intersectionid,intrec.getAvailableChannels(),siteDesc);
						result.add(site);
					}
				}
		
			}
		}
		finally {
			in.close();
		}
		return result;
	}

	public TrafficMonitoringStation makeStandardStation(int intersectionid, int[] channels, String siteDesc)
	{

		StringBuilder stationId = new StringBuilder();
		SCATSTextFormatter.writeAndPad5(stationId, intersectionid, '0');
		TrafficMonitoringStation site=new TrafficMonitoringStation(0);

		site.setClientID(stationId.toString());
		site.setDataStorageType(TrafficMonitoringStation.DataStorageType.vehicletallies);
		site.setFileFormatReader("scats_text");
		site.setVehicleClassifier("noclassifier");
		site.setDescription(siteDesc+intersectionid);
		site.setRoad(siteDesc+intersectionid);

		for (int j=0;j<channels.length;j++)
		{
			// The channel number is used for both position arguments; the position client id joins
			// intersection and channel digits, e.g. 123 and 4 give "1234".
			LoggingPosition lp=site.addPosition(-1, channels[j], channels[j], null, null);
			lp.setClientID(Integer.toString(intersectionid)+Integer.toString(channels[j]));
			lp.setSpeed(0.0);
			lp.setDescription(Integer.toString(channels[j]));
		}

		return site;
	}
	private HeaderRec readHeader(InputStream in) throws Exception
	{
		// The header is always a fixed 12 bytes.
		byte[] data=new byte[12];
		in.read(data);
		return new HeaderRec(data);

	}


}
