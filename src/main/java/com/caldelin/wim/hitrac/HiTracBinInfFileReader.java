/*
 * Fills a HiTracBinInfFile from disk. The file name is parsed first, trying zip naming and falling
 * back to plain INF naming. A plain INF file is read as the header, and the hourly bin files
 * beside it are found by names that start with the header's date text. A zip archive has each
 * entry ending in "inf" read as a header and every other entry recorded by hour. The header is
 * decoded from one stream in fixed order: date, redimension info, class axles and names, storage
 * codes, then direction info. Binary integers are little-endian.
 */
package com.caldelin.wim.hitrac;

import com.wellalin.traffic.common.TimeUtils;
import com.ixnovia.io.ByteUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reader for the Invariance BinFile (.INF).
 */

public class HiTracBinInfFileReader {

    /**
     * All the work happens in the constructor; the instance is then discarded.
     */
    public static void read(File f, HiTracBinInfFile result) throws Exception{
        new HiTracBinInfFileReader(f, result);
    }



    private HiTracBinInfFileReader(File f, HiTracBinInfFile result) throws Exception {
         
         // Must be set first, because isNormalOrZip checks the type of this field.
         result.filename = parseFileName(f);
         if(result.isNormalOrZip()){
             //It is a pure, normal BinInfFile
             loadNormal(f, result);
         }else{
             //It is a zip file that contains BinINfFiles
             loadZip(f, result);
         }
   
    }

    /**
     * Any exception from the zip-name parse triggers the fallback; an exception from the plain
     * parse reaches the caller.
     */
    public static HiTracInfFileName parseFileName(File f) throws Exception {
       HiTracInfFileName filename = null;
          try {
                //try the zip file naming first, fall back to the plain INF naming
                filename = new HiTracZipFileName();
                filename.parse(f);
          } catch (Exception e) {
              filename = new HiTracInfFileName();
              filename.parse(f);
          }
        return filename;
    }
    private void loadNormal(File f, HiTracBinInfFile result)throws IOException{
        // The stream is closed even if decoding fails. The hourly scan runs afterwards because
        // HourlyBinFilter needs the realDate set by readDate.
        InputStream is = new FileInputStream(f);
        try{
            read(is, result);
        } finally {
            is.close();
        }
        get24HourlyFilesNormal(f, result);
    }



    private void loadZip(File f, HiTracBinInfFile hiTracFile) throws Exception{
             ZipFile zf = new ZipFile(f);
             try{
                 Enumeration<? extends ZipEntry> it = zf.entries();
                 while (it.hasMoreElements()) {
                       ZipEntry ze = it.nextElement();
                        if(!ze.isDirectory()){
                                // The entry name is lower-cased, so names ending in "INF" or "inf"
                                // are both treated as headers.
                                if(ze.getName().toLowerCase().endsWith("inf")){                                                                    
                                     read(zf.getInputStream(ze), hiTracFile);
                                } else{        
                                    // A non-numeric two-character suffix gives -1, and that entry
                                    // is skipped. A later entry with the same hour overwrites an
                                    // earlier one. A numeric suffix above 23 would index past
                                    // hourly24 and throw.
                                    int hour = getHourOfFile(ze.getName());
                                    if(hour > -1){
                                        hiTracFile.hourly24[hour] = ze.getName();
                                    }                                  
                                }
                        }
                 }                 
             } finally {
                  zf.close();
                  zf = null;
             }                      
    }


    private void read(InputStream is, HiTracBinInfFile hiTracFile)
            throws IOException {
            readDate(is, hiTracFile);
            readReDimInfo(is, hiTracFile);
            readClassAxleName(is, hiTracFile);
            readStorageCode(is, hiTracFile);
            readDirectionInfo(is, hiTracFile);
    }

