/*
 * Defines a county-district hierarchy by registering five named districts and 56 counties in its
 * constructor, with each county linked to a district number. Two methods build public content URLs
 * for images under the "mdt" area. The district URL uses the district's region index, and the
 * county URL uses the county's name.
 */
package gov.renvorio.traffic;

import org.selvovan.CountyDistrictRegionalHierarchy;

public class MdtRegionalHierarchy extends CountyDistrictRegionalHierarchy
{
   public MdtRegionalHierarchy()
   {
      super(30, 56, 5, 0);
      
      // The second argument is the district number that the last argument of each addCounty call
      // refers to. A new district therefore needs a new number here and in the matching county
      // calls.
      super.addDistrict("Missoula", 1);
      super.addDistrict("Butte", 2);
      super.addDistrict("Great Falls", 3);
      super.addDistrict("Glendive", 4);
      super.addDistrict("Billings", 5);
      
      // The arguments are the name, a running number from 1 to 56, an odd code and the district
      // number. The codes follow the name order except for Madison (57) and McCone (55), so a code
      // cannot be computed from the running number.
      super.addCounty("Beaverhead",  1,   1, 2);
      super.addCounty("Big Horn",    2,   3, 5);
      super.addCounty("Blaine",      3,   5, 3);
      super.addCounty("Broadwater",  4,   7, 2);
      super.addCounty("Carbon",      5,   9, 5);
      super.addCounty("Carter",      6,  11, 4);
      super.addCounty("Cascade",     7,  13, 3);
      super.addCounty("Chouteau",    8,  15, 3);
      super.addCounty("Custer",      9,  17, 4);
      super.addCounty("Daniels",    10,  19, 4);
      super.addCounty("Dawson",     11,  21, 4);
      super.addCounty("Deer Lodge", 12,  23, 2);
      super.addCounty("Fallon",     13,  25, 4);
      super.addCounty("Fergus",     14,  27, 5);
      super.addCounty("Flathead",   15,  29, 1);
      super.addCounty("Gallatin",   16,  31, 2);
      super.addCounty("Garfield",   17,  33, 4);
      super.addCounty("Glacier",    18,  35, 3);
      super.addCounty("Golden Valley", 19, 37, 5);
      super.addCounty("Granite",    20,  39, 1);
      super.addCounty("Hill",       21,  41, 3);
      super.addCounty("Jefferson",  22,  43, 2);
      super.addCounty("Judith Basin", 23, 45, 5);
      super.addCounty("Lake",       24,  47, 1);
      super.addCounty("Lewis And Clark",25,49, 3);
      super.addCounty("Liberty",    26,  51, 3);
      super.addCounty("Lincoln",    27,  53, 1);
      super.addCounty("Madison",    28,  57, 2);
      super.addCounty("McCone",     29,  55, 4);
      super.addCounty("Meagher",    30,  59, 2);
      super.addCounty("Mineral",    31,  61, 1);
      super.addCounty("Missoula",   32,  63, 1);
      super.addCounty("Musselshell",33,  65, 5);
      super.addCounty("Park",       34,  67, 2);
      super.addCounty("Petroleum",  35,  69, 5);
      super.addCounty("Phillips",   36,  71, 4);
      super.addCounty("Pondera",    37,  73, 3);
      super.addCounty("Powder River", 38,75, 4);
      super.addCounty("Powell",     39,  77, 1);
      super.addCounty("Prairie",    40,  79, 4);
      super.addCounty("Ravalli",    41,  81, 1);
      super.addCounty("Richland",   42,  83, 4);
      super.addCounty("Roosevelt",  43,  85, 4);
      super.addCounty("Rosebud",    44,  87, 4);
      super.addCounty("Sanders",    45,  89, 1);
      super.addCounty("Sheridan",   46,  91, 4);
      super.addCounty("Silver Bow", 47,  93, 2);
      super.addCounty("Stillwater", 48,  95, 5);
      super.addCounty("Sweet Grass",49,  97, 5);
      super.addCounty("Teton",      50,  99, 3);
      super.addCounty("Toole",      51, 101, 3);
      super.addCounty("Treasure",   52, 103, 5);
      super.addCounty("Valley",     53, 105, 4);
      super.addCounty("Wheatland",  54, 107, 5);
      super.addCounty("Wibaux",     55, 109, 4);
      super.addCounty("Yellowstone",56, 111, 5);
   }
   
   public String getDistrictImg(RegionalHierarchyDistrict rd)
   {
      // For a district whose region index is 3, this gives the URL for "img/region_3.jpg".
      return super.getPublicContentURL("mdt", "img/region_" + rd.getRegionIndex() + ".jpg");
   }
   
   /**
    * For "Lewis And Clark" the path is "img/lewis_and_clark.png". Only spaces are replaced, so any
    * other character stays as it is.
    */
   public String getCountyImg(RegionalHierarchyCounty county)
   {
      // image file name is the lower case county name with spaces replaced by underscores
      return super.getPublicContentURL("mdt", "img/" + county.getName().toLowerCase().replace(' ', '_')  + ".png");
   }
}
