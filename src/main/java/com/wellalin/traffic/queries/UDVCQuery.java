/*
 * Builds and looks up vehicle classifiers from two sources: built-in classes created by reflection
 * from fixed class names, and user-defined classifiers stored as XML in a content-management topic
 * that afterInit finds or creates. Lookups by name or by numeric GCID go through a small enum of
 * match strategies, searching built-in classifiers first and then user-defined ones.
 * Per-classifier extra properties live in comma-separated text files under a configured folder,
 * one file per scheme and set; they are read when a built-in classifier is created and rewritten
 * whole by the synchronized set, remove and save methods. afterInit must run before any
 * user-defined lookup, because until then the topic id stays -1 and no stored content is searched.
 */
package com.wellalin.traffic.queries;

import bias.app.contman.ContentKey;
import bias.app.contman.ContentTopic;
import bias.app.contman.StreamNotFoundException;
import bias.app.contman.WebContent;
import bias.app.contman.WebContentList;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.VehicleClassifierDefinition;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.common.EnumVehicleCostType;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.VehicleClassification;
import com.wellalin.traffic.filters.EnforcementFilter;
import com.wellalin.traffic.filters.VehicleClassifier;
import com.wellalin.traffic.udvclass.UDVClassFilter;
import com.wellalin.traffic.udvclass.UDVClassXMLReader;
import com.ixnovia.io.StringTool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.solrinix.cal44.CRPCALUtils;

/**
 * The no-argument constructor leaves extraInfoFolder null, so extra-property files then resolve
 * against the working directory.
 */
public class UDVCQuery extends WimnetQuery {

    /**
     * Id of the content topic holding user-defined classifiers; it is -1 until afterInit sets it,
     * and while it is -1 getUserDefinedAsWebContentList returns an empty list.
     */
    private int classifierStream = -1;
    public static final String TOPIC_NAME = "vehicleclassifierclass";
    
    /**
     * Each built-in classifier pairs a class name loaded by reflection with a key that becomes the
     * classifier's name; a class that cannot be loaded is simply left out of getSystemClassifiers.
     */
    private static final String NOCLASS_CLASS = "com.wellalin.traffic.filters.NoVehicleClassification";
    public static final String NOCLASS_KEY = "noclassifier";    

    private static final String EURO6_CLASS = "org.ec.wimnet.Euro6Classifier";
    public static final String EURO6_KEY = "euro6";

    private static final String BRALEVAN5_CLASS = "org.bralevan.wimnet.Scheme5Classifier";
    public static final String BRALEVAN5_KEY = "bralevan05";
    private static final String BRALEVAN8_CLASS = "org.bralevan.wimnet.Scheme8Classifier";
    public static final String BRALEVAN8_KEY = "bralevan08";    
    private static final String BRALEVAN9_CLASS = "org.bralevan.wimnet.Scheme9Classifier";
    public static final String BRALEVAN9_KEY = "bralevan09";     
    
    private static final String WELLALIN_SURFACE_CLASS = "com.wellalin.traffic.filters.CitySurfaceClassifier";
    private static final String WELLALIN_SURFACE_KEY = "tmsurface";

    private static final String BIKE_PED_KEY = "bikeped";
    private static final String BIKE_PED_CLASS = "com.wellalin.traffic.filters.BikePedClassifier";    
    
    private static final String CULWAYOVERLOAD_CLASS = "com.caldelin.wim.culway.CulwayLegalLoadCalculator";
    public static final String CULWAYOVERLOAD_KEY = "culwayoverload";

    private boolean useTest = false;

    public UDVCQuery()
    {
        super();
    }

    public UDVCQuery(WimnetServiceImpl s)
    {
        super(s);
        useTest = s.getLicense()
                   .hasTest();
        // The folder is created up front so path resolution and file reads have a root; mkdirs
        // leaves an existing folder alone.
        extraInfoFolder = s.getConfiguration()
                           .getVehClassDir();
        extraInfoFolder.mkdirs();
    }

