package com.wellalin.traffic.processor;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.common.EstimationProfile;
import com.wellalin.traffic.common.EstimationProfileList;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.SiteGroupList;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficFactor;
import com.wellalin.traffic.common.TrafficFactorSet;
import com.wellalin.traffic.common.TrafficFactorsVehClass;
import com.wellalin.traffic.ps.PsFactory;
import com.wellalin.traffic.ps.PsSiteGroup;
import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.wellalin.traffic.publish.PublishedValueKeys;

import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;

/**
 * Searches for traffic factors for a given station ID.
 * Returned values are aggregated from 3 sources (in order of precedence):  
 * <ol>
 * <li>the published parent folder's annual record for that year.</li>  
 * <li>the factors assigned to the site's station groups in the database survey table.</li>
 * <li>the default traffic factors assigned for that year.</li>
 * </ol>
 *
 */
public class StationFactorFinder {
	private PsFactory psFactory;
	/**
	 * Starts at -1 so the first setYear call from the constructor never short-circuits on the
	 * same-year check.
	 */
	private int yearOfFactors = -1;
	private EstimationProfileList allForCurrentYear;
	private EstimationProfile defaultAxleTruck;
	private EstimationProfile defaultSeasonalDaily;
	/**
	 * Twenty zero-valued growth entries, one per RFC, used as the statewide fallback when the year
	 * has no ungrouped annual profile.
	 */
	private TrafficFactor defaultGrowth=new TrafficFactor(20,0);
	
	public StationFactorFinder(PsFactory ps,int yearOfFactors) throws Exception {
		
		this.psFactory=ps;
		this.setYear(yearOfFactors);
	}
	
	
    public void setYear(int yearOfFactors) throws Exception
    { 
        // Calling again with the same year keeps the already loaded profiles and defaults without
        // another database read.
        if (this.yearOfFactors==yearOfFactors) return;
        
        this.yearOfFactors = yearOfFactors;
        this.allForCurrentYear=this.psFactory.getPsTrafficFactors().getByYear(yearOfFactors);
        this.defaultAxleTruck=null;
        this.defaultSeasonalDaily=null;
        this.defaultGrowth=new TrafficFactor(20,0);
        
        // Only profiles with no station group name act as defaults; if several share a period, the
        // last one in list order wins.
        for (EstimationProfile ep:this.allForCurrentYear)
        {
            if (ep.getStationGroupName()==null)
            {
                if (ep.getPeriod()==EstimationProfile.FactorType.ACF_And_Truck)
                    this.defaultAxleTruck=ep;
                else
                if (ep.getPeriod()==EstimationProfile.FactorType.SeasonalAndDaily)
                    this.defaultSeasonalDaily=ep;
                else 
                if (ep.getPeriod()==EstimationProfile.FactorType.Annual)
                {
                    // Values are copied into the existing 20-entry growth factor, so an annual
                    // profile with more than 20 values depends on how TrafficFactor handles an
                    // out-of-range index.
                    for (int rfc=0;rfc<ep.size();rfc++)
                    {
                        this.defaultGrowth.setValue(rfc,ep.getValue(rfc));
                        this.defaultGrowth.setOrigin(TrafficFactor.TrafficFactorOrigin.odefault,ep.getDescription());
                    }
                }
            }
        }
        
    }
	
	/**
	 * Searches for station factors for a specific loading process. The factors are selected and ordered as follows
	 * <ol>
	 * <li>the published parent folder's annual record for that year.</li>  
	 * <li>the factors assigned to the site's station groups in the database survey table.</li>
	 * <li>the default traffic factors assigned for that year.</li>
	 * </ol>
	 * @param siteId the site's PsSiteGroup, 'master' site ID
	 * @param parentStationId the site's parent station or null if no parent. 
	 * @return the factor set that conforms to {@link #getFactorsForAnnualStats(int, String)}
	 * @throws Exception
	 */
	public TrafficFactorSet getFactorsForLoading(int siteId,String parentStationId) throws Exception
	{
		return this.getFactorsForAnnualStats(siteId, parentStationId);		
	}
	
	
	/** 
	 * Returns a factor set that gets the truck-per-vehicle class, seasonal and weekly, and growth factors from the following sources:
     * <ol>
     * <li>the published parent folder's annual record for that year.</li>  
     * <li>the factors assigned to the site's station groups in the database survey table.</li>
     * <li>the default traffic factors assigned for that year.</li>
     * </ol> */
	public TrafficFactorSet getFactorsForAnnualStats(int siteId,String parentStationId) throws Exception {
		// Sources are applied in precedence order, and each later step only fills what is still
		// unset, so parent publications win over group tables, which win over year defaults.
		FactorSelection result=new FactorSelection();
		
		// An empty parent station ID is treated the same as null and skips the publication lookup.
		if (parentStationId!=null && parentStationId.length()>0)
			this.getFactorsFromParentPubs(result,parentStationId);
		
		this.getFactorsFromTables(siteId,result);
		this.getFactorsFromDefaultTables(result);
		
		return result;
	}
	
