/*
 * Lists the 202 MIRE data elements in number order, each with a description, and lets the
 * traffic-related constants pull a numeric value from an HPMSTrafficSectionData record by
 * overriding getValue. Constants without an override report NaN, which the traffic file writer
 * turns into empty fields. getKey recovers the element number from the constant name.
 * MIREDataElementGroups maps element numbers to constants through the declaration order.
 */
package gov.selvovan.mire;

import com.wellalin.traffic.common.NameDescriptionInterface;

import gov.selvovan.hpms.HPMSTrafficSectionData;

/**
 * Declaration order matters: for each constant, ordinal() equals getKey() minus one, so inserting,
 * removing or reordering constants would shift every range in MIREDataElementGroups.
 */
public enum MIREDataElements implements  NameDescriptionInterface {
    
   /**
    * Elements E_001 to E_078 carry only a description, so getValue returns the NaN default for all
    * of them.
    */
   E_001("County Name"),
   E_002("County Code"),
   E_003("Highway District"),
   E_004("Type of Governmental Ownership"),
   E_005("Specific Governmental Ownership"),
   E_006("City/Local Jurisdiction Name"),
   E_007("City/Local Jurisdiction Urban Code"),
   E_008("Route Number"),
   E_009("Route/Street Name"),
   E_010("Begin Point Segment Descriptor"),
   E_011("End point Segment Descriptor"),
   E_012("Segment Identifier"),
   E_013("Segment Length"),
   E_014("Route Signing"),
   E_015("Route Signing Qualifier"),
   E_016("Coinciding Route Indicator"),
   E_017("Coinciding Route -- Minor Route Information"),
   E_018("Direction of Inventory"),
   E_019("Functional Class"),
   E_020("Rural/Urban Designation"),
   E_021("Federal Aid/Route Type"),
   E_022("Access Control"),
   E_023("Surface Type"),
   E_024("Total Paved Surface Width"),
   E_025("Surface Friction"),
   E_026("Surface Friction Date"),
   E_027("Pavement Roughness/Condition"),
   E_028("Pavement Roughness Date"),
   E_029("Pavement Condition (Present Serviceability Rating)"),
   E_030("Pavement Condition (PSR) Date"),
   E_031("Number of Through Lanes"),
   E_032("Outside Through Lane Width"),
   E_033("Inside Through Lane Width"),
   E_034("Cross Slope"),
   E_035("Auxiliary Lane Presence/Type"),
   E_036("Auxiliary Lane Length"),
   E_037("HOV Lane Presence/Types"),
   E_038("HOV Lanes"),
   E_039("Reversible Lanes"),
   E_040("Presence/Type of Bicycle Facility"),
   E_041("Width of Bicycle Facility"),
   E_042("Number of Peak Period Through Lanes"),
   E_043("Right Shoulder Type"),
   E_044("Right Shoulder Total Width"),
   E_045("Right Paved Shoulder Width"),
   E_046("Right Shoulder Rumble Strip Presence/Type"),
   E_047("Left Shoulder Type"),
   E_048("Left Shoulder Total Width"),
   E_049("Left Paved Shoulder Width"),
   E_050("Left Shoulder Rumble Strip Presence/Type"),
   E_051("Sidewalk Presence"),
   E_052("Curb Presence"),
   E_053("Curb Type"),
   E_054("Median Type"),
   E_055("Median Width"),
   E_056("Median Barrier Presence/Type"),
   E_057("Median (Inner) Paved Shoulder Width"),
   E_058("Median Shoulder Rumble Strip Presence/Type"),
   E_059("Median Sideslope"),
   E_060("Median Sideslope Width"),
   E_061("Median Crossover/Left Turn Lane Type"),
   E_062("Roadside Clearzone Width"),
   E_063("Right Sideslope"),
   E_064("Right Sideslope Width"),
   E_065("Left Sideslope"),
   E_066("Left Sideslope Width"),
   E_067("Roadside Rating"),
   E_068("Major Commercial Driveway Count"),
   E_069("Minor Commercial Driveway Count"),
   E_070("Major Residential Driveway Count"),
   E_071("Minor Residential Driveway Count"),
   E_072("Major Industrial/Institutional Driveway Count"),
   E_073("Minor Industrial/Institutional Driveway Count"),
   E_074("Other Driveway Count"),
   E_075("Terrain Type"),
   E_076("Number of Signalized Intersections in Segment"),
   E_077("Number of Stop-Controlled Intersections in Segment"),
   E_078("Number of Uncontrolled/Other Intersections in Segment"),
   /**
    * E_079 to E_096 cover traffic volumes and speeds; those that override getValue read from the
    * record passed in, and this one returns the AADT held in data_items unchanged.
    */
   E_079("Annual Average Daily Traffic (AADT)") {

       @Override
       public double getValue(HPMSTrafficSectionData rec) {
               return rec.data_items.AADT;
       }
       
   },
   /**
    * The record's year is returned as a double to fit the shared getValue signature, so the
    * three-decimal writer prints 2019 as 2019.000.
    */
   E_080("AADT Year") {

       @Override
       public double getValue(HPMSTrafficSectionData rec) {
           return rec.year;
       }
       
   },
   /**
    * Scales the straight-line change factor to a percentage, so a factor of 0.025 is reported as
    * 2.5.
    */
   E_081("AADT Annual Escalation Percentage") {

       @Override
       public double getValue(HPMSTrafficSectionData rec) {
           return 100.0 * rec.getChangeFactorStraightLine();
       }       
   },
   /**
    * E_082 and E_083 read their truck shares from data_items, while E_084 asks the record itself
    * for the total truck share.
    */
   E_082("Percent Single Unit Trucks or Single Truck AADT") {

       @Override
       public double getValue(HPMSTrafficSectionData rec) {
           return rec.data_items.getPctSingle_Unit();
       }
       
   },  
   E_083("Percent Combination Trucks or Combination Truck AADT") {

       @Override
       public double getValue(HPMSTrafficSectionData rec) {
           return rec.data_items.getPctCombination();
       }
       
   },  
   E_084("Percentage Trucks or Truck AADT") {

       @Override
       public double getValue(HPMSTrafficSectionData rec) {
           return rec.getPctTrucks();
       }
       
   },
    /**
     * Pedestrian and bicycle exposure keep the NaN default, so their output columns stay empty.
     */
    E_085("Total Daily Two-Way Pedestrian Count/Exposure"),
    E_086("Bicycle Count/Exposure"),
    /**
     * The motorcycle figure comes from the record's motorcycles_aadt method, not from data_items.
     */
    E_087("Motorcycle Count or Percentage") {

       @Override
       public double getValue(HPMSTrafficSectionData rec) {
           return rec.motorcycles_aadt();
       }       
   },
    /**
     * Only the peak AADT from getAADTPeak is returned; hourly volumes and off-peak AADT are not
     * produced.
     */
    E_088("Hourly Traffic Volumes (or Peak and Offpeak AADT)") {

       @Override
       public double getValue(HPMSTrafficSectionData rec) {
           return rec.getAADTPeak();
       }
       
   },  
    /**
     * K and directional factors are read straight from data_items with no scaling, unlike E_081,
     * which is multiplied by 100.
     */
    E_089("K-Factor") {

       @Override
       public double getValue(HPMSTrafficSectionData rec) {
           return rec.data_items.K_Factor;
       }
       
    }, 
    E_090("Directional Factor") {

       @Override
       public double getValue(HPMSTrafficSectionData rec) {
           return rec.data_items.D_Factor;
       }
       
    },  
   /**
    * E_091 to E_094 have no override; the traffic writer skips E_091 and writes empty columns for
    * the three speed limits.
    */
   E_091("One/Two-Way Operations"),
   E_092("Speed Limit"),
   E_093("Truck Speed Limit"), 
   E_094("Nighttime Speed Limit"), 
   /**
    * Speeds are returned as stored in the km/h-named fields, with no unit conversion here.
    */
   E_095("85th Percentile Speed") {

       @Override
       public double getValue(HPMSTrafficSectionData rec) {
           return rec.speed85pctKph;
       }
       
   }, 
   E_096 ("Mean Speed") {

       @Override
       public double getValue(HPMSTrafficSectionData rec) {
           return rec.speedAvgKph;
       }
       
   },     
   /**
    * From this point on, no constant overrides getValue, so each remaining element yields NaN.
    */
   E_097("School Zone Indicator"),
   E_098("On-Street Parking Presence"),
   E_099("On-Street Parking Type"),
   E_100("Roadway Lighting"),
   E_101("Toll Facility"),
   E_102("Edgeline Presence/Width"),
   E_103("Centerline Presence/Width"),
   E_104("Centerline Rumble Strip Presence/Type"),
   E_105("Passing Zone Percentage"),
   E_106("Bridge Numbers for Bridges in Segment"),
   E_107("Curve Identifiers and Linkage Elements"),
   E_108("Curve Feature Type"),
   E_109("Horizontal Curve Degree or Radius"),
   E_110("Horizontal Curve Length"),
   E_111("Curve Superelevation"),
   E_112("Horizontal Transition/Spiral Curve Presence"),
   E_113("Horizontal Curve Intersection/Deflection Angle"),
   E_114("Horizontal Curve Direction"),
   E_115("Grade Identifiers and Linkage Elements"),
   E_116("Vertical Alignment Feature Type"),
   E_117("Percent of Gradient"),
   E_118("Grade Length"),
   E_119("Vertical Curve Length"),
   E_120("Unique Junction Identifier"),
   E_121("Type of Intersection/Junction"),
   E_122("Location Identifier for Road 1 Crossing Point"),
   E_123("Location Identifier for Road 2 Crossing Point"),
   E_124("Location Identifier for Additional Road Crossing Points"),
   E_125("Intersection/Junction Number of Legs"),
   E_126("Intersection/Junction Geometry"),
   /**
    * Descriptions repeat across elements, such as School Zone Indicator at E_097 and the
    * crossing-point identifiers at E_179 to E_181, so use the constant, not the description, to
    * identify an element.
    */
   E_127("School Zone Indicator"),
   E_128("Railroad Crossing Number"),
   E_129("Intersecting Angle"),
   E_130("Intersection/Junction Offset Distance"),
   E_131("Intersection/Junction Traffic Control"),
   E_132("Signalization Presence/Type"),
   E_133("Intersection/Junction Lighting"),   
   E_134("Circular Intersection -- Number of Circulatory Lanes"),
   E_135("Circular Intersection -- Circulatory Lane Width"),
   E_136("Circular Intersection -- Inscribed Diameter"),
   E_137("Circular Intersection -- Bicycle Facility"),
   E_138("Intersection Identifier for this Approach"),
   E_139("Unique Approach Identifier"),
   E_140("Approach AADT"),
   E_141("Approach AADT Year"),
   E_142("Approach Mode"),
   E_143("Approach Directional Flow"),
   E_144("Number of Approach Through Lanes"),
   E_145("Left Turn Lane Type"),
   E_146("Number of Exclusive Left Turn Lanes"),
   E_147("Amount of Left Turn Lane Offset"),
   E_148("Right Turn Channelization"),
   E_149("Traffic Control of Exclusive Right Turn Lanes"),
   E_150("Number of Exclusive Right Turn Lanes"),
   E_151("Length of Exclusive Left Turn Lanes"),
   E_152("Length of Exclusive Right Turn Lanes"),
   E_153("Median Type at Intersection"),
   E_154("Approach Traffic Control"),
   E_155("Approach Left Turn Protection"),
   E_156("Signal Progression"),
   E_157("Crosswalk Presence/Type"),
   E_158("Pedestrian Signalization Type"),
   E_159("Pedestrian Signal Special Features"),
   E_160("Crossing Pedestrian Count/Exposure"),
   E_161("Left/Right Turn Prohibitions"),
   E_162("Right Turn-On-Red Prohibitions"),
   E_163("Left Turn Counts/Percent"),
   E_164("Year of Left Turn Counts/Percent"),
   E_165("Right Turn Counts/Percent"),
   E_166("Year of Right Turn Counts/Percent"),
   E_167("Transverse Rumble Strip Presence"),
   E_168("Circular Intersection -- Entry Width"),
   E_169("Circular Intersection -- Number of Entry Lanes"),
   E_170("Circular Intersection -- Presence/Type of Exclusive Right Turn Lane"),
   E_171("Circular Intersection -- Entry Radius"),
   E_172("Circular Intersection -- Exit Width"),
   E_173("Circular Intersection -- Number of Exit Lanes"),
   E_174("Circular Intersection -- Exit Radius"),
   E_175("Circular Intersection -- Pedestrian Facility"),
   E_176("Circular Intersection -- Crosswalk Location"),
   E_177("Circular Intersection -- Island Width"),
   E_178("Unique Interchange Identifier"),
   E_179("Location Identifier for Road 1 Crossing Point"),
   E_180("Location Identifier for Road 2 Crossing Point"),
   E_181("Location Identifier for Additional Road Crossing Points"),
   E_182("Interchange Type"),
   E_183("Interchange Lighting"),
   E_184("Interchange Entering Volume"),
   E_185("Interchange Identifier for this Ramp"),
   E_186("Unique Ramp Identifier"),
   E_187("Ramp Length"),
   E_188("Ramp Acceleration Lane Length"),
   E_189("Ramp Deceleration Lane Length"),
   E_190("Ramp Number of Lanes"),
   E_191("Ramp AADT"),
   E_192("Year of Ramp AADT"),
   E_193("Ramp Metering"),
   E_194("Ramp Advisory Speed Limit"),
   E_195("Roadway Type at Beginning Ramp Terminal"),
   E_196("Roadway Feature at Beginning Ramp Terminal"),
   E_197("Location Identifier for Roadway at Beginning Ramp Terminal"),
   E_198("Location of Beginning Ramp Terminal Relative to Mainline Flow"),
   E_199("Roadway Type at Ending Ramp Terminal"),
   E_200("Roadway Feature at Ending Ramp Terminal"),
   E_201("Location Identifier for Roadway at Ending Ramp Terminal"),
   E_202("Location of Ending Ramp Terminal Relative to Mainline Flow");
    
    
    /**
     * The label given to the constructor; getDescription returns it.
     */
    public final String description;
    
    private MIREDataElements(String desc) {
        this.description = desc;
    }
    
    @Override
    public String getId() {
        // The constant name, such as E_079, serves as the identifier, so renaming a constant
        // changes the id.
        return name();
    }
    
    // numeric part of the name after the "E_" prefix
    public int getKey() {
        // E_007 gives 7, because parseInt accepts the leading zeros left after the two-character
        // prefix is dropped.
        return Integer.parseInt( name().substring(2));
    }
    
    @Override
    public String getDescription() {
        return description;
    }
    
    /**
     * Default for elements without a traffic source. NaN means no value rather than zero; callers
     * must test it with Double.isNaN, because NaN never equals itself.
     */
    public double getValue(HPMSTrafficSectionData rec) {
        return Double.NaN;
    }
    
}
