/*
 * Assembles chains of VehicleFilter nodes that carry vehicle and tally records from a decoder or
 * persistence source to consumers. Each method starts from a root node and extends it with join,
 * which returns the joined node so calls can be chained. Joining twice on the same node, as the
 * per-location loops do on splitpoint, grows separate branches. Many filters are created by
 * reflection from configured class names, and most nodes receive their branch's location id
 * through setLocId. Import and process trees are wrapped in a VehicleProcessTree with the station,
 * while the export methods return the bare root filter.
 */
package com.wellalin.traffic.filters;

import bias.security.User;

import com.caldelin.wim.fhwa.FHWAClassifier;
import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.common.TimeFilter;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.processor.VehicleFileDefinition;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.qa.QaStandardTallyCheck;
import com.wellalin.traffic.qa.QaStandardVehCheck;
import com.wellalin.traffic.queries.ExportQuery;

import java.io.File;
import java.util.Properties;

import org.ixdalin.wimnet.IxdalinClassifier;

public class VehicleProcessTreeBuilder {
  
  /**
   * Fully qualified names loaded by reflection in newReader and newWriter; each must name a class
   * with an accessible no-argument constructor of the expected type.
   */
  private static String CLASS_IMPORT_VEHICLE_READER = "com.wellalin.traffic.dao.IMDVehicleProducer";
  private static String CLASS_EXPORT_VEHICLE_WRITER = "com.wellalin.traffic.dao.IMDVehicleConsumer";
  private static String NULL_CONSUMER = "com.wellalin.traffic.filters.NullConsumer";
  private static String CLASS_IMPORT_TALLY_READER = "com.wellalin.traffic.dao.IMDTallyProducer";
  private static String CLASS_EXPORT_TALLY_WRITER = "com.wellalin.traffic.dao.IMDTallyConsumer";
  
  private static String CLASS_COMMENT_WRITER = "com.wellalin.traffic.filters.WimnetCommentWriter";

  /**
   * Passed unchanged to every TallyingFilter built here, which is used only when the decoder
   * supplies no tallies of its own.
   */
  private static int FILL_MISSING_TALLIES = 12;

  
  /**
   * Supplies the persistence consumers, classifiers, configuration, license and emulator lookups
   * that every tree depends on.
   */
  private WimnetServiceImpl service;
  
  public VehicleProcessTreeBuilder(WimnetServiceImpl svc)
  {
    service = svc;    
  }
  
  private TrafficFileDecoder newReader(String className, File rawfile, 
    String config, TrafficFileDecoder.UserTreatmentFileGlue treatmentGlue) throws Exception {
    // Throws ClassCastException if the named class is not a TrafficFileDecoder, and a reflection
    // exception if it cannot be loaded or instantiated; the decoder reads from the absolute path
    // of rawfile.
    TrafficFileDecoder result = (TrafficFileDecoder)Class.forName(className).newInstance();
    result.setAddress(rawfile.getAbsolutePath());
    result.setConfig(config);
    result.setUserTreatmentGlue(treatmentGlue);
    return result;
  }

  private VehicleConsumer newWriter(String classname, String filename, int locid) throws Exception {
    VehicleConsumer result = (VehicleConsumer)Class.forName(classname).newInstance();
    result.setAddress(filename);
    result.setLocId(locid);
    return result;
  }
  
  /**
   * Configures an existing consumer instead of loading one by name, for consumers that need
   * constructor arguments or come from persistence; a null filename is stored as given.
   */
  private VehicleConsumer newWriter(VehicleConsumer result, String filename, int locid) throws Exception {
    result.setAddress(filename);
    result.setLocId(locid);
    return result;
  }
  
  public VehicleProcessTree standardImportVBVTree(User user, File rawfile, TrafficMonitoringStation site, 
      Properties info, VehicleFilter listener, WimnetProgressMeter.MeterCounter meter) throws Exception
  {
    
    // Integer.parseInt throws NumberFormatException when the locid property is absent or not
    // numeric, so info must carry it.
    int locid = Integer.parseInt(info.getProperty("locid"));
    // The import reader gets no config and no treatment glue, unlike the process trees.
    TrafficFileDecoder root = newReader(CLASS_IMPORT_VEHICLE_READER, rawfile, null, null); 
    root.setLocId(locid);

    // The id stamp is built with true, where the process trees pass the decoder's VBV support
    // instead.
    VehicleFilter current = 
        root.join(new VehicleIDStamp(true));
        
    current.setLocId(locid);
    
    VehicleConsumer consumer 
        = service.getPs().getPsVehicle().getConsumer(user, locid, rawfile.getName(), meter); 
  
    // The optional listener is joined on root below, not on current, so it forms a second branch
    // that sees decoder output without the id stamp and never feeds the consumer.
    current.join(newWriter(consumer, null, locid));
    
      // ** the added listener **
    if (listener != null)
      root.join(listener);
     
    return new VehicleProcessTree(root, site, info);
  }
  
