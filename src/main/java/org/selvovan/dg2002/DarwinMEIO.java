/*
 * Writes a set of traffic input factors to two XML files: one for project-level traffic data and
 * one for axle load distributions. writeFiles is the entry point and calls writeProjectFile and
 * then writeALF. Each writer opens its file through openXMLWriter, which writes the XML
 * declaration and a root tag carrying the XML Schema namespaces. Every section then begins with
 * the same metadata header from printStartOfMain. The instance state is set once in the
 * constructor and reused on every call: the rounding helper, the number and date formats, the
 * user, the co-branding and the state code.
 */
package org.selvovan.dg2002;

import bias.security.User;

import com.wellalin.traffic.CoBranding;
import com.wellalin.traffic.USCustomaryUnitFormatter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.Rounding;
import com.wellalin.traffic.common.TimeUtils;
import com.ixnovia.io.XMLWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.selvovan.trafload.AxleGroupBlockData;
import org.selvovan.trafload.AxleLoadDistributionFactors;
import org.selvovan.trafload.GeneralTrafficInputs;
import org.selvovan.trafload.MonthlyAdjustmentFactors;
import org.selvovan.trafload.TrafficFactorsFile;
import org.selvovan.trafload.TrafficFactorsFilesWriter;
import org.selvovan.trafload.TrafficGrowthFactors;
import org.selvovan.trafload.VehicleClassDistributionFactors;

public class DarwinMEIO implements TrafficFactorsFilesWriter
{
   /** Project.xml */
   public static final String Project_xml = "Project.xml";
   
   /** AxleLoadFile.xml */
   public static final String AxleLoadFile_xml = "AxleLoadFile.xml";
   
   /** The accurate rounding object */
   private final Rounding rounding = new Rounding();
   
   /** Three-decimal number format */
   private final DecimalFormat df3 = new DecimalFormat("0.000");
   
   /** Timestamp format for the approver and author dates */
   private final SimpleDateFormat sdf;
   
   /** The remote user */
   private final User user;
   
   /** The co-branding */
   private final CoBranding coBrand;
   
   /** The state code */
   private final String stateCode;
   
   /**
    * Constructor
    * 
    * @param user the remote user
    * @param coBrand the co-branding
    * @param stateCode the state code
    */
   public DarwinMEIO(
         User user, 
         CoBranding coBrand,
         String stateCode)
   {
      this.user = user;
      this.coBrand = coBrand;
      this.stateCode = stateCode;
      // The pattern gives a timestamp to the second with no zone offset. It is used both for the
      // current time (approverDate) and for the project run date (authorDate).
      sdf = TimeUtils.simpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
   }
   
   /**
    * Returns the two files in a fixed order under dir: Project.xml at index 0 and AxleLoadFile.xml
    * at index 1. FileOutputStream truncates an existing file, so earlier output is replaced. If
    * the project file write throws, the axle load file is never attempted.
    */
   @Override
   public File[] writeFiles(
         File dir,
         String projectID,
         TrafficFactorsFile file) throws Exception
   {
      File[] result = new File[2];
      result[0] = new File(dir, Project_xml);
      result[1] = new File(dir, AxleLoadFile_xml);

      this.writeProjectFile(result[0], file);
      this.writeALF(result[1], file);
      
      return result;
   }

