package com.wellalin.traffic.publish;

import com.wellalin.traffic.common.VehicleClassificationSuperType;

/**
 * Lists the possible keys for all the values which can be published.  As this grows, it may need to be split into multiple classes
 *
 * <code>
  * <ul>
  * <li>PUB_ACTUALHOURS = "actualhours",
  * <li>PUB_COUNTRAW = "countraw",
  * <li>PUB_AADT = "aadt",
  * <li>PUB_AADTT = "aadtt",
  * <li>PUB_AAWT = "aawt",
  * <li>PUB_ADTM = "adtm",
  * <li>PUB_AWTM = "awtm",
  * <li>PUB_AXLEPV = "axlepv",
  * <li>PUB_AXLEPT = "axlept",
  * <li>PUB_SPEEDLIMIT = "spdlim",
  * <li>PUB_AVGSPEED = "spdavg",
  * <li>PUB_MEDIANSPEED = "spdmedian",
  * <li>PUB_ABOVESPEEDPCT = "spdpctlim",
  * <li>PUB_FREIGHT = "wgtfrt",
  * <li>PUB_ESAL = "wgtesal",
  * <li>PUB_UNL = "wgtunl",
  * <li>PUB_OVLGVM = "wgtovlgvm",
  * <li>PUB_OVLGRP = "wgtovlgrp",
  * <li>PUB_LINKLEN = "linklen",
  * <li>PUB_SADT = "sadt",
  * <li>PUB_VKT = "vkt",
  * <li>PUB_VMT = "vmt",
  * <li>PUB_PERCENTCV = "pctcv",
  * <li>PUB_ANNUALTONNESC02 = "tonnescdx",
  * <li>PUB_FIRSTMONTHDATA = "firstmonth",
  * </ul>
  * <br/>
  * <p/>
  * <br/>
  * The following values are computed from the data using a certain keyword<br/>
  * <ul>
  * <br/>
  * <li>PUB_VOLCLASS(int classid) = "volpctcls", format = "00"
  * <li>PUB_K(int hour)= "k", format = "000"
  * <li>PUB_D(int hour)= "d", format = "000"
  * <li>PUB_PHD(int hour)="phd", format = "000"
  * <li>PUB_AADAILYPROFILE(int dayofweek) = "aadtd" + dayofweek
  * <li>PUB_AAHOURLYPROFILE_ALL(int hour) = "aadtha", format = "00"
  * <li>PUB_AAHOURLYPROFILE_WEEKDAYS(int hour) = "aadthw", format = "00"<br/>
  * 
  * <li>PUB_DAY_HOUR_AVERAGE(int dayofweek, int hr)="aadtdh_" + dayofweek + "_" + hr;
  * 
  * <li>PUB_SPEEDPCTL(int pct) = "spdpct" + pct
  * <li>PUB_SPEEDPCTLCLASS(int pct, int classid) = "spdpct" + pct + "cls" + classid
  * 
  * <li>PUB_HEADWAYPCTL(int pct) = "hedpctf" + pct
  * <li>PUB_GVWCLASS(int wgtclass) = "wgtgvwcls" + wgtclass
  * <li>PUB_FREIGHTCLASS(int wgtclass) = "wgtfrtcls" + wgtclass
  * <li>PUB_ESALCLASS(int wgtclass) = "wgtesalcls" + wgtclass
  * <li>PUB_ESALAVGCLASS(int wgtclass) = "wgtesalavgcls" + wgtclass
  * <li>PUB_UNLCLASS(int wgtclass) = "wgtunlcls" + wgtclass
  * <li>PUB_OVLGVMCLASS(int wgtclass) = "wgtovlgvmcls" + wgtclass
  * <li>PUB_OVLGRPCLASS(int wgtclass) = "wgtovlgrpcls" + wgtclass
  * </ul>
  * </code>
 * <br/>
 * 
 * The actual variables stored here do not contain data, just the keys to identify the individual values.
 */
public class PublishedValueKeys {
  public static final String PUB_ACTUALHOURS = "actualhours";
  public static final String PUB_ACTUALHOURS_CLS = "actualhourscls";
  public static final String PUB_AADT = "aadt";
  public static final String PUB_COUNTRAW = "countraw";
  public static final String PUB_AADTT = "aadtt";
  public static final String PUB_AAWT = "aawt";
  @Deprecated
  public static final String PUB_ADTM = "adtm";
  @Deprecated
  public static final String PUB_AWTM = "awtm";
  public static final String PUB_AXLEPV = "axlepv";
  public static final String PUB_AXLEPT = "axlept";
  public static final String NUM_CLASS_TALLIES = "numcstal";
  public static final String PUB_SPEEDLIMIT = "spdlim";
  public static final String PUB_AVGSPEED = "spdavg";
  public static final String PUB_MEDIANSPEED = "spdmedian";
  public static final String PUB_ABOVESPEEDPCT = "spdpctlim";
  public static final String PUB_FREIGHT = "wgtfrt";
  public static final String PUB_ESAL = "wgtesal";
  public static final String PUB_UNL = "wgtunl";
  public static final String PUB_OVLGVM = "wgtovlgvm";
  public static final String PUB_OVLGRP = "wgtovlgrp";
  public static final String PUB_LINKLEN = "linklen";
  public static final String PUB_LINKLENM = "linklenm";
  public static final String PUB_SADT = "sadt";
  public static final String PUB_VKT = "vkt";
  public static final String PUB_VMT = "vmt";
  public static final String PUB_PERCENTCV = "pctcv";
  public static final String PUB_ANNUALTONNESC02 = "tonnescdx";
  public static final String PUB_FIRSTMONTHDATA = "firstmonth";
  public static final String PUB_VEHCLASSIFIER = "vehclassifier";