  public VehicleProcessTree standardImportTallyTree(User user, File rawfile, TrafficMonitoringStation site,
      Properties info, boolean includeTags, VehicleFilter listener, WimnetProgressMeter.MeterCounter meter
      ) throws Exception {
      
    int locid = Integer.parseInt(info.getProperty("locid"));
      
    TrafficFileDecoder root = newReader(CLASS_IMPORT_TALLY_READER, rawfile, null, null);
    root.setLocId(locid);      
    
    // Unlike the vehicle import, the tally consumer takes includeTags and no file name.
    VehicleConsumer consumer 
        = service.getPs().getPsVehicleTallies().getConsumer(user, locid, includeTags, meter); 
      
    // Tallies go straight from the reader to the consumer, with no id stamp in between.
    root.join(newWriter(consumer, null, locid));
    
      //** the added listener **
    if (listener != null)
      root.join(listener).setLocId(locid);
      
    return new VehicleProcessTree(root, site, info);
  }
  
  /**
   * Returns the entry node for a tally export. With one location it returns tf[0] chained to
   * output, or output alone, and adds no location filter. With several, a plain root fans out to
   * one branch per location. For example, locids {5,7} and tf {a,null} give root, filter(5), a,
   * output and root, filter(7), output, so output is shared by every branch. tf must have at least
   * as many entries as locids.
   */
  public VehicleFilter standardTallyExportPipeline(VehicleFilter output, int[] locids, TimeFilter[] tf) throws Exception {
    
    if (locids.length == 1) {
      
      if (tf[0] == null) 
        return output;
      else {
        tf[0].join(output);
        // In this single-location case tf[0] keeps whatever location id it already had.
        return tf[0];
      }
      
    } else {
        
      VehicleFilter root = new VehicleFilter();
      
      for (int i = 0; i < locids.length; i++) {
        // Gives each location its own branch, so that a time filter is only applied to that
        // location's records.
        VehicleFilter blocker = new VehicleLocationFilter();
        blocker.setLocId(locids[i]);
        
        VehicleFilter branch = root.join(blocker);
        
        // Each branch joins the time filter of its own location id.
        if (tf[i] != null) {

          branch = branch.join(tf[i]);
          // The location id is set after joining, on the time filter object itself, because branch
          // now refers to that same node.
          tf[i].setLocId(locids[i]);
        }
            
        branch.join(output);
      }
      
      return root;       
    }
  }
  
  /**
   * extra arguments controlling the pipelineBuilder
   */
  public static class ExportOptions {
    public TrafficMonitoringStation station;
    public boolean addPropertyFilter;
    public boolean addVehClassFilter;
    /**
     * Compared case-insensitively with the station's default classifier to decide whether
     * classifications are overridden on export.
     */
    public String classifierName;
    public TimeFilter timeFilter;
    public VehicleFilter eventFilter;
    
    public boolean shouldTimeFilter() { return timeFilter != null; }      //should we insert a filter to remove out-of-range data items?
    public boolean hasEventFilter() { return eventFilter != null; }
    
    /**
     * Requires station and classifierName to be non-null; standardExportPipeline fills both before
     * calling it.
     */
    private boolean classifierSameAsDefault() {
      return classifierName.equalsIgnoreCase(station.getVehicleClassifier());
    }
    
    //--- "info" output, set up by the builder
    public boolean out_vehicleClassifierWasChanged = false; 
  }
  
  ///// standard vehicle export pipeline
  public VehicleFilter standardExportPipeline(VehicleConsumer consumer, Object address, int locid, ExportOptions options)
    throws Exception {
      
    // A missing station is looked up by locid, and a missing classifier name falls back to that
    // station's classifier, so both exist before classifierSameAsDefault runs.
    if (options.station == null) {
      options.station = service.getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_LOCID, locid, true);
    }
    