   public void writeProjectFile(
         File f,
         TrafficFactorsFile file) throws Exception
   {
      GeneralTrafficInputs gti = file.getGeneralTrafficInputs();

      // openXMLWriter has already written the declaration and the open Traffic tag. The finally
      // block writes the matching close tag and closes the stream even when a write below throws.
      XMLWriter xml = this.openXMLWriter(f, "Traffic");
      try
      {
         this.printStartOfMain(xml, file);
         
         // Tags with literal arguments, such as trafficId, levelMAF and losLimit, are written as
         // fixed constants and do not depend on the input file.
         xml.writeTag("trafficId", 0L);
         xml.writeTag("levelMAF", 3L);
         xml.writeTag("aadt", gti.Initial2WayAADTT);
         xml.writeTag("numberLanes", gti.NumberOfLanesInDesignDirection);
         xml.writeTag("percentTrucksDesignDirection", gti.PercentTruckDesignDirection);
         xml.writeTag("percentTrucksDesignLane", gti.PercentTruckDesignLane);
         xml.writeTag("trafficSpeed", gti.OperationalSpeedMPH);
         xml.writeTag("losLimit", 0L);
         xml.writeTag("meanWheelLocation", gti.MeanWheelLocationIn);
         xml.writeTag("trafficWander", gti.TrafficWanderStandardDeviationIn);
         xml.writeTag("laneWidth", gti.DesignLaneWidthFt);
         xml.writeTag("levelAADT", 3L);
         xml.writeTag("selectedTTC", 0L);
         // The int cast truncates toward zero, so a growth rate of 2.9 is written as 2.
         xml.writeTag("allClassGrowthrate", (int) file.getTrafficGrowthFactors().allClassGrowthrate);
         xml.writeTag("axleWidth", gti.AverageAxleWidthFt);
         xml.writeTag("dualTireSpacing", gti.DualTireSpacingIn);
         xml.writeTag("dualTirePressure", gti.TirePressureDualPSI);
         xml.writeTag("singleTirePressure", gti.TirePressureSinglePSI);
         xml.writeTag("dualAxleSpacing", gti.AxleSpacingTandemIn);
         xml.writeTag("tripleAxleSpacing", gti.AxleSpacingTridemIn);
         xml.writeTag("quadAxleSpacing", gti.AxleSpacingQuadIn);
         // Index 0 goes to the short spacing, 1 to medium and 2 to long. Each value is converted
         // from meters to feet and formatted to three decimals, so 3.048 m becomes 10.000.
         double[] wbaseM = file.getVehicleClassDistribution().getAvgWheelbaseShortMedLong_Default();
         xml.writeTag("shortAxleSpacing", df3.format(USCustomaryUnitFormatter.convertMetersToFeet(wbaseM[0])));
         xml.writeTag("mediumAxleSpacing", df3.format(USCustomaryUnitFormatter.convertMetersToFeet(wbaseM[1])));
         xml.writeTag("longAxleSpacing", df3.format(USCustomaryUnitFormatter.convertMetersToFeet(wbaseM[2])));
         double[] smlPct = file.getVehicleClassDistribution().getPercentShortMedLong();
         // The percentages go through the shared Rounding helper with a target of 100, and the
         // resulting strings are written in the same short, medium, long order.
         String[] smlPctStr = rounding.roundToInts(smlPct, 100);
         xml.writeTag("percentShortTruck", smlPctStr[0]);
         xml.writeTag("percentMediumTruck", smlPctStr[1]);
         xml.writeTag("percentLongTruck", smlPctStr[2]);
         xml.writeTag("allClassGrowthType", 2L);
         xml.writeTag("isAllClassGrowth", false);
         xml.writeTag("isLosLimit", false);
         
         // Each nested section writes its own wrapper tags and its own copy of the metadata
         // header. The calls are made in a fixed order, which sets the order of the sections in
         // the file.
         this.printVehicleClassDistribution(xml, file);
         this.printVehicleHourlyDistribution(xml, file);
         this.printTrafficGrowthByClass(xml, file);
         this.printTrafficMonthlyAdjustment(xml, file);
         this.printAxlesPerTruck(xml, file);
         
         xml.writeTag("isUseTrafficCap", false);
         xml.writeTag("isEnforceCap", false);
         xml.writeTag("facilityType", 2L);
         xml.writeTag("ruralUrban", 1L);
         xml.writeTag("terrainType", 1L);
         
         // As with the growth rate, the int cast drops any fractional part of the car count.
         xml.writeTag("numberCars", (int) gti.Initial2WayCars);
         xml.writeTag("carGrowthRate", file.getTrafficGrowthFactors().carGrowthRate);
         xml.writeTag("isTrafficLight", false);
         
         xml.writeTag("isUserPCE", false);
         xml.writeTag("userPCE", 0L);
      }
      finally
      {
         xml.writeCloseTag("Traffic");
         xml.close();
      }
   }
   
