/*
 * Defines a two-level regional hierarchy for Bulgaria. Level 1 holds 28 provinces, each filled in
 * the constructor with a name, population, land area and an optional image path. Level 0 uses a
 * municipality array of 264 slots. Both levels live in fixed arrays indexed by region number minus
 * one, so ids run from 1. The level-based overrides map a level index to these arrays or to level
 * names, and getThumbnailImg turns a stored province image path into a thumbnail address through
 * Wikipedia.
 */
package gov.talmera.traffic;

import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.RegionalHierarchy;
import com.wellalin.traffic.thirdparty.wikipedia.Wikipedia;

public class BulgariaRegionalHierarchy
	extends RegionalHierarchy
{
	/**
	 * A province with id n sits in slot n-1. An id outside 1 to 28 would throw
	 * ArrayIndexOutOfBoundsException in addProvince.
	 */
	private BulgarianProvince[] provinces = new BulgarianProvince[28]; // 28 oblasti
    private RegionDefinition[]  municipalities = new RegionDefinition[264]; // 264 obshtani
	
	public BulgariaRegionalHierarchy()
	{

// define the provinces for my traffic server installation
	addProvince( 1,"Благоевград",  323552,6478,14,"/b/bb/Blagoevgrad_Province_location_map.svg/250px-Blagoevgrad_Province_location_map.svg.png");
	addProvince( 2,"Бургас",       415817,7618,13,"/5/54/Burgas_Province_location_map.svg/250px-Burgas_Province_location_map.svg.png");
	addProvince( 3,"Добрич",       189677,4700,8,null);
	addProvince( 4,"Габрово",      122702,2053,4,null);
	addProvince( 5,"Хасково",      246238,4033,11,null);
	addProvince( 6,"Кърджали",     152808,4032,7,null); 
	addProvince( 7,"Кюстендил",    136686,3027,9,null);
	addProvince( 8,"Ловеч",        141422,4134, 8,null);
	addProvince( 9,"Монтана",      148098,3595,11,null);
	addProvince(10,"Пазарджик",    275548,4393,11,"/2/28/Pazardzhik_Province_location_map.svg/250px-Pazardzhik_Province_location_map.svg.png");
	addProvince(11,"Перник",       133530,2377,6,null);
	addProvince(12,"Плевен",       269752,4216,11,null);
	addProvince(13,"Пловдив",      683027,5973, 18,null); 
	addProvince(14,"Разград",      125190,2648,7,null);
	addProvince(15,"Русе",         235252,2616,8,null);
	addProvince(16,"Шумен",        180528,3365,10,null);
	addProvince(17,"Силистра",     119474,2862,7,null);
	addProvince(18,"Сливен",       197473,3646,4,null);
	addProvince(19,"Смолян",       121752,3532,10,null);
	addProvince(20,"София",       1291591,1349,1,null);
	addProvince(21,"Софийска",     247489,7277, 22,"/9/9f/Sofia_Province_location_map.svg/250px-Sofia_Province_location_map.svg.png");
	addProvince(22,"Стара Загора", 333265,4959,11,null);
	addProvince(23,"Търговище",    120818,2735,5,null);
	addProvince(24,"Варна",        475074,3819,12,null);
	addProvince(25,"Велико Търново",258494,4684,10,null);
	addProvince(26,"Видин",        101018,3071,11,null);
	addProvince(27,"Враца",        186848,4098,10,null);
	addProvince(28,"Ямбол",        131447,4209, 5,"/0/07/Yambol_Province_location_map.svg/250px-Yambol_Province_location_map.svg.png");

	}

	private void	addProvince(int id,String name,int population,int landAreaKm,int mun,String imgThumb)
	{
		// Every province records its population against the fixed year 2011.
		provinces[id-1] = new BulgarianProvince(this,id,name,population,2011,landAreaKm);
		// A null path means the province gets no thumbnail from getThumbnailImg.
		provinces[id-1].img = imgThumb;
	}

	private void	addMunicipality(int provinceID,int id,String name)
	{
		municipalities[id-1] = new BulgarianMunicipality(this,provinceID,id,name);
	}

	@Override // RegionalHierarchy
	public String getThumbnailImg(RegionDefinition def)
	{
		// Municipalities, and provinces without an image path, fall through to null.
		if( def instanceof BulgarianProvince && ((BulgarianProvince)def).img!=null )
		{
			Wikipedia wiki = new Wikipedia();
			return wiki.getUploadThumb(((BulgarianProvince)def).img);
		}
		return null;
	}

	@Override // RegionalHierarchy
	public String 						getStateCode()
	{
		return "bg";
	}

	/**
	 * This returns the internal array itself, so callers see the same province objects the
	 * hierarchy uses.
	 */
	public NameDescriptionInterface[] 	getAllProvinces()
	{
		return provinces;
	}

    //
    // regional hierarchy
    //

	public class BulgarianMunicipality
		extends RegionDefinition
	{
		public BulgarianMunicipality(BulgariaRegionalHierarchy h,int parentId,int index,String name)
		{
			// Municipalities are level 0, and parentId links each one to its province id.
			super.setup(h,0,index,name,parentId);
		}
	}

	public class BulgarianProvince
		extends RegionDefinition
		implements NameDescriptionInterface
	{
		public String img;

        public BulgarianProvince(BulgariaRegionalHierarchy h,int index, String name, int population,int popYear,int areaSqKm)
		{
			// Provinces are level 1 with parent -1, as nothing sits above them.
			super.setup(h,1,index,name,-1);
			super.setupStatistics(population,popYear,areaSqKm,0d,0d,0d,0d,0);
		}

		@Override
		public String getId() { return Integer.toString(getRegionIndex()); }
    }

    @Override
    public int numberOfRegionalLevels()
	{
		return 2;
    }

    @Override
    public int getPrimaryRegionalLevel()
	{
		return 1;
    }

    @Override
    public String getRegionLevelName(int levelIndex)
	{
		switch(levelIndex)
		{
            case 0: return "община";
            case 1: return "области";
            // Only levels 0 and 1 exist, matching numberOfRegionalLevels returning 2.
            default: return null;
		}
    }

    @Override
    public int getNumberOfRegions(int levelIndex)
	{
		switch(levelIndex)
		{
            case 0: return municipalities.length;
            case 1: return provinces.length;
            // An unknown level reports zero regions rather than failing.
            default: return 0;
		}
    }

    @Override
    public RegionDefinition getDefinition(int levelIndex,int regionIndex)
	{
		switch(levelIndex)
		{
            // Region 1 maps to slot 0. A regionIndex of 0 or above the array length throws
            // ArrayIndexOutOfBoundsException.
            case 0: return municipalities[regionIndex-1]; // indexing starts at 1, i.e. regionIndex ranges from (1 to number of regions)
            case 1: return provinces[regionIndex-1];
            default: return null;
		}

    }
}
