/*
 * Builds a county/district hierarchy whose counties are labelled Municipio, with a single district
 * holding every entry. The constructor registers 78 municipalities through addMunicipality. Each
 * is created by addCounty inside that district and given a population, a reference year and an
 * area through setupStatistics. The resulting list, ordinals and codes are fixed at construction
 * and depend only on the order of the calls below.
 */
package gov.quasano.traffic;

import org.selvovan.CountyDistrictRegionalHierarchy;

public class PRRegionalHierarchy extends CountyDistrictRegionalHierarchy {

	
	public PRRegionalHierarchy() {
		super(72, 78, 1, 0);
		// Names the county level Municipio and gives the whole hierarchy its description before
		// any entries are added.
		super.setCountyTerm("Municipio");
		super.setDescription("Municipios de Puerto Rico");
		
		// A single district containing all the municipios
		addDistrict("All", 1);
		
	    // All the municipios, each placed in the "All" district
		
		int i=1;
		// Ordinals come from i++, so they run from 1 to 78 in the order of these calls; inserting,
		// removing or moving a line renumbers every later municipality. The third argument is a
		// separate code that steps by 2 from 1 to 153, except for Florida at 54. The remaining
		// arguments are the population, the year it refers to (2010 throughout) and the area.
		addMunicipality("Adjuntas", i++, 1,19483, 2010, 172.73);
		addMunicipality("Aguada", i++, 3, 41959, 2010, 79.9);
		addMunicipality("Aguadilla", i++, 5, 60949, 2010, 94.61);
		addMunicipality("Aguas Buenas", i++, 7, 28659, 2010, 77.92);
		addMunicipality("Aibonito", i++, 9,25900, 2010, 81.1);
		addMunicipality("Añasco", i++, 11, 29261, 2010, 101.75);
		addMunicipality("Arecibo", i++, 13, 96440, 2010, 326.2);
		addMunicipality("Arroyo", i++, 15,19575, 2010, 38.87);
		addMunicipality("Barceloneta", i++,17,24816, 2010, 48.41);
		addMunicipality("Barranquitas", i++,19,30318, 2010, 88.71);
		addMunicipality("Bayamón", i++,21,208116, 2010, 114.8);
		addMunicipality("Cabo Rojo", i++,23,50917, 2010, 182.27);
		addMunicipality("Caguas", i++,25,142893, 2010, 151.77);
		addMunicipality("Camuy", i++, 27, 35159, 2010, 120.06);
		addMunicipality("Canóvanas", i++, 29, 47648, 2010, 85.12);
		addMunicipality("Carolina", i++, 31,176762, 2010, 117.38);
		addMunicipality("Cataño", i++, 33,28140, 2010, 12.55);
		addMunicipality("Cayey", i++, 35,48119, 2010, 134.51);
		addMunicipality("Ceiba", i++,37,13631, 2010, 75.2);
		addMunicipality("Ciales", i++,39,18782, 2010, 172.31);
		addMunicipality("Cidra", i++,41,43480, 2010, 93.29);
		addMunicipality("Coamo", i++,43,40512, 2010, 202.27);
		addMunicipality("Comerío",i++,45,20778, 2010, 73.56);
		addMunicipality("Corozal",i++,47,37142, 2010, 110.26);
		addMunicipality("Culebra",i++,49,1818, 2010, 30.1);
		addMunicipality("Dorado",i++,51,38165, 2010, 59.8);
		addMunicipality("Fajardo",i++,53,36993, 2010, 77.34);
		// Florida's code of 54 falls between Fajardo's 53 and Guánica's 55, the only even code in
		// the list.
		addMunicipality("Florida",i++,54,12680, 2010, 39.39);
		addMunicipality("Guánica",i++,55,19427, 2010, 95.96);
		addMunicipality("Guayama",i++,57,45362, 2010, 168.32);
		addMunicipality("Guayanilla",i++,59,21581, 2010, 109.48);
		addMunicipality("Guaynabo",i++,61,97924, 2010, 71.43);
		addMunicipality("Gurabo",i++,63,45369, 2010, 72.23);
		addMunicipality("Hatillo",i++,65,41953, 2010, 108.21);
		addMunicipality("Hormigueros",i++,67,17250, 2010, 29.37);
		addMunicipality("Humacao",i++,69,58466, 2010, 115.9);
		addMunicipality("Isabela",i++,71,45631, 2010, 143.23);
		addMunicipality("Jayuya",i++,73,16642, 2010, 115.33);
		addMunicipality("Juana Díaz",i++,75,79897, 2010, 156.12);
		addMunicipality("Juncos",i++,77,40290, 2010, 68.61);
		addMunicipality("Lajas",i++,79,25753, 2010, 159.15);
		addMunicipality("Lares",i++,81,30753, 2010, 159.15);
		addMunicipality("Las Marías",i++,83,9881, 2010, 120.07);
		addMunicipality("Las Piedras",i++,85,38675, 2010, 87.75);
		addMunicipality("Loíza",i++,87,	30060, 2010, 50.17);
		addMunicipality("Luquillo",i++,89,20068, 2010, 66.85);
		addMunicipality("Manatí",i++,91,44113, 2010, 119.48);
		addMunicipality("Maricao",i++,93,6276, 2010, 94.85);
		addMunicipality("Maunabo",i++,95,12225, 2010, 54.57);
		addMunicipality("Mayagüez",i++,97,89080, 2010, 201.11);
		addMunicipality("Moca",i++,99,40109, 2010, 130.38);
		addMunicipality("Morovis",i++,101,32610, 2010, 100.67);
		addMunicipality("Naguabo",i++,103,26720, 2010, 133.8);
		addMunicipality("Naranjito",i++,105,30402, 2010, 70.97);
		addMunicipality("Orocovis",i++,107,23423, 2010, 164.78);
		addMunicipality("Patillas",i++,109,19277, 2010, 120.95);
		addMunicipality("Peñuelas",i++,111,24282, 2010, 115.57);
		addMunicipality("Ponce",i++,113,166327, 2010, 297.23);
		addMunicipality("Quebradillas",i++,115,25919, 2010, 58.74);
		addMunicipality("Rincón",i++,117,15200, 2010, 37.01);
		addMunicipality("Río Grande",i++,119,54304, 2010, 157.01);
		addMunicipality("Sabana Grande",i++,121,25265, 2010, 92.8);
		addMunicipality("Salinas",i++,123,31078, 2010, 179.67);
		addMunicipality("San Germán",i++,125,35527, 2010, 141.15);
		addMunicipality("San Juan",i++,127,395326, 2010, 123.93);
		addMunicipality("San Lorenzo",i++,129,41058, 2010, 137.55);
		addMunicipality("San Sebastián",i++,131,42430, 2010, 182.39);
		addMunicipality("Santa Isabel",i++,133,23274, 2010, 88.119);
		addMunicipality("Toa Alta",i++,135,74066, 2010, 69.98);
		addMunicipality("Toa Baja",i++,137,89609, 2010, 60.19);
		addMunicipality("Trujillo Alto",i++,139,74842, 2010, 53.77);
		addMunicipality("Utuado",i++,141,33149, 2010, 294.04);
		addMunicipality("Vega Alta",i++,143,39951, 2010, 71.82);
		addMunicipality("Vega Baja",i++,145,59662, 2010, 118.78);
		addMunicipality("Vieques",i++,147,9301, 2010, 131.49);
		addMunicipality("Villalba",i++,149,26073, 2010, 92.31);
		addMunicipality("Yabucoa",i++,151,37941, 2010, 142.99);
		// Yauco is the last entry and receives ordinal 78.
		addMunicipality("Yauco",i++,153,42043, 2010, 176.61);
	}
	
/**
 * Adds one county under district id 1, the single "All" district, so addDistrict must run before
 * the first call. The name, ordinal and code go to addCounty unchanged.
 */
private void addMunicipality(String name, int ordinal, int mcd, int pop2010,
			int popYear, double area) {
		RegionalHierarchyCounty mun=super.addCounty(name, ordinal, mcd, 1);
        // The population, its year and the area are stored as statistics, and the five remaining
        // statistics are passed as 0.
        mun.setupStatistics(pop2010,popYear, area, 0, 0, 0, 0,0);
	}

	
}
