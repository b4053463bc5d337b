/*
 * Defines a two-level regional hierarchy for Saudi Arabia: level 0 holds 13 provinces and level 1
 * holds 5 regions, each with English and Arabic names and an optional locator image URL. The
 * constructor fills both fixed-size arrays, creating each region before the provinces that point
 * to it. Lookups by level and one-based index then read from those arrays.
 */
package gov.valnoro.traffic;

import com.wellalin.traffic.common.RegionalHierarchy;
import com.wellalin.traffic.thirdparty.wikipedia.Wikipedia;

public class SaudiArabiaRegions extends RegionalHierarchy
{
  /**
   * Sized exactly for indexes 0 to 12 and 0 to 4 as used in the constructor; adding an entry needs
   * a larger array, or addProvince throws ArrayIndexOutOfBoundsException.
   */
  private SAProvince[] provinces= new SAProvince[13];
  private SARegion[] regions= new SARegion[5];
  public SaudiArabiaRegions()
  {
    Wikipedia wiki = new Wikipedia();
    SARegion region=null;
    // Every region is given 0 as its ISO 3166-2 code, so each one reports "0" from get_ISO3166_2.
    region=addRegion(0,0,"Najd Region (center)",null,wiki.getUploadCommons("/d/d4/Saudi_Arabia_-_Nejd_region_locator.png"));
    {
      // Latitude and longitude are passed as 0; the next two numbers are area in square kilometres
      // and population.
      addProvince(0,region,"Ḥā'il","حائل","Ha'il",0,0,103887,527033,wiki.getUploadCommons("/4/47/Saudi_Arabia_-_Ha%27il_province_locator.png"));
      addProvince(1,region,"Qasīm","القصيم","Buraidah",0,0,65000,1016756,null);
      addProvince(2,region,"Riyad","الرياض","Riyadh",0,0,412000,5455363,wiki.getUploadCommons("/a/ab/Saudi_Arabia_-_Ar_Riyad_province_locator.png"));
    }
    region=addRegion(1,0,"Hijaz\u00a0Region (west)",null,wiki.getUploadThumb("/9/9f/Hijaz.png/275px-Hijaz.png"));
    {
      addProvince(3,region,"Tabuk","تبوك","Tabuk",0,0,108000,691517,wiki.getUploadCommons("/f/ff/Saudi_Arabia_-_Tabuk_province_locator.png"));
      addProvince(4,region,"Madinah","المدينة","Medina",0,0,173000,1512076,wiki.getUploadCommons("/7/7d/Saudi_Arabia_-_Al_Madinah_province_locator.png"));
      addProvince(5,region,"Makkah","مكة","Mecca",0,0,164000,5797971,wiki.getUploadCommons("/c/c1/Saudi_Arabia_-_Makkah_province_locator.png"));
      addProvince(6,region,"Bahah","الباحة","Al Bahah",0,0,9921,377739,wiki.getUploadCommons("/a/ab/Saudi_Arabia_-_Al_Bahah_province_locator.png"));
    }
    region=addRegion(2,0,"North",null,null);
    {
      addProvince(7,region,"Northern Borders","الحدود الشمالية","'Ar'ar",0,0,127000,279286,wiki.getUploadCommons("/3/32/Saudi_Arabia_-_Al_Hudud_ash_Shamaliyah_province_locator.png"));
      addProvince(8,region,"Jawf","الجوف","Sakakah",0,0,100212,361676,wiki.getUploadCommons("/e/e0/Saudi_Arabia_-_Al_Jawf_province_locator.png"));
    }
    region=addRegion(3,0,"South",null,null);
    {
      addProvince(9,region,"Jizan","جيزان","Jizan",0,0,11671, 1186139,wiki.getUploadThumb("/1/1e/Jizan_in_Saudi_Arabia.svg/250px-Jizan_in_Saudi_Arabia.svg.png"));
      addProvince(10,region,"Asir","عسير","Abha",0,0,81100, 1688368,wiki.getUploadCommons("/f/fe/Saudi_Arabia_-_%27Asir_province_locator.png"));
      addProvince(11,region,"Najran","نجران","Najran",0,0,119000,419457,wiki.getUploadCommons("/a/a0/Saudi_Arabia_-_Najran_province_locator.png"));
    }
    region=addRegion(4,0,"East",null,null);
    {
      addProvince(12,region,"Eastern Province","الشرقية","Dammam",0,0,710000,3360157,wiki.getUploadCommons("/7/7e/Saudi_Arabia_-_Ash_Sharqiyah_province_locator.png"));
    }
  }


