/*
 * Builds the form of extra metadata fields for a network object type and a file set, one enum
 * constant per pair. Each constant's name holds both keys split at its first underscore, so
 * address_structure gives the object type "address" and the file type "structure". create() makes
 * a root property named by the file type and labelled with the description, then lets the
 * constant's addProperties fill in items and their options. createMetaData finds a constant from
 * an enum and a file set ID, and getWKKeys lists every file type for one object type.
 */
package com.wellalin.trafficserver.screens.additionalitems;

import solvedex.traffic.network.GCNetworkAdditionalMetaData;
import solvedex.traffic.network.GCNetworkAdditionalMetaDataProperty;

import java.util.ArrayList;
import java.util.List;

public enum AddtionalItemMetaDataFactory {
	address_structure("Structural Information"){
		@Override
		public void addProperties(GCNetworkAdditionalMetaDataProperty target){
			GCNetworkAdditionalMetaDataProperty structuretype=target.addItem("structuretype","Structure Type");
			structuretype.addOption("house","House");
			structuretype.addOption("complex","Complex");
			structuretype.addOption("commercial","Commercial");
			structuretype.addOption("vacant","Vacant");
			GCNetworkAdditionalMetaDataProperty rooftype=target.addItem("rooftype","Roof Type");
			rooftype.addOption("pitched","Pitched");
			rooftype.addOption("flat","Flat");
			rooftype.addOption("other","Other");
			target.addItem("solarpanels","Solar Panels");
			target.addItem("comments","Comments");
		}
	},
	city_structures("Structure Counts"){
		@Override
		public void addProperties(GCNetworkAdditionalMetaDataProperty target){
			target.addItem("total","Total All Structures");
			target.addItem("houses","Total Houses");
			target.addItem("solarpanels","Total Solar Panels");
		}
	};  
	
	/**
	 * Label given to the root property that create() builds.
	 */
	protected final String description;
	
    private AddtionalItemMetaDataFactory(String desc) {
    	this.description = desc;
    }
    
    /**
     * Takes the text before the first underscore, so city_structures gives "city"; a name with no
     * underscore would make indexOf return -1 and substring throw.
     */
    public final String getNetworkObjectTypeID(){
    	int pos=name().indexOf('_');
    	return name().substring(0,pos);
    }

    /**
     * Takes the text after the first underscore, so address_structure gives "structure".
     */
    public final String getFileTypeID(){
    	int pos=name().indexOf('_');
    	return name().substring(pos+1);
    }
    
    protected abstract void addProperties(GCNetworkAdditionalMetaDataProperty target);

    /**
     * The root must exist before addProperties runs, because each constant adds its items to the
     * object passed in.
     */
    public final GCNetworkAdditionalMetaData create(){
		GCNetworkAdditionalMetaDataProperty result=new GCNetworkAdditionalMetaDataProperty(getFileTypeID(),description);
		addProperties(result);
    	return result;
    }
    
    /**
     * Joins the enum's name and the file set ID, then lowercases the result to match the constant
     * names, so CITY and "structures" resolve to city_structures; valueOf throws
     * IllegalArgumentException when no constant matches.
     */
    public static GCNetworkAdditionalMetaData createMetaData(Enum<?> typeID,String fileSetID){
    	String ID=typeID.name()+"_"+fileSetID;
    	return AddtionalItemMetaDataFactory.valueOf(ID.toLowerCase()).create();
    }

    /**
     * Compares the enum's name with each constant's prefix exactly, without lowercasing it first.
     */
    public static List<String> getWKKeys(Enum<?> typeID){
    	List<String> result=new ArrayList<>();
    	for(AddtionalItemMetaDataFactory e:values()){
    		if(e.getNetworkObjectTypeID().equals(typeID.name()))
    			result.add(e.getFileTypeID());
    	}
    	return result;
    }
}
