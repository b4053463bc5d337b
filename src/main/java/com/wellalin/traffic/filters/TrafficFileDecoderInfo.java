/*
 * Holds the metadata for one traffic file format: which decoder, QC and vendor-code classes to
 * use, how the data is encoded, the channel range, configuration switches and the extensions of
 * related content documents. The decoder, QC checks and vendor codes are built by reflection from
 * stored class names, so those classes need public no-argument constructors. toContent flattens
 * the record into a WebContent with keyed parts for display or storage.
 */
package com.wellalin.traffic.filters;

import bias.app.contman.WebContent;

import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.RecordedDataTypes;
import com.wellalin.traffic.common.VehicleStatusRecordEnum;
import com.wellalin.traffic.processor.MultiStationTrafficFileDecoder;
import com.wellalin.traffic.processor.TrafficFileAggregator;
import com.wellalin.traffic.qa.QaStandardTallyCheck;
import com.wellalin.traffic.qa.QaStandardVehCheck;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * A description of a particular file formatting specification
 * including its decoder, QC classes, format and other meta-data.
 */
public final class TrafficFileDecoderInfo implements NameDescriptionInterface{

	/**
	 * Index in the collection of TrafficFileDecoderInfo objects.
	 */
	public int index;
	
	/**
	 * Types are tested in this order and the first match wins; a decoder matching none keeps the
	 * field default SINGLE.
	 */
	public TrafficFileDecoderInfo(BasicTrafficFileDecoder decoder){
		pclassname = decoder.getClass().getName();
		if(decoder instanceof TrafficFileDecoder) this.decoderType = DecoderType.SINGLE;
		else if(decoder instanceof MultiStationTrafficFileDecoder) this.decoderType = DecoderType.MULTI;
		else if(decoder instanceof TrafficFileAggregator) this.decoderType = DecoderType.AGGREGATOR;
		else if(decoder instanceof TrafficFileContentLoader) this.decoderType = DecoderType.CONTENT_LOADER;
	}

	/**
	 * short reference to record
	 */
	public String key;
	
	@Override
	public String getId() {return key;}

	@Override
	public String toString() {
		// For example, key "abc" with description "hourly counts" prints "[abc] hourly counts".
		return "["+key+"] "+description;
	}
	
	public String version = "";
	
	/**
	brief description    
	*/
	public String description;
	
	@Override
	public String getDescription() {return description;}

	public String pclassname;
	
	public final List<String> tallyProps = new ArrayList<String>();
	
	public final Properties stationQCParams = new Properties();
	
	public final Properties locationQCParams = new Properties();
	
	public String qcclassname_vbv;
	
	public String qcclassname_tally;
	
	
	
	public BasicTrafficFileDecoder createDecoder() throws Exception{
		// The cast throws if the named class is not a BasicTrafficFileDecoder.
		return (BasicTrafficFileDecoder) Class.forName(pclassname).newInstance();
	}
	
	public QaStandardVehCheck.QCSystemVehicleChecks newQCSystemVehicleChecks() throws Exception{
		// A null class name means this format has no vehicle QC, and null is returned instead of a
		// checker.
		if(qcclassname_vbv==null) return null;
		return (QaStandardVehCheck.QCSystemVehicleChecks) Class.forName(qcclassname_vbv).newInstance();
	}
	
	public QaStandardTallyCheck.QCSystemTallyChecks newQCSystemTallyChecks() throws Exception{
		if(qcclassname_tally==null) return null;
		return (QaStandardTallyCheck.QCSystemTallyChecks) Class.forName(qcclassname_tally).newInstance();
	}
	
	/**
	 * can be null to turn off
	 */
	public String vendorCodeClassname = null;
	
	public boolean hasCommentCodes;
	
	public boolean hasVendorCodes(){
		return vendorCodeClassname!=null;
	}
	
	public boolean hasAnyKindOfQC(){
		// True if any of the three class names is set.
		return hasVendorCodes() || (qcclassname_tally!=null || qcclassname_vbv!=null);
	}
	
	public VehicleStatusRecordEnum[] createVendorCodes(){
		try{
			// A null or unknown name, or constants that are not VehicleStatusRecordEnum, yield an
			// empty array; a class that is not an enum makes getEnumConstants return null, and
			// that null is returned.
			Class x = Class.forName(vendorCodeClassname);
			Object[] constants = x.getEnumConstants();
			return (VehicleStatusRecordEnum[]) constants;
		}catch(Exception ex){
			return new VehicleStatusRecordEnum[0];
		}
	}
	
