package com.wellalin.traffic.common;

import com.wellalin.traffic.ExtensionFrameworkComponent;

import java.text.ParseException;

/**
 * An Roadway Section Identification System maps any kind of LRS road location information to a 
 * text string key describing the section to which the logging position belongs uniquely in a certain LRS Scheme.
 *
 */
public abstract class RoadwaySectionIdentificationSystem 
		implements ExtensionFrameworkComponent, NameDescriptionInterface {

	public RoadwaySectionIdentificationSystem() {
	}
	
	@Override
	public final String getExtensionName() {
		return "Roadway Sections";
	}

	@Override
	public final String getExtensionDescription() {
		return getDescription();
	}

	@Override
	public boolean isExtended() {
		return true;
	}
	
	/**
	 * Use this to parse a LRS ID string.
	 * @param lrsId
	 */
	public abstract void fromLRSId(String lrsId) throws ParseException;
	
	/**
	 * Inner class: each instance is bound to its enclosing identification system.
	 */
	public class RoadwaySectionIdVariant {
		public String name;
		public String example;
		public final RoadwaySectionIdComponent[] components;
		
		/**
		 * A null name becomes ""; one component is created per given name, in order.
		 */
		public RoadwaySectionIdVariant(String name, String... compNames) {
			this.name = name==null? "" : name;
			components = new RoadwaySectionIdComponent[compNames.length];
			for(int i=0; i<components.length; i++) {
				components[i] = new RoadwaySectionIdComponent(compNames[i]);
			}
		}
	}
	
	public class RoadwaySectionIdComponent {
		public final String name;
		public NameDescriptionInterface[] items;	
		public RoadwaySectionIdComponent(String name) {
			this.name = name;
		}
	}
	
	/**
	 * @return the number of alternate id-string-variants of lrs id in this system
	 */
	public abstract int numberOfVariants();
	
	public RoadwaySectionIdVariant getCurrentVariant() {
		// The current variant is always index 0.
		return getVariant(0);
	}
	
	public abstract RoadwaySectionIdVariant getVariant(int variantIndex);
	
	/**
	 * 
	 * @param variant
	 * @param index
	 * @return the value/valueOf of an identifier component, can be NULL if there is no table value for /valueOf
	 */
	public Object getComponentValue(int variant, int index) {
		// Returns null here; subclasses return an object whose toString gives the component
		// meaning.
		return null; //can be overriden; when the value list contains a valid value object for which toString is not enough...
	}
	
	public String getComponentMeaning(int variant, int index) {
		Object result = getComponentValue(variant, index);
		// No value object means no meaning text.
		if (result == null) {
			return null;
		}
		return result.toString();
	}
	
	/**
	 * 
	 * @param variant
	 * @return the short name or type that is used to identify Route ID instances of this system.
	 */
	public String getLRSIDTerm(int variant) {
		return "LRS ID";
	}
	
	/**
	 * 
	 * @return the short name or type that is used to identify Segment Key instances of this system.
	 */
	public String getSegmentTerm() {
		return "Segment Key";
	}
}
