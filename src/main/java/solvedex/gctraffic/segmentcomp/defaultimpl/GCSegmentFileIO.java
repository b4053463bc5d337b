/*
 * Stores traffic segments on disk in two layouts under a project directory: one properties file
 * per segment key, and one annual history count file per client segment ID. The properties file
 * holds location, referencing and method fields, and the history file holds one yearly tally per
 * year. The form-file methods and listSegments handle the properties files, while addToCountFile,
 * readCountFile and saveCounts handle the history files. A history update reads the file into a
 * year-keyed map, replaces that year's entry and rewrites the whole file through toCounts and
 * saveSegment. Reading turns class counts into percentages of AADT, and writing does the reverse.
 */
package solvedex.gctraffic.segmentcomp.defaultimpl;

import solvedex.formats.io.RawTrafficDataFileTXTDecoder;
import solvedex.formats.io.RawTrafficDataFileTXTEncoder;
import solvedex.gctraffic.segmentcomp.GCTrafficClassDataScheme;
import solvedex.gctraffic.segmentcomp.GCTrafficSegment;
import solvedex.gctraffic.segmentcomp.GCTrafficSegmentImplDefault;
import solvedex.traffic.formats.ClassifiedVehTypeDef;
import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.RawTrafficDataFilename;
import solvedex.traffic.formats.StationLabelElementField;
import solvedex.traffic.formats.TallyCountField;
import solvedex.traffic.formats.TallyDurationEnum;
import solvedex.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import solvedex.traffic.formats.VehicleTallyRec;
import solvedex.traffic.formats.WKTimelessFileID;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.function.Function;

/**
 * Each segment has one or more years of changing data
 * it arranged in a directory structure used by other RawTraffic things
 * 
 * In boundary directory, each segment has a GC annual history file
 * 
 * In dynamic directory, each segment has a properties file
 */
public class GCSegmentFileIO {
   
    private File boundDir;
    private File segmentsDir;
    
    public GCSegmentFileIO(File projectDir){
        this.boundDir=new File(projectDir,"bound");
        // Form files go into projectDir/dynaforms/110; creating this path with mkdirs here also
        // creates projectDir itself.
        this.segmentsDir=new File(new File(projectDir,"dynaforms"),Integer.toString(110));
        this.segmentsDir.mkdirs();
    }
    
    public void writeFormFile(GCTrafficSegment segment) throws Exception{
        // The file name is the segment key plus .properties, so writing a segment with the same
        // key replaces its earlier form file.
        File propsFile=new File(segmentsDir,segment.getReferencing().getSegmentKey()+".properties");
        writeFormFile(propsFile,segment);
    }

    public void mkdirs() {
        // A single-level mkdir is enough for the history folder because the constructor's mkdirs
        // on the form folder already created projectDir.
        boundDir.mkdir();
        segmentsDir.mkdirs();
    }
    public void writeFormFile(File propsFile, GCTrafficSegment segment) throws Exception {
        Properties props=new Properties();

        // The center is written as latitude, longitude and height from array slots 0, 1 and 2;
        // loadFormFile reads them back into the same geometry center.
        double[] c = segment.getGeometry().center.toLatLngHeight();
        props.setProperty("system_lat",Double.toString(c[0]));
        props.setProperty("system_lng",Double.toString(c[1]));
        props.setProperty("system_hgt",Double.toString(c[2]));
        // Unlike the text fields below, the client segment ID is not passed through notNull, and
        // Properties rejects null values, so it must be set.
        props.setProperty("user_station_id",segment.getReferencing().getClientSegmentID());
        props.setProperty("user_notes",notNull(null));
        props.setProperty("user_region",notNull(segment.getReferencing().getRegionID()));
        props.setProperty("user_route",notNull(segment.getReferencing().getRouteID()));
        props.setProperty("user_roadclass",Integer.toString(segment.getReferencing().getRoadFC()));
        props.setProperty("user_roadsys",Integer.toString(segment.getReferencing().getRoadSysID()));
        props.setProperty("user_slenkm",Double.toString(segment.getReferencing().getLengthKm()));
        props.setProperty("user_dir",Integer.toString(segment.getReferencing().getDirection()));
        props.setProperty("user_description",notNull(segment.getReferencing().getDescription()));
        props.setProperty("user_vmethod",Integer.toString(segment.getProcessData().getVolumeMethod()));
        props.setProperty("user_cmethod",Integer.toString(segment.getProcessData().getClassMethod()));
        FileOutputStream fos=new FileOutputStream(propsFile);
        try{
            props.store(fos,null);
        }finally{
            fos.close();
        }
    }
    
