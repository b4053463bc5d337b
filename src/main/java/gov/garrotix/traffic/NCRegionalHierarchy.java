/*
 * Builds a fixed county-and-division hierarchy in its constructor: fourteen divisions named "Div
 * 1" to "Div 14", then one hundred counties, each tied to a division number and given a population
 * and an area. The private addCounty overload registers each county through the parent class,
 * stamps it with a sequential geo-location id and converts its area from square miles to square
 * kilometres before storing statistics. init does nothing because all data is loaded at
 * construction. Two overrides turn a district or county into a link string: a division page URL
 * and a county image path.
 */
package gov.garrotix.traffic;

import com.wellalin.traffic.common.RegionalHierarchy;

import org.selvovan.CountyDistrictRegionalHierarchy;

public class NCRegionalHierarchy extends CountyDistrictRegionalHierarchy {

  /**
   * The fourteen districts are registered before any county, so every division number used below
   * (1 to 14) already has a district.
   */
  public NCRegionalHierarchy() {
    super(37, 100, 14, 0);
    super.setDistrictTerm("Division");
    // The loop bound is exclusive, so i runs 1 to 14 and produces names "Div 1" to "Div 14", each
    // registered with its own number.
    for (int i = 1; i < 15; i++) {
      addDistrict("Div " + i, i);
    }

    // Each call takes the current value and then advances it. The first county, Alamance, gets
    // 2011 and the hundredth, Yancey, gets 2110. Reordering or inserting a line shifts the ids of
    // every county after it.
    long geocountsid = 2011;
    // Arguments are id, division, name, index, fips, population, population year and area in
    // square miles. Index runs 1 to 100 in list order and fips is always 2 × index − 1, so
    // Alamance is 1/1 and Yancey is 100/199.
    addCounty(geocountsid++, 7, "Alamance", 1, 1, 151131, 2010, 435.0);
    addCounty(geocountsid++, 12, "Alexander", 2, 3, 37198, 2010, 263.0);
    addCounty(geocountsid++, 11, "Alleghany", 3, 5, 11155, 2010, 236.0);
    addCounty(geocountsid++, 10, "Anson", 4, 7, 26948, 2010, 537.0);
    addCounty(geocountsid++, 11, "Ashe", 5, 9, 27281, 2010, 427.0);
    addCounty(geocountsid++, 11, "Avery", 6, 11, 17797, 2010, 247.0);
    addCounty(geocountsid++, 2, "Beaufort", 7, 13, 47759, 2010, 959.0);
    addCounty(geocountsid++, 1, "Bertie", 8, 15, 21282, 2010, 741.0);
    addCounty(geocountsid++, 6, "Bladen", 9, 17, 35190, 2010, 887.0);
    addCounty(geocountsid++, 3, "Brunswick", 10, 19, 107431, 2010, 1050.0);
    addCounty(geocountsid++, 13, "Buncombe", 11, 21, 238318, 2010, 660.0);
    addCounty(geocountsid++, 13, "Burke", 12, 23, 90912, 2010, 515.0);
    addCounty(geocountsid++, 10, "Cabarrus", 13, 25, 178011, 2010, 365.0);
    addCounty(geocountsid++, 11, "Caldwell", 14, 27, 83029, 2010, 474.0);
    addCounty(geocountsid++, 1, "Camden", 15, 29, 9980, 2010, 306.0);
    addCounty(geocountsid++, 2, "Carteret", 16, 31, 66469, 2010, 737.0);
    addCounty(geocountsid++, 7, "Caswell", 17, 33, 23719, 2010, 428.0);
    addCounty(geocountsid++, 12, "Catawba", 18, 35, 154358, 2010, 414.0);
    addCounty(geocountsid++, 8, "Chatham", 19, 37, 63505, 2010, 709.0);
    addCounty(geocountsid++, 14, "Cherokee", 20, 39, 27444, 2010, 497.0);
    addCounty(geocountsid++, 1, "Chowan", 21, 41, 14793, 2010, 233.0);
    addCounty(geocountsid++, 14, "Clay", 22, 43, 10587, 2010, 221.0);
    addCounty(geocountsid++, 12, "Cleveland", 23, 45, 98078, 2010, 469.0);
    addCounty(geocountsid++, 6, "Columbus", 24, 47, 58098, 2010, 954.0);
    addCounty(geocountsid++, 2, "Craven", 25, 49, 103505, 2010, 774.0);
    addCounty(geocountsid++, 6, "Cumberland", 26, 51, 319431, 2010, 658.0);
    addCounty(geocountsid++, 1, "Currituck", 27, 53, 23547, 2010, 526.0);
    addCounty(geocountsid++, 1, "Dare", 28, 55, 33920, 2010, 882.0);
    addCounty(geocountsid++, 9, "Davidson", 29, 57, 162878, 2010, 567.0);
    addCounty(geocountsid++, 9, "Davie", 30, 59, 41240, 2010, 267.0);
    addCounty(geocountsid++, 3, "Duplin", 31, 61, 58505, 2010, 819.0);
    addCounty(geocountsid++, 5, "Durham", 32, 63, 267587, 2010, 298.0);
    addCounty(geocountsid++, 4, "Edgecombe", 33, 65, 56552, 2010, 507.0);
    addCounty(geocountsid++, 9, "Forsyth", 34, 67, 350670, 2010, 413.0);
    addCounty(geocountsid++, 5, "Franklin", 35, 69, 60619, 2010, 495.0);
    addCounty(geocountsid++, 12, "Gaston", 36, 71, 206086, 2010, 364.0);
    addCounty(geocountsid++, 1, "Gates", 37, 73, 12197, 2010, 346.0);
    addCounty(geocountsid++, 14, "Graham", 38, 75, 8861, 2010, 302.0);
    addCounty(geocountsid++, 5, "Granville", 39, 77, 59916, 2010, 537.0);
    addCounty(geocountsid++, 2, "Greene", 40, 79, 21362, 2010, 266.0);
    addCounty(geocountsid++, 7, "Guilford", 41, 81, 488406, 2010, 658.0);
    addCounty(geocountsid++, 4, "Halifax", 42, 83, 54691, 2010, 731.0);
    addCounty(geocountsid++, 6, "Harnett", 43, 85, 114678, 2010, 601.0);
    addCounty(geocountsid++, 14, "Haywood", 44, 87, 59036, 2010, 555.0);
    addCounty(geocountsid++, 14, "Henderson", 45, 89, 106740, 2010, 375.0);
    addCounty(geocountsid++, 1, "Hertford", 46, 91, 24669, 2010, 360.0);
    addCounty(geocountsid++, 8, "Hoke", 47, 93, 46952, 2010, 392.0);
    addCounty(geocountsid++, 1, "Hyde", 48, 95, 5810, 2010, 788.0);
    addCounty(geocountsid++, 12, "Iredell", 49, 97, 159437, 2010, 597.0);
    addCounty(geocountsid++, 14, "Jackson", 50, 99, 40271, 2010, 494.0);
    addCounty(geocountsid++, 4, "Johnston", 51, 101, 168878, 2010, 796.0);
    addCounty(geocountsid++, 2, "Jones", 52, 103, 10153, 2010, 473.0);
    addCounty(geocountsid++, 8, "Lee", 53, 105, 57866, 2010, 259.0);
    addCounty(geocountsid++, 2, "Lenoir", 54, 107, 59495, 2010, 402.0);
    addCounty(geocountsid++, 12, "Lincoln", 55, 109, 78265, 2010, 307.0);
    addCounty(geocountsid++, 13, "McDowell", 56, 111, 44996, 2010, 446.0);
    addCounty(geocountsid++, 14, "Macon", 57, 113, 33922, 2010, 519.0);
    addCounty(geocountsid++, 13, "Madison", 58, 115, 20764, 2010, 452.0);
    addCounty(geocountsid++, 1, "Martin", 59, 117, 24505, 2010, 461.0);
    addCounty(geocountsid++, 10, "Mecklenburg", 60, 119, 919628, 2010, 546.0);
    addCounty(geocountsid++, 13, "Mitchell", 61, 121, 15579, 2010, 222.0);
    addCounty(geocountsid++, 8, "Montgomery", 62, 123, 27798, 2010, 502.0);
    addCounty(geocountsid++, 8, "Moore", 63, 125, 88247, 2010, 706.0);
    addCounty(geocountsid++, 4, "Nash", 64, 127, 95840, 2010, 543.0);
    addCounty(geocountsid++, 3, "New Hanover", 65, 129, 202667, 2010, 328.0);
    addCounty(geocountsid++, 1, "Northampton", 66, 131, 22099, 2010, 551.0);
    addCounty(geocountsid++, 3, "Onslow", 67, 133, 177772, 2010, 909.0);
    addCounty(geocountsid++, 7, "Orange", 68, 135, 133801, 2010, 401.0);
    addCounty(geocountsid++, 2, "Pamlico", 69, 137, 13144, 2010, 566.0);
    addCounty(geocountsid++, 1, "Pasquotank", 70, 139, 40661, 2010, 289.0);
    addCounty(geocountsid++, 3, "Pender", 71, 141, 52217, 2010, 933.0);
    addCounty(geocountsid++, 1, "Perquimans", 72, 143, 13453, 2010, 329.0);
    addCounty(geocountsid++, 5, "Person", 73, 145, 39464, 2010, 404.0);
    addCounty(geocountsid++, 2, "Pitt", 74, 147, 168148, 2010, 655.0);
    addCounty(geocountsid++, 14, "Polk", 75, 149, 20510, 2010, 239.0);
    addCounty(geocountsid++, 8, "Randolph", 76, 151, 141752, 2010, 790.0);
    addCounty(geocountsid++, 8, "Richmond", 77, 153, 46639, 2010, 480.0);
    addCounty(geocountsid++, 6, "Robeson", 78, 155, 134168, 2010, 951.0);
    addCounty(geocountsid++, 7, "Rockingham", 79, 157, 93643, 2010, 572.0);
    addCounty(geocountsid++, 9, "Rowan", 80, 159, 138428, 2010, 524.0);
    addCounty(geocountsid++, 13, "Rutherford", 81, 161, 67810, 2010, 566.0);
    addCounty(geocountsid++, 3, "Sampson", 82, 163, 63431, 2010, 947.0);
    addCounty(geocountsid++, 8, "Scotland", 83, 165, 36157, 2010, 321.0);
    addCounty(geocountsid++, 10, "Stanly", 84, 167, 60585, 2010, 404.0);
    addCounty(geocountsid++, 9, "Stokes", 85, 169, 47401, 2010, 456.0);
    addCounty(geocountsid++, 11, "Surry", 86, 171, 73673, 2010, 538.0);
    addCounty(geocountsid++, 14, "Swain", 87, 173, 13981, 2010, 541.0);
    addCounty(geocountsid++, 14, "Transylvania", 88, 175, 33090, 2010, 381.0);
    addCounty(geocountsid++, 1, "Tyrrell", 89, 177, 4407, 2010, 600.0);
    addCounty(geocountsid++, 10, "Union", 90, 179, 201292, 2010, 640.0);
    addCounty(geocountsid++, 5, "Vance", 91, 181, 45422, 2010, 270.0);
    addCounty(geocountsid++, 5, "Wake", 92, 183, 900993, 2010, 857.0);
    addCounty(geocountsid++, 5, "Warren", 93, 185, 20972, 2010, 444.0);
    addCounty(geocountsid++, 1, "Washington", 94, 187, 13228, 2010, 424.0);
    addCounty(geocountsid++, 11, "Watauga", 95, 189, 51079, 2010, 313.0);
    addCounty(geocountsid++, 4, "Wayne", 96, 191, 122623, 2010, 557.0);
    addCounty(geocountsid++, 11, "Wilkes", 97, 193, 69340, 2010, 760.0);
    addCounty(geocountsid++, 4, "Wilson", 98, 195, 81234, 2010, 374.0);
    addCounty(geocountsid++, 11, "Yadkin", 99, 197, 38406, 2010, 337.0);
    addCounty(geocountsid++, 13, "Yancey", 100, 199, 17818, 2010, 313.0);
  }