  // Function. Value is the number of years ahead.
  public static final String PUB_AADT_FUTURE(int years) {
    return addZero("aadt", years);
  }

  public static final String PUB_K(int hour) {
    // Pads to three digits: 5 gives "k005", 42 gives "k042" and 150 gives "k150".
    return addTwoZero("k", hour);
  }

  public static final String PUB_D(int hour) {
    return addTwoZero("d", hour);
  }

  public static final String PUB_PHD(int hour) {
    return addTwoZero("phd", hour);
  }

  public static final String PUB_AADAILYPROFILE(int dayofweek) {
    // There is no padding or separator here, so day 3 gives "aadtd3".
    return "aadtd" + dayofweek;
  }

  public static final String PUB_AADAILYTRUCKPROFILE(int dayofweek) {
    // This key has an underscore before the day, unlike the all-traffic daily profile, giving
    // "aadttd_3".
    return "aadttd_" + dayofweek;
  }

  public static final String PUB_AAHOURLYPROFILE_ALL(int hour) {
    return addZero("aadtha", hour);
  }

  public static final String PUB_AAHOURLYPROFILE_WEEKDAYS(int hour) {
    return addZero("aadthw", hour);
  }

  public static final String PUB_DAY_HOUR_AVERAGE(int dayofweek, int hr) {
    // Only the hour is padded; for example, day 2 and hour 7 give "aadtdh_2_07".
    return addZero("aadtdh_" + dayofweek + "_", hr);
  }


  // Vehicle volume details. Function returns value. Value is class id.
  public static final String PUB_VOLCLASS(int classid) {
    // Class 4 gives "volpctcls04". Class ids from 10 upward are used as they stand.
    return addZero("volpctcls", classid);
  }


  /**
   * Returns the aadt key for the given vehicle super class, or null if there is none.
   */
  public static final String PUB_VOLCLASS(VehicleClassificationSuperType classid) {
    // A switch on a null enum throws NullPointerException. Super types not listed here return
    // null.
    switch (classid) {
      case motorcycles:
        return "aadtclsmc";
      case passenger_cars:
        return "aadtclscar";
      case single_unit_trucks:
        return "aadtclsst";
      case combination_trucks:
        return "aadtclsct";
      default:
        return null;
    }
  }

  /**
   * Returns the key for the design volume of the given vehicle super class, or null if there is none.
   *
   * @param designHour - the design hour data
   */
  public static final String PUB_VOLCLASS_K(VehicleClassificationSuperType classid, int designHour) {
    switch (classid) {
      case motorcycles:
        // For example, passenger cars at design hour 30 give "volnumclsk_car_k030".
        return "volnumclsk_mc_" + addTwoZero("k", designHour);
      case passenger_cars:
        return "volnumclsk_car_" + addTwoZero("k", designHour);
      case single_unit_trucks:
        return "volnumclsk_st_" + addTwoZero("k", designHour);
      case combination_trucks:
        return "volnumclsk_ct_" + addTwoZero("k", designHour);
      default:
        return null;
    }
  }

  // Function returns hourly number. First value is class id, second is hour.
  public static String PUB_VOLCLASS_NHOUR(int classid, int n) {
    // For example, class 3 and hour 7 give "volnumclsk_03_07".
    return addZero("volnumclsk_", classid) + addZero("_", n);
  }

  // First value is class, second is hour.
  public static final String PUB_CLASS_HOUR_AVERAGE(int classid, int hr) {
    return addZero("aadtclshr_", classid) + addZero("_", hr);
  }

  // Hour
  public static final String PUB_CV_HOUR_AVERAGE(int hr) {
    return addZero("aadtthr_", hr);
  }

  // Hour
  public static final String PUB_ALL_HOUR_AVERAGE(int hr) {
    return addZero("aadthr_", hr);
  }

  // Function returns value. Value is speedbucket label kph
  public static final String PUB_ABOVESPEEDPCTKPH(int kph) {
    // For example, 80 gives "spdpctlim80kph", and 5 gives "spdpctlim05kph".
    return addZero("spdpctlim", kph) + "kph";
  }

