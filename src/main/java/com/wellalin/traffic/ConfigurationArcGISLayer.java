/*
 * Describes one configured ArcGIS feature layer: its service URL, whose description holds the
 * feature name, its index, and the station-finder search criteria attached to it. FeatureToLRSInfo
 * pairs a layer with two-way mappings between database field names and station fields, plus
 * optional per-field transformations. FieldTypeEnum gives the field types numeric codes taken from
 * their declaration order.
 */
package com.wellalin.traffic;

import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.RecognizedStructureType;
import com.wellalin.traffic.common.StationFieldEnum;
import com.wellalin.traffic.thirdparty.esri.ArcGISServiceUrl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class ConfigurationArcGISLayer {
	public final ArcGISServiceUrl url = new ArcGISServiceUrl();
	public ConfigurationArcGISLayer(String featureName, int index) {
		// The feature name is kept only in the URL's description, which getFeatureName reads back.
		url.description = featureName.toString();
		this.index = index;
	}
	
	public final List<StationFinderSearchCriteria> stationFinderSearch = new ArrayList<StationFinderSearchCriteria>();
	private int index;
	
	public int getIndex() { return index; }
	public String getFeatureName() { return url.description; }
	
	public StationFinderSearchCriteria addStationFinderSearchCriteria(int sfindex)
	{
		// The criteria copies the layer's feature name at creation time, so a later change to
		// url.description does not reach criteria already added.
		StationFinderSearchCriteria result = new StationFinderSearchCriteria(getFeatureName(),sfindex);
		stationFinderSearch.add(result);
		return result;
	}
	
	public class StationFinderSearchCriteria {
		private String featureName;
		private int sfID;
		
		private StationFinderSearchCriteria(String featureName, int sfid)
		{
			sfID = sfid;
			this.featureName = featureName;
		}

		public String getFeatureName() {
			return featureName;
		}

		public int getIndex() {
			return sfID;
		}

		private FieldTypeEnum fieldType = null;
		public FieldTypeEnum getFieldType() { return fieldType; }
		
		/**
		 * An out-of-range code leaves the field type null, not a default type.
		 */
		public void setFieldType(int code)	{ fieldType = FieldTypeEnum.fromCode(code); }
		public String dbFieldName, dbFieldDescription;	

		
		private RecognizedStructureType structureType = RecognizedStructureType.genericpoint;
		public void setStructureType(String value) 
		{
			if (value == null)
			{
				// A null name resets the structure to genericpoint.
				structureType = RecognizedStructureType.genericpoint;
				return;
			}
			try 
			{
				structureType = RecognizedStructureType.valueOf(value);
			} catch (Exception e) { /* unknown name: keep the current type */}			
		}
		
		public RecognizedStructureType getStructureType() { return structureType; }		
	}
		
	public enum FieldTypeEnum implements NameDescriptionInterface
	{
		/**
		 * Codes are the ordinals, so _string is 0 and _enumstr is 3; reordering these constants
		 * changes the codes stored elsewhere.
		 */
		_string(false, "String"),_int(true, "Integer"),_float(true, "Float"), _enumstr(false, "Enumerated");
		
		private String desc;
		private boolean isNumber;
		FieldTypeEnum(boolean isNumber, String d) { this.isNumber = isNumber; desc = d; }
		public int getCode() { return ordinal(); }
		public String getId() { return Integer.toString(getCode()); }
		public String getDescription() { return desc;  }
		/**
		 * Any code outside 0 to 3 hits the array-bounds exception and returns null.
		 */
		public static FieldTypeEnum fromCode(int c) { try { return FieldTypeEnum.values()[c]; } catch (Exception ex) { return null; } }
		public boolean isNumeric() { return isNumber; }
	}
	
	public static class FeatureToLRSInfo {
		private final HashMap<StationFieldEnum,String> enumToDB = new HashMap<StationFieldEnum,String>();
		private final HashMap<String,StationFieldEnum> dbToEnum = new HashMap<String,StationFieldEnum>();		
		private final HashMap<String,String> transforms = new HashMap<String,String>();
		
		public final ConfigurationArcGISLayer layer;
		
		public FeatureToLRSInfo(ConfigurationArcGISLayer l) {
			this.layer = l;
		}
		public String getLayerUrl()  {
			return layer.url.getUrl();
		}
		
		public String SQL_WHERE = null;
		/**
		 * Each call writes both directions, and the transformation is stored only when non-null,
		 * so getTransform returns null for fields added without one.
		 */
		public void add(String dbField, StationFieldEnum enumField, String transformation)
		{
			dbToEnum.put(dbField, enumField);
			enumToDB.put(enumField, dbField);	
			if (transformation != null) transforms.put(dbField, transformation);			
		}
		
		/**
		 * Checks the values of the database-to-field map; this is a linear scan rather than a key
		 * lookup.
		 */
		public boolean hasDBField(StationFieldEnum f) { return dbToEnum.containsValue(f); }		
		public String getDBField(StationFieldEnum f) { return enumToDB.get(f); }
		public Collection<String> getDBFields() { return dbToEnum.keySet(); }
		public StationFieldEnum getStationField(String dbField) { return dbToEnum.get(dbField); }
		public String getTransform(String dbField) { return transforms.get(dbField); }
	}
}