	/****************************************
		Bind with other processing classes 
	****************************************/
	private EquipmentVendor _vendor;

	public void setVendor(EquipmentVendor vendor){
		this._vendor = vendor;
	}
	
	public EquipmentVendor getVendor(){
		return this._vendor;
	}

	/****************************************
		Format-related features
	****************************************/
	public enum FormatEnum{text, encodedtext, binary, spreadsheet}

	private FormatEnum formatEnum = FormatEnum.binary;

	public FormatEnum getFormat() {
		return formatEnum;
	}

	public boolean getFormatIsText(){
		// Depends on declaration order: text and encodedtext are ordinals 0 and 1, so reordering
		// FormatEnum changes this answer.
		return formatEnum.ordinal()<=1;
	}

	public void setFormatAsText(boolean ascii_or_encoded){
		// true selects plain text and false selects encoded text.
		formatEnum = ascii_or_encoded ? FormatEnum.text : FormatEnum.encodedtext;
	}

	public void setFormatAsBinary(){
		formatEnum = FormatEnum.binary;
	}

	public void setFormatAsSpreadsheet(){
		formatEnum = FormatEnum.spreadsheet;
	}

	public boolean hasGPS = false;
	
	private DecoderType decoderType = DecoderType.SINGLE;
	
	public static enum DecoderType{SINGLE,MULTI,AGGREGATOR,CONTENT_LOADER}
	
	public DecoderType getDecoderType(){
		return decoderType;
	}
	
	/**
	 * Index 0 is the lowest channel and index 1 the highest, as exported in toContent.
	 */
	public int[] channelRange = new int[2];
	
	public void setChannel(int from, int to){
		channelRange[0] = from;
		channelRange[1] = to;
	}
	
	public final RecordedDataTypes dataTypes = new RecordedDataTypes();
	
	public boolean canExtractTabularMetaData = false;

	private HashMap<String,DecoderConfigurationSwitch> switches = new HashMap<String,DecoderConfigurationSwitch>();
	
	public Iterator<DecoderConfigurationSwitch> getDecoderSwitches(){
		return switches.values().iterator();
	}

	public void addDecoderSwitch(DecoderConfigurationSwitch decoderSwitch){
		// Switches are keyed by id, so a second switch with the same id replaces the first;
		// iteration order is not defined.
		switches.put(decoderSwitch.getId(), decoderSwitch);
	}
	
	public int numberOfDecoderSwitches(){
		return switches.size();
	}

	private final ArrayList<String> knownContextExtensions = new ArrayList<String>();
	
	public void addKnownContentDoc(String...ext){
		for(String e: ext){
			// Stored in lower case so that isKnownContentDoc matches regardless of case, e.g.
			// "XLS" matches "xls".
			knownContextExtensions.add(e.toLowerCase());
		}
	}
	
	public boolean isKnownContentDoc(String ext){
		for(String e: knownContextExtensions){
			if(e.equals(ext.toLowerCase())) return true;
		}
		return false;
	}
	
	public WebContent toContent(){
		WebContent result = new WebContent();
		result.setId(index);
		result.setName(key);
		result.setDescription(description);
		//optional stuff
		result.getKey().addPart("vendor", this.getVendor().getId());
		result.getKey().addPart("device", device);
		result.getKey().addPart("pclassname", pclassname);
		result.getKey().addPart("qaclassname", this.qcclassname_vbv);
		result.getKey().addPart("qaclassnamet", this.qcclassname_tally);
		result.getKey().addPart("vcclassname", vendorCodeClassname);
		result.getKey().addPart("vbv", this.dataTypes.hasVBV());
		result.getKey().addPart("vbvaxles", this.dataTypes.hasVBVAxles());
		result.getKey().addPart("hasgps", this.hasGPS);
		// The format is stored by its enum name, e.g. "binary".
		result.getKey().addPart("bintext", this.formatEnum.name());
		result.getKey().addPart("lowchannel", this.channelRange[0]);
		result.getKey().addPart("highchannel", this.channelRange[1]);
		result.getKey().addPart("infiledata", this.dataTypes.toString());
		return result;
	}

	public String device;

}
