/*
 * Supplies the settings a base customization driver asks for, mostly as fully qualified names of
 * local classes for station and section identification, screens, regional hierarchy, road
 * classification, weather and publication export. It also adds three vehicle classifier
 * definitions, two rounding methods, three datasource decoder classes and two file templates. Each
 * override either returns its value or appends to the list it is handed.
 */
package gov.miteza.traffic;

import com.wellalin.traffic.Datasource_Template;
import com.wellalin.traffic.US_CustomizationDriver;
import com.wellalin.traffic.VehicleClassifierDefinition;
import com.wellalin.traffic.common.DataFormatting;

import java.util.ArrayList;
import java.util.List;

public class CustomizationDriver extends US_CustomizationDriver {
	@Override
	public final int getVersion() {return 5;}
	@Override
	public String getStationIdentification() {return WVStationIdentificationSystem.class.getName();}
	@Override
	public void addVehicleClassifiers(List<VehicleClassifierDefinition> result) {
		result.add(new VehicleClassifierDefinition("wvdoh16cls", WvDOHVehicleClassifier.class.getName(), true));
		result.add(new VehicleClassifierDefinition("hpmsvehsumpnm", WvDOHHPMSNonMotorVehicleClassifier.class.getName(), true));
		result.add(new VehicleClassifierDefinition("hpmsvehsumpbp", WvDOHHPMSPedBikeVehicleClassifier.class.getName(), true));
	}
	@Override
	public String getScreensAndActions() {return WVScreensAndActions.class.getName();}
	@Override
	public String getRoadSectionIdentification() {return WVSectionIdSystem.class.getName();}
	@Override
	public String getRegionalHierarchy() {		return MITEZARegionalHierarchy.class.getName();} 
	@Override
	public List<DataFormatting> getCustomDataRoundingMethods() {
		ArrayList<DataFormatting> result = new ArrayList<DataFormatting>();
		result.add(DataFormatting.RoundingTypes.MITEZA_ROUNDING1.create());
		result.add(DataFormatting.RoundingTypes.MITEZA_ROUNDING2.create());
		return result;
	}
	@Override
	public void addCustomDatasourceClasses(List<String> result) {
		result.add(AVCSiteXLSDecoder.class.getName());
		result.add(TurningMovementXLSDecoder.class.getName());
		result.add(MorganTownMPOExcelVolumeData.class.getName());
	}
	@Override
	protected void addCustomDatasourceTemplates(List<Datasource_Template> result) {
		Datasource_Template dst;

		// Matches files ending in "xls", with decoder key "wvdotxls" and site file id "_C".
		dst = new Datasource_Template("wvdotxls", "WVDoH XLS");
		dst.decoder="wvdotxls";
		dst.siteFileId="_C";
		dst.endsWith="xls";
		result.add(dst);

		Datasource_Template dstPRN = new Datasource_Template("wvdotprn", "WVDoH PRN"); 
		// Unlike the XLS template, the PRN template's decoder key "peek_mdot" differs from its own
		// template id.
		dstPRN.decoder="peek_mdot";
		dstPRN.siteFileId="_K";
		dstPRN.endsWith="prn";
		result.add(dstPRN);
	}
	@Override
	protected void addRoadClassificationClasses(List<String> result) {result.add(WVRoadClassificationSystem.class.getName());}
	@Override
	public String getWeatherService() {return US_NationalWeatherService_WV.class.getName();}
	/**
	 * Nested subclass that changes only the state id to "WV". getWeatherService returns this
	 * class's name.
	 */
	public static class US_NationalWeatherService_WV extends US_NationalWeatherService {
		@Override
		protected String getStateId() {return "WV";}
	}
	@Override
	public String[] getCustomPubsDownload() {
		// A one-element array naming the export class.
		return new String[] {WV_PubExport.class.getName()};
	}
}
