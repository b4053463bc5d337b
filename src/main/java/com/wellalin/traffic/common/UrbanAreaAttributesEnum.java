/*
 * Maps each urban-area attribute to a setter that parses text and writes it onto an UrbanArea.
 * getId returns the constant name and getDescription returns its help text. Numeric attributes use
 * the standard Integer, Double and Long parsers, so malformed numbers throw NumberFormatException.
 */
package com.wellalin.traffic.common;

import com.ixnovia.io.StringTool;

public enum UrbanAreaAttributesEnum implements NameDescriptionInterface{
	  name("The name of the city or town"){
		  @Override
		public void set(UrbanArea city, String value){city.setName(value);}
	  }
	  ,description("A longer description of the city or town"){
		  @Override
		public void set(UrbanArea city, String value){city.setDescription(value);}
	  }
	  ,code("A unique code, such as the CBSA number"){
		  @Override
		public void set(UrbanArea city, String value){city.setCode(value);}
	  }
	  ,population("The current population estimate"){
		  @Override
		public void set(UrbanArea city, String value){
			// A null value stores -1.0, which hasPopulation treats as no population because it
			// requires a value above zero.
			if (value==null) city.attributes.population.value = -1.0;
			else city.attributes.population.value = Integer.parseInt(value);
		}
	  }
	  ,area("The area"){
		  @Override
		public void set(UrbanArea city, String valueSqKm){
			  // Input is in square kilometres, and setAreaSqKm multiplies by one million, so "2.5"
			  // is stored as 2,500,000 square metres.
			  city.setAreaSqKm(Double.parseDouble(valueSqKm));
		  }
	  }
	  ,censusyear("Year the population estimate was made"){
		  @Override
		public void set(UrbanArea city, String value){
			// A null year is stored as year 0.
			if (value==null) city.attributes.population.setDateFromYear(0);
			else 
				city.attributes.population.setDateFromYear(Integer.parseInt(value));
		  }
	  }
	  ,mapcode("A code used to locate the urban area on a registered map layer"){
		  @Override
		public void set(UrbanArea city, String value){city.mapcode = value;}
	  }
	  ,primaryregion("The primary region this urban area mostly belongs in"){
		  @Override
		public void set(UrbanArea city, String value){city.primaryregion = value;}
	  }
	 ,geolocid("Geo location ID"){
		 @Override
		public void set(UrbanArea city, String value){
		 	// A null value resets the ID to 0.
		 	if (value==null) city.setID(0L);
		 	else city.setID(Long.parseLong(value));
		 }
	 }
	 ,networklength("Network length for paved/unpaved, centerline/all lanes, managed/notmanaged"){
		 @Override
		public void set(UrbanArea city, String propValue){
			// Expects four '|'-separated fields, three booleans followed by a length in km. For
			// example, "true|false|true|12.5" calls set(true, false, true, 12.5). parseBoolean
			// gives false for anything but "true" in any letter case.
			String[] values = StringTool.split(propValue, '|');
			Double lengthKm = Double.parseDouble(values[3]);
			city.networkLength.set(Boolean.parseBoolean(values[0]),
					Boolean.parseBoolean(values[1]), Boolean.parseBoolean(values[2]), lengthKm);
		 }
	 };
	
	private String desc;
	UrbanAreaAttributesEnum(String d){desc = d;}
	@Override
	public String getId(){return name();}
	@Override
	public String getDescription(){return desc;}
	
	public abstract void set(UrbanArea city, String value);
}
