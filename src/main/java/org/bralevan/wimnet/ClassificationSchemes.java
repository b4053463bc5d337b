/*
 * Maps classification scheme codes to display names and to classifier keys, each through a
 * stateless switch with a fallback for unknown codes.
 */
package org.bralevan.wimnet;

public class ClassificationSchemes {

	/**
	 * Codes 0 to 10 are named; any other code, even a negative one, gets "Other scheme".
	 */
	public String getName(int ClassificationSchemeCode) {
	
		switch(ClassificationSchemeCode) {
		
			case 1: return "RSA Light/Heavy Vehicle Classification Scheme (2 Classes)";
			case 2: return "FHWA 2-digit 13 Class Vehicle Classification Scheme.";
			case 3: return "AustRoad 13-Class Vehicle Classification Scheme.";
			case 4: return "UK (25-Classes) Vehicle Classification Scheme.";
			case 5: return "RSA Extended Light/Heavy Classification Scheme (4 Classes)";
			case 6: return "FHWA 2-digit 15 Class Vehicle Classification Scheme";
			case 7: return "Euro 13 Class Vehicle Classification Scheme";
			case 8: return "RSA 17 Class Vehicle Classification Scheme";
			case 9: return "RSA Toll 4 Class Vehicle Classification Scheme";
			case 10: return "Hungarian 15 Class Vehicle Classification Scheme";
			case 0: return "Vehicles not classified. (0 Class)";
			default:
				return "Other scheme";

		}
	
	}
	
	/**
	 * Codes without a case here, for example 1 or 10, fall back to the same key as code 0.
	 */
	public String getKey(int biswimnetcode){
	    switch(biswimnetcode) {

	    case 0 : return "noclassifier";
	    case 2 : return "fhwaschemef";
	    case 3 : return "ixdalin94";
	    case 5 : return "bralevan05";
	    case 8 : return "bralevan08";
	    case 9 : return "bralevan09";
	    default :
         {
       	 return "noclassifier"; 
         }
	  
	}	}
	
}