  // Function returns value. Value is speedbucket label mph
  public static final String PUB_ABOVESPEEDPCTMPH(int mph) {
    return addZero("spdpctlim", mph) + "mph";
  }

  // Percentile value.
  public static String PUB_SPEEDPCTL(int pct) {
    return addZero("spdpct", pct);
  }

  // Static prefix as first argument, then percentile, then class id.
  public static String PUB_SPEEDPCTLCLASS(int pct, int classid) {
    return addZero("spdpct", pct) + addZero("cls", classid);
  }

  // First value is static prefix, then class id.
  public static String PUB_SPEEDCLASS(int classid) {
    return addZero("spdcls", classid);
  }

  // Prefix then class id.
  public static String PUB_ABOVESPEEDLIMITCLASS(int classid) {
    return addZero("spdlimcls", classid);
  }

  // Percentile value, class id, hour
  public static final String PUB_SPEEDPCTL_CLASS_HOURLY(int percentile, int classid, int hour) {
    return addZero("spdpctclshr_", percentile) + addZero("_", classid) + addZero("_", hour);
  }

  // Percentile value , hour
  public static final String PUB_SPEEDPCTL_CV_HOURLY(int percentile, int hour) {
    return addZero("spdpctcvhr_", percentile) + addZero("_", hour);
  }

  // Percentile value , hour
  public static final String PUB_SPEEDPCTL_ALL_HOURLY(int percentile, int hour) {
    return addZero("spdpctclshr_", percentile) + addZero("_", hour);
  }

  // Class id, hour
  public static final String PUB_AVGSPEED_CLASS_HOURLY(int classid, int hour) {
    return addZero("spdavg_clshr_", classid) + addZero("_", hour);
  }

  // Hour
  public static final String PUB_AVGSPEED_CV_HOURLY(int hour) {
    // The hour is padded after an underscore, so hour 8 gives "spdavg_cvhr_08".
    return "spdavg_cvhr" + addZero("_", hour);
  }

  // Hour
  public static final String PUB_AVGSPEED_ALL_HOURLY(int hour) {
    return "spdavg_allhr" + addZero("_", hour);
  }


  // First value kmh, classid, hour
  public static final String PUB_ABOVEGIVENSPEED_CLASS_HOURLY(int kmhValue, int classid, int hour) {
    // The speed is padded to three digits, so 60 km/h, class 9 and hour 7 give
    // "spd_clshr_060_09_07".
    return addTwoZero("spd_clshr_", kmhValue) + addZero("_", classid) + addZero("_", hour);
  }

  // First value kmh, hour
  public static final String PUB_ABOVEGIVENSPEED_CV_HOURLY(int kmhValue, int hour) {
    return addTwoZero("spd_cvhr_", kmhValue) + addZero("_", hour);
  }

  // First value kmh, hour
  public static final String PUB_ABOVEGIVENSPEED_ALL_HOURLY(int kmhValue, int hour) {
    return addTwoZero("spd_allhr_", kmhValue) + addZero("_", hour);
  }

  // Prefix then wgt class id.
  public static final String PUB_GVWCLASS(int classid) {
    return addZero("wgtgvwcls", classid);
  }

  // Prefix then wgt class id.
  public static final String PUB_FREIGHTCLASS(int classid) {
    return addZero("wgtfrtcls", classid);
  }


  // Prefix then wgt class id.
  public static final String PUB_ESALCLASS(int classid) {
    return addZero("wgtesalcls", classid);
  }

  // Prefix then wgt class id.
  public static final String PUB_ESALAVGCLASS(int classid) {
    return addZero("wgtesalavgcls", classid);
  }

  public static final String PUB_UNLCLASS(int classid) {
    return addZero("wgtunlcls", classid);
  }

  public static final String PUB_OVLGVMCLASS(int classid) {
    return addZero("wgtovlgvmcls", classid);
  }

  public static final String PUB_OVLGRPCLASS(int classid) {
    return addZero("wgtovlgrpcls", classid);
  }

  public static String PUB_HEADWAYPCTL(int value) {
    // For example, 5 gives "hedpctf05".
    return addZero("hedpctf", value);
  }

  /**
   * Adds a zero in front of a single digit index.
   *
   * @param startWith prefix placed before the index
   */
  private static String addZero(String startWith, int index) {
    StringBuffer result = new StringBuffer(startWith);
    // Only indexes below 10 are padded, so 7 becomes "07" and 123 stays "123". A negative index
    // also gains a zero, giving "0-1".
    if (index < 10) {
      result.append('0');
    }
    result.append(index);
    return result.toString();
  }

  // Pads the index with zeros to three digits.
  private static String addTwoZero(String startWith, int index) {
    StringBuffer result = new StringBuffer(startWith);
    // Both checks pass below 10, so 5 gets two zeros, 42 gets one and 100 or more gets none.
    // Numbers of 1000 or more are not truncated.
    if (index < 10) {
      result.append('0');
    }
    if (index < 100) {
      result.append('0');
    }
    result.append(index);
    return result.toString();
  }

}