  /**
   * There is no trailing separator, so the division number is appended directly to this text to
   * form the link.
   */
  private String distUrlPrefix = "http://www.garrotix.gov/doh/operations/division";

  /**
   * Setup is finished once the constructor returns, so the conf argument is ignored and nothing
   * can fail here.
   */
  @Override
  public void init(RegionalHierarchy.RegionalHierarchyConf conf) throws Exception {
    // noop
  }

  /**
   * The prefix is copied into a builder, and the district's region index is appended with no
   * separator or padding. An index of 3 yields the prefix followed by "3", and 14 yields the
   * prefix followed by "14".
   */
  @Override
  public String getDistrictUrl(RegionalHierarchyDistrict district) {
    StringBuilder sb = new StringBuilder(distUrlPrefix);
    sb.append(district.getRegionIndex());
    return sb.toString();
  }

  /**
   * The county name is lower-cased into a relative path and resolved through the parent's
   * public-content lookup under the "garrotix" key. "Alamance" gives "regn/alamance.png". Spaces
   * are kept, so "New Hanover" gives "regn/new hanover.png".
   */
  @Override
  public String getCountyImg(RegionalHierarchyCounty county) {
    return super.getPublicContentURL("garrotix", "regn/" + county.getName().toLowerCase() + ".png");
  }

  /**
   * This private overload takes the full row of data. It is distinct from the parent's
   * four-argument addCounty, which it calls to create the county object.
   */
  private void addCounty(long geocountsid, int division, String name, int index, int fips, int population,
      int populationYear, double areaSqM) {
    // The parent method takes name, index, fips and then division, an order that differs from this
    // method's own parameter list.
    RegionalHierarchyCounty county = super.addCounty(name, index, fips, division);
    // The geo-location id is set on the returned county right after creation, so every county
    // carries the id passed in by the constructor.
    county.setGeoLocationID(geocountsid);
    // square miles to square kilometres
    double sqKm = areaSqM * 1.609344 * 1.609344;
    // Squaring the mile-to-kilometre factor gives about 2.59, so Alamance's 435.0 square miles is
    // stored as roughly 1126.6. Population and its year pass through unchanged, and the remaining
    // arguments are always zero here.
    county.setupStatistics(population, populationYear, sqKm, 0.0, 0.0, 0.0, 0.0, 0);
  }

}