    private String notNull(String value){
        return value != null ? value : "";
    }
    
    public GCTrafficSegment loadFormFile(File propsFile) throws Exception {
        Properties props=new Properties();
        FileInputStream fis=new FileInputStream(propsFile);
        try{
            props.load(fis);
        }finally{
            fis.close();
        }
        // The result uses NO_SCHEME because class data is not kept in form files.
        GCTrafficSegmentImplDefault result=new GCTrafficSegmentImplDefault(GCTrafficClassDataScheme.NO_SCHEME);
        
        // Latitude, longitude and height are required: a missing key makes parseDouble throw and
        // the whole load fails.
        result.getGeometry().center.setLatLng(Double.parseDouble(props.getProperty("system_lat")),Double.parseDouble(props.getProperty("system_lng")));
        result.getGeometry().center.altitude=Double.parseDouble(props.getProperty("system_hgt"));
        // Text fields absent from the file are left null here, even though writeFormFile stores
        // null text as empty strings.
        result.getReferencingImpl().clientSegmentID=props.getProperty("user_station_id");
        result.getReferencingImpl().regionID=props.getProperty("user_region");
        result.getReferencingImpl().routeID=props.getProperty("user_route");
        result.getReferencingImpl().desc=props.getProperty("user_description");
        // Each numeric field is parsed in its own try, so a missing or malformed value keeps the
        // segment's default and does not stop the remaining fields.
        try{result.getReferencingImpl().rfc=Integer.parseInt(props.getProperty("user_roadclass"));}catch(Exception ex){}
        try{result.getReferencingImpl().sysid=Integer.parseInt(props.getProperty("user_roadsys"));}catch(Exception ex){}
        try{result.getReferencingImpl().setLengthKm(Double.parseDouble(props.getProperty("user_slenkm")));}catch(Exception ex){}
        try{result.getReferencingImpl().dir=Integer.parseInt(props.getProperty("user_dir"));}catch(Exception ex){}
        try{int v_method=Integer.parseInt(props.getProperty("user_vmethod"));result.getProcessDataImpl().setVMethod(v_method);}catch(Exception ex){}
        try{int c_method=Integer.parseInt(props.getProperty("user_cmethod"));result.getProcessDataImpl().setCMethod(c_method);}catch(Exception ex){}
        
        return result;
    }

    /**
     * Merges one year into a segment's history: the existing file is read into a map keyed by
     * year, the segment replaces any entry for its year, and all entries are written back. E.g. a
     * file with 2019 and 2020 plus a new 2020 segment still holds two tallies, with 2020 updated;
     * with no file yet, the map starts empty and a one-tally file is written.
     */
    public void addToCountFile(GCTrafficSegment segment) throws Exception{
        RawTrafficDataFilename fileName=RawTrafficDataFilename.createTimeless(segment.getReferencing().getClientSegmentID(), WKTimelessFileID.annualhistory);
        File gcFile=new File(boundDir,fileName.toString());
        Map existing=readCountFile(gcFile);
        existing.put(segment.getYear(),segment);
        saveCounts(existing.values(),gcFile);
    }
    