    public void afterInit()
    throws Exception
    {
        try {
            // getContentTopicId returns -1 rather than throwing when the topic is absent, so the
            // topic is created when the lookup returns -1 or throws StreamNotFoundException.
            this.classifierStream = this.getContentTopicId(TOPIC_NAME);
        } catch (StreamNotFoundException ex) {
            this.classifierStream = -1;
        }
        // A new topic gets a six-part profile key; convertUDVC later reads the udvc part to tell
        // XML classifiers from other entries.
        if (this.classifierStream == -1) {
            ContentTopic ct = new ContentTopic();
            ct.setRealm(app.getName());
            ct.setName(TOPIC_NAME);
            ct.setDescription("User defined vehicle classifiers");
            ct.setTextSearchable(false);
            ct.setType("cnt");
            ContentKey key = ct.getProfile();
            key.addPart("info", "");
            key.addPart("classname", "");
            key.addPart("udvc", "");
            key.addPart("extrainfo", "");
            key.addPart("iscommercial", "");
            key.addPart("code", "");
            // The id returned by createTopic is the one later search and getData calls use.
            this.classifierStream =
            app.getServices()
               .getContentManagementService()
               .createTopic(ct);
        }
    }

    /**
     * Only the first search hit is used, and its id fetches the stored bytes from the same topic.
     */
    public byte[] rawData(String udvc)
    throws Exception
    {
        /* read the WebContentList */
        WebContentList list =
        this.getWimnetService().getApplication()
                    .getServices()
                    .getContentManagementService()
                    .search(this.classifierStream, udvc);
        // get first one only
        int id = list.getContent(0)
                     .getId();
        return this.getWimnetService().getApplication()
                       .getServices()
                       .getContentManagementService()
                       .getData(this.classifierStream, id);
    }

    public WebContentList query()
    throws Exception
    {
        // Returns an empty list; classifiers are reached through the getter methods instead.
        return new WebContentList();
    }
    
    /**
     * Builds fresh instances on every call, in a fixed order: no-classification, the overload
     * calculator, the other built-ins, the three license-gated schemes, then
     * customisation-supplied definitions. The overload calculator is marked not assignable to a
     * site, so it is included only when addIfNotAssignableToSite is true. Example:
     * getSystemClassifiers(false, false) skips it but tries the gated schemes, giving at most
     * seven built-ins plus the custom ones.
     */
    public List<VehicleClassifier> getSystemClassifiers(boolean checkLicenses, boolean addIfNotAssignableToSite)
    throws Exception
    {
        List<VehicleClassifier> result = new ArrayList<>();
        this.convertAndAddSystemClassifier(NOCLASS_KEY, NOCLASS_CLASS, true, addIfNotAssignableToSite, result);
        this.convertAndAddSystemClassifier(CULWAYOVERLOAD_KEY, CULWAYOVERLOAD_CLASS, false, addIfNotAssignableToSite, result);

        this.convertAndAddSystemClassifier(EURO6_KEY, EURO6_CLASS, true, addIfNotAssignableToSite, result);
        this.convertAndAddSystemClassifier(WELLALIN_SURFACE_KEY, WELLALIN_SURFACE_CLASS, true, addIfNotAssignableToSite, result);
        this.convertAndAddSystemClassifier(BIKE_PED_KEY, BIKE_PED_CLASS, true, addIfNotAssignableToSite, result);
        // With checkLicenses false the three schemes are tried regardless; with it true they need
        // the hasRSA license flag.
        if (!checkLicenses || (checkLicenses && this.getWimnetService().getLicense().hasRSA())) {
            this.convertAndAddSystemClassifier(BRALEVAN5_KEY, BRALEVAN5_CLASS, true, addIfNotAssignableToSite, result);
            this.convertAndAddSystemClassifier(BRALEVAN8_KEY, BRALEVAN8_CLASS, true, addIfNotAssignableToSite, result);
            this.convertAndAddSystemClassifier(BRALEVAN9_KEY, BRALEVAN9_CLASS, true, addIfNotAssignableToSite, result);
        }
        
        // A NullPointerException while reading the custom definitions is swallowed; classifiers
        // added before it stay in the result.
        try {
            for (VehicleClassifierDefinition e: this.getWimnetService().getApplicationCustomizationFactory().getCustomVehicleClassifiers()) {
                this.convertAndAddSystemClassifier(e.key, e.className, e.isAssignableToStation, addIfNotAssignableToSite, result);
            }
        }
        catch (NullPointerException ex) {}
                
        return result;
    }

