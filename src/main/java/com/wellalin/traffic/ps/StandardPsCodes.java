/*
 * Builds the lookup code tables used across the traffic service: directions, accuracy levels, site
 * file purposes, published value keys, road classes, calculator classes and maintenance actions.
 * getAllCodeTables returns table headers with no values, while getCodes picks a table by its code
 * string and fills in its values. getCode builds that filled table and scans it for one id. Most
 * descriptions are localized label messages for the given user. The direction and road class
 * tables read the license held in the service set by init, so init must run before those tables
 * are filled.
 */
package com.wellalin.traffic.ps;

import bias.security.User;

import com.caldelin.wim.fhwa.StationRecordFieldEnum;
import com.wellalin.traffic.MetricUnitFormatter;
import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.common.CodeTable;
import com.wellalin.traffic.common.CodeTableImpl;
import com.wellalin.traffic.common.ContentPurpose;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.NameDescriptionInterfaceImpl;
import com.wellalin.traffic.common.PATRMaintenanceCodes;
import com.wellalin.traffic.common.VehicleClassificationSuperType;
import com.wellalin.traffic.publish.PublishedValueKeys;
import com.wellalin.traffic.tagext.LanguageLabel;

import java.util.ArrayList;
import java.util.List;

/**
* @pubapi_ignore
 */

public class StandardPsCodes extends PsBase implements PsCodes {
    
    /**
     * Keeps the service for later calls; the direction and road class builders read its license
     * and configuration only when values are requested.
     */
    @Override
    public void init(WimnetServiceImpl svc) throws Exception {
        this.service = svc;
    }
    
    /**
     * Every builder is called with addValues false, so callers get cheap headers. Maintenance
     * actions always come with their values because that builder takes no flag. The road class
     * table is not listed here and is reachable only through getCodes with "roadclass".
     */
    @Override
    public List<CodeTable> getAllCodeTables(User user) {
        ArrayList<CodeTable> ct = new ArrayList<CodeTable>();
        ct.add(getDirectionCodes(user, false));
        ct.add(getAccuracyCodes(user, false));
        ct.add(getSiteFileTypeCodes(user, false));
        ct.add(getPublishedAreas(user, false));
        ct.add(getESALCalcClasses(user, false));
        ct.add(getGroupThresholdCalcClasses(user, false));
        ct.add(getTareCalcClasses(user, false));
        ct.add(getMaintenanceActions());
        return ct;
    }
    
    @Override
    public List<CodeTable> getCodeTables(User user, boolean userDefined, boolean systemDefined, CodeTable.CodeTableApplication codeTableApp) throws Exception {
        List<CodeTable> all = getAllCodeTables(user);
        ArrayList<CodeTable> result = new ArrayList<CodeTable>();
        for (CodeTable table : all) {
            // A table is skipped only when both tests hold. For example, userDefined true and
            // systemDefined false keeps only tables whose isSystemDefined is false. With both
            // flags true or both false, no table is skipped.
            if ((!table.isSystemDefined() != userDefined) && (table.isSystemDefined() != systemDefined)) continue;
            // A null application disables this filter.
            if ((codeTableApp != null) && (codeTableApp != table.getTableApplication())) continue;
            result.add(table);
        }
        return result;
    }
    
    /**
     * The code is compared against each known name in turn, so a null code throws
     * NullPointerException at the first equals. "roadclass" and "tarecalculatorclass" are matched
     * as literals rather than SystemCode values.
     */
    @Override
    public CodeTable getCodes(User user, String code) throws Exception {
        
        if (code.equals(SystemCode.CODE_DIRECTION.toString()))
            return getDirectionCodes(user, true);
        
        if (code.equals(SystemCode.CODE_ACCURACY.toString()))
            return getAccuracyCodes(user, true);
        
        if (code.equals(SystemCode.CODE_SITEFILES.toString()))
            return getSiteFileTypeCodes(user, true);
        
        if (code.equals(SystemCode.CODE_PUBLISHEDAREAS.toString()))
            return getPublishedAreas(user, true);
        
        if (code.equals("roadclass"))
            return getRoadClassCodes(user, true);
 
        if (code.equals(SystemCode.CODE_ESALCALC.toString()))
            return getESALCalcClasses(user, true);
        
        if (code.equals(SystemCode.CODE_THRESHOLDCALC.toString()))
            return getGroupThresholdCalcClasses(user, true);
 
        if (code.equals("tarecalculatorclass"))
            return getTareCalcClasses(user, true);

        if (code.equals(SystemCode.CODE_MAINTACTIONS.toString()))
            return getMaintenanceActions();
        
        // An unknown code goes to propertyNotFound; the null below is returned only if that call
        // returns normally.
        ThrowWimnetException.propertyNotFound(code);
        return null;
    }
    
