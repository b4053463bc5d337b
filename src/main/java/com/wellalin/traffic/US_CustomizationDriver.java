package com.wellalin.traffic;

import com.caldelin.wim.fhwa.FHWAClassifier;
import com.caldelin.wim.fhwa.Field_PostedRouteSigning;
import com.caldelin.wim.fhwa.HPMSClassifier;
import com.caldelin.wim.fhwa.StationRecordFieldEnum;
import com.wellalin.traffic.common.DataFormatting;
import com.wellalin.traffic.common.HumanActivityClock_US;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.NameDescriptionInterfaceImpl;
import com.wellalin.traffic.common.RegionalHierarchy;
import com.wellalin.traffic.tagext.laf.SiteSetupTMGWidget;

import gov.selvovan.hpms.HPMSRoadFunctionalClass;
import gov.selvovan.hpms.OldRoadClassificationSystemImpl;

import java.util.ArrayList;
import java.util.List;

import org.selvovan.BridgeFormula;
import org.selvovan.CountyDistrictRegionalHierarchy;

/**
 * Customization driver providing parameters to the system, to support the
 * specifics of the US context.
 */
public abstract class US_CustomizationDriver
        implements TrafficServerCustomizationDriver {

    private NameDescriptionInterface[] usStates;

    public US_CustomizationDriver() {
        // One entry per FIPS state code from the 2001 option list, in that list's order; getStates
        // returns this same array, not a copy.
        int[] fields = StationRecordFieldEnum.FIPS_State_Code.get2001Options();
        usStates = new NameDescriptionInterface[fields.length];
        for (int i = 0; i < fields.length; i++) {
            usStates[i]
                    = new NameDescriptionInterfaceImpl(fields[i], StationRecordFieldEnum.FIPS_State_Code.get2001Label(fields[i]));
        }
    }

    /*
     * Key of the FHWA Scheme F Vehicle Classification System
     */
    public static final String SCHEMEF_KEY = "fhwaschemef";

    /*
     * Key of the US Bridge Formula Calculation
     */
    public static final String USBRIDGEFORMULA_KEY = "fhwabridge";

    /**
     * Key of the PELROVIA four-bin length scheme
     */
    public static final String PELROVIA4BIN_KEY = "azdotlength4";

    /**
     * Key of the PELROVIA five-bin length scheme
     */
    public static final String PELROVIA5BIN_KEY = "azdotlength5";

    /**
     * Key of the HPMS vehicle summary classifier
     */
    public static final String HPMSCLASS_KEY = "hpmsvehsum";

    /**
     * Final so subclasses customize startup through doInit instead.
     */
    @Override
    public final void init(String param) throws Exception {

        doInit(param);
    }

    /**
     * Calculation method is called in order to fetch a class name for a
     * subsystem or perform any other subsystem initialization.
     *
     * @param string
     * @return
     */
    @Override
    public String getClassname(String string) {
        // Dispatches a subsystem name to its class name; names not listed return null, and a null
        // name throws NullPointerException.
        if (string.equals("StationIdentification")) {
            return getStationIdentification();
        } else if (string.equals("RegionalHierarchy")) {
            return getRegionalHierarchy();
        } else if (string.equals("CameraNetwork")) {
            return getCameraNetwork();
        } else if (string.equals("StationBusinessRules")) {
            return getStationBusinessRules();
        } else if (string.equals("RoadSectionIdentification")) {
            return getRoadSectionIdentification();
        } else if (string.equals("StationSetupWidget")) {
            return getStationSetupWidget();
        } else if (string.equals("HeaderFooterWidget")) {
            return getHeaderFooterWidget();
        } else if (string.equals("RouteNumberingConvention")) {
            return getRouteNumberingConvention();
        } else if (string.equals("WeatherService")) {
            return getWeatherService();
        } else if (string.equals("HumanActivityClock")) {
            return getHumanActivityClock();
        } else if (string.equals("ScreensAndActions")) {
            return getScreensAndActions();
        } else if (string.equals("LinearReferencing")) {
            return getLinearReferencing();
        } else if (string.equals("StationFileIO")) {
            return getStationFileIO();
        } else if (string.equals("FieldSheets")) {
            return getFieldSheets();
        } else {
            return null;
        }
    }

    /**
     * Stub implementation that does nothing.
     *
     * @param param
     */
    protected void doInit(String param) throws Exception {
        // purposely empty. 
    }

    public String getStationIdentification() {
        return SimpleStationIdentification.class.getName();
    }

    public String getStationBusinessRules() {
        return null;
    }

    public String getRoadSectionIdentification() {
        return null;
    }

    public String getRegionalHierarchy() {
        return null;
    }

    public String getCameraNetwork() {
        return null;
    }

    public String getFieldSheets() {
        return null;
    }

    /**
     * Final, so every US driver uses the TMG site setup widget.
     */
    public final String getStationSetupWidget() {
        return SiteSetupTMGWidget.class.getName();
    }

    public String getHeaderFooterWidget() {
        return null;
    }

    public String getRouteNumberingConvention() {
        return "org.selvovan.USRouteNumbering";
    }

    @Override
    public List<DataFormatting> getCustomDataRoundingMethods() {
        return new ArrayList<DataFormatting>();
    }

    /**
     * USA default list of datasource templates: the default template and the
     * SOLVEDEX template, followed by those added by subclasses.
     *
     * @return result
     */
    @Override
    public final List<Datasource_Template> getCustomDatasourceTemplates() {

        List<Datasource_Template> result
                = new ArrayList<Datasource_Template>();

        // add the default datasource templates.
        result.add(Datasource_Template.createDefault());

        final Datasource_Template dstSOLVEDEX
                = new Datasource_Template("taigeo", "SOLVEDEX");
        dstSOLVEDEX.decoder = "tai_prn";
        dstSOLVEDEX.siteFileId = "_C";

        result.add(dstSOLVEDEX);

        this.addCustomDatasourceTemplates(result);
        return result;
    }

    /**
     * Hook called by {@link #getCustomDatasourceTemplates()} so that
     * subclasses can add further datasource templates.
     *
     * @param result
     *
     */
    protected void addCustomDatasourceTemplates(List<Datasource_Template> result) {
    }

    /**
     * US implementation is to add the following classes to the datasource class
     * list: a datasource class - UTSDF from Minnesota; a datasource class -
     * PELNOREN WIM
     *
     * @return result
     */
    @Override
    public final List<String> getCustomDatasourceClasses() {
        // A new list is built on every call, so hook additions never accumulate across calls.
        ArrayList<String> result
                = new ArrayList<String>();
        result.add("gov.ixnoro.traffic.utsdf.UTSDFReader");
        result.add("gov.pelnoren.wimnet.TruckRecordFormatProducer");
        this.addCustomDatasourceClasses(result);
        return result;
    }

    protected void addCustomDatasourceClasses(List<String> result) {
        // purposely empty.
    }

    /**
     * US default list of road classification classes: the old road class
     * system implementation, the HPMS functional classification and the
     * posted route signing field, followed by those added by
     * addRoadClassificationClasses.
     *
     * @return result
     */
    @Override
    public final List<String> getRoadClassificationClasses() {

        // Final; subclass additions from addRoadClassificationClasses always follow these three
        // base entries.
        final ArrayList<String> result
                = new ArrayList<String>();
        result.add(OldRoadClassificationSystemImpl.class.getName());
        result.add(HPMSRoadFunctionalClass.class.getName());
        result.add(Field_PostedRouteSigning.class.getName());
        this.addRoadClassificationClasses(result);
        return result;
    }

    /**
     * US implementation of the National Weather service.
     *
     * @see US_NationalWeatherService
     * @return
     */
    public String getWeatherService() {
        return US_NationalWeatherService.class.getName();
    }

    public String getHumanActivityClock(){
        return HumanActivityClock_US.class.getName();
    }

    public String getScreensAndActions() {
        return null;
    }

    public String getLinearReferencing() {
        return null;
    }

    protected String getStationFileIO() {
        return null;
    }

    @Override
    public String[] getCustomPubsDownload() {
        return new String[0];
    }

    @Override
    public String[] getCustomPubsUpload() {
        return new String[0];
    }

    @Override
    public String[] getCustomPubsStats() {
        return new String[0];
    }

    @Override
    public java.util.List<String> getCustomTrafficExports() {
        return new ArrayList<String>();
    }

    // template method with no default behaviors.
    protected void addRoadClassificationClasses(List<String> result) {
    }

    /*
     * Add North American equipment classifiers to the suite of classifiers
     * available to the application.
     */
    private void addNorthAmericanEquipmentClassifiers(List<VehicleClassifierDefinition> result) {

        // ============================  MIOVISION
        String MIOVISION_NA1_CLASSIFIER = "mionaclasifer";
        result.add(new VehicleClassifierDefinition(MIOVISION_NA1_CLASSIFIER, "com.wellalin.traffic.codecs.miovision.MiovisionNorthAmericaClassifier"));

        String MIOVISION_NA_FULL_CLASSIFIER = "mioclassifierfull";
        result.add(new VehicleClassifierDefinition(
                MIOVISION_NA_FULL_CLASSIFIER,
                "com.wellalin.traffic.codecs.miovision.MiovisionNorthFullClassificationClassifier"));

        String MIOVISION_NA2_CLASSIFIER = "mioclassifier2";
        result.add(new VehicleClassifierDefinition(
                MIOVISION_NA2_CLASSIFIER,
                "com.wellalin.traffic.codecs.miovision.MiovisionCSVClassifier"));

        String MIOVISION_1 = "miovision1";
        result.add(new VehicleClassifierDefinition(
                MIOVISION_1,
                "com.wellalin.traffic.codecs.miovision.MiovisionTM"));

        // ============================  TRAFFIC VISION
        String TRAFFICVISION_NA_CLASSIFIER = "tvnaclassifier";
        result.add(new VehicleClassifierDefinition(
                TRAFFICVISION_NA_CLASSIFIER,
                "com.caldelin.wim.trafficvision.TVClassificationSystem"));

        // ============================  WAVETRONIX
        String WAVETRONIX_NA6_CLASSIFIER = "wtnxhd125class6";
        result.add(new VehicleClassifierDefinition(
                WAVETRONIX_NA6_CLASSIFIER,
                "com.wellalin.traffic.codecs.wavetronix.HD125ClassificationSystem"));

        // ============================  Armadillo Radar-based
        String ARMADILLO_CLASSIFIER = "arma3classifier";
        result.add(new VehicleClassifierDefinition(
                ARMADILLO_CLASSIFIER,
                "com.wellalin.traffic.codecs.houstonradar.ArmadilloVehicleClassifier"));

        // ============================  Miovision
        String MIOVISION_5BIN = "miovision5bin";
        result.add(new VehicleClassifierDefinition(
                MIOVISION_5BIN,
                "com.wellalin.traffic.codecs.miovision.Miovision5BinVehicleClassificationSystem"));

    }

    /**
     * Final; the order is fixed: Scheme F, bridge formula and HPMS first, then the North American
     * equipment classifiers, then subclass additions, so base keys always precede subclass ones.
     */
    @Override
    public final void getCustomVehicleClassifiers(List<VehicleClassifierDefinition> result) {
        // make sure that these are added.
        result.add(new VehicleClassifierDefinition(
                US_CustomizationDriver.SCHEMEF_KEY,
                FHWAClassifier.class.getName(),
                true));

        result.add(new VehicleClassifierDefinition(
                US_CustomizationDriver.USBRIDGEFORMULA_KEY,
                BridgeFormula.class.getName(),
                false));

        result.add(new VehicleClassifierDefinition(
                US_CustomizationDriver.HPMSCLASS_KEY,
                HPMSClassifier.class.getName(),
                true));

        // Allow the North American equipment vehicle classifiers.
        this.addNorthAmericanEquipmentClassifiers(result);

        // Now add the classifiers of the subclass.
        this.addVehicleClassifiers(result);
    }

    /*
     * Add additional vehicle classifiers supported and unique to the country
     * specific implementation.
     *
     */
    protected void addVehicleClassifiers(List<VehicleClassifierDefinition> result) {
        // no default behaviors.
    }

    @Override
    public NameDescriptionInterface[] getStates() {
        return usStates;
    }

    /**
     * The US National Weather Service
     *
     */
    public static class US_NationalWeatherService
            implements WeatherService {

        @Override
        public final String getExtensionName() {
            return "Weather Service";
        }

        @Override
        public final String getExtensionDescription() {
            return "US National Weather Service";
        }

        @Override
        public final boolean isExtended() {
            return true;
        }

        @Override
        public String getIndexURL() {
            return "http://www.nws.noaa.gov/";
        }

        /**
         * Null by default, so getStateAlertUrl builds a URL containing "null" and getWeatherAlerts
         * returns null until a subclass supplies a state.
         */
        protected String getStateId() {
            return null;
        }

        public final String getStateAlertUrl() {
            return getStateAlertUrl(getStateId());
        }

        @Override
        public String getWeatherAlerts(RegionalHierarchy.RegionDefinition primaryRegion) {
            // Only county regions have a FIPS code to build an alert zone; any other region type
            // returns null.
            if (primaryRegion instanceof CountyDistrictRegionalHierarchy.RegionalHierarchyCounty) {
                // return a FIPS-based weather alert code.
                CountyDistrictRegionalHierarchy.RegionalHierarchyCounty county
                        = (CountyDistrictRegionalHierarchy.RegionalHierarchyCounty) primaryRegion;
                return getWeatherAlerts(getStateId(), county.getFipsCode());
            } else {
                return null;
            }
        }

        // State-wide alert feed for the given state abbreviation.
        public final String getStateAlertUrl(final String stateid) {
            return "http://alerts.weather.gov/cap/" + stateid + ".php?x=1";
        }

        /**
         * Returns null when no state is given; a lower-case abbreviation is accepted because it is
         * upper-cased.
         */
        public final String getWeatherAlerts(final String stateid, final int countyFIPS) {

            if (stateid == null) {
                return null;
            }

            // Zone id: upper-case state abbreviation, 'C' and the
            // three-digit county FIPS code.
            StringBuilder id = new StringBuilder(stateid.toUpperCase());
            id.append('C');
            // Pads the county code to three digits; state "az" and county 13 give zone AZC013.
            // Codes of 1000 or more are not truncated.
            if (countyFIPS < 100) {
                id.append(0);
                if (countyFIPS < 10) {
                    id.append(0);
                }
            }
            id.append(countyFIPS);

            return "http://alerts.weather.gov/cap/wwaatmget.php?x=" + id.toString();
        }
    }
}