    /**
     * Entries that throw during conversion or are not marked udvc come back null and are dropped,
     * so the result can be shorter than the topic's entry count.
     */
    public List<UDVClassFilter>getUserDefined()
    throws Exception
    {
        WebContentList udvc = this.getUserDefinedAsWebContentList();

        ArrayList<UDVClassFilter> result = new ArrayList<>();
        for (int i=0;i<udvc.size();i++) {
            UDVClassFilter vc = null;
            try {
                vc = this.convertUDVC(udvc.getContent(i));
            }
            catch (Exception ex) {
                // skip entries that cannot be converted
            }
            if (vc != null) {
                result.add(vc);
            }
        }
        return result;
    }

    /**
     * Lists every entry of the topic, or returns an empty list before afterInit has set a topic
     * id.
     */
    public WebContentList getUserDefinedAsWebContentList()
    throws Exception
    {
        WebContentList wcl = null;
        if (this.classifierStream != -1) {
            wcl = this.app.getServices().getContentManagementService().search(this.classifierStream);
        }
        else {
            wcl = new WebContentList();
        }
        return wcl;
    }
    
    /**
     * Picks a fixed key when the license has the hasFHWA flag, otherwise the overload calculator
     * key.
     */
    public String getDefaultEnforcementKey()
    {   
        if (this.getWimnetService().getLicense().hasFHWA()) {
            return "fhwabridge";
        }
        return CULWAYOVERLOAD_KEY;
    }
    
    
    /**
     * Resolves like getClassifier(String) and casts; a classifier that is not an EnforcementFilter
     * raises ClassCastException.
     */
    public EnforcementFilter getEnforcmentClassifier(String name)
    throws Exception
    {
        return (EnforcementFilter)getClassifier(name);
    }
    
    /**
     * With the hasAus license flag the calculator comes from CRPCALUtils for the station;
     * otherwise the default key is resolved through the normal classifier lookup.
     */
    public EnforcementFilter getDefaultEnforcementFilter(TrafficMonitoringStation station)
    throws Exception
    {
        EnforcementFilter result = null;
        if (this.getWimnetService().getLicense().hasAus()) {
            result = CRPCALUtils.getCalculator(station);
        }
        else {
            result = this.getEnforcmentClassifier(this.getDefaultEnforcementKey());
        }
        return result;
    }
    
    
    public VehicleClassifier getClassifierFromGCID(long GCID)
    throws Exception
    {
        return this.getClassifier(VCLookupMethod.bygcid, GCID);
    }
    
    
    /**
     * Text that parses as a long is tried as a GCID first; if the parse or that lookup throws, the
     * same text is retried as a name. Example: "42" is looked up as GCID 42 and then as a
     * classifier named "42", while "euro6" fails the parse and goes straight to the name lookup.
     */
    public VehicleClassifier getClassifier(String nameOrGCID)
    throws Exception
    {
        try {
            long gcid = Long.parseLong(nameOrGCID);
            return getClassifier(VCLookupMethod.bygcid, gcid);
        }
        catch (Exception ex) {
            return this.getClassifier(VCLookupMethod.byname, nameOrGCID);
        }
    }

    /**
     * Match strategies shared by getClassifier and hasClassifier; each constant answers both for a
     * classifier object and for a stored content entry.
     */
    enum VCLookupMethod {
            /**
             * Compares names case-insensitively against the string form of compareTo.
             */
            byname {
                 public boolean matches(VehicleClassifier vc, Object compareTo) {
                     return vc.getName().equalsIgnoreCase(compareTo.toString());
                 }
                 public boolean matches(WebContent wc, Object compareTo) {
                     return wc.getName().equalsIgnoreCase(compareTo.toString());
                 }
                },
            /**
             * Classifiers without a GCID never match; compareTo may be a String or any Number, and
             * a non-numeric String throws NumberFormatException. Content entries never match by
             * GCID.
             */
            bygcid {
                    public boolean matches(VehicleClassifier vc, Object compareTo) {
                        if (!vc.hasGCID()) {
                            return false;
                        }
                        Long gcid;
                        if (compareTo instanceof String) {
                            gcid = Long.parseLong(compareTo.toString());
                        }
                        else {
                            gcid = ((Number)compareTo).longValue();
                        }
                        return vc.getGCID() == gcid;
                    }
                    public boolean matches(WebContent wc, Object compareTo) {
                        return false;
                    }
                   };
        public abstract boolean matches(VehicleClassifier vc, Object compareTo);
        public abstract boolean matches(WebContent wc, Object compareTo);
    }