    @Override
    public NameDescriptionInterface getCode(User user, String code, String id) throws Exception {
        // The whole table is rebuilt on each call and searched linearly; the first entry with an
        // equal id wins, and null means no match.
        CodeTable table = getCodes(user, code);
        for (NameDescriptionInterface ndi : table.getValues()) {
            if (ndi.getId().equals(id))
                return ndi;
        }
        return null;
    }
    
    /**
     * Adds one entry per ContentPurpose constant, in declaration order, with the purpose id as
     * key.
     */
    private CodeTable getSiteFileTypeCodes(User user, boolean addValues) {
        CodeTableImpl result = new CodeTableImpl(SystemCode.CODE_SITEFILES);
        if (!addValues) return result;
        for (ContentPurpose purpose : ContentPurpose.values()) {
            result.add(convert(purpose.getId(), purpose.getDescription()));
        }
        return result;
    }
    
    private CodeTable getDirectionCodes(User user, boolean addValues) {
        CodeTableImpl result = new CodeTableImpl(SystemCode.CODE_DIRECTION);
        if (!addValues) return result;
        // With an FHWA license, ids are the decimal strings of the 2001 direction options.
        // Otherwise eight compass points are added clockwise from "n", with label ids 763 to 770.
        if (service.getLicense().hasFHWA()) {
            int[] fields=StationRecordFieldEnum.Direction_of_Travel_Code.get2001Options();
            for (int i=0; i<fields.length; i++)
                result.add(convert(Integer.toString(fields[i]),StationRecordFieldEnum.Direction_of_Travel_Code.get2001Label(fields[i])));
        } else {
            result.add(convert(user, "n", 763));
            result.add(convert(user, "ne", 764));
            result.add(convert(user, "e", 765));
            result.add(convert(user, "se", 766));
            result.add(convert(user, "s", 767));
            result.add(convert(user, "sw", 768));
            result.add(convert(user, "w", 769));
            result.add(convert(user, "nw", 770));
        }
        return result;
    }

    private CodeTable getAccuracyCodes(User user, boolean addValues) {
        CodeTableImpl result = new CodeTableImpl(SystemCode.CODE_ACCURACY);
        if (!addValues) return result;
        // The int overload turns the keys 1 to 6 into the strings "1" to "6"; the descriptions
        // come from labels 321 to 326.
        result.add(convert(user, 1, 321));
        result.add(convert(user, 2, 322));
        result.add(convert(user, 3, 323));
        result.add(convert(user, 4, 324));
        result.add(convert(user, 5, 325));
        result.add(convert(user, 6, 326));
        return result;
    }
    
    
    private CodeTable getRoadClassCodes(User user, boolean addValues) {
        // Unlike the SystemCode tables, this header is built from literal values and is marked for
        // station use.
        CodeTableImpl result = new CodeTableImpl("roadclass", "Road classes", 0, CodeTable.CodeTableApplication.station);
        
        if (!addValues) return result;

        if (service.getLicense().hasFHWA()) {
            String state=service.getConfiguration().getProperty("state");
            // When the configured state is "28", ids are renumbered against the 2001 labels. For
            // example, id "3" shows the label of option 6 and id "18" shows the label of option
            // 19. A missing state property falls through to the plain option list.
            if ((state!=null)&&(state.equals("28"))) {
                result.add(convert("1","01 - "+StationRecordFieldEnum.Functional_Classification_Code.get2001Label(1)));
                result.add(convert("2","02 - "+StationRecordFieldEnum.Functional_Classification_Code.get2001Label(2)));
                result.add(convert("3","03 - "+StationRecordFieldEnum.Functional_Classification_Code.get2001Label(6)));
                result.add(convert("4","04 - "+StationRecordFieldEnum.Functional_Classification_Code.get2001Label(7)));
                result.add(convert("5","05 - "+StationRecordFieldEnum.Functional_Classification_Code.get2001Label(8)));
                result.add(convert("6","06 - "+StationRecordFieldEnum.Functional_Classification_Code.get2001Label(9)));
                result.add(convert("11","11 - "+StationRecordFieldEnum.Functional_Classification_Code.get2001Label(11)));
                result.add(convert("12","12 - "+StationRecordFieldEnum.Functional_Classification_Code.get2001Label(12)));
                result.add(convert("14","14 - "+StationRecordFieldEnum.Functional_Classification_Code.get2001Label(14)));
                result.add(convert("16","16 - "+StationRecordFieldEnum.Functional_Classification_Code.get2001Label(16)));
                result.add(convert("17","17 - "+StationRecordFieldEnum.Functional_Classification_Code.get2001Label(17)));
                result.add(convert("18","18 - "+StationRecordFieldEnum.Functional_Classification_Code.get2001Label(19)));   
            } else {
                int[] fields=StationRecordFieldEnum.Functional_Classification_Code.get2001Options();
                for (int i=0; i<fields.length; i++) {
                    result.add(convert(Integer.toString(fields[i]),StationRecordFieldEnum.Functional_Classification_Code.get2001Label(fields[i])));
                }
            }
        }
        
        // The license checks are independent. With neither license the table is empty. With both,
        // ids "1" to "9" appear twice, and getCode returns the FHWA entry first.
        if (service.getLicense().hasAus()) {
            // Rural classes use ids 1 to 5 and urban classes use ids 6 to 9.
            for (int rfc=1; rfc<6; rfc++) {
                result.add(convert(Integer.toString(rfc), "Rural: Class " + rfc));
            }
            for (int rfc=6; rfc<10; rfc++) {
                result.add(convert(Integer.toString(rfc), "Urban: Class " + rfc));
            }
        }

        return result;
    }
    
    
    private CodeTable getESALCalcClasses(User user, boolean addValues) {
        CodeTableImpl result = new CodeTableImpl(SystemCode.CODE_ESALCALC);

        if (!addValues) return result;

        // Each calculator is loaded by reflection, so a class missing from the classpath is
        // skipped and the table simply has fewer entries. The key is the class name because the
        // flag is false.
        addIdDesc(result, "org.sellerio.wimnet.ESALCalculator", false); // SELLERIO standard
        addIdDesc(result, "com.wellalin.traffic.filters.StandardAxle", false);
        addIdDesc(result, "org.bralevan.wimnet.E80", false); // BRALEVAN standard
        
        return result;
    }
    