	/** Return the default statewide growth factors for the current year */
	public TrafficFactor getStatewideGrowthFactor() throws Exception
	{
		// defaultGrowth is assigned at construction and never set to null here, so this branch
		// does not run from this class alone.
		if (defaultGrowth == null) 
			 ThrowWimnetException.volumeProfileNotFound("STATEWIDE");
		
		return defaultGrowth;
		
	}
	
	public int getCurrentYear()
	{
		return yearOfFactors;
	}
	
	private void getFactorsFromTables(int siteid,FactorSelection result) throws Exception
	{
		//Look for current factors using the site group assignments
		
		SiteGroupList groups=this.psFactory.getPsSitegroup().getPublicStationGroups(siteid);
		// Groups are scanned in list order; the first group of each category that yields a profile
		// fills that factor type and later ones are ignored.
		for (int i=0;i<groups.size();i++)
		{
			SiteGroup stationGroup=groups.getGroup(i); 
			switch (stationGroup.getCategory())
			{
			
			case patta:
				// A group with no profile for the year returns null and leaves the slot open for a
				// later group or the defaults.
				if (!result.hasClassFactors()) 
					result.setAxleTruck(this.allForCurrentYear.getFromGroupName(stationGroup.getName()),TrafficFactor.TrafficFactorOrigin.otables);
				break;
			case pattn:
				if (!result.hasTimeFactors()) 
					result.setMonthlyDaily(this.allForCurrentYear.getFromGroupName(stationGroup.getName()),TrafficFactor.TrafficFactorOrigin.otables);
				break;
			case pattg:
				if (!result.hasAnnualGrowthFactor()) 
					result.setAnnual(this.allForCurrentYear.getFromGroupName(stationGroup.getName()),TrafficFactor.TrafficFactorOrigin.otables);
				break;
			default:
				break;
			}
		}
		
	}
	
	private void getFactorsFromParentPubs(FactorSelection tpf, String parentStationId) throws Exception
	{
		
		
		//Look for a published daily factors	
		String[] keys=new String[10];
		keys[0]="axlepv";
		keys[1]="aadt";
		keys[2]="actualhours";
		for (int idx=0;idx<7;idx++)
			keys[idx+3]=PublishedValueKeys.PUB_AADAILYPROFILE(idx);
		
		PublishedAnnualRecord pub=psFactory.getPsPublications().getPublication(parentStationId,yearOfFactors,keys,true);	
		
		tpf.setFromPubs(pub,TrafficFactor.TrafficFactorOrigin.oparentpubs);
		
			
	}
	
	private void getFactorsFromDefaultTables(FactorSelection result)
	{
		
			if (!result.hasClassFactors())
			{
				if (this.defaultAxleTruck!=null) 
					result.setAxleTruck(this.defaultAxleTruck,TrafficFactor.TrafficFactorOrigin.odefault);
			}
				
			if (!result.hasTimeFactors())
			{
				if (this.defaultSeasonalDaily!=null)
					result.setMonthlyDaily(this.defaultSeasonalDaily,TrafficFactor.TrafficFactorOrigin.odefault);
			}
				
			if (!result.hasAnnualGrowthFactor())
			{
				// Shares the finder's own growth instance rather than a copy, so changes through
				// the returned set reach the finder's default and other sets that took it.
				if (this.defaultGrowth!=null)
					result.setAnnual(this.defaultGrowth);
			}
		
		
	}
	
	
	public int numberOfFactorTables(EstimationProfile.FactorType ft)
	{
		int result=0;
		for (EstimationProfile ep:this.allForCurrentYear)
		{
			if (ep.getPeriod()==ft) result++;
		}
		
		return result;
	}