   /**
    * Writes one element per vehicle class, 4 through 13. getClassFractions(100.0) scales the
    * values to percentages, and they are rounded together before any output. Class n reads sData[n
    * - 4], so class 4 uses index 0 and class 13 uses index 9, and at least ten entries are needed.
    */
   private void printVehicleClassDistribution(
         XMLWriter xml,
         TrafficFactorsFile file) throws Exception
   {
      double[] values = file.getVehicleClassDistribution().getClassFractions(100.0);
      String[] sData = rounding.roundToThreeDigitsTarget100(values);
      
      // The open tag is written before the try, so the finally closes both wrapper levels once the
      // header and rows have started.
      xml.writeOpenTag("vehicleClassDistributionMain");
      try
      {
         this.printStartOfMain(xml, file);
         xml.writeOpenTag("vehicleClassDistribution");
         for (int classNumber = 4; classNumber < 14; classNumber++)
         {
            xml.writeOpenTag("VehicleClassDistribution");
            xml.writeTag("classNumber", classNumber);
            xml.writeTag("percentTrucksPerClass", sData[classNumber - 4]);
            xml.writeCloseTag("VehicleClassDistribution");
         }
      }
      finally
      {
         xml.writeCloseTag("vehicleClassDistribution");
         xml.writeCloseTag("vehicleClassDistributionMain");
      }
   }
   
   private void printVehicleHourlyDistribution(
         XMLWriter xml,
         TrafficFactorsFile file) throws Exception
   {
      // Hourly percentages are indexed directly by hour, 0 through 23, so the rounded array needs
      // at least 24 entries.
      double[] values = file.getHourlyTruckDistribution().getFractions(100.0);
      String[] sData = rounding.roundToThreeDigitsTarget100(values);
      
      xml.writeOpenTag("vehicleHourlyDistributionMain");
      try
      {
         this.printStartOfMain(xml, file);
         xml.writeOpenTag("vehicleHourlyDistribution");
         for (int hour = 0; hour < 24; hour++)
         {
            xml.writeOpenTag("VehicleHourlyDistribution");
            xml.writeTag("hour", hour);
            xml.writeTag("percentTrucksPerHour", sData[hour]);
            xml.writeCloseTag("VehicleHourlyDistribution");
         }
      }
      finally
      {
         xml.writeCloseTag("vehicleHourlyDistribution");
         xml.writeCloseTag("vehicleHourlyDistributionMain");
      }
   }
   
   private void printTrafficGrowthByClass(
         XMLWriter xml,
         TrafficFactorsFile file) throws Exception
   {
      TrafficGrowthFactors tgf = file.getTrafficGrowthFactors();
      
      xml.writeOpenTag("trafficGrowthByClassMain");
      try
      {
         this.printStartOfMain(xml, file);
         xml.writeOpenTag("trafficGrowthByClass");
         for (int classNumber = 4; classNumber < 14; classNumber++)
         {
            xml.writeOpenTag("TrafficGrowthByClass");
            xml.writeTag("classNumber", classNumber);
            // Unlike the class distribution, getFactor receives the raw class number rather than
            // an offset index. Every class is written with the same constant growthType of 1.
            xml.writeTag("percentGrowthRate", df3.format(tgf.getFactor(classNumber)));
            xml.writeTag("growthType", 1L);
            xml.writeCloseTag("TrafficGrowthByClass");
         }
      }
      finally
      {
         xml.writeCloseTag("trafficGrowthByClass");
         xml.writeCloseTag("trafficGrowthByClassMain");
      }
   }
   