    private CodeTable getGroupThresholdCalcClasses(User user, boolean addValues) {
        CodeTableImpl result = new CodeTableImpl(SystemCode.CODE_THRESHOLDCALC);

        if (!addValues) return result;

        addIdDesc(result, "gov.zaltato.wimnet.MRWACRPGroupThresholdCalculator", false); // MRWA standard
        addIdDesc(result, "org.elnorel.wimnet.LinearRegressionGroupThresholdCalculator", false);
        
        return result;
    }

    
    private CodeTable getTareCalcClasses(User user, boolean addValues) {
        CodeTableImpl result = new CodeTableImpl("tarecalculatorclass", "Tare weight calculators", 0L, CodeTable.CodeTableApplication.other);

        if (!addValues) return result;

        addIdDesc(result, "com.wellalin.traffic.common.FreightCalculator", false);
        addIdDesc(result, "org.elnorel.wimnet.TareWeightCalculator", false);
        
        return result;
    }
    
    
    /**
     * The class is created through its no-arg constructor and cast to NameDescriptionInterface.
     * The key is the instance's own id when the flag is true, and the class name otherwise.
     */
    private void addIdDesc(CodeTableImpl result, String className, boolean useIdOrClassAsKey) {
        try {
            NameDescriptionInterface ndi = (NameDescriptionInterface)Class.forName(className).newInstance();
            if (useIdOrClassAsKey)
                result.add(convert(ndi.getId(), ndi.getDescription()));
            else
                result.add(convert(className, ndi.getDescription()));
        }
        catch (Exception ex) {
            // Any failure, such as an unknown class, no accessible constructor or a failed cast,
            // is only printed; the entry is left out and building continues.
            ex.printStackTrace();
        }
    }
    
    
    