    if (options.classifierName == null) {       
      options.classifierName = options.station.getVehicleClassifier();   
    }
    
    VehicleFilter root = null;
    VehicleFilter current = null;
      
    // With no time filter, a plain VehicleFilter becomes the root. Otherwise gayAttachment, called
    // with a null current, returns the time filter itself as the root.
    if (options.shouldTimeFilter()) {
      current = gayAttachment(current, options.timeFilter, locid);
    } else {
      current = new VehicleFilter();
    }
    
    root = current;
    
    VehicleClassifier vc = null;
    
    // Any failure to obtain the classifier leaves vc null, which silently drops the classifier and
    // class filter from the chain.
    try {
      vc = service.getUDVCQuery().getClassifier(options.classifierName);
      // Starts without override; override is switched on only when the requested classifier
      // differs from the station's default.
      vc.setOverrideClassification(false);     
    } catch (Throwable e) {
      // skip
    }
    
    // Stage order is time filter, classifier, class filter, event filter, legal calculator,
    // optional property filter, ESAL calculator, then the consumer.
    if (options.addVehClassFilter && (vc != null)) {      
      
      current = gayAttachment(current, vc, locid);
      
      // switch classifiers if necessary
      if (!options.classifierSameAsDefault()) {
          
        vc.setOverrideClassification(true);  
        options.out_vehicleClassifierWasChanged = true;
      }
      
      current = gayAttachment(current, new VehicleClassFilter(), locid);
    }    
    
    if (options.hasEventFilter()) {
      
      current = gayAttachment(current, options.eventFilter, locid);
    }
    
    // Passed as a class name, so gayAttachment lets current.join create the instance from the
    // name.
    String legalClassName = service.getConfiguration().getProgramOptions().getDefaultLegalCalculatorClass();
    current = gayAttachment(current, legalClassName, locid);
      
    if (options.addPropertyFilter) {
      current = gayAttachment(current, new VehicleEnforcementPropertyFilter(), locid);
    }
    
    VehicleFilter esalFilter;
        
    try {
      // A missing or failing ESAL class name from configuration falls back to StandardAxle instead
      // of aborting the export.
      esalFilter = (VehicleFilter)Class.forName(service.getConfiguration().getProgramOptions().getESALCalculatorClass()).newInstance(); 
    } catch (Throwable ex) {           //can go awry
      esalFilter = new StandardAxle();
    }

    current = gayAttachment(current, esalFilter,  locid);

    // Only the consumer's address is set here; its location id is left as it was.
    consumer.setAddress(address);
    current.join(consumer);
      
