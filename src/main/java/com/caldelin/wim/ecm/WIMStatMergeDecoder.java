/*
 * Decodes ECM Hestia WIM data by pairing WIM files with STAT files. STAT files are handed to
 * ECMStatisticalFile to produce data, while MEM and decom ASCII files are used only to build the
 * station and the tabular metadata. Station creation first checks whether the name starts with F,
 * then whether it ends in MEM; for ASCII files it searches for STAT files within a week of the
 * first vehicle. The boolean switch 'F', read in configSet, decides whether finding no STAT files
 * is fatal.
 */
package com.caldelin.wim.ecm;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.DecoderConfigurationData;
import com.wellalin.traffic.filters.DecoderConfigurationSwitch;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.MetaDataFieldList;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Date;

public class WIMStatMergeDecoder extends TrafficFileDecoder{

    /**
     * Starts as true, matching the switch default, and keeps that value until configSet reads the
     * decoder configuration.
     */
    private boolean errorIfStatFilesDontCoverTheWIMFile = true;

    public WIMStatMergeDecoder() {
        super();
        super.getInfo().dataTypes.setWIMStandardProperties(true);
        super.getInfo().key = "ecm_t"; 
        super.getInfo().description = "ECM Hestia Stat + Mem";
        super.getInfo().setVendor(EquipmentVendor.ECM);
        super.getInfo().device = "Hestia";
        super.getInfo().setFormatAsBinary();          
        super.getInfo().setChannel(1,8);
        super.getInfo().canExtractTabularMetaData = true;
        // The letter F here must match the one read back in configSet, or the switch setting would
        // never reach the field.
        DecoderConfigurationSwitch swtch = DecoderConfigurationSwitch.createAsBoolean("F",true);
        swtch.heading = "Generate errors if STAT files are missing";
        swtch.description = "MEM or DEC files can span multiple days and normally only contain truck classes. Traffic Server looks for STAT files to produce the other class volumes and if any are missing, an error is produced. If a STAT file is not available, per-vehicle data will not match the hourly volume and class counts.";
        swtch.algorithm = "If the switch is toggled off, WIM files will load even if a STATISTIC file that corresponds to the period of the WIM file is not available.";
        super.getInfo().addDecoderSwitch(swtch);        
    }

    // only STAT files produce data here; other files are ignored
    @Override
    public void doProduce(String fileName) throws Exception {
        // Any name whose first character is not F, in either case, produces nothing.
        File file = new File(fileName); 
        if (StatisticalFileNamingConvention.isProbablyStatFile(file)){
            ECMStatisticalFile statFile = new ECMStatisticalFile();
            // The STAT reader is joined to this decoder and given this decoder's site before it
            // produces.
            statFile.join(this);
            statFile.init(getSite());
            statFile.doProduce(fileName);
        }
    }   



    private boolean WIMisMEMorDEC(String fileName){
        // True only for names ending in MEM in any case, e.g. "05031201.mem"; every other ending
        // takes the decom ASCII path.
        return fileName.toUpperCase().endsWith("MEM");
    }  
    
    @Override
    protected void configSet(DecoderConfigurationData value) throws Exception{
        // When the switch is absent, the field's current value is kept.
        errorIfStatFilesDontCoverTheWIMFile = value.getSimpleBooleanSwitch('F', errorIfStatFilesDontCoverTheWIMFile);
    }    
    
    private void throwNoStatFilesFound(File WIMFile) throws Exception{
        TrafficFileDecoder.throwFatalError(0L,WIMFile,"Could not find any statistics files associated with this WIM file. Have they been downloaded?");
    }
    
    private void throwNoVehiclesFound(File WIMFile) throws Exception{
        TrafficFileDecoder.throwFatalError(0L,WIMFile,"Could not find any vehicles is this WIM file");
    }
    
    @Override
    public TrafficMonitoringStation createStation(File WIMFile) throws Exception{
        if (StatisticalFileNamingConvention.isProbablyStatFile(WIMFile))
            return createSiteFromStatFile(WIMFile);
        else
            return createSiteFromWIMFile(WIMFile);
    }
    
    private TrafficMonitoringStation createSiteFromStatFile(File statFile) throws Exception{
        ECMStatisticalFile sf = new ECMStatisticalFile();
        TrafficMonitoringStation result = sf.createStation(statFile);
        return result;
    }
    