    /**
     * Copies the file's class system ID, name and highest class ID into a segment class scheme.
     */
    private GCTrafficClassDataScheme toClassScheme(ClassifiedVehTypeDef TC){
        return new GCTrafficClassDataScheme(TC.getID(), TC.getName(), TC.HighestClassID);
    }
    
    
    /**
     * Rebuilds one segment per year from a history file; a missing file, or one whose tallies are
     * not yearly, gives an empty map rather than an error.
     */
    public Map<Integer,GCTrafficSegmentImplDefault> readCountFile(File gcFile) throws Exception {
        HashMap<Integer, GCTrafficSegmentImplDefault> result=new HashMap<>();
        if(!gcFile.exists()){
            return result;
        }
        RawTrafficData rawData=RawTrafficDataFileTXTDecoder.loadFromFile(gcFile,true);
        if(rawData.header.T.TD != TallyDurationEnum.year){
            return result;
        }
        GCTrafficClassDataScheme VC=toClassScheme(rawData.header.T.TC);
        final SegementGCFields fields=new SegementGCFields();
        // Optional columns are looked up by the names saveSegment writes; where a handle is null,
        // its per-tally value below is taken as null.
        fields.k030=rawData.header.T.TF.getField("k030");
        fields.d030=rawData.header.T.TF.getField("d030");
        fields.aadtf20=rawData.header.T.TF.getField("aadtf20");
        fields.vmethod=rawData.header.T.TF.getField("vmethod");
        fields.cmethod=rawData.header.T.TF.getField("cmethod");
        for(VehicleTallyRec tally:rawData.tallies()){
            Number aadt=TrafficMonitoringTallyFieldNamespace.aadt.get(tally, rawData.header.F.FU);
            Number aadtpctchange=TrafficMonitoringTallyFieldNamespace.aadtpctchange.get(tally, rawData.header.F.FU);            
            Number k=fields.k030 != null ? fields.k030.get(tally, rawData.header.F.FU) : null;
            Number d=fields.d030 != null ? fields.d030.get(tally, rawData.header.F.FU) : null;
            Number fv=fields.aadtf20 != null ? fields.aadtf20.get(tally, rawData.header.F.FU) : null;
            Number vm=fields.vmethod != null ? fields.vmethod.get(tally, rawData.header.F.FU) : null;
            Number cm=fields.cmethod != null ? fields.cmethod.get(tally, rawData.header.F.FU) : null;
            GCTrafficSegmentImplDefault segment=new GCTrafficSegmentImplDefault(VC);
            // The AADT change is set before the AADT check, but a tally without AADT is dropped,
            // so that value never reaches the result.
            if(aadtpctchange != null){
                 segment.getVolumeDataImpl().setAADTChange(aadtpctchange.doubleValue());
            }
            if(aadt != null){
                // Missing K, D or future-volume values default to 0.0.
                segment.getVolumeDataImpl().set(aadt.doubleValue(), k != null ? k.doubleValue() : 0.0, d != null ? d.doubleValue() : 0.0, fv!= null ? fv.doubleValue() : 0.0);
                // The map key is the year of the tally time; two tallies in the same year leave
                // only the later one in the map.
                int year=RawFmtUtils.getYear(tally.getTime());
                segment.setYear(year);
                // Percentages are skipped when AADT is zero or negative, which avoids dividing by
                // zero, and when the scheme has no classes.
                if(aadt.doubleValue() > 0.0 && VC.maxClassID > 0){
                    for(int i=1;i<=VC.maxClassID;i++){
                        // Share of AADT per class; e.g. 150 class-5 vehicles with AADT 2000 gives
                        // 7.5 percent.
                        double pct=100.0*tally.countsVehType.getDouble(i)/aadt.doubleValue();
                        segment.getClassSystemDataImpl().setPct(i, pct);
                    }
                    for(int i=1;i<=VC.maxClassID;i++){
                        // Peak percentages are not stored in the file, so every class gets 0.0.
                        double pctpeak=0.0;
                        segment.getClassSystemDataImpl().setPctPeak(i, pctpeak);
                    }
                }
                if(vm != null){
                    segment.getProcessDataImpl().setVMethod(vm.intValue());
                }
                if(cm != null){
                    segment.getProcessDataImpl().setCMethod(cm.intValue());
                }
                result.put(year, segment);
            }
        }
        return result;
    }
    
    /**
     * Holds the column handles and class ID range for one file being written or read. isNew stays
     * true until the first segment creates the columns, so later segments reuse them.
     */
    class SegementGCFields{
        TallyCountField k030=null;
        TallyCountField d030=null;
        TallyCountField vmethod=null;
        TallyCountField cmethod=null;
        TallyCountField aadtf20=null;
        int maxid=0;
        int minid=1;
        public boolean isNew(){
            return k030==null;
        }
    }
    
    
    public void saveCounts(Collection<? extends GCTrafficSegment> segments, String clientSegmentID) throws Exception{
        RawTrafficDataFilename fileName=RawTrafficDataFilename.createTimeless(clientSegmentID, WKTimelessFileID.annualhistory);
        File gcFile=new File(boundDir,fileName.toString());
        saveCounts(segments, gcFile);
    }
    private void saveCounts(Collection<? extends GCTrafficSegment> segments, File gcFile) throws Exception{
        // An empty collection deletes the history file instead of writing one with no tallies.
        if(segments.size() == 0){
            gcFile.delete();
            return;
        }
        RawTrafficData rawData=toCounts(segments);
        RawTrafficDataFileTXTEncoder.writeData(gcFile, rawData);
    }
    
    private RawTrafficData toCounts(Collection<? extends GCTrafficSegment> segments) throws Exception {
        RawTrafficData result=new RawTrafficData();
        // Every tally in a history file is yearly, which readCountFile checks before decoding
        // anything.
        result.header.T.TD=TallyDurationEnum.year;
        result.header.S.addChannel(1);
        final SegementGCFields fields=new SegementGCFields();
        for(GCTrafficSegment segment:segments){
           saveSegment(segment,fields,result);   
        }
        result.sortTallies();
        return result;
    }
    