    /**
     * Searches license-checked built-ins, including non-assignable ones, before user-defined
     * entries, so a built-in wins when both share a name. Each call rebuilds both lists,
     * instantiating the classes and reading the topic again.
     */
    private VehicleClassifier getClassifier(VCLookupMethod method, Object value)
    throws Exception
    {
        List<VehicleClassifier> list = getSystemClassifiers(true, true);
        for (int i=0;i<list.size();i++) {
            VehicleClassifier classifier = list.get(i);
            if (method.matches(classifier, value) ) {
                return classifier;
            }
        }
        List<UDVClassFilter> udvc = this.getUserDefined();
        for (UDVClassFilter vc : udvc) {
            if (method.matches(vc, value)) {
                return vc;
            }
        }
        // The null return is reached only if this reporting call returns normally.
        ThrowWimnetException.vehicleClassifierNotFound(value.toString());
        return null;
    }
    
    /**
     * Check if we have the particular named classifier
     */
    public boolean hasClassifier(String name)
    throws Exception
    {
        // Uses the same search order as the name lookup in getClassifier, but answers false
        // instead of reporting a missing classifier; GCIDs are not considered.
        List<VehicleClassifier> list = getSystemClassifiers(true, true);
        for (int i=0;i<list.size();i++) {
            VehicleClassifier classifier = list.get(i);
            if (classifier.getName()
                    .equalsIgnoreCase(name)) {
                return true;
            }
        }
        List<UDVClassFilter> udvc = this.getUserDefined();
        for (UDVClassFilter vc : udvc) {
            if (VCLookupMethod.byname.matches(vc, name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for entries not marked as user-defined and for data of zero or one byte;
     * otherwise it parses the XML into a filter.
     */
    private UDVClassFilter convertUDVC(WebContent wc)
    throws Exception
    {

        boolean isudvc = false;
        try {
            // Boolean.valueOf is case-insensitive and yields false for null, so only a part equal
            // to "true" in any case marks a classifier; any other exception also leaves it false.
            isudvc = Boolean.valueOf(wc.getKey()
                                       .getPart("udvc"));
        }
        catch (Exception ex1) {
        }
        if (isudvc) {
            byte[] xmldata =
            this.app.getServices()
                    .getContentManagementService()
                    .getData(this.classifierStream, wc.getId());
            if (xmldata == null) return null;
            if (xmldata.length <= 1) return null;
            UDVClassXMLReader reader = new UDVClassXMLReader();
            UDVClassFilter veh = reader.readClassifier(xmldata);
            // The stored entry's name replaces the name the XML carried, and -1 is passed as the
            // id, as is done for built-ins.
            veh.setNameDescription( -1, wc.getName(), null);
            return veh;
        }

        return null;
    }

    /**
     * Describes this query under a fixed name using a new topic object, not the topic that
     * afterInit stores.
     */
    public ContentTopic getStream()
    throws Exception
    {
        ContentTopic result = new ContentTopic();
        result.setDescription("User Defined Vehicles query");
        result.setName("udvcquery");
        return result;
    }

    
    /**
     * Instantiates the class when it is assignable to a site or when the caller asks for all
     * classifiers. Any failure, such as a missing class, a failed cast, a constructor exception or
     * an error while applying extra properties, silently drops that classifier. The instance's own
     * name moves to the short description and the key becomes its name, so later name lookups and
     * extra-property files use the key.
     */
    private void convertAndAddSystemClassifier(String key, String classname, boolean isAssignableToSite, boolean addEvenIfNotAssignableToSite, List<VehicleClassifier> addToList)
    throws Exception
    {
        if (isAssignableToSite || addEvenIfNotAssignableToSite) {
            try {
                Class<?> c = Class.forName(classname);
                VehicleClassifier vc = (VehicleClassifier)c.newInstance();
                vc.setShortDesc(vc.getName());
                vc.setNameDescription(-1, key, vc.getDescription());
                // A null setId selects the file named default.
                this.addExtraVCProperties(vc, null);
                addToList.add(vc);
            }
            catch (Exception ex) {
            }
        }
    }

    /**
     * Root of the extra-property files, laid out as root/schemeId/setId.
     */
    private File extraInfoFolder = null;

    /**
     * Resolves the file for a scheme and set, with a null setId meaning "default". If the
     * canonical path does not lie under the canonical root, IllegalArgumentException is raised;
     * for example, schemeId "../x" resolves beside the root and fails the prefix test.
     */
    private File getExtraDataFile(String schemeId, String setId) {
        if (setId == null) setId = "default";
        File file = new File(new File(extraInfoFolder, schemeId), setId);
        try {
            String base = (extraInfoFolder == null ? new File("") : extraInfoFolder).getCanonicalPath();
            // The trailing separator stops a sibling such as root2 from passing the prefix test
            // for root.
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            if (!file.getCanonicalPath().startsWith(base)) {
                throw new IllegalArgumentException("Invalid extra property set: " + schemeId + "/" + setId);
            }
        } catch (IOException ex) {
            throw new IllegalArgumentException("Invalid extra property set: " + schemeId + "/" + setId, ex);
        }
        return file;
    }

    public synchronized void removeExtraProperty(String schemeId, String setId, int classId, String property)
            throws Exception {
        // The file is read and rewritten under the resolved classifier's name, not the raw
        // schemeId.
        VehicleClassifier vc = getClassifier(schemeId);
        // The file is read and saved under the classifier's name, which for system classifiers is
        // the key and may differ from schemeId.
        VehClassExtraPropertyDataSet currentProps = getExtraProperties(vc.getName(), setId);
        // A property naming neither enum leaves propName null, and no loaded entry has a null
        // name, so nothing is removed.
        VehClassExtraPropertyData newData = new VehClassExtraPropertyData();
        newData.classId = classId;
        try {
            // The name is tried as a scheme property first, then as a cost type, so a scheme
            // property wins if both enums have a constant of that name.
            VehicleClassification.VehClassSchemeProperty vcsp = VehicleClassification.VehClassSchemeProperty.valueOf(property);
            newData.set(vcsp);
        } catch (Exception ex) {
            try {
                EnumVehicleCostType evct = EnumVehicleCostType.valueOf(property);
                newData.set(evct);
            } catch (Exception ex2) {
            }
        }
        // Matching uses classId and enum identity and ignores the value; the file is rewritten
        // only when an entry was actually found.
        int index = currentProps.indexOf(newData);
        if (index > -1) {
            currentProps.remove(index);
            save(vc.getName(), setId, currentProps);
        }
    }

    /**
     * Adds or updates one property value for a class, then rewrites the whole file; unknown
     * property names are ignored without error. Example: classId 3, a scheme property and value
     * "2.5" either replace the value on an existing 3/property entry or append a new entry.
     */
    public synchronized void setExtraProperty(String schemeId, String setId, int classId, String property, String value)
            throws Exception {
        VehicleClassifier vc = getClassifier(schemeId);
        VehClassExtraPropertyData newData = new VehClassExtraPropertyData();
        try {
            VehicleClassification.VehClassSchemeProperty vcsp = VehicleClassification.VehClassSchemeProperty.valueOf(property);
            newData.set(vcsp);
        } catch (Exception ex) {
            try {
                EnumVehicleCostType evct = EnumVehicleCostType.valueOf(property);
                newData.set(evct);
            } catch (Exception ex2) {
            }
        }
        if (newData.propName != null) {
            newData.classId = classId;
            VehClassExtraPropertyDataSet currentProps = getExtraProperties(vc.getName(), setId);
            int index = currentProps.indexOf(newData);
            if (index > -1) {
                // Reusing the stored object keeps its position in the rewritten file.
                newData = currentProps.get(index);
            } else {
                currentProps.add(newData);
            }
            newData.value = value;
            save(vc.getName(), setId, currentProps);
        }
    }

    /**
     * Applies only scheme-property entries, converting each value by the property's declared type
     * p.c; cost-type entries are skipped. A value that does not parse as that type throws out of
     * here, which makes convertAndAddSystemClassifier drop the classifier.
     */
    private void addExtraVCProperties(VehicleClassifier vc, String setId) {
        VehClassExtraPropertyDataSet d = getExtraProperties(vc.getName(), setId);
        for (VehClassExtraPropertyData vepd : d) {
            switch (vepd.propGroup) {
                case vcsp:
                    VehicleClassification.VehClassSchemeProperty p = (VehicleClassification.VehClassSchemeProperty)vepd.propName;
                    if (p.c == Double.class) {
                        vc.setVehicleClassProperty(vepd.classId, p, vepd.asDouble());
                    }
                    else if (p.c == Integer.class) {
                        vc.setVehicleClassProperty(vepd.classId, p, vepd.asInteger());
                    }
                    else if (p.c == String.class) {
                        vc.setVehicleClassProperty(vepd.classId, p, vepd.asString());
                    }
                    break;
                case evct:
                    break;
            }
        }
    }

    /**
     * Each line holds classId, group name, property constant and value, separated by commas. Lines
     * that fail to parse or name unknown constants are skipped, and an absent or unreadable file
     * gives an empty set, but path errors from getExtraDataFile still propagate.
     */
    public synchronized VehClassExtraPropertyDataSet getExtraProperties(String schemeId, String setId) {
        File propFile = getExtraDataFile(schemeId, setId);
        VehClassExtraPropertyDataSet result = new VehClassExtraPropertyDataSet();
        if (propFile.exists()) {
            try {
                BufferedReader br = new BufferedReader(new FileReader(propFile));
                try {
                    while (br.ready()) {
                        String line = br.readLine();
                        try {
                            String[] fields = StringTool.split(line, ',');
                            VehClassExtraPropertyData vpd = new VehClassExtraPropertyData();
                            // A line with fewer than four fields throws here or below and is
                            // skipped by the inner catch.
                            vpd.classId = Integer.parseInt(fields[0]);
                            vpd.propGroup = ExtraPropertyGroup.valueOf(fields[1]);
                            switch (vpd.propGroup) {
                                case vcsp:
                                    vpd.propName = VehicleClassification.VehClassSchemeProperty.valueOf(fields[2]);
                                    break;
                                case evct:
                                    vpd.propName = EnumVehicleCostType.valueOf(fields[2]);
                            }
                            vpd.value = fields[3];
                            result.add(vpd);
                        } catch (Exception ex) {
                            //ignore invalid lines
                        }
                    }
                } finally {
                    br.close();
                }
            } catch (Exception ex) {
                //do nothing
            }
        }
        return result;
    }

    /**
     * Overwrites the file with exactly the entries given and creates any missing folders. The
     * property is written with getId(), so reloading through valueOf works only when getId matches
     * the enum constant name.
     */
    public synchronized void save(String schemeId, String setId, VehClassExtraPropertyDataSet currentProps)
            throws Exception {
        File propFile = getExtraDataFile(schemeId, setId);
        propFile.getParentFile().mkdirs();
        PrintWriter out = new PrintWriter(propFile);
        try {
            for (VehClassExtraPropertyData vcepd : currentProps) {
                out.print(vcepd.classId);
                out.print(',');
                out.print(vcepd.propGroup.name());
                out.print(',');
                out.print(vcepd.propName.getId());
                out.print(',');
                out.print(vcepd.value);
                out.println();
                out.flush();
            }
        } finally {
            out.close();
        }
    }

    /**
     * Tags which enum a property name belongs to; the constant names are written to and read back
     * from the files.
     */
    public enum ExtraPropertyGroup {vcsp, evct}

    /**
     * One line of an extra-property file; the set overloads always assign propGroup and propName
     * together.
     */
    class VehClassExtraPropertyData {
        public int classId;
        public ExtraPropertyGroup propGroup;
        public NameDescriptionInterface propName;
        public String value;

        public void set(VehicleClassification.VehClassSchemeProperty vcsp) {
            this.propGroup = ExtraPropertyGroup.vcsp;
            this.propName = vcsp;
        }
        public void set(EnumVehicleCostType evct) {
            this.propGroup = ExtraPropertyGroup.evct;
            this.propName = evct;
        }
        public double asDouble() {
            return Double.parseDouble(this.value);
        }
        public int asInteger() {
            return Integer.parseInt(this.value);
        }
        public String asString() {
            return value;
        }
    }

    /**
     * Its indexOf overload matches on classId and property identity, so an entry with a different
     * value still matches; enum constants are singletons, so == compares them correctly.
     */
    class VehClassExtraPropertyDataSet extends ArrayList<VehClassExtraPropertyData> {
        private static final long serialVersionUID = 1L;
        public int indexOf(VehClassExtraPropertyData d) {
            for (int i = 0; i < size(); i++) {
                VehClassExtraPropertyData vcepd = get(i);
                if ((vcepd.classId == d.classId) &&
                    (vcepd.propName == d.propName)) {
                    return i;
                }
            }
            return -1;
        }
    }
}