   private void printTrafficMonthlyAdjustment(
         XMLWriter xml,
         TrafficFactorsFile file) throws Exception
   {
      MonthlyAdjustmentFactors maf = file.getMonthlyAdjustmentFactors();
      
      xml.writeOpenTag("trafficMonthlyAdjustmentMain");
      try
      {
         this.printStartOfMain(xml, file);
         xml.writeOpenTag("trafficMonthlyAdjustment");
         // Writes 12 × 10 = 120 rows with month as the outer loop. The month is passed zero-based
         // (month - 1) and the class number unshifted.
         for (int month = 1; month < 13; month++)
         {
            for (int classNumber = 4; classNumber < 14; classNumber++)
            {
               xml.writeOpenTag("TrafficMonthlyAdjustment");
               xml.writeTag("month", month);
               xml.writeTag("classNumber", classNumber);
               xml.writeTag("adjustmentFactor", df3.format(maf.getFactor(month - 1, classNumber)));
               xml.writeCloseTag("TrafficMonthlyAdjustment");
            }
         }
      }
      finally
      {
         xml.writeCloseTag("trafficMonthlyAdjustment");
         xml.writeCloseTag("trafficMonthlyAdjustmentMain");
      }
   }
   
   private void printAxlesPerTruck(
         XMLWriter xml,
         TrafficFactorsFile file) throws Exception
   {
      VehicleClassDistributionFactors vcdf = file.getVehicleClassDistribution();
      // Rows are indexed by classNumber - 4 and columns by numberAxle - 1. The ten classes times
      // four axle counts give 40 AxlesPerTruck rows, each formatted to three decimals.
      double[][] ten_by_four = vcdf.getGroupsPerVehicle();
      
      xml.writeOpenTag("axlesPerTruckMain");
      try
      {
         this.printStartOfMain(xml, file);
         xml.writeOpenTag("axlesPerTruck");
         for (int classNumber = 4; classNumber < 14; classNumber++)
         {
            for (int numberAxle = 1; numberAxle < 5; numberAxle++)
            {
               xml.writeOpenTag("AxlesPerTruck");
               xml.writeTag("classNumber", classNumber);
               xml.writeTag("numberAxle", numberAxle);
               xml.writeTag("truckAxleConfig", df3.format(ten_by_four[classNumber - 4][numberAxle - 1]));
               xml.writeCloseTag("AxlesPerTruck");
            }
         }
      }
      finally
      {
         xml.writeCloseTag("axlesPerTruck");
         xml.writeCloseTag("axlesPerTruckMain");
      }
   }
   
   /**
    * Writes the axle load file. For each of four axle groups, the group decides how many load bins
    * (INCREMENTS) each distribution has. For every class (4–13) and month (1–12), the bin values
    * are gathered, rounded as one array and written as one row per bin. A group with 30 bins
    * therefore adds 10 × 12 × 30 = 3600 rows.
    */
   public void writeALF(
         File output,
         TrafficFactorsFile file) throws Exception
   {
      AxleLoadDistributionFactors alf = file.getAxleLoadDistributionFactors();

      XMLWriter xml = this.openXMLWriter(output, "AxleLoadMain");
      try
      {
         this.printStartOfMain(xml, file);
         xml.writeOpenTag("axleLoadDistribution");
         for (int numberAxle = 1; numberAxle < 5; numberAxle++)
         {
            AxleGroupBlockData agbd = alf.getGroup(numberAxle - 1);
            // Fetched once per group because every class and month in the group shares this bin
            // count.
            int INCREMENTS = agbd.getIncrementsInDarwinME();
            for (int classNumber = 4; classNumber < 14; classNumber++)
            {
               for (int month = 1; month < 13; month++)
               {
                  // A new array is built for each class and month, so the rounding below sees only
                  // that one distribution and never mixes values across months or classes.
                  double[] percentTrucksPerLoad = new double[INCREMENTS];
                  for (int axleLoad = 1; axleLoad < (INCREMENTS + 1); axleLoad++)
                  {
                     // The month and the bin are passed zero-based, while the class number is
                     // passed as is, matching the calls used for the monthly factors.
                     percentTrucksPerLoad[axleLoad - 1] = agbd.get(month - 1, classNumber, axleLoad - 1);
                  }
                  String[] sPercentTrucksPerLoad = rounding.roundToThreeDigitsTarget100(percentTrucksPerLoad);
                  for (int axleLoad = 1; axleLoad < (INCREMENTS + 1); axleLoad++)
                  {
                     xml.writeOpenTag("AxleLoadDistribution");
                     xml.writeTag("axleLoad", axleLoad);
                     xml.writeTag("classNumber", classNumber);
                     xml.writeTag("month", month);
                     xml.writeTag("numberAxle", numberAxle);
                     xml.writeTag("percentTrucksPerLoad", sPercentTrucksPerLoad[axleLoad - 1]);
                     xml.writeCloseTag("AxleLoadDistribution");
                  }
               }
            }
         }
      }
      finally
      {
         // Closes the distribution wrapper and the AxleLoadMain root even on failure, so the root
         // tag gets its close tag before the stream is closed.
         xml.writeCloseTag("axleLoadDistribution");
         xml.writeCloseTag("AxleLoadMain");
         xml.close();
      }
   }
   