	/** function to recieve a station and a factor */
	public interface ReceiveStationWithFactor{
		/**
		 * Called once per matching station and growth profile, so a station in several annual
		 * groups is reported several times.
		 */
		void receiveFactor(PsSiteGroup.StationStationGroup station,double factor);
		}
	
	/** Finds growth rates for the stations in a given group and provides those rate together with each station
	 * @throws Exception */
	public void getGrowthFactors(Set<Integer> siteIDs, ReceiveStationWithFactor out) throws Exception{
	
		for (EstimationProfile profile:this.allForCurrentYear)
		{
			//only annual growth profiles with a group name specified
			if (profile.getPeriod()!=EstimationProfile.FactorType.Annual || profile.getStationGroupName()==null)
				continue;
			
			// get the stations in this group
			List<PsSiteGroup.StationStationGroup> ssgAssignments=this.psFactory.getPsSitegroup().getStationStationGroups(profile.getStationGroupName(), true);
			
			//calculate the rate for each station 
			for (PsSiteGroup.StationStationGroup ssg:ssgAssignments)
			{
				// Stations in the group but outside the requested site set are skipped.
				if (!siteIDs.contains(ssg.getSiteId())) continue;
				
				// The station's RFC selects which entry of the group's annual profile applies.
				double factor=profile.getValue(ssg.getStationRFC());
				out.receiveFactor(ssg, factor); 
			}
			
		}
	}
	
	/** Implements the TrafficFactorSet interface and stores factors */
	class FactorSelection implements TrafficFactorSet
	{
		/**
		 * Publications need more than 31 days of recorded hours (744 hours) before their seasonal
		 * and daily ratios replace the defaults.
		 */
		private int MIN_DAYS_PERM_DATA=31;
		/**
		 * One slot per RFC 0 to 19; each slot starts without an origin until a source fills it.
		 */
		private TrafficFactorsVehClass[] acf=new TrafficFactorsVehClass[20];
		/**
		 * Daily and seasonal factors start at 1.0, meaning no adjustment.
		 */
		private TrafficFactor _daily=new TrafficFactor(7,1.0);
		private TrafficFactor _seasonal=new TrafficFactor(12,1.0);
	
		private TrafficFactor _annualGrowth=null;
		
		
		public FactorSelection()
		{
			for (int i=0;i<this.acf.length;i++)
				this.acf[i]=new TrafficFactorsVehClass(i,"ACF for RFC " + i);
		}
		/** Get the factors for seasonal adjustment, always 12 entries*/
		public TrafficFactor getSeasonalFactors()
		{ return _seasonal; 
		}
		/** Get the factors for daily adjustment, always 7 entries*/
		public TrafficFactor getDailyFactors()
		{ return _daily; }
		