    private TrafficMonitoringStation createSiteFromWIMFile(File WIMFile) throws Exception{
       // MEM files are read by the binary reader
       boolean MEMorDEC = WIMisMEMorDEC(WIMFile.getName());
       if (MEMorDEC){
           ECMBinReader reader = new ECMBinReader();
           return reader.createStation(WIMFile);
       }else{
           // decom ASCII file: read its header and first vehicle
           DecomECMReader WIMReader = new DecomECMReader();
           DecomECMHeader header = new DecomECMHeader();
           ECMRecord firstVehicle = WIMReader.readHeader(WIMFile,header);
           // A file with no vehicle is fatal, since the STAT search window is measured from the
           // first vehicle's time.
           if (firstVehicle == null)
               throwNoVehiclesFound(WIMFile);
           // look for STAT files up to a week after the first vehicle
           long firstTime = firstVehicle.getTime();
           // Example: a first vehicle at noon on day D gives a window ending at noon on D+7.
           // getStatFiles moves both ends to midnight and adds a day to the end, so STAT files
           // collected on D through D+7 match.
           long lastTime = firstVehicle.getTime() + 7 * TimeUtils.MSEC_IN_DAY;            
           File[] statFiles = StatisticalFileNamingConvention.getStatFiles(WIMFile, firstTime, lastTime);
           if (statFiles.length == 0){
               // With the switch on, an empty search is fatal; with it off, the station is built
               // from the WIM file alone.
               if (errorIfStatFilesDontCoverTheWIMFile)
                   throwNoStatFilesFound(WIMFile);
               // with the switch off, the station is built from the WIM file itself
               return WIMReader.createStation(WIMFile);
           }
           // the station is built from the first STAT file found
           ECMStatisticalFile statFile = new ECMStatisticalFile();
           // listAndSort orders files by collection date, so this is the earliest match, and its
           // description is then replaced with the ASCII header's name.
           TrafficMonitoringStation result = statFile.createStation(statFiles[0]);
           result.setDescription(header.getName());
           return result;
       }
    }
    
    @Override
    public String getStationId(File file) throws Exception{
        // Always throws, so the station id can never be derived from a file here.
        throw new Exception("Cannot determine station from file: "+file.getAbsolutePath());
    }      
    
    @Override
    public String[] getTabularMetaDataHeader(String language){
        // Each position lines up with the setField index used in getTabularMetaData, and position
        // 0, the CPU number, is filled by the list constructor.
        String[] result = new String[9] ;
        result[0] = "CPU Number";
        result[1] = "Station Num";
        result[2] = "Date Start";
        result[3] = "Date End";
        result[4] = "Days";
        result[5] = "Description";
        result[6] = "Ln";
        result[7] = "StatFiles";
        result[8] = "Vehs";
        return result;
    }
    
    @Override
    public MetaDataFieldList getTabularMetaData(TrafficFileDecoder.TabularMetaDataSession session) throws Exception{
        File WIMFile = session.getCurrentFile();
        DecimalFormat df1 = new DecimalFormat("0.0");
        StatisticalFileNamingConvention sfn = new StatisticalFileNamingConvention();
        // fromWIMFile reads two-digit year, month, day and CPU from the first eight characters, so
        // "05031201.MEM" gives CPU 1. A name that is not numeric there throws
        // NumberFormatException.
        sfn.fromWIMFile(WIMFile.getName());
        MetaDataFieldList result = new MetaDataFieldList(Integer.toString(sfn.CPUNumber),2,8);
        boolean MEMorDEC = WIMisMEMorDEC(WIMFile.getAbsolutePath());
        if (MEMorDEC){
            ECMBinHeader header = ECMBinReader.readHeader(WIMFile);
            result.setField(1, header.getStationId());
            if (header.getFirstVehicleTime() > 0){
                result.setField(2, new Date(header.getFirstVehicleTime()));
                // If the first vehicle and the acquisition time are more than 365 days apart,
                // getStatFiles returns an empty array, so field 7 is flagged.
                File[] statFiles = StatisticalFileNamingConvention.getStatFiles(WIMFile, header.getFirstVehicleTime(), header.getAcquisitionTime());
                // STAT files are only counted when the first vehicle time is known
                result.setField(7, statFiles.length);
                if (statFiles.length == 0)
                    result.addFieldIssue(7,5,false);
            }else
                result.setField(2, new Date(header.getAcquisitionTime()));
            
            result.setField(3, new Date(header.getAcquisitionTime()));
            // The span is divided by one day and shown with one decimal, so 36 hours becomes
            // "1.5".
            result.setField(4, df1.format((double)header.getTimeFromFirstVehToAcquisition() / (double)TimeUtils.MSEC_IN_DAY));
            result.setField(5, header.getDescription());
            result.setField(6, header.countLanes());
            if (header.vehicleCount() > 0)
                result.setField(8, header.vehicleCount());
            // A zero first-vehicle time means the start date falls back to the acquisition time,
            // and that field is flagged.
            if (header.getFirstVehicleTime() == 0)
                result.addFieldIssue(2, 4, false);
        }else{
            DecomECMReader wimFileReader = new DecomECMReader();
            DecomECMHeader header = new DecomECMHeader();
            wimFileReader.readHeader(WIMFile,header);
           result = new MetaDataFieldList("DEC_NA",2,9);
        }      
        return result;
    }    
}