    private void get24HourlyFilesNormal(File f, HiTracBinInfFile infFileData){
        FilenameFilter hourlyBinFilter = new HourlyBinFilter(infFileData);
        // list returns bare file names, not paths, so hourly24 holds names relative to the INF
        // file's directory.
        String[] hiTracHourlybinFiles = f.getParentFile().list(hourlyBinFilter);
        for(String binFile : hiTracHourlybinFiles){
            int hour = getHourOfFile(binFile);
            if(hour > -1){
                infFileData.hourly24[hour] = binFile;
            }
        }
    }

 
     // The hour is taken from the last two characters of the file name; -1 if they are not a number
     private int getHourOfFile(String fileName){
         int hour = -1;
         try{
            // For example, a name ending in "12" gives 12, and one ending in "1x" fails to parse
            // and leaves -1.
            hour = Integer.parseInt(fileName.substring(fileName.length()-2));
         } catch (Exception e){}
         return hour;
     }

    private void readDate(InputStream is,HiTracBinInfFile hiTracFile)
            throws IOException {
        byte[] rawData = new byte[8];

        is.read(rawData);
        // The eight characters are read as a DDMMYYYY number. For example, 12345678 splits into
        // day 12, month 34 - 1200/100... that is, 1234 - 1200 = 34, and year 12345678 - 12000000 -
        // 340000 = 5678. The month is reduced by one for the zero-based calendar.
        int humanDate = concatBytes(rawData);
        hiTracFile.getCompressedIndexDates().setRealDate(concatBytesAsString(rawData));
        int day = humanDate / 1000000;
        int monthJan1 = humanDate / 10000;
        monthJan1 = monthJan1 - day * 100;

        int year = humanDate - day * 1000000;
        year = year - monthJan1 * 10000;
        GregorianCalendar gc = TimeUtils.newCalendar(year,monthJan1-1,day);
        hiTracFile.getCompressedIndexDates().setDate( gc.getTimeInMillis());

        rawData = new byte[8];

    }

    private  void  readReDimInfo(InputStream is,HiTracBinInfFile hiTracFile) throws IOException {
        byte[] rawData = new byte[2];

        is.read(rawData);
        // Two-byte little-endian values; for example, bytes 0x02, 0x01 give 0x0102 = 258.
        int daysStorage = (int)ByteUtils.bytesToLongLittleEndian(rawData, 0, rawData.length);

        is.read(rawData);
        int lanes = (int)ByteUtils.bytesToLongLittleEndian(rawData, 0, rawData.length);

        hiTracFile.getGenRedimInfo().setDaysStorage(daysStorage);
        hiTracFile.getGenRedimInfo().setLanes(lanes);
     }

    private  void  readClassAxleName(InputStream is,HiTracBinInfFile hiTracFile) throws IOException{
        byte[] rawData = new byte[2];

        // All axle counts come first, one per class, and then all eight-byte names, one per class.
        for( int idx=0; idx< HiTracBinInfFile.MAX_NUMBER_CLASSES ;idx ++ ){
            is.read(rawData);
            int numAxles = (int)ByteUtils.bytesToLongLittleEndian(rawData, 0, rawData.length);
            hiTracFile.getAxleClassName().setNumberOfAxles(idx, numAxles);
        }

        rawData = new byte[8];

        boolean convert = true;
        for( int idx=0; idx< HiTracBinInfFile.MAX_NUMBER_CLASSES ;idx ++ ){
            is.read(rawData);
            // Once a name starting with "@" appears, conversion stops. That slot and every later
            // one stay null, but their bytes are still read so the stream stays aligned for the
            // sections after this one.
            if( !concatBytesAsString(rawData).startsWith("@")){

                if(convert){
                    String str = concatBytesAsString(rawData);
                    // The name is cut at the first NUL character; without a NUL, all eight
                    // characters are kept.
                    int len = str.indexOf(0);
                    String cn = len >-1 ? str.substring(0,len) : str;
                    hiTracFile.getAxleClassName().setClassName(idx, cn);
                }
            }else {
                convert = false;
            }

        }

    }