    // Returns the first node, so the caller feeds records into the time filter or the plain root.
    return root;
  }
    
  /**
   * Attaches newFilter after current and returns the attached node with locid set. A String is
   * treated as a class name: joined by name when current exists, otherwise instantiated by
   * reflection. A VehicleFilter is joined, or returned as is when current is null.
   */
  private VehicleFilter gayAttachment(VehicleFilter current, Object newFilter, int locid) throws Exception {
    
    VehicleFilter result = null;
    
    if (newFilter instanceof String) {
      
      if (current != null) {
        result = current.join(newFilter.toString());
      } else {
        VehicleFilter f = (VehicleFilter)Class.forName(newFilter.toString()).newInstance();
        result = f;
      }  
    } else {
      if (newFilter instanceof VehicleFilter) {
        if (current != null) {
          result =  current.join((VehicleFilter)newFilter);
        } else {
          result = (VehicleFilter)newFilter;
        }
      }
    }
    
    result.setLocId(locid);    // ** esal and standard legal calc need a locid
    return result;
  }

  /**
   * Returns format-specific vehicle QA checks for the licensed decoder key, or null on any
   * failure; the null is passed on to setCheckTypes.
   */
  private QaStandardVehCheck.QCSystemVehicleChecks getQAVehicleFilter(String loggerid) {
    try {
      TrafficFileDecoderInfo procInfo = service.getFileReaders().getLicensed(loggerid);
      return procInfo.newQCSystemVehicleChecks(); 
    } catch (Throwable e) {
      return null;
    }
  }
  
  private QaStandardTallyCheck.QCSystemTallyChecks getQATallyFilter(String loggerid) {
    try {
      TrafficFileDecoderInfo procInfo = service.getFileReaders().getLicensed(loggerid);
      return procInfo.newQCSystemTallyChecks();
    } catch (Throwable e) {
      return null;
    }
  }
  
  /**
   * Validates the station, then builds a per-location vehicle tree when both the station and the
   * decoder handle vehicle-by-vehicle data, and a tallies-only tree in every other case.
   */
  public VehicleProcessTree standardProcessTree(File rawfile, File outputdir,
      TrafficFileDecoderInfo decoderInfo, String emulatorId, String config,
      TrafficMonitoringStation station,  
      TrafficFileDecoder.UserTreatmentFileGlue treatmentGlue, WimnetProgressMeter meter) throws Exception {
      
    if (station == null) {
      ThrowWimnetException.siteNotSet();
    }
    
    // A station with no locations is rejected before any tree is built, because each branch is
    // keyed by a location.
    if (station.size() == 0) {
      ThrowWimnetException.siteHasUnexpectedLocations(station, 1);
    }
    
    if ((station.isVBV()) && (decoderInfo.dataTypes.hasVBV())) {
      return standardProcessTree_VBV(rawfile, outputdir, decoderInfo, emulatorId, config, station,  
         treatmentGlue, meter);
    }
    
    return standardProcessTree_TalliesOnly(rawfile, outputdir, decoderInfo, emulatorId, config, station,  
        treatmentGlue, meter);
  }
  
  // Check to see whether the FHWA or the Ixdalin QA checks should be used
  private boolean useFHWA_or_IxdalinChecks(VehicleClassifier vehicleClassifier) throws Exception {
    // An FHWAClassifier yields true and an IxdalinClassifier yields false; for any other
    // classifier the license decides.
    if (vehicleClassifier instanceof FHWAClassifier) {
      return true;
    } else if (vehicleClassifier instanceof IxdalinClassifier) {
      return false;
    } else {
      if (service.getLicense().hasFHWA()) {
        return true;
      } else {
        return false;
      }
    }
  }
  
  /**
   * Builds the shared head of the tree (decoder, optional correction, optional time correction),
   * then one branch per logging position. Each branch runs location selection, time check,
   * classification, tare, id stamp, tallying, vehicle and tally QA, and then the writers.
   */
  private VehicleProcessTree standardProcessTree_VBV(File rawfile, File outputdir,      
      TrafficFileDecoderInfo decoderInfo, String emulatorId, String config,
      TrafficMonitoringStation sitenav,  
      TrafficFileDecoder.UserTreatmentFileGlue treatmentGlue,      
      WimnetProgressMeter mon) throws Exception {
      
    String classifierclassname = sitenav.getVehicleClassifier();
      
    TrafficFileDecoder root = newReader(decoderInfo.pclassname, rawfile, config, treatmentGlue); 
    
    VehicleFilter current = root;
    
    // Exceptions from the correction check are swallowed, so the tree is then built without a
    // correcter.
    try {
      if (sitenav.useCorrection()) {
        current = current.join(new VehicleCorrecter());
      }  
    } catch (Exception e) {}
      
    // apply time correction
    if (sitenav.getTimecorrection() != 0)
      current =  current.join(new TimeCorrectionFilter());
    
    // Every location branch is joined to this node, after any corrections, so corrections run once
    // for all locations.
    VehicleFilter splitpoint = current;
    
    VehicleFileDefinition vfd = VehicleFileDefinition.createForImporter(rawfile, sitenav, outputdir); 
    
    // Index i also selects this location's event, info, tally and vehicle files from vfd, so file
    // order follows the order of the logging positions.
    int locids[] = sitenav.getLoggingPositions().toArray();
    
    for(int i = 0; i < locids.length; i++)
    {
      int locid = locids[i];
      
      VehicleFilter branch = splitpoint.join(new VehicleLocationFilter());
      
      branch.setLocId(locid);
      
      branch = branch.join(new VehicleTimeCheck());
      
      branch.setLocId(locid);
      
      // A new classifier is fetched for each branch, so each location has its own instance and
      // override setting.
      VehicleClassifier vehicleClassifier = service.getUDVCQuery().getClassifier(classifierclassname);
      vehicleClassifier.setOverrideClassification(sitenav.getOverrideIncomingClassification());      
      
      branch =  branch.join(vehicleClassifier);
     
      branch.setLocId(locid);
      
      // insert the tare calculator
      String tarecalculatorclassname = service.getConfiguration().getProgramOptions().getTareCalculatorClass();
        // The tare calculator is given by class name from configuration, and join creates it.
        branch = branch.join(tarecalculatorclassname);
        branch.setLocId(locid);
        
      // insert the filter that puts the FileId / Key etc into the vehicle
        branch = branch.join(new VehicleIDStamp(root.getInfo().dataTypes.hasVBV()));
      
      branch.setLocId(locid);
      
      // When the decoder already yields tallies, the non-automatic tallying filter reuses them
      // with this branch's classifier. Otherwise TallyingFilter builds tallies itself, using the
      // optional emulator.
      if (root.getInfo().dataTypes.hasTallies) {
        branch = branch.join(new TallyingFilter_NotAutomatic(
          root.getInfo().dataTypes.hasVBV(), root.getInfo().dataTypes.hasWeight,
          false, // putBackErrantVBVItems, 
          vehicleClassifier));      
        branch.setLocId(locid);
      } else {
        branch = branch.join(new TallyingFilter(
          root.getInfo().dataTypes.hasVBV(), root.getInfo().dataTypes.hasWeight,
          root.getInfo().dataTypes.hasSpeed, root.getInfo().dataTypes.hasTemperature, 
          FILL_MISSING_TALLIES, createEmulator(emulatorId)));
          branch.setLocId(locid);
      }
      
      QaStandardVehCheck qaStandardVehCheck = new QaStandardVehCheck();
      
      // Check to see if the QA checks should be customised for the specific file format
      QaStandardVehCheck.QCSystemVehicleChecks qaSystemVehCheck = getQAVehicleFilter(decoderInfo.key);
      
      // The vehicle QA uses the decoder's data types, the station's mass and speed flags, the
      // classifier-dependent check family and any format-specific checks.
      qaStandardVehCheck.setCheckTypes(
          root.getInfo().dataTypes, 
          sitenav.checkMass(), 
          sitenav.checkSpeed(), 
          useFHWA_or_IxdalinChecks(vehicleClassifier),
          qaSystemVehCheck);
          
      branch = branch.join(qaStandardVehCheck);
    
      branch.setLocId(locid);
        
      QaStandardTallyCheck qaStandardTallyCheck = new QaStandardTallyCheck(
        sitenav.excludeTallyQAFails(), sitenav.excludeTallyClockFaults());
        
      // Check to see if the QA checks should be customised for the specific file format
      QaStandardTallyCheck.QCSystemTallyChecks qaSystemTallyCheck = getQATallyFilter(decoderInfo.key);
  
      // The first argument is false here in both tree builders.
      qaStandardTallyCheck.setCheckTypes(false, sitenav.useSpeedTly(), qaSystemTallyCheck);

      branch = branch.join(qaStandardTallyCheck);
  
      branch.setLocId(locid);
      
      // The comment writer sits before ExcludeQAFailures, so it receives records that the info,
      // tally and vehicle writers after it may not.
      branch = branch.join(newWriter(CLASS_COMMENT_WRITER, vfd.getEventFile(i), locid));
      
      branch = branch.join(new ExcludeQAFailures());
      
      branch = branch.join(newWriter(new StandardInfoConsumer(vehicleClassifier),
           vfd.getInfoFile(i), locid));
      
        branch = branch.join(newWriter(CLASS_EXPORT_TALLY_WRITER, vfd.getTallyFile(i), locid));
      
      // DataLimiter sits just before the vehicle writer, so it acts only on what reaches the
      // vehicle file.
      branch = branch.join(new DataLimiter());
      
      branch.setLocId(locid);
      
        branch = branch.join(newWriter(CLASS_EXPORT_VEHICLE_WRITER, vfd.getVehFile(i), locid));
      
    }
    
    // Process trees get an empty Properties, unlike the import trees, which pass the caller's
    // info.
    return new VehicleProcessTree(root, sitenav, new Properties());
  }
  
  /**
   * Same shared head as the VBV tree, but without the correcter, and it branches over monitored
   * positions rather than logging positions. It writes only info, tally and event files and adds
   * no vehicle QA, tare or vehicle writer.
   */
  private VehicleProcessTree standardProcessTree_TalliesOnly(File rawfile, File outputdir,
      TrafficFileDecoderInfo decoderInfo, String emulatorId, String config,
      TrafficMonitoringStation sitenav,  
     TrafficFileDecoder.UserTreatmentFileGlue treatmentGlue,      
     WimnetProgressMeter mon) throws Exception {      
      
    TrafficFileDecoder root = newReader(decoderInfo.pclassname, rawfile, config, treatmentGlue); 
    
    VehicleFilter current = root;
    
    // apply time correction
    if (sitenav.getTimecorrection() != 0)
      current = current.join(new TimeCorrectionFilter());
    
    VehicleFilter splitpoint = current;
    
    VehicleFileDefinition vfd = VehicleFileDefinition.createForImporter(rawfile, sitenav, outputdir);
    
    int[] locids = sitenav.getMonitoredPositions().toArray();
    
    for(int i = 0; i < locids.length; i++)
    {
      
      int locid = locids[i];
      // Here the classifier gets the location id directly, because in the tallies branch it is
      // passed to the tallying filter without being joined as a node.
      VehicleClassifier vehicleClassifier = service.getUDVCQuery().getClassifier(sitenav.getVehicleClassifier());
      vehicleClassifier.setLocId(locid);
      
      VehicleFilter branch = splitpoint.join(new VehicleLocationFilter());
    
      branch.setLocId(locid);
      
      if (root.getInfo().dataTypes.hasTallies) {
        branch = branch.join(new TallyingFilter_NotAutomatic(
          root.getInfo().dataTypes.hasVBV(), root.getInfo().dataTypes.hasWeight, 
          false, //putbackerrantvbvitems, 
          vehicleClassifier));
        
        branch.setLocId(locid);
      } else {
        
        // The classifier is joined as a node only when the decoder supplies no tallies.
        branch = branch.join(vehicleClassifier);
              
        branch = branch.join(new TallyingFilter(
          root.getInfo().dataTypes.hasVBV(), root.getInfo().dataTypes.hasWeight,
          root.getInfo().dataTypes.hasSpeed, root.getInfo().dataTypes.hasTemperature,
          FILL_MISSING_TALLIES, createEmulator(emulatorId)));
          branch.setLocId(locid);
      } 
        
      branch =  branch.join(new VehicleIDStamp(root.getInfo().dataTypes.hasVBV()));
      
      branch.setLocId(locid);
            
      // The time check comes after tallying and stamping here, whereas the VBV tree checks time
      // right after location selection.
      branch = branch.join(new VehicleTimeCheck());
      
      branch.setLocId(locid);
      
      QaStandardTallyCheck qaStandardTallyCheck = new QaStandardTallyCheck(
        sitenav.excludeTallyQAFails(), sitenav.excludeTallyClockFaults());
        
      // Check to see if the QA checks should be customised for the specific file format
      QaStandardTallyCheck.QCSystemTallyChecks qaSystemTallyCheck = getQATallyFilter(decoderInfo.key);
  
      qaStandardTallyCheck.setCheckTypes(false, sitenav.useSpeedTly(), qaSystemTallyCheck);

      branch =   branch.join(qaStandardTallyCheck); 
      
      branch.setLocId(locid);
             
      branch =  branch.join(newWriter(new StandardInfoConsumer(vehicleClassifier),
        vfd.getInfoFile(i), locid));
        
        branch = branch.join(newWriter(CLASS_EXPORT_TALLY_WRITER, vfd.getTallyFile(i), locid));
      
      // The event writer is last in this tree, after the tally writer.
      branch = branch.join(newWriter(CLASS_COMMENT_WRITER, vfd.getEventFile(i), locid));
    }
    
    return new VehicleProcessTree(root, sitenav, new Properties());
  }
  
  /**
   * creates the tally emulator for the given id, or null if none is given or it cannot be created
   */
  private TallyEmulator createEmulator(String emulatorId) {
    
    // A null or empty id means no emulator. Any failure to resolve or instantiate the class prints
    // the stack trace and also returns null, so TallyingFilter must accept a null emulator.
    if ((emulatorId != null) && (emulatorId.length() > 0)) {
      try {
        
        ExportQuery eq = service.getExportQuery();
        
        return (TallyEmulator)Class.forName(
           eq.getEmulatorClassName(emulatorId)).newInstance();
          
      } catch (Exception ex) {
        ex.printStackTrace();
        return null;
      } 
    } else {
      return null;
    }
    
  }
}