  /**
   * Stores the region at the zero-based index but gives it the one-based number index+1, which
   * getDefinition undoes.
   */
  private SARegion addRegion(int index,int iso3166_2Code, String nameEn, String nameAr,String img)
  {
    regions[index]= new SARegion(this,index+1,Integer.toString(iso3166_2Code),nameEn,nameAr,img);
    return regions[index];
  }

  /**
   * Area and population go to setupStatistics inside SAProvince; latitude and longitude are set
   * separately after construction.
   */
  private void addProvince(int index,SARegion region, String nameEn, String nameAr,String Capital,double lat, double lng, int Areakm2,int Population2005,String imgUrl)
  {
      provinces[index]= new SAProvince(this,region,index+1,nameEn,nameAr,Capital,Areakm2,Population2005,imgUrl);
      provinces[index].setLatLng(lat,lng);
  }

  public String getDescription()
  {
    return "Provinces of Saudi Arabia";
  }

  public String getStateCode() { return "KSA";}

  public int numberOfRegionalLevels()
  {
    return 2;
  }

  public int getPrimaryRegionalLevel()
  {
      return 0;
  }

  /**
   * Level 0 (provinces) has an Arabic name and level 1 the English "Region"; any other level gives
   * null, just as getNumberOfRegions gives 0.
   */
  public String getRegionLevelName(int levelIndex)
  {
    switch (levelIndex)
    {
     case 0:  return "مناطق إدارية";
     case 1: return "Region";
    }
    return null;
  }

  public int getNumberOfRegions(int levelIndex)
  {
    switch (levelIndex)
    {
     case 0:  return provinces.length;
     case 1: return regions.length;
    }
    return 0;
  }

  /**
   * regionIndex must be between 1 and the level's count; 0 or a value past the end throws
   * ArrayIndexOutOfBoundsException, while an unknown level returns null.
   */
  public RegionDefinition getDefinition(int levelIndex, int regionIndex)
  {
    switch (levelIndex)
    {
     // Regions, like provinces, are stored with one-based indexes.
     case 0:  return provinces[regionIndex-1];
     case 1: return regions[regionIndex-1];
    }
    return null;
  }

  /**
   * Returns the stored image URL, which is null for the North, South and East regions and for
   * Qasīm.
   */
  public String getThumbnailImg(RegionDefinition reg)
  {
    if (reg instanceof SALocation)
    {
      SALocation rg = (SALocation)reg;
      return rg.imgUrl;
    }
    return null;
  }

  private abstract class SALocation  extends RegionDefinition
  {
    protected String imgUrl;
    protected String arabicName;
    public String getLabel()
    {
      // Prefers the Arabic name when one was given; every SARegion is built with a null Arabic
      // name, so only provinces show Arabic labels.
      return (arabicName!=null ? arabicName : super.getLabel());
    }

  }

  private class SARegion extends SALocation
  {
    private String iso3166_2Code;
    public SARegion(SaudiArabiaRegions saudi,int regionIndex,String iso3166_2Code,String nameEnglish, String nameArabic, String img)
    {
      // Regions are set up at level 1 with -1 as the last argument, in the place where provinces
      // pass their region's index.
      super.setup(saudi,1,regionIndex,nameEnglish, -1);
      this.iso3166_2Code=iso3166_2Code;        
      this.imgUrl=img;
      this.arabicName=nameArabic;;
    }
    public String get_ISO3166_2() { return this.iso3166_2Code;}
  }

  private class SAProvince extends SALocation
  {

    public SAProvince(SaudiArabiaRegions saudi,SARegion region, int regionIndex, String nameEnglish,String nameArabic,String Capital, int areaSqKm,int Population2004,String imgUrl)
    {
      // Links the province to its parent through region.getRegionIndex(), so the region must be
      // created first.
      super.setup(saudi,0,regionIndex,nameEnglish, region.getRegionIndex());
      super.setupStatistics(Population2004,2004,areaSqKm,0,0,0,0,0);
      this.imgUrl=imgUrl;
      this.arabicName=nameArabic;
    }
  }
}