    private void saveSegment(GCTrafficSegment segment, SegementGCFields fields, RawTrafficData result) throws Exception{
        if(segment.getReferencing().getRegionID() != null){
            result.header.S.SL.addStationLabel(StationLabelElementField.regionname, segment.getReferencing().getRegionID());
        }
        if(segment.getReferencing().getRouteID() != null){
            result.header.S.SL.addStationLabel(StationLabelElementField.pathid, segment.getReferencing().getRouteID());
        }
        if(segment.getReferencing().getRoadFC()>0){
            result.header.S.SL.addStationLabel(StationLabelElementField.pathclass, Integer.toString(segment.getReferencing().getRoadFC()));
        }
        if(segment.getGeometry().isLineValid() && !result.header.S.SP.isSet()){
            segment.getGeometry().toGC(result.header.S.SP);
        }
        // Columns and the class system are defined from the first segment only; later segments are
        // written against its class range.
        if(fields.isNew()){
            result.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.aadt);
            result.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.aadtpctchange);
            fields.k030=result.header.T.TF.addField("k030",3);
            fields.d030=result.header.T.TF.addField("d030",3);
            fields.aadtf20=result.header.T.TF.addField("aadtf20",1);
            fields.vmethod=result.header.T.TF.addField("vmethod",0);
            fields.cmethod=result.header.T.TF.addField("cmethod",0);
            fields.maxid=segment.getClassData().getScheme().maxClassID;
            Objects.requireNonNull(segment.getClassData().getScheme());
            fields.minid=1;
            String cn=segment.getClassData().getScheme().getName();
            long ID=segment.getClassData().getScheme().GCID;
            // The class system is named by the scheme's GCID when it is positive, else by its
            // name; e.g. GCID 0 with name "unknown" gives "unknown".
            String classSystemName=ID > 0 ? Long.toString(ID) : cn;
            result.header.T.TC.setAll(classSystemName, fields.maxid, fields.minid);
        }
        VehicleTallyRec tally = result.header.T.create(1, 0, 0);
                     // The tally time carries the segment year, which readCountFile recovers with
                     // RawFmtUtils.getYear to key its map.
                     tally.setTime(segment.getYear(), 0, 1, 0);
        TrafficMonitoringTallyFieldNamespace.aadt.set(segment.getVolumeData().getAADT(), result.header.F.FU, tally);
        TrafficMonitoringTallyFieldNamespace.aadtpctchange.set(segment.getVolumeData().getAADTChange(), result.header.F.FU, tally);
        fields.k030.set(segment.getVolumeData().getK30(),result.header.F.FU, tally );
        fields.d030.set(segment.getVolumeData().getD30(),result.header.F.FU, tally );
        fields.aadtf20.set(segment.getVolumeData().getAADTFuture20(),result.header.F.FU, tally );
        fields.vmethod.set(segment.getProcessData().getVolumeMethod(),result.header.F.FU, tally );
        fields.cmethod.set(segment.getProcessData().getClassMethod(),result.header.F.FU, tally );
        if(fields.maxid > 0){
            for(int classID=fields.minid;classID<=fields.maxid;classID++){
                 // Inverse of the read path: class count is AADT times class percent over 100;
                 // e.g. AADT 2000 at 7.5 percent gives 150.
                 double vclass=segment.getVolumeData().getAADT()*segment.getClassData().getClassPct(classID)/100.0;
                tally.countsVehType.set(classID,vclass);
            }
        }
        result.addTally(tally);   
    }
    
    public Map<Integer,GCTrafficSegmentImplDefault> readCountFile(String clientSegmentID) throws Exception{
        RawTrafficDataFilename fileName=RawTrafficDataFilename.createTimeless(clientSegmentID, WKTimelessFileID.annualhistory);
        File gcFile=new File(boundDir,fileName.toString());
        return readCountFile(gcFile);
    }
    
    /**
     * Loads every file in the form folder as a segment and passes it to rec, stopping as soon as
     * rec returns false. Returns how many files were loaded, counting the one that stopped the
     * walk, or 0 when the folder does not exist.
     */
    public int listSegments(Function<GCTrafficSegment,Boolean> rec)  throws Exception{
        if(!segmentsDir.exists()){
            return 0;
        }
        int i=0;
        // Files are read in whatever order listFiles returns, and every file is parsed as
        // properties regardless of its extension.
        for(File propsFile:segmentsDir.listFiles()){
            i++;
            GCTrafficSegment segment=loadFormFile(propsFile);
            if(!rec.apply(segment)){
                return i;
            }
        }
        return i;
    }

}
