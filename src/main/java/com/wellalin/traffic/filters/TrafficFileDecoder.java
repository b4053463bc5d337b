package com.wellalin.traffic.filters;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetException;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.HourlyTallyRecord.HourlyChannelTally;
import com.wellalin.traffic.common.LanePurpose;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.LoggingPositionList;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.SiteXMLWriter;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleIOException;
import com.wellalin.traffic.common.WimnetObject;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.processor.FileInfo;
import com.wellalin.traffic.processor.SiteFromFileIdentifier;
import com.wellalin.traffic.processor.StationIdCannotBeFoundException;
import com.wellalin.traffic.processor.UserTreatmentFileData;
import com.wellalin.traffic.qa.EnumQCErrorLevel;
import com.ixnovia.io.UnzipperFactory;

import java.io.File;
import java.io.FilenameFilter;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * template for traffic file reader decode
 * use {@link #setConfig(String)} to change the behaviour to match specific
 * details such as index of columns
 */
abstract public class TrafficFileDecoder extends VehicleFilter implements BasicTrafficFileDecoder{
    /**
     * optional property, if a filter sets this then they should construct the filter with this address in mind
     * which could be a filename or a whole URL 
     */
    private String address;
    
    /**
     * override the default setting for address
     */
    public void setAddress(String value){
        address = value;
    }
    /** holds data from useraccount-station mapping */ 
    private UserTreatmentFileData userTreatmentData = null;
    
    public static interface UserTreatmentFileGlue{
        public boolean hasTreatment();
        public UserTreatmentFileData getTreatmentForFile();
    }

    /**
     * if getLocID is implemented then the file reader can do better station management
     */
    public interface IsTreatable{
        /** return the location ids to be associate with each road site, or null if the file is not known
         * 
         */
        public int[] getLocIDs(File site, TrafficMonitoringStation instance)throws Exception;
    }
    
    /**
     * should be called near the beginning of the object lifecycle
     * @param value
     */
    public final void setUserTreatmentGlue(UserTreatmentFileGlue value)throws Exception{
        // Treatment is kept only when this decoder implements IsTreatable and the glue reports a
        // treatment. Any other case clears earlier data.
        if(!(this instanceof IsTreatable) || value == null || !value.hasTreatment()){
            userTreatmentData = null;
        }else{
            userTreatmentData = value.getTreatmentForFile();
        }
    }
    
    /**
     * The first extension that matches, ignoring case, wins. Its lowercased text becomes the name
     * of a sibling folder for unpacked files. Only the first unpacked file is returned, and an
     * empty unpack result throws. A file with no matching extension is returned unchanged.
     */
    protected final File checkDecompress(File file, String[] extensionsMatch)throws Exception{
        for(String extensionMatch : extensionsMatch){
            String EXT = extensionMatch.toLowerCase();
            if(file.getName().toLowerCase().endsWith(EXT)){
            File dir = new File(file.getParentFile(), EXT);
            dir.mkdir(); //each file zipped into thier own directory
            List<File> Filelist=UnzipperFactory.get(EXT).unzipTo(file, dir);
          
            //only the first unzipped file is returned
            return Filelist.get(0);
            }
        }
        return file;
    }
    
    
    
    /**
     * Same as the other checkDecompress, except the unpacker is chosen by unzipAlgorithm instead
     * of the matched extension.
     */
    protected final File checkDecompress(File file, String[] extensionsMatch,String unzipAlgorithm)throws Exception{
        for(String extensionMatch : extensionsMatch){
            String EXT = extensionMatch.toLowerCase();
            if(file.getName().toLowerCase().endsWith(EXT)){
            File dir = new File(file.getParentFile(), EXT);
            dir.mkdir(); //each file zipped into thier own directory
            List<File> Filelist=UnzipperFactory.get(unzipAlgorithm).unzipTo(file, dir);
          
            //only the first unzipped file is returned
            return Filelist.get(0);
            }
        }
        return file;
    }

    
    protected final TrafficFileDecoderStandardConfigSwitches standardSwitches = new TrafficFileDecoderStandardConfigSwitches();

    
    /**
     * Turns the switch on and also registers it, so it shows in the decoder info.
     */
    protected void addFuzzyDirectionMatchingSwitch(){
        standardSwitches.useFuzzyDirectionMatching = true;
        getInfo().addDecoderSwitch(TrafficFileDecoderStandardConfigSwitches.Switches.Q.create(standardSwitches));
    }
    /**
     * the hour offset set by the kludgeHour switch
     *
     * @return
     */
    protected int getKludgeHourSwitch(){
        return standardSwitches.HOUR_OFFSET;
    }
    
    protected void addKludgeHourSwitch(){
        getInfo().addDecoderSwitch(TrafficFileDecoderStandardConfigSwitches.Switches.B.create(standardSwitches));
    }
    
    /**
     * The default decides whether goForward passes vehicles on at all until config overrides it.
     */
    protected void addPVR(boolean defaultValue){
        standardSwitches.loadPVR = defaultValue;
        getInfo().addDecoderSwitch(TrafficFileDecoderStandardConfigSwitches.Switches.PVR.create(standardSwitches));
    }
    
    @Override
    public final void setConfig(String value)throws Exception{
        // The config object is always replaced. Switches and configSet only run for non-empty
        // text, so null or "" leaves the earlier switch values as they were.
        dcd = new DecoderConfigurationData(value);
                
        if(value != null && value.length() > 0){
            standardSwitches.setAll(dcd);        
            configSet(dcd);
        }
    }
    
    /**
     * when local config is set, the subtype can use this function to 
     * configure the decoder
     * @param dcd 
     */
    protected void configSet(DecoderConfigurationData dcd)throws Exception{
        
    }
    
    /**
     * get a classifier
     * @param id
     * @return
     * @see #getClassifier()
     */
    protected VehicleClassifier getClassifier(String id)throws Exception{
        return WimnetWebHelper.getWimnetService().getUDVCQuery().getClassifier(id);
    }
    
    /**
     * get a classifier for the current site
     * @return
     * @throws Exception 
     */
    protected VehicleClassifier getClassifier()throws Exception{
        return getClassifier(getSite().getVehicleClassifier());
    }
        
    private DecoderConfigurationData dcd = new DecoderConfigurationData(null);
    protected ProducedDataResult producedDataResult;
    
    /**
     * optionally update the index for the files in a given folder
     * @param sourceFolder
     * @throws Exception
     */
    @Override
    public void updateIndex(File sourceFolder)throws Exception{
    }
    
    /**
     * get the config data object for subtype use in {@link #configSet(DecoderConfigurationData)} and
     * {@link #doProduce()}
     * @return dcd
     */
    protected final DecoderConfigurationData getDecoderConfigurationData(){
        return dcd;
    }
   
    /**
     * get vehicle data from the file and pass it along the pipe
     * </br>The abstract function allows additional try/catch 
     * @throws Exception
     */
    public final ProducedDataResult produce()throws Exception{
        // A new result per run, so times and comment codes from an earlier produce do not carry
        // over.
        producedDataResult = new ProducedDataResult();
        

        if(address != null)
            forwardProperty("infilename", address.toString());
        
        try{
            doProduce(address);
            
        }catch(com.wellalin.traffic.WimnetException ex){
            throw ex; //rethrow unwrapped
        }catch(Exception ex){
            ThrowWimnetException.fileReaderParseException(ex, address != null ? address.toString() : null);
        }
        
        // completed only runs when doProduce finished without an exception.
        producedDataResult.completed(super.getSummary());
        return producedDataResult;
    }
    
    private final TrafficFileDecoderInfo info = new TrafficFileDecoderInfo(this);
    
    @Override
    public final TrafficFileDecoderInfo getInfo(){
        return info;
    }
    
    /**
     * is the file recognized as one of this type?
     * 
     * @param file
     * @return an integer corresponding to the level of confidence on a range 0..9<br/>
     * where 0 is surely not recognized and 9 is definately generated from the instance of this Filter)
     */
    @Override
    public int isRecognized(File file){
        return 0;
    }
    
    
    /**
     * get an identifier for station/device</br>
     * used to assign source data to a station/device
     * 
     * @return
     * @throws Exception
     */
    @Override
    public SiteFromFileIdentifier getNativeFileIdentifier()throws Exception{
        return new DecoderDefaultIdentifier(this);
    }
    
    /**
     * simplest file identifier, asks the decoder for the station id and date of each file
     */
    public static class DecoderDefaultIdentifier extends SiteFromFileIdentifier{

        private BasicTrafficFileDecoder tfd;
        
        public DecoderDefaultIdentifier(BasicTrafficFileDecoder decoder)throws Exception{
            this.tfd = decoder;
        }

        @Override
        public void getFiles(SiteFromFileIdentifier.FileInfoReceiver receiver, boolean returnNotReadyToLoad){
            // With no decoder, the flag passed here is true.
            super.getFiles(super.getRootFolder(), receiver, this.tfd == null, returnNotReadyToLoad);
        }

        @Override
        protected void countFiles(long[] result) {
            super.countFiles(super.getRootFolder(), result);
        }
        
        @Override
        public String getStationIdFromFile(FileInfo readyFile)throws StationIdCannotBeFoundException{
            try{
                return this.tfd.getStationId(readyFile.getAddress());
                
            }catch(Exception ex){
                // Expected to throw. The null return only satisfies the compiler.
                super.throwStationIdCannotBeFound(readyFile, ex);
                
                return null;
            }
        }
        
        @Override
        public long getDateFromFile(FileInfo readyFile)throws Exception{
            try{
                return tfd.getDate(readyFile.getAddress());
            }catch(Exception e){
                // A file whose date cannot be read reports 0, not an exception.
                return 0L;
            }
        }
    }
    
    /**
     * should call {@link #forward(Object)} with the data</br>
     * should <b>not</b> throw an Exception for corrupt records, see {@link #forwardCorruptRecord(Exception, int)}
     * 
     * @throws WimnetException
     * @throws Exception
     */
    abstract public void doProduce(String infile)throws Exception;
    
    /**
     * optional method which predicts the number of bytes of information the file will store per day 
     * @param adt
     * @return
     */
    public int bytesPerDay(int adt){
        return 0;
    }
    
    /**
     * number of days contained in the file
     * 
     * @param file
     * @return
     */
    public double numberOfDays(File file){
        return 0;
    }
    
    /**
     * comment codes used by the source data producer
     * 
     * @return the comentCoding for this file type/informant
     */
    public FileCommentCoding getCommentCodes(){
        return null;
    }
    
    /**
     * create a new instance of the same decoder type with the given configuration
     * 
     * @param config
     * @return
     */
    public final TrafficFileDecoder newInstance(String config)throws Exception{
        // Needs a public no-argument constructor in the concrete class. The new instance gets only
        // the config, not this one's address or treatment.
        TrafficFileDecoder result = getClass().newInstance();
        result.setConfig(config);
        return result;
    }
    
    /**
     * meta data fields that can be included within the tabular view of meta data
     * @param language
     * @return
     */
    public String[] getTabularMetaDataHeader(String language){
        return null;
    }
    
    public static interface TabularMetaDataSession{
        public int totalFileCount();
        public int currentFileCount();
        public File getCurrentFile();
        public void put(String key, Object value);
        public Object get(String key);
        public String[] getTabularMetaDataHeader();
    }
    
    /**
     * an informative way to view the source data
     * @param file
     * @return
     */
    public final MetaDataFieldList getTabularMetaData(File file)throws Exception{
        // A null header becomes an empty array, so the session never holds null.
        String[] header = getTabularMetaDataHeader("en");
        if(header == null)
            header = new String[0];
        TabularMetaDataSession deputy = new TabularMetaDataSessionImpl(header, file);
        return getTabularMetaData(deputy);
    }
    
    public  MetaDataFieldList getTabularMetaData(TabularMetaDataSession session)throws Exception{
        return null;
    }
    
    /**
     * notify the system that a corrupt record was found, without stopping the load process;
     * any failure while forwarding is ignored
     * 
     * @param source the problem found in the source data
     * @param vehid the Vehicle ID number, the Vehicle was not constructed because of errors in the source data
     */
    protected final void forwardCorruptRecord(Exception source, int vehid){
        // Failures while building or forwarding the record are dropped, so a bad record never
        // stops the load.
        try{
            // A VehicleIOException is forwarded as it is. Anything else is wrapped as a corrupt
            // record, with the vehicle id as text.
            VehicleIOException vio = (source instanceof VehicleIOException ?
                    (VehicleIOException) source :
                    new VehicleIOException(WimnetException.TrafficServerExceptionType.VEHIO_CORRUPT_RECORD, source, Integer.toString(vehid)));
            
            super.forward(vio);
        }catch(Exception ex){//moot
        }
    }
    
    protected final void treatAndForward(Iterable<? extends Vehicle> vehs)throws Exception{
        for(Vehicle veh : vehs)
            treatAndForward(veh);
    }
    
    private final void treatAndForward(Vehicle veh)throws Exception{
        treatLocId(veh);
        forward(veh);
    }
    
    private final void treatAndForward(WimnetTally tly)throws Exception{
        treatLocId(tly);
        forward(tly);
    }
    
    /**
     * Without user treatment data the location id stays as bound. With it, the id is replaced by
     * whatever the mapping returns for the old one.
     */
    private void treatLocId(WimnetObject v){
        if(userTreatmentData == null)
            return;
        
        int newID = userTreatmentData.getLaneData(v.getLocId());
        v.setLocId(newID);
    }
    
    /**
     * @see #goForward(Iterable, LocationBindingMethod)
     * </br>assumes that the channels are referenced (as defined in sites.xml) 
     * @param veh
     * @throws Exception
     */
    protected final void goForward(Vehicle veh)throws Exception{
        goForward(veh, LocationBindingMethod.ChannelOnly);
    }
    
    private final void goForward(Vehicle veh, LocationBindingMethod binding)throws Exception{
        // With PVR loading off, or a null vehicle, nothing is bound, tracked or forwarded.
        if(standardSwitches.loadPVR && veh != null){
            int locid = binding.getLocID(veh, getSite());
            veh.setLocId(locid);
            
            // producedDataResult is only created in produce, so this is expected to run within a
            // produce call.
            producedDataResult.updateTimeCheck(veh.getTime());
            treatAndForward(veh);
        }
    }
    
    /**
     * standard method to dump all the records when not QA checking is required<br/>
     * location is determined by the vehicle channel<br/>
     * {@link #producedDataResult} is used to track the time range of the vehicle stream
     * 
     * @param vehicles
     * @throws Exception
     * @see #goForward(Iterable, LocationBindingMethod)
     */
    protected final void goForward(Iterable<? extends Vehicle> vehicles)throws Exception{
        goForward(vehicles, LocationBindingMethod.ChannelOnly);
    }
    
    protected final void goForward(Iterable<? extends Vehicle> vehicles, LocationBindingMethod method)throws Exception{
        // The same switch is tested per vehicle below. Testing it here skips walking the iterable
        // when loading is off.
        if(standardSwitches.loadPVR){
            for(Vehicle v : vehicles)
                goForward(v, method);
        }
    }
    
    /**
     * standard method to dump all the record-builders when not QA checking is required<br/>
     * @param recs
     * @param method used to determine LocId for Vehicles from record-builders
     * @throws Exception
     */
    protected final void goForwardVehicleRecordBuilder(Iterable<? extends VehicleRecordBuilder> recs, LocationBindingMethod method)throws Exception{
        // Every builder is converted, even with PVR off. Only forwarding is skipped, so a failing
        // toVehicle still throws.
        for(VehicleRecordBuilder v : recs)
            goForward(v.toVehicle(), method);
    }
    
    
    protected final void goForward(List<com.wellalin.traffic.common.HourlyTallyRecord> list, LocationBindingMethod method)throws Exception{
        for(com.wellalin.traffic.common.HourlyTallyRecord tly : list)
            goForward(tly, method);
    }
    
    /**
     * looks at each channel tally of the HourlyTallyRecord
     * matching the hourly period and subperiods to the correct location
     * 
     * @param htr
     * @param method
     * @throws Exception
     */
    private void goForward(HourlyTallyRecord htr, LocationBindingMethod method)throws Exception{
        
        if(this.producedDataResult != null)
            producedDataResult.updateTimeCheck(htr.getTime());
        
        Iterator<HourlyChannelTally> tallies = htr.getHourlyChannelTallies();
        while(tallies.hasNext()){
            HourlyTallyRecord.HourlyChannelTally channelTly = tallies.next();
            // A tally that already has a location id keeps it. Only zero is resolved through the
            // binding method.
            if(channelTly.getLocId() == 0){
                int locid = method.getLocID(channelTly, getSite());
                channelTly.setLocId(locid);
            }
            
            // The hourly summary is forwarded before its subperiods, and each passes through the
            // user treatment remap.
            treatAndForward(channelTly.getHourlySummary());
            for(int i = 0; i < channelTly.numberOfSubPeriods(); i++){
                WimnetTally subPeriod = channelTly.getSubperiod(i);
                treatAndForward(subPeriod);
            }
        }
    }
    
    /**
     * better to have location binding defined as a handy set of enums that all
     * can look at in the same place.
     *
     */
    public static enum LocationBindingMethod{
        DirAndPurpose{
            @Override
            public int getLocID(Vehicle veh, TrafficMonitoringStation station)throws Exception{
                LoggingPosition lp = getLocation(station, veh.getDirTo(), -1, -1, null);
                return lp != null ? lp.getId() : 0;
            }

            @Override
            public int getLocID(HourlyChannelTally tly, TrafficMonitoringStation station)throws Exception{
                return getLocID(tly, station, false, true, true);
            }
        },
        /** forgiving version, looks for desired Dir and Purpose, uses redundancies eventually */
        DirLooseAndPurpose{
            @Override
            public int getLocID(Vehicle veh, TrafficMonitoringStation station)throws Exception{
                return DirAndPurpose.getLocID(veh, station);
            }

            @Override
            public int getLocID(HourlyChannelTally tly, TrafficMonitoringStation station)throws Exception{
                return getLocID(tly, station, false, true, false);
            }
        },
        DirAndLane{
            @Override
            public int getLocID(Vehicle veh, TrafficMonitoringStation station)throws Exception{
                LoggingPosition lp = getLocation(station, veh.getDirTo(), -1, veh.getLane(), null);
                return lp != null ? lp.getId() : 0;
            }

            @Override
            public int getLocID(HourlyChannelTally tly, TrafficMonitoringStation station)throws Exception{
                return getLocID(tly, station, true, false, true);
            }
        },
        /** forgiving version, searches for a loosely matching location by direction first, ignoring lane number.
         * If it fails across all locations, then searches using DirAndLane 
         */
        DirLooseAndLane{
            @Override
            public int getLocID(Vehicle veh, TrafficMonitoringStation station)throws Exception{
                // The loose search ignores lane. It only falls back to the strict lane search when
                // it returns -1.
                int result = getLoose(veh.getDirTo(), station);
                if(result > -1)
                    return result;

                return DirAndLane.getLocID(veh, station); //will generate the error
            }

            @Override
            public int getLocID(HourlyChannelTally tly, TrafficMonitoringStation station)throws Exception{
                int result = getLoose(tly.getDirectionTo(), station);
                if(result > -1)
                    return result;

                return getLocID(tly, station, true, false, false);
            }

            // Returns -1, not a location id, when no unique match exists. Callers test for a value
            // above -1 before falling back.
            private int getLoose(int dirTo, TrafficMonitoringStation station){
                //search
                if(station.size() == 1)
                    return station.getPosition(0).getId(); //crude but effective
                else{
                    LoggingPositionList oneWay = station.getLoggingPositions().getDirection(dirTo, true);
                    // A direction counts only when exactly one position faces it. Zero or several
                    // positions are treated as no match.
                    if(oneWay.size() == 1)
                        return oneWay.getPosition(0).getId();
                }

                return -1;
            }
        },
        /** like the previous one but this time the adjacent directions of DirTo are also tried
         * 
         */
        DirLooseAndLane2{
            @Override
            public int getLocID(Vehicle veh, TrafficMonitoringStation station)throws Exception{
                int result = getLoose(getAdjacentDirs(veh.getDirTo()), station);
                if(result > -1)
                    return result;

                return DirAndLane.getLocID(veh, station); //will generate the error
            }

            @Override
            public int getLocID(HourlyChannelTally tly, TrafficMonitoringStation station)throws Exception{
                int result = getLoose(getAdjacentDirs(tly.getDirectionTo()), station);
                if(result > -1)
                    return result;

                return getLocID(tly, station, true, false, false);
            }

            private int getLoose(int[] dirsTo, TrafficMonitoringStation station){
                //search
                if(station.size() == 1)
                    return station.getPosition(0).getId(); //crude but effective
                else{
                    // The requested direction is tried first, then its two neighbours in the
                    // array's order. The first direction with exactly one position wins.
                    for(int dirTo : dirsTo){
                        LoggingPositionList oneWay = station.getLoggingPositions().getDirection(dirTo, true);
                        if(oneWay.size() == 1)
                            return oneWay.getPosition(0).getId();
                    }
                }

                return -1;
            }
            private int[] getAdjacentDirs(int dirTo){
                // Only the odd directions 1, 3, 5 and 7 get neighbours, and the list wraps from 1
                // to 8. Any other value is tried alone.
                if(dirTo == 1)
                    return new int[]{dirTo, 8, 2};
                if(dirTo == 3)
                    return new int[]{dirTo, 2, 4};
                if(dirTo == 5)
                    return new int[]{dirTo, 4, 6};
                if(dirTo == 7)
                    return new int[]{dirTo, 6, 8};
                
                return new int[]{dirTo};
            }
        },
        /** locations are expressed by channel alone */
        ChannelOnly{
            @Override
            public int getLocID(Vehicle veh, TrafficMonitoringStation station)throws Exception{
                // A station with one position takes every channel. Otherwise the channel must map
                // to a position through the station.
                if(station.size() == 1)
                    return station.getPosition(0).getId(); //crude but effective
                
                return station.getPositionIdFromChannel(veh.getChannel());
            }

            @Override
            public int getLocID(HourlyChannelTally tly, TrafficMonitoringStation station)throws Exception{
                if(station.size() == 1)
                    return station.getPosition(0).getId(); //crude but effective
                
                return station.getPositionIdFromChannel(tly.getChannel());
            }
        },
        /** the lane number is used as the channel */
        LaneIsChannel{
            @Override
            public int getLocID(Vehicle veh, TrafficMonitoringStation station)throws Exception{
                if(station.size() == 1)
                    return station.getPosition(0).getId(); //crude but effective
                
                return station.getPositionIdFromChannel(veh.getLane());
            }

            @Override
            public int getLocID(HourlyChannelTally tly, TrafficMonitoringStation station)throws Exception{
                if(station.size() == 1)
                    return station.getPosition(0).getId(); //crude but effective
                
                return station.getPositionIdFromChannel(tly.getLane());
            }
        },
        /**
         * Uses the id already on the record as given; the station is not consulted.
         */
        LocID{
            @Override
            public int getLocID(Vehicle veh, TrafficMonitoringStation station)throws Exception{
                return veh.getLocId();
            }

            @Override
            public int getLocID(HourlyChannelTally tly, TrafficMonitoringStation station)throws Exception{
                return tly.getLocId();
            }
        };

        /**
         * Returns the first monitored position whose to-direction matches. dirFrom counts only
         * when positive, lane only when above -1, and purpose only when not null.
         */
        protected static LoggingPosition getLocation(TrafficMonitoringStation station, int dirTo, int dirFrom, int lane, LanePurpose lanePurpose)throws Exception{
            for(LoggingPosition lp : station.getMonitoredPositions()){
                boolean matched = true;
                if(lp.getDirection(true) != dirTo)
                    matched = false;
                
                if(dirFrom > 0 && lp.getDirection(false) != dirFrom)
                    matched = false;

                if(lane > -1 && lp.getLaneAsInt() != lane)
                    matched = false;

                if(lanePurpose != null && lp.getMFR() != lanePurpose) //purpose mismatch
                    matched = false;

                if(matched)
                    return lp;
            }

            // Reached when no position matched. The lines after it rely on this call throwing, and
            // each caller handles the null return with its own check.
            ThrowWimnetException.locationNotFound(Integer.toString(dirTo), Integer.toString(lane) + (lanePurpose != null ? " " + lanePurpose.toString() : "") );

            return null;
        }

        public abstract int getLocID(Vehicle veh, TrafficMonitoringStation station)throws Exception;
        public abstract int getLocID(HourlyChannelTally tally, TrafficMonitoringStation station)throws Exception;

        /**
         *
         * @param channelTly
         * @param station
         * @param useLane
         * @param usePurpose
         * @param strictDirectionality if false, the opposite main compass points are tried when no match is found
         * @return the location id
         */
        public static int getLocID(HourlyChannelTally channelTly, TrafficMonitoringStation station, boolean useLane, boolean usePurpose, boolean strictDirectionality)throws Exception{
            LoggingPosition loc = null;

            int lane = useLane ? channelTly.getLane() : -1;
            LanePurpose purpose = usePurpose ? channelTly.getLanePurpose() : null;
            try{
                loc = getLocation(station, channelTly.getDirectionTo(), channelTly.getDirectionFrom(), lane, purpose);
            }catch(Exception ex){
                if(strictDirectionality)
                    throw ex;
                
                // Fallback for loose directionality: both directions are mapped to their main
                // compass point and then to the other main point. Lane and purpose filters stay
                // the same. A second miss throws from getLocation.
                int mainPointTo = Compass.getOtherMainCompassPoint(
                                                            Compass.getMainCompassPoint(channelTly.getDirectionTo()));
                int mainPointFrom = -1;
                // A from-direction of zero or less is passed on as -1, so getLocation ignores it.
                if(channelTly.getDirectionFrom() > 0)
                    mainPointFrom = Compass.getOtherMainCompassPoint(
                                                            Compass.getMainCompassPoint(channelTly.getDirectionFrom()));
                
                loc = getLocation(station, mainPointTo, mainPointFrom, lane, purpose);
            }

            // getLocation only returns null after ThrowWimnetException.locationNotFound, so loc is
            // taken as non-null here.
            return loc.getId();
        }
    }//end enum {@link LocationBindingMethod}

    protected int getLocIdFromLane(int lane)throws Exception{
        // A single-position station ignores the lane number.
        if(getSite().size() == 1) //here it doesn't matter what the num is
            return getSite().getPosition(0).getId();
     
        LoggingPosition lp = getSite().getMonitoredPositions().getPositionByLane(lane);
        // A missing lane throws here, so lp.getId() is only reached with a match.
        if(lp == null){
            ThrowWimnetException.locationNotFound("-", Integer.toString(lane));
        }
        
        return lp.getId();
    }
    
    public int getLocIdFromChannel(int channel)throws Exception{
        if(getSite().size() == 1) //crude but effective here it doesn't matter what the num is
            return getSite().getPosition(0).getId();
        
        return getSite().getPositionIdFromChannel(channel);
    }
    
    public LoggingPosition getLocation(int dirTo, int lane, LanePurpose lanePurpose)throws Exception{
        return LocationBindingMethod.getLocation(getSite(), dirTo, -1, lane, lanePurpose);
    }
    
  
    
    protected static final void throwCannotGetLocation(File f, Exception original)throws Exception{
        throwFatalError(0, f, original, "Cannot find location in station");
    }
    
    protected static final void throwFatalError(long lineOrRecordNumber, File file, String information)throws Exception{
        throwFatalError(lineOrRecordNumber, file, null, information);
    }
    
    protected static final void throwFatalError(long lineOrRecordNumber, File file, Throwable original, String information)throws Exception{
        if(original != null)
            throw new com.wellalin.traffic.processor.FileDecoderException(file, lineOrRecordNumber, information, original);
        
        throw new com.wellalin.traffic.processor.FileDecoderException(file, lineOrRecordNumber, information);
    }
    
    
    
    @Override
    public String getStationId(File file) throws Exception {
        return createStation(file).getClientID();
    }
    
    @Override
    public long getDate(File file) throws Exception {
        // The default always throws; decoders that can read dates override this.
        throwFatalError(0, file, null, "Cannot determine date from file");
        return 0;
    }
    
    /**
     * create and merge the stations of all files in a folder with the given extension
     * @param dir
     * @param ext
     */
    private StationList getSitesFromFiles(String dir, final String ext){ 
        StationList result = new StationList();
        File ddir = new File(dir);
        // Extension matching ignores case. listFiles returns null for a missing or unreadable
        // folder, which gives an empty list.
        File[] files = ddir.listFiles(new FilenameFilter(){
            @Override
            public boolean accept(File file, String name){
                return name.toUpperCase().endsWith(ext.toUpperCase());
            }
        });
        if(files != null){
            for(int i = 0; i < files.length; i++){
                // A file that fails is printed and skipped, so one bad file does not stop the
                // merge.
                try{
                    TrafficMonitoringStation spn = createStation(files[i]);
                    result.addOrMerge(spn);
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        }
        return result;
    }
    
    /**
     * run this code once on the files of a known type to create a sites.xml file 
     * @param indir
     * @param ext
     * @param outfile
     * @throws Exception
     * @see com.wellalin.traffic.common.StationList
     */
    public void convertFilesToSites(String indir, final String ext, String outfile)throws Exception{
        StationList sites = getSitesFromFiles(indir, ext);
        SiteXMLWriter xml = new SiteXMLWriter();
        xml.format(sites, null, outfile);
    }
    
    /**
     * create a station from a file (used in conjunction with index file<br>
     * optional)
     * @param file
     * @return
     */
    public TrafficMonitoringStation createStation(File file)throws Exception{
        // The default throws, so getStationId and getSitesFromFiles need an override to work.
        ThrowWimnetException.methodNotImplemented(this, "createStation");
        return null;
    }
    
    public static final int getInt(Properties props, String property){
        try{
            // A missing or non-numeric value gives 0.
            return Integer.parseInt(props.getProperty(property));
        } catch(Exception ex){
            return 0;
        }
    }
    
    protected static final boolean getBoolean(Properties props, String property){
        try{
            String value = props.getProperty(property);
            // Only text that Boolean.valueOf reads as true gives true. A missing property gives
            // false.
            if(value == null)
                return false;
            
            return Boolean.valueOf(value);
        }catch(Exception ex){
            return false;
        }
    }
    
    /** record the position found in the file, if a produce run is active */
    protected void updateGPS(double[] latLng){
        if(producedDataResult != null)
            producedDataResult.setLatLng(latLng);
    }
    
    /** record the comment code found in the file, if a produce run is active */
    protected void updateCommentCode(String code){
        if(producedDataResult != null)
            producedDataResult.setCommentCode(code);
    }
    
    protected void updateCommentCode(NameDescriptionInterface code){
        // The code's id is stored, not the code itself. A null code throws.
        if(producedDataResult != null)
            producedDataResult.setCommentCode(code.getId());
    }
    
    public static class ProducedDataResult{
        public long firstTime = Long.MAX_VALUE, lastTime = 0;
        public GregorianCalendar firstTimeCalendar;
        public GregorianCalendar factorDay;
        public int hoursInData;
        /**
         * firstTime starts at Long.MAX_VALUE and is lowered only by updateTimeCheck, so it stays
         * there until a record time is seen.
         */
        public boolean hasData(){ return firstTime != Long.MAX_VALUE; }
        public TrafficMonitoringStation.DataStorageType dataStorageType = TrafficMonitoringStation.DataStorageType.vehicletallies;
        
        public final double[] latlng = new double[2];
        /**
         * A null position leaves the stored coordinates unchanged. Only the first two values are
         * copied.
         */
        private void setLatLng(double[] value){
            if(value != null){
                latlng[0] = value[0];
                latlng[1] = value[1];
            }
        }
        
        private String commentCode = null;
        public int numberOfVehicleClasses;
        
        private FilterSummary summary;
        
        private void setCommentCode(String value){ commentCode = value; }
        
        public String getCommentCode(){
            return commentCode;
        }
        
        public boolean hasCommentCode(){
            return commentCode != null;
        }
        
        
        /**
         * Keeps the earliest and latest times seen, in any order. A time of 0 never lowers
         * lastTime below its start of 0.
         */
        private void updateTimeCheck(long value){
            if(value < firstTime)
                firstTime = value;

            if(value > lastTime)
                lastTime = value;
        }
        
        private void completed(FilterSummary value){
            summary = value;
            
            // With no record seen, firstTimeCalendar, factorDay and hoursInData keep their
            // defaults of null, null and 0.
            if(hasData()){
                firstTimeCalendar = com.wellalin.traffic.common.TimeUtils.newCalendar(firstTime);
                hoursInData = com.wellalin.traffic.common.TimeUtils.hoursDifference(firstTime, lastTime);

                //data not starting at midnight and spanning at least 36 hours is factored from the next midnight
                if(firstTimeCalendar.get(GregorianCalendar.HOUR_OF_DAY) != 0 && hoursInData >= 36){
                    factorDay = TimeUtils.newCalendar(firstTime);
                    factorDay.add(GregorianCalendar.DATE, 1);
                    TimeUtils.resetMidnight(factorDay);
                }else
                    factorDay = firstTimeCalendar;
            }
        }
        
        /**
         * Zero until completed has run with a summary.
         */
        public int getNumberOfVehicles(){ return summary == null ? 0 : summary.numberVehiclesOut; }
        
    }
    
   public static interface FileCommentCoding{
        /** will the coding scheme accept free-text comments */
        public boolean hasFreeText();
        
        /**
         * the set of codes at the given index
         * @param index
         * @return  
         */
        public NameDescriptionInterface[] getEnumSet(int index);
        
        /**
         * number of code sets available
         * @return
         */
        public int numberOfEnums();
        
       
        public com.wellalin.traffic.filters.TrafficFileDecoder.CommentInterpretation interpret(String comment);
    }
    
    public class CommentInterpretation{
        public EnumQCErrorLevel status;
        public String meaning;
        public int code;
        public CommentInterpretation(String meaning, EnumQCErrorLevel level){
            this.meaning = meaning;
            status = level;
        }
    }
    
    public static interface VehicleRecordBuilder{
        public Vehicle toVehicle()throws Exception;
    }

    /**
     * for use with file readers that can show a signature and identification header, no fixed formats
     */
    public static interface TrafficFileHeader{
        /** station identifier from the header */
        public String getStationID();
        /** true if metric, false if imperial */
        public boolean isMetricOrUSC();
    }
    
    public static interface External {
    }
}