		/** Get seasonal and daily factors for the month and day of week, returned as a 2 element array in the order of month and day*/
		public double[] getSeasonalDaily(long date) {
			GregorianCalendar gc=TimeUtils.newCalendar(date);
			int month=gc.get(GregorianCalendar.MONTH);
			int dow=gc.get(GregorianCalendar.DAY_OF_WEEK);
			
			// Calendar months run 0 to 11 and DAY_OF_WEEK runs 1 (Sunday) to 7, so the day is
			// shifted to a 0-based index.
			return new double[] { _seasonal.getValue(month),_daily.getValue(dow-1)};
			
		}
		//-------------------------------------
		protected void setFromPubs(PublishedAnnualRecord pub,
				TrafficFactor.TrafficFactorOrigin pORIGIN) throws Exception{
			//get the axle per vehicle
			double axlePerVeh=0;
			// A missing axle-per-vehicle value is treated as 0 and leaves the class factors unset.
			try {
					axlePerVeh=pub.getAnnualResult("axlepv");
			} catch (Exception e	)
				{}
			if (axlePerVeh > 0)
			{
				for (int i=0;i<this.acf.length;i++)
					this.acf[i].setAxlesPerVehicle(axlePerVeh,pORIGIN,pub.getClientID());
			}
			
			//get the seasonal and daily values
			double aadt;
			// Unlike axlepv, a missing aadt or hours value is not caught here and aborts the whole
			// lookup.
			aadt=pub.getAnnualResult("aadt");
			double ah;
			ah=pub.getAnnualResult("actualhours");
			
			boolean hasTimeFactors=false;
			
			if (aadt > 0 && ah > MIN_DAYS_PERM_DATA*24)
			{
				for (int month=0;month<12;month++)
				{
					
					double seasonal=0;
					try { seasonal=pub.getMonthlyResult(month,"aadt");
						// Time factors count as found once any monthly value can be read, even if
						// others are missing.
						hasTimeFactors=true;
					} catch (Exception e) {}
					
					// The factor is annual over monthly AADT, e.g. 1000 / 800 = 1.25; a missing or
					// zero month stays at 1.0.
					this._seasonal.setValue(month,seasonal!=0? aadt/seasonal:1.0);
				}
				for (int dow=0;dow<7;dow++)
				{
					double daily=0;
					try { daily=pub.getAnnualResult(PublishedValueKeys.PUB_AADAILYPROFILE(dow));
					} catch (Exception e) {}
					
					this._daily.setValue(dow,daily!=0? aadt/daily:1.0);
				}
				
				// Without the origin being set, hasTimeFactors stays false and later sources
				// overwrite these computed values.
				if (hasTimeFactors) {
				this._seasonal.setOrigin(pORIGIN,pub.getClientID());
				this._daily.setOrigin(pORIGIN,pub.getClientID());
				}
			}

		}
		
		protected void setAxleTruck(EstimationProfile prof,TrafficFactor.TrafficFactorOrigin pORIGIN)
		{
			// A null profile leaves the slots unset so a lower-precedence source can fill them.
			if (prof==null) return;
			
			for (int rfc=0;rfc<this.acf.length;rfc++)
				try {
					this.acf[rfc].setFrom(prof,rfc,pORIGIN);
				} catch (ArrayIndexOutOfBoundsException aioobe) {}
		}
		
		protected void setMonthlyDaily(EstimationProfile prof,TrafficFactor.TrafficFactorOrigin pORIGIN)
		{
			if (prof==null) return;
			
			this._seasonal.setOrigin(pORIGIN,prof.getDescription());
			this._daily.setOrigin(pORIGIN,prof.getDescription());
			
			for (int month=0;month<12;month++)
			{
				this._seasonal.setValue(month,prof.getValue(month));				
			}
			for (int dow=0;dow<7;dow++)
			{
				// The time profile stores 12 monthly values followed by 7 daily values, so day d
				// sits at index 12+d.
				this._daily.setValue(dow,prof.getValue(12+dow));
			}
		}
		
		protected void setAnnual(EstimationProfile ep,TrafficFactor.TrafficFactorOrigin pORIGIN)
		{
			if (ep==null) return;
			
			this._annualGrowth=new TrafficFactor(ep.size(),0);
			for (int rfc=0;rfc<ep.size();rfc++)
			{
				this._annualGrowth.setValue(rfc,ep.getValue(rfc));
			}
			this._annualGrowth.setOrigin(pORIGIN,ep.getDescription());
			
		}
		
		protected void setAnnual(TrafficFactor prof)
		{
			if (prof == null) return;
			this._annualGrowth=prof;
		}
		
		public boolean hasTimeFactors()
		{ return this._seasonal.getOrigin()!=TrafficFactor.TrafficFactorOrigin.onone; 
		}
		
		@Override
		public TrafficFactorsVehClass getClassFactors(int rfc,int month) {
			return this.acf[rfc];
		}
		
		@Override
		public boolean hasClassFactors() {
			// Only RFC 0's origin is checked, taken as representative of the whole array.
			return this.acf[0].getACF().getOrigin()!=TrafficFactor.TrafficFactorOrigin.onone;
		}
		@Override
		public TrafficFactor getAnnualGrowthFactors() {
			return this._annualGrowth;
		}
		@Override
		public boolean hasAnnualGrowthFactor() {
			return this._annualGrowth != null;
		}
		
		
	}



	
}
