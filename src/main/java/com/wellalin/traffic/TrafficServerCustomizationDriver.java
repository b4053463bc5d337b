/*
 * Declares the hooks a customization driver supplies: a version number, an init method taking a
 * String, mapping of class names, and lists of custom publications, exports, road classes,
 * rounding methods, datasource templates and classes, vehicle classifiers and states.
 */
package com.wellalin.traffic;

import com.wellalin.traffic.common.DataFormatting;
import com.wellalin.traffic.common.NameDescriptionInterface;

import java.util.List;

public interface TrafficServerCustomizationDriver {
    
    public int getVersion();
    
    public void init(String initFilename) throws Exception;
    
    public String getClassname(final String fqClassname);

    public String[] getCustomPubsDownload();
    
    public String[] getCustomPubsUpload();
    
    public String[] getCustomPubsStats();
    
    public List<String> getCustomTrafficExports();

    public List<String> getRoadClassificationClasses();
    
    public List<DataFormatting> getCustomDataRoundingMethods();
    
    public List<Datasource_Template> getCustomDatasourceTemplates();
    
    public List<String> getCustomDatasourceClasses();
    
    /**
     * Returns nothing, so any classifiers it supplies can reach the caller only through the list
     * argument.
     */
    public void getCustomVehicleClassifiers(List<VehicleClassifierDefinition> otherVehicleClassifiers);
    
    /**
     * could include the city names, or counties, or other relevant international divisions if a list of other items is provided.
     * @return 
     */
    public NameDescriptionInterface[] getStates();

}