    private CodeTable getPublishedAreas(User user, boolean addValues) {
        CodeTableImpl result = new CodeTableImpl(SystemCode.CODE_PUBLISHEDAREAS);
        if (!addValues) return result;
        
        result.add(convert(user, "aadt", 700));
        result.add(convert(user, "aadtt", 701));
        result.add(convert(user, "aawt", 1841));
        
        if (UnitFormatter.create(user) instanceof MetricUnitFormatter)
            result.add(convert(user, "vkt", 705));
        else 
            result.add(convert(user, "vmt", 706));
        
        result.add(convert(user, "axlepv", 312));
        result.add(convert(user, "axlept", 1695));
        
        result.add(convert(user, PublishedValueKeys.PUB_VOLCLASS(VehicleClassificationSuperType.motorcycles), 1842));
        result.add(convert(user, PublishedValueKeys.PUB_VOLCLASS(VehicleClassificationSuperType.passenger_cars), 1943));
        result.add(convert(user, PublishedValueKeys.PUB_VOLCLASS(VehicleClassificationSuperType.single_unit_trucks), 1843));
        result.add(convert(user, PublishedValueKeys.PUB_VOLCLASS(VehicleClassificationSuperType.combination_trucks), 1844));
        
        // Adds seven entries per profile, for dow 0 to 6. Each label joins the profile label with
        // day label 205+dow; for example, dow 2 uses label 207.
        for (int dow=0; dow<7; dow++) result.add(convert(PublishedValueKeys.PUB_AADAILYPROFILE(dow), LanguageLabel.getMessage(1944, user) + ": " + LanguageLabel.getMessage(205+dow, user)));
        for (int dow=0; dow<7; dow++) result.add(convert(PublishedValueKeys.PUB_AADAILYTRUCKPROFILE(dow), LanguageLabel.getMessage(1945, user) + ": " + LanguageLabel.getMessage(205+dow, user)));
        // Adds classes 1 to 15, which makes 15 entries, each with label 331 and the class number
        // passed as its parameter.
        for (int vclass=1; vclass<16; vclass++) result.add(convert(PublishedValueKeys.PUB_VOLCLASS(vclass), LanguageLabel.getMessage(331, user, Integer.toString(vclass))));
        
        result.add(convert(user, "spdavg", 702));
        result.add(convert(user, "wgtfrt", 703));
        result.add(convert(user, "wgtesal", 704));
        
        // The last argument is substituted into the label. The K and D keys below come in pairs
        // for 1, 10, 20, 30, 50, 85, 100 and 200, with the parameter padded to three digits, for
        // example "010".
        result.add(convert(user, PublishedValueKeys.PUB_HEADWAYPCTL(30), 360, "30"));
        
        result.add(convert(user, PublishedValueKeys.PUB_K(1), 1156, "001"));
        result.add(convert(user, PublishedValueKeys.PUB_D(1), 1157, "001"));
        result.add(convert(user, PublishedValueKeys.PUB_K(10), 1156, "010"));
        result.add(convert(user, PublishedValueKeys.PUB_D(10), 1157, "010"));
        result.add(convert(user, PublishedValueKeys.PUB_K(20), 1156, "020"));
        result.add(convert(user, PublishedValueKeys.PUB_D(20), 1157, "020"));
        result.add(convert(user, PublishedValueKeys.PUB_K(30), 1156, "030"));
        result.add(convert(user, PublishedValueKeys.PUB_D(30), 1157, "030"));
        result.add(convert(user, PublishedValueKeys.PUB_K(50), 1156, "050"));
        result.add(convert(user, PublishedValueKeys.PUB_D(50), 1157, "050"));
        result.add(convert(user, PublishedValueKeys.PUB_K(85), 1156, "085"));
        result.add(convert(user, PublishedValueKeys.PUB_D(85), 1157, "085"));
        result.add(convert(user, PublishedValueKeys.PUB_K(100), 1156, "100"));
        result.add(convert(user, PublishedValueKeys.PUB_D(100), 1157, "100"));
        result.add(convert(user, PublishedValueKeys.PUB_K(200), 1156, "200"));
        result.add(convert(user, PublishedValueKeys.PUB_D(200), 1157, "200"));
    
        return result;
    }
    
    /**
     * Values are taken from the maintenance action enum every time, whichever caller asks.
     */
    private CodeTable getMaintenanceActions() {
        return new CodeTableImpl(SystemCode.CODE_MAINTACTIONS, 
            PATRMaintenanceCodes.PATRMaintenanceActions.values());
    }
    
    /**
     * Turns the numeric key into its decimal string, so 3 becomes "3".
     */
    private NameDescriptionInterface convert(User user, int name, int labelid_description) {
        return convert(user, Integer.toString(name), labelid_description, null);
    }
    
    private NameDescriptionInterface convert(User user, String name, int labelid_description) {
        return convert(user, name, labelid_description, null);
    }
    
    /**
     * The other overloads pass a null param when the label takes no parameter.
     */
    private NameDescriptionInterface convert(User user, String name, int labelid_description, String param) {
        return convert(name, LanguageLabel.getMessage(labelid_description, user, param));
    }
    
    private NameDescriptionInterface convert(String name, String description) {
        return new NameDescriptionInterfaceImpl(name, description);
    }
}
