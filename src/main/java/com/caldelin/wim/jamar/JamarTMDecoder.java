/*
 * Converts a binary turning-movement count file into hourly per-channel tallies. readeHeader
 * consumes the leading bytes and returns a header whose sizes (11 hours, 13 classes, 12 channels)
 * are fixed in its constructor, not read from the file. From a fixed offset, doProduce reads class
 * blocks of length-prefixed hour records, skipping a filler block after each class, and repeats
 * full passes while bytes remain. pumpOutTallies then sums seven selected direction totals across
 * all class blocks into one seven-channel tally per hour and forwards them with channel-only
 * binding. getStationId reopens the file and returns the header's station id.
 */
package com.caldelin.wim.jamar;

import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.ixnovia.io.ByteUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class JamarTMDecoder extends TrafficFileDecoder {
	public JamarTMDecoder() {
		super.getInfo().key="jamar_tm";
		super.getInfo().description="Jamar Turning Movement";
		super.getInfo().dataTypes.setClassVolumeStandardProperties();
		super.getInfo().setVendor(EquipmentVendor.Jamar);
		super.getInfo().device="Various";
		super.getInfo().setFormatAsBinary();
		super.getInfo().setChannel(1, 12);
	}
	@Override
	public void doProduce(String rawFile) throws Exception {
		JamarTMHeader head=null;
		ArrayList<JamerTMClassRecord> list=new ArrayList<JamarTMDecoder.JamerTMClassRecord>();
		// The file is opened before the try, so a failed header read still reaches the finally and
		// closes it.
		RandomAccessFile raf=new RandomAccessFile(rawFile, "r");
		try{
			head=readeHeader(raf);
			// hour records start at a fixed offset
			raf.seek(3904);
			// Each pass reads numClasses complete class blocks, so the file must hold whole
			// passes; a truncated field makes allocateField throw.
			while(raf.getFilePointer()<raf.length()){
				long r=raf.getFilePointer();
				for(int c=0;c<head.numClasses;c++){
					JamerTMClassRecord classRec=new JamerTMClassRecord();
					for(int idx=0;idx<head.numHours;idx++){
						JamerTMHourRecord hourRec=new JamerTMHourRecord(head);
						try{
							hourRec.read(raf);
						}catch(IOException exc){
							throw exc;
						}
						classRec.list.add(hourRec);
					}
					list.add(classRec);
					// The filler block sits after every class block, so it must be skipped before
					// the next class's hour records.
					readTextFileNameGarbage(raf);
				}
				for(JamerTMClassRecord r1:list){
					for(JamerTMHourRecord hourRec:r1.list){
						for(int idx=0;idx<hourRec.dirTotals.length;++idx){
						}
					}
				}
			}
		}finally{
			raf.close();
		}
		// Runs after the file is closed; if nothing follows the fixed offset, list is empty and
		// every hour gets zero counts.
		pumpOutTallies(list, head);
	}
	
	@Override
	public String getStationId(File file) throws Exception {
		RandomAccessFile raf=new RandomAccessFile(file, "r");
		try{
			JamarTMHeader head=readeHeader(raf);
			return head.getStationID();
		}finally{
			raf.close();
		}
	}	
	private void pumpOutTallies(ArrayList<JamerTMClassRecord> list,
			JamarTMHeader head) throws Exception {
		ArrayList<HourlyTallyRecord> l=new ArrayList<HourlyTallyRecord>();
		for(int hour=0;hour<head.numHours;hour++){
			// The calendar is rebuilt from the same fixed start on each hour, so hour 3 gets start
			// plus 3 hours rather than adding onto a previous offset.
			GregorianCalendar gc=TimeUtils.newCalendar(2011, 10, 27);
			gc.add(Calendar.HOUR, hour);
			HourlyTallyRecord tally=new HourlyTallyRecord(gc.getTimeInMillis(), 1, 7);
			int[] counts=null;
			// dir 0..6 becomes channel dir+1, and getDirTotal maps it to a stored column, e.g. dir
			// 2 reads dirTotals[6].
			for(int dir=0;dir<7;dir++){
				// The array is sized by numClasses; class blocks from a second pass of the read
				// loop are added into the matching class slot.
				counts=new int[head.numClasses];
				int tot=0;
				for(int vehClass=0;vehClass<list.size();vehClass++){
					// With two passes, list holds 26 class records, so record 13 adds into slot 0
					// (13 % 13) while tot counts every record once.
					counts[vehClass%head.numClasses]+=list.get(vehClass).list.get(hour).getDirTotal(dir);
					tot+=list.get(vehClass).list.get(hour).getDirTotal(dir);
				}
				tally.getHourlyChannelTally(dir+1).getHourlySummary().setVehCount(tot);
				tally.getHourlyChannelTally(dir+1).getHourlySummary().setVehClassCounts(counts, 1);
			}
			l.add(tally);
		}
		super.goForward(l,LocationBindingMethod.ChannelOnly);
	}
	/**
	 * Each of the 25 variable fields starts with one length byte that counts itself, so len-1
	 * bytes follow; 14 and then 1569 fixed bytes are skipped after them. readByte is signed, so a
	 * length byte of 0 or above 127 yields a negative size and allocateField throws.
	 */
	private void readTextFileNameGarbage(RandomAccessFile raf) throws IOException {
		int len;
		byte[] data;

		len=raf.readByte();
		data=allocateField(raf, len-1);
		raf.read(data);
		for(int idx=0;idx<24;idx++){
			len=raf.readByte();
			data=allocateField(raf, len-1);
			raf.read(data);
		}
		data=new byte[14];
		raf.read(data);
		data=new byte[1569];
		raf.read(data);
	}

	/**
	 * A negative size, or one larger than the bytes left, throws with the current offset, so a
	 * corrupt length cannot allocate a huge array or run past the end.
	 */
	private byte[] allocateField(RandomAccessFile raf, int size) throws IOException {
		if(size<0||size>raf.length()-raf.getFilePointer())
			throw new IOException("Invalid field length "+size+" at offset "+raf.getFilePointer());
		return new byte[size];
	}

	/**
	 * Reads and discards 24 bytes; the station id is a fixed string and the sizes come from the
	 * JamarTMHeader defaults.
	 */
	private JamarTMHeader readeHeader(RandomAccessFile raf) throws IOException {
		JamarTMHeader result=new JamarTMHeader();
		byte[] data;
		data=new byte[16];
		raf.read(data);
		data=new byte[3];
		raf.read(data);
		data=new byte[5];
		raf.read(data);
		result.stationId="CAB20305-11";
		return result;
	}
	/**
	 * Keeps only ASCII digits from data[i..j), so spaces and other bytes inside the range are
	 * dropped.
	 */
	private String bytesToString(byte[] data, int i, int j) {
		StringBuilder sb=new StringBuilder();
		for(int idx=i;idx<j;idx++){
			char c=(char)data[idx];
			if((c>='0')&&(c<='9'))
				sb.append(c);
		}
		return sb.toString();
	}
	/**
	 * If the range holds no digits, the empty string makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	private int bytesToInt(byte[] data, int i, int j) {
		String s=bytesToString(data, i, j);
		return Integer.parseInt(s.trim());
	}
	private class JamarTMHeader implements TrafficFileHeader{
		@Override
		public String getStationID() {
			return stationId;
		}

		@Override
		public boolean isMetricOrUSC() {
			return true;
		}
		
		public String stationId;
		public int numHours;
		public int numClasses;
		public int numChannels;
		public JamarTMHeader() {
			super();
			// These defaults set every loop bound in reading and tallying.
			numHours=11;
			numClasses=13;
			numChannels=12;
		}
	}
	private class JamerTMClassRecord{
		public ArrayList<JamerTMHourRecord> list;

		public JamerTMClassRecord() {
			super();
			list=new ArrayList<JamarTMDecoder.JamerTMHourRecord>();
		}
	}
	private class JamerTMHourRecord{
		private JamarTMHeader header;
		public int[] dirTotals;
		public int[] availableDir;
		public String hour;
		public JamerTMHourRecord(JamarTMHeader header) {
			super();
			this.header=header;
			// Both arrays hold numChannels (12) entries, but only the first seven availableDir
			// slots are set, so getDirTotal expects dir 0..6.
			dirTotals=new int[header.numChannels];
			availableDir=new int[header.numChannels];
			availableDir[0]=1;
			availableDir[1]=2;
			availableDir[2]=6;
			availableDir[3]=7;
			availableDir[4]=9;
			availableDir[5]=10;
			availableDir[6]=11;
		}
		public int getDirTotal(int dir){
			return dirTotals[availableDir[dir]];
		}
		/**
		 * Every field has a 2-byte little-endian length that includes the prefix, and its last two
		 * bytes are left out of parsing; a prefix of 7,0 gives len 7, reads 5 bytes, and parses
		 * digits from the first 3.
		 */
		public void read(RandomAccessFile raf) throws IOException {
			byte[] bytesLen=new byte[2];
			int len;
			byte[] data;
			
			raf.read(bytesLen);
			len=(int)ByteUtils.bytesToLongLittleEndian(bytesLen, 0, bytesLen.length);
			data=allocateField(raf, len-2);
			raf.read(data);
			hour=bytesToString(data, 0, data.length-2).trim();
			for(int idx=0;idx<dirTotals.length;idx++){
				raf.read(bytesLen);
				len=(int)ByteUtils.bytesToLongLittleEndian(bytesLen, 0, bytesLen.length);
				data=allocateField(raf, len-2);
				raf.read(data);
				dirTotals[idx]=bytesToInt(data, 0, data.length-2);
			}
			// The trailing field of each hour record is read only to advance the pointer.
			raf.read(bytesLen);
			len=(int)ByteUtils.bytesToLongLittleEndian(bytesLen, 0, bytesLen.length);
			data=allocateField(raf, len-2);
			raf.read(data);
		}
	}
}
