/*
 * Registers New York as one district, NY State with code 1, and its 62 counties. Each county gets
 * an index in listing order, a second code and district 1. All of the work happens in the
 * constructor through the inherited add methods, and nothing is overridden.
 */
package gov.ixlerio.traffic;

import org.selvovan.CountyDistrictRegionalHierarchy;

public class NYRegionalHierarchy extends CountyDistrictRegionalHierarchy
{
	public NYRegionalHierarchy() {
		// The values 62 and 1 match the counties and the single district added below, so keep them
		// in step when the lists change.
		super(36, 62, 1, 0);
		
		addDistrict("NY State", 1);
		addCounty("Albany", 1, 1, 1);
		addCounty("Allegany", 2, 3, 1);
		addCounty("Bronx", 3, 5, 1);
		addCounty("Broome", 4, 7, 1);
		addCounty("Cattaraugus", 5, 9, 1);
		addCounty("Cayuga", 6, 11, 1);
		addCounty("Chautauqua", 7, 13, 1);
		addCounty("Chemung", 8, 15, 1);
		addCounty("Chenango", 9, 17, 1);
		addCounty("Clinton", 10, 19, 1);
		addCounty("Columbia", 11, 21, 1);
		addCounty("Cortland", 12, 23, 1);
		addCounty("Delaware", 13, 25, 1);
		addCounty("Dutchess", 14, 27, 1);
		addCounty("Erie", 15, 29, 1);
		addCounty("Essex", 16, 31, 1);
		addCounty("Franklin", 17, 33, 1);
		addCounty("Fulton", 18, 35, 1);
		addCounty("Genesee", 19, 37, 1);
		addCounty("Greene", 20, 39, 1);
		addCounty("Hamilton", 21, 41, 1);
		addCounty("Herkimer", 22, 43, 1);
		addCounty("Jefferson", 23, 45, 1);
		addCounty("Kings", 24, 47, 1);
		addCounty("Lewis", 25, 49, 1);
		addCounty("Livingston", 26, 51, 1);
		addCounty("Madison", 27, 53, 1);
		addCounty("Monroe", 28, 55, 1);
		addCounty("Montgomery", 29, 57, 1);
		addCounty("Nassau", 30, 59, 1);
		addCounty("New York", 31, 61, 1);
		addCounty("Niagara", 32, 63, 1);
		addCounty("Oneida", 33, 65, 1);
		addCounty("Onondaga", 34, 67, 1);
		addCounty("Ontario", 35, 69, 1);
		addCounty("Orange", 36, 71, 1);
		addCounty("Orleans", 37, 73, 1);
		addCounty("Oswego", 38, 75, 1);
		addCounty("Otsego", 39, 77, 1);
		addCounty("Putnam", 40, 79, 1);
		addCounty("Queens", 41, 81, 1);
		addCounty("Rensselaer", 42, 83, 1);
		addCounty("Richmond", 43, 85, 1);
		addCounty("Rockland", 44, 87, 1);
		// The third argument is not derived from the index. It is twice the index minus one up to
		// Rockland, St. Lawrence takes 89 though its index is 50, and Saratoga to Seneca sit two
		// higher, so copy the values as listed.
		addCounty("Saratoga", 45, 91, 1);
		addCounty("Schenectady", 46, 93, 1);
		addCounty("Schoharie", 47, 95, 1);
		addCounty("Schuyler", 48, 97, 1);
		addCounty("Seneca", 49, 99, 1);
		addCounty("St. Lawrence", 50, 89, 1);
		addCounty("Steuben", 51, 101, 1);
		addCounty("Suffolk", 52, 103, 1);
		addCounty("Sullivan", 53, 105, 1);
		addCounty("Tioga", 54, 107, 1);
		addCounty("Tompkins", 55, 109, 1);
		addCounty("Ulster", 56, 111, 1);
		addCounty("Warren", 57, 113, 1);
		addCounty("Washington", 58, 115, 1);
		addCounty("Wayne", 59, 117, 1);
		addCounty("Westchester", 60, 119, 1);
		addCounty("Wyoming", 61, 121, 1);
		addCounty("Yates", 62, 123, 1);
	}
}