    private  void  readStorageCode(InputStream is,HiTracBinInfFile hiTracFile) throws IOException{
        byte[] rawData = new byte[2];

        // Loops over the storage array capacity, not the header lane count. Codes are two bytes
        // per lane, then thresholds four bytes per lane, then a single four-byte reset value that
        // reuses the four-byte buffer.
        for( int idx=0; idx< hiTracFile.getStorageCodes().numberOfLanes() ;idx ++ ){
            is.read(rawData);
            int data  = (int)ByteUtils.bytesToLongLittleEndian(rawData, 0, rawData.length);
            StoreCodeType.setAll(hiTracFile.getStorageCodes().getCode(idx), data);
        }

        rawData = new byte[4];

        for( int idx=0; idx< hiTracFile.getStorageCodes().numberOfLanes() ;idx ++ ){
            is.read(rawData);
            hiTracFile.getStorageCodes().setThreshold(idx,ByteUtils.bytesToLongLittleEndian(rawData, 0, rawData.length));
        }

        is.read(rawData);
        hiTracFile.getStorageCodes().setResetAllData(ByteUtils.bytesToLongLittleEndian(rawData, 0, rawData.length));
    }

    private  void   readDirectionInfo(InputStream is,HiTracBinInfFile hiTracFile) throws IOException{
        byte[] rawData = new byte[2];

        // Eight two-byte lane codes, followed by eight 40-byte texts.
        for( int idx=0; idx< HiTracBinInfFile.MAX_LANES ;idx ++ ){
            is.read(rawData);
            hiTracFile.getDirectionInfo().setLaneCode(idx,(int)ByteUtils.bytesToLongLittleEndian(rawData, 0, rawData.length));
        }

        rawData = new byte[40];
        is.read(rawData);
        // trim strips leading and trailing characters up to a space, including NUL padding.
        hiTracFile.getDirectionInfo().setLaneText(0,concatBytesAsString(rawData).trim());

        is.read(rawData);
        hiTracFile.getDirectionInfo().setLaneText(1,concatBytesAsString(rawData).trim());

        is.read(rawData);
        hiTracFile.getDirectionInfo().setLaneText(2,concatBytesAsString(rawData).trim());


        is.read(rawData);
        hiTracFile.getDirectionInfo().setLaneText(3,concatBytesAsString(rawData).trim());


        is.read(rawData);
        hiTracFile.getDirectionInfo().setLaneText(4,concatBytesAsString(rawData).trim());


        is.read(rawData);
        hiTracFile.getDirectionInfo().setLaneText(5,concatBytesAsString(rawData).trim());


        is.read(rawData);
        hiTracFile.getDirectionInfo().setLaneText(6,concatBytesAsString(rawData).trim());


        is.read(rawData);
        hiTracFile.getDirectionInfo().setLaneText(7,concatBytesAsString(rawData).trim());

    }

    /**
     * Each byte is cast straight to a char. Non-digit text makes parseInt throw
     * NumberFormatException, which is unchecked and reaches the caller of read.
     */
    private int concatBytes(byte[] data){
        StringBuilder sb = new StringBuilder();
        for(byte b :data){
            sb.append((char)b);
        }
        return Integer.parseInt(sb.toString());
    }

    private String concatBytesAsString(byte[] data){
        StringBuilder sb = new StringBuilder();
        for(byte b :data){
            sb.append((char)b);
        }
        return sb.toString();
    }


    /**
     * realDate is captured at construction, so the filter must be built after readDate has set it.
     */
    private static class HourlyBinFilter implements FilenameFilter{
        private String realDate;
        private HourlyBinFilter(HiTracBinInfFile infFile){
            realDate = infFile.getCompressedIndexDates().getRealDate();
        }
        @Override
        public boolean accept(File dir, String name) {
            return name.startsWith(realDate);
        }
    }
}