   /**
    * Opens f, writes the XML 1.0 UTF-8 declaration and the root tag with the xsi and xsd namespace
    * attributes, and returns the writer. On success the caller owns the writer and must write the
    * root close tag and close it. On failure it closes the writer here and rethrows.
    */
   private XMLWriter openXMLWriter(File f, String rootTag) throws Exception
   {
      XMLWriter xml = new XMLWriter(new FileOutputStream(f));
      try
      {
         xml.writeXMLDescriptor("1.0", "UTF-8");
         HashMap<String, String> props = new HashMap<String, String>();
         props.put("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
         props.put("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
         xml.writeOpenTag(rootTag, props);
         return xml;
      }
      catch (Exception ex)
      {
         xml.close();
         throw ex;
      }
   }
   
   /**
    * Writes the metadata header that starts the project file, each nested section and the axle
    * load file. It looks up the service on every call to read its build number. Several tags are
    * always written with null, false or zero, whatever the input.
    */
   private void printStartOfMain(
         XMLWriter xml,
         TrafficFactorsFile file) throws Exception
   {
      WimnetServiceImpl service = WimnetWebHelper.getWimnetService();
      
      xml.writeTag("ErrorMessage", null);
      xml.writeTag("ErrorStatus", 0L);
      // String concatenation turns a null first or last name into the text "null", so a missing
      // part does not throw here.
      xml.writeTag("approver", user.getFirstname() + " " + user.getLastname());
      // Written as the current time, so it differs from authorDate below, which comes from the
      // project run date.
      xml.writeTag("approverDate", sdf.format(TimeUtils.now(true)));
      xml.writeTag("author", coBrand.companyName);
      xml.writeTag("authorDate", sdf.format(file.getProjectInformation().runDate));
      xml.writeTag("county", file.getProjectInformation().stationGroupDesc);
      xml.writeTag("description", file.getProjectInformation().getFullDescription());
      xml.writeTag("direction", file.getProjectInformation().direction);
      xml.writeTag("displayName", file.getProjectInformation().userDescription);
      xml.writeTag("district", null);
      xml.writeTag("fromStation", file.getProjectInformation().siteId);
      xml.writeTag("hasLocked", false);
      xml.writeTag("hasStochastic", false);
      xml.writeTag("highway", file.getProjectInformation().siteName);
      xml.writeTag("isLibrary", false);
      xml.writeTag("isUSCustomary", true);
      // Written from the factors file for every section, so all sections in a file carry the same
      // lane.
      xml.writeTag("laneNumber", file.getLane());
      xml.writeTag("objectId", 0L);
      xml.writeTag("objectTypeId", 0L);
      xml.writeTag("propertyLocked", null);
      xml.writeTag("revisionNumber", 0L);
      xml.writeTag("state", stateCode);
      xml.writeTag("status", 1L);
      xml.writeTag("stochastic", null);
      xml.writeTag("toStation", null);
      xml.writeTag("user1", user.getName());
      // The fixed prefix is followed by the build reported by the service fetched at the top of
      // this method.
      xml.writeTag("user2", "Contoso Roadway Server Build " + service.getBuild());
      xml.writeTag("user3", null);
   }
}
