/*
 * Exports one year of published station values as a CSV download. printFile first streams stations
 * into a GDOTRecordReceiver, either all stations or one group. The receiver keeps one record per
 * station, keyed by client id. The year's publications are then streamed into the same receiver,
 * which fills the matching records. Stations must be fed before publications, because a
 * publication with no record is only counted as missing. Each record then gets the year and is
 * written as one line under a fixed header.
 */
package gov.dorrira.traffic;

import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.ApplicationCustomizationFactory;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.actions.download.DownloadableItemInfo;
import com.wellalin.traffic.actions.download.MimeInfo;
import com.wellalin.traffic.common.AnnualPublicationAccuracy;
import com.wellalin.traffic.common.NameDescriptionInterfaceImpl;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.VehicleClassificationSuperType;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.wellalin.traffic.publish.PublishedValueKeys;
import com.wellalin.traffic.publish.ResultNotPublishedException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;

public class GDOT_TPAS_Export  extends NameDescriptionInterfaceImpl implements ApplicationCustomizationFactory.CustomPublicationsDownload
{

	public GDOT_TPAS_Export()
	{
		super("gdot_pubs", "GDOT Publications");
	}

	@Override
	public String[] getFormatKeys()
	{
		return new String[] { "gdot_tpas" };
	}

	@Override
	public String getFormatKeyDescription(String formatKey)
	{
		if (formatKey.equals("gdot_tpas")) return "GDOT TPAS";
		else return null;
	}

	@Override
	public DownloadableItemInfo getInfo(BIASServletRequestWrapper request, String formatKey) throws Exception
	{
		// The year comes from _yearfrom, and _sitegroup may be null, in which case getFilename
		// falls back to STATEWIDE.
		int year = request.assertInt("_yearfrom");
		String stationGroup = request.getParameter("_sitegroup");
		return new DownloadableItemInfo(MimeInfo.MIME_CSV, getFilename(stationGroup, year), true);
	}

	private String getFilename(String stationGroup, int year)
	{
		if (stationGroup == null) stationGroup = "STATEWIDE";

		// For example, a null group with year y gives gdot_tpas_STATEWIDE_y, and no extension is
		// added here.
		return "gdot_tpas_" + stationGroup + "_" + year;
	}

	@Override
	public void printFile(int year, int roundingType, String stationGroup, String formatKey, String userParam, File file, WimnetServiceImpl service,
			WimnetProgressMeter meter) throws Exception
	{		
		int numberOfStations = 0;
		GDOTRecordReceiver receiver = new GDOTRecordReceiver();
		// The group "_" selects every station, and numberOfSites with null arguments gives the
		// meter total. Any other value is used as a group name.
		if (stationGroup.equals("_"))
		{
			numberOfStations = service.getPs().getPsSite().numberOfSites(null, null);
			meter.action("Selecting stations", numberOfStations);
			service.getPs().getPsSite().getStations(PsSiteSearchKey.ALL, null, false, true, -1, receiver);
		}
		else
		{
			numberOfStations = service.getPs().getPsSitegroup().getNumberOfStationsInGroup(stationGroup);
			meter.action("Selecting stations", numberOfStations);
			service.getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUP, stationGroup, false, true, -1, receiver);
		}
		
		meter.action("Selecting publications", numberOfStations);
		// The K, D and peak truck keys use the receiver's design hour, which setPub also uses to
		// read them back, so the requested keys and the read keys match.
		String[] pubs = new String[] {"aadt", "aadtt", PublishedValueKeys.PUB_K(receiver.designHour), PublishedValueKeys.PUB_D(receiver.designHour), PublishedValueKeys.PUB_VOLCLASS(VehicleClassificationSuperType.single_unit_trucks), 
				PublishedValueKeys.PUB_VOLCLASS(VehicleClassificationSuperType.combination_trucks), PublishedValueKeys.PUB_VOLCLASS_K(VehicleClassificationSuperType.single_unit_trucks, receiver.designHour), 
				PublishedValueKeys.PUB_VOLCLASS_K(VehicleClassificationSuperType.combination_trucks, receiver.designHour) };
		service.getPs().getPsPublications().getPublicationByYear(year, pubs, receiver);
		

		// The receiver does not know the year, so it is stamped on every record. This includes
		// stations with no publication, which keep zero values and 'E' flags.
		for (GDOT_TPAS_Export_Rec rec : receiver.gdotRecs.values()) rec.Year = year;
		meter.action("Printing output", receiver.gdotRecs.size());
		printOutput(file, receiver.gdotRecs.values());
	}


	private void printOutput(File file, Collection<GDOT_TPAS_Export_Rec> gdotRecs) throws FileNotFoundException
	{
		// A PrintWriter on a File creates or truncates it. The close in finally releases the file
		// even if writing a row fails.
		PrintWriter out = new PrintWriter(file);
		try
		{
			out.println("TC Number,Direction,Year,Site Type,AADT,Estimated,Truck Percentage,K Factor,D Factor,SU Truck Percentage,CU Truck Percentage,"
					+ "Peak Hour SU Truck Percentage,Peak Hour CU Truck Percentage,Truck Percentage Estimated");
			out.flush();
	
			for (GDOT_TPAS_Export_Rec rec: gdotRecs)
			{
				Object[] fields = toFields(rec);
				// The first field starts the line, and each later field is preceded by a comma,
				// giving one CSV row per record.
				StringBuilder result = new StringBuilder(fields[0].toString());
				for (int i = 1; i < fields.length; i++)
				{
					result.append(',');
					result.append(fields[i]);
				}
				out.println(result.toString());
				out.flush();
			}
		}
		finally { out.close(); }
	}


	/**
	 * Receives both streams. Each TrafficMonitoringStation becomes a record keyed by client id,
	 * and each PublishedAnnualRecord fills the record with the same client id. Other objects are
	 * ignored, and every object passes because the method returns true.
	 */
	public class GDOTRecordReceiver extends VehicleFilter
	{
		/**
		 * Design hour used for every K, D and peak truck key, both when publications are requested
		 * and when they are read.
		 */
		final int designHour = 30;
		/**
		 * One identification object is reset by set for each station and reused, so records are
		 * built one at a time.
		 */
		private final GaDOTStationIdentification stid = new GaDOTStationIdentification();
		final HashMap<String, GDOT_TPAS_Export_Rec> gdotRecs = new HashMap<String, GDOT_TPAS_Export_Rec>();
		/**
		 * Counts stations whose record could not be built; those stations get no row.
		 */
		public int brokenStationsID = 0;
		/**
		 * Counts publications whose client id had no station record.
		 */
		public int missingStations = 0;
		
		@Override
		protected boolean doFilterOther(Object object) throws Exception
		{
			if (object instanceof PublishedAnnualRecord) setPub( (PublishedAnnualRecord)object);
			else if (object instanceof TrafficMonitoringStation)
			{
				// Any exception while building a record skips only that station, so one bad id
				// does not stop the export.
				try { setStation((TrafficMonitoringStation) object); } 
				catch (Exception ex) { this.brokenStationsID++; }
			}
			return true;
		}
		
		private void setStation(TrafficMonitoringStation station) throws Exception
		{
			GDOT_TPAS_Export_Rec rec = createRec(station);
			// A repeated client id replaces the earlier record.
			this.gdotRecs.put(station.getClientID(), rec);
		}
		
		private GDOT_TPAS_Export_Rec createRec(TrafficMonitoringStation station) throws Exception
		{
			// set is called with the regional hierarchy, then toStationId(1) is read. A failure in
			// either is counted by the caller as a broken station.
			this.stid.set(station.getClientID(), GeorgiaRegionalHierarchy.instance);
			GDOT_TPAS_Export_Rec result = new GDOT_TPAS_Export_Rec();
			result.TC_Number = this.stid.toStationId(1);
			int dirCode = station.getBiDirectionality();
			result.Direction = GDOTDir.getFromDirCode(dirCode);
			// Continuous monitoring maps to PERMANENT and anything else to PORTABLE, so PTMS is
			// never chosen here.
			result.Site_Type = station.isContinuousMonitoring() ? GDOTSiteType.PERMANENT : GDOTSiteType.PORTABLE;
			return result;
		}
		
		private void setPub(PublishedAnnualRecord par) throws ResultNotPublishedException 
		{
			GDOT_TPAS_Export_Rec rec = this.gdotRecs.get(par.getClientID());
			if (rec == null) 
			{
				this.missingStations++;
				return;
			}
			
			// NaN marks a value that could not be read, and -1 marks an accuracy that was not
			// read. setFromPubs skips NaN values, so those fields keep their defaults.
			double aadt = Double.NaN;
			int aadt_accuracy = -1;
			double fraccv = Double.NaN;
			int pctcv_accuracy = -1;
			double single_unit_trucks = Double.NaN;
			double combination_trucks = Double.NaN;
			
			double single_unit_trucks_peak = Double.NaN;
			double combination_trucks_peak = Double.NaN;
			
			// Each value is read in its own try, so one missing publication leaves only its own
			// field unset. The accuracy is read after the value, so it stays -1 when reading the
			// value fails.
			try { aadt = par.getOverallValue("aadt"); aadt_accuracy = par.getAnnualAccuracy("aadt"); } catch (Exception ex) {}
			try { fraccv = par.getOverallValue("pctcv");  pctcv_accuracy = par.getAnnualAccuracy("aadtt");} catch (Exception ex) {}
			try { single_unit_trucks = par.getOverallValue(PublishedValueKeys.PUB_VOLCLASS(VehicleClassificationSuperType.single_unit_trucks)); } catch (Exception ex) {}
			try { combination_trucks = par.getOverallValue(PublishedValueKeys.PUB_VOLCLASS(VehicleClassificationSuperType.combination_trucks)); } catch (Exception ex) {}
			
			try { single_unit_trucks_peak = par.getOverallValue(PublishedValueKeys.PUB_VOLCLASS_K(VehicleClassificationSuperType.single_unit_trucks, this.designHour)); } catch (Exception ex) {}
			try { combination_trucks_peak = par.getOverallValue(PublishedValueKeys.PUB_VOLCLASS_K(VehicleClassificationSuperType.combination_trucks, this.designHour)); } catch (Exception ex) {}
			
			rec.setFromPubs(aadt, fraccv, single_unit_trucks, single_unit_trucks_peak, combination_trucks, combination_trucks_peak, aadt_accuracy, pctcv_accuracy);
			// K and D go straight onto the record, and each stays 0.0 when its publication cannot
			// be read.
			try { rec.K_Factor = par.getOverallValue(PublishedValueKeys.PUB_K(this.designHour)); } catch (Exception e) {}
			try { rec.D_Factor = par.getOverallValue(PublishedValueKeys.PUB_D(this.designHour)); } catch (Exception e) {}
		}
	}
	private Object[] toFields(GDOT_TPAS_Export_Rec rec)
	{
		// Fourteen slots, matching the fourteen header columns in the same order.
		Object[] fields = new Object[14];
		int i = 0;
		
		fields[i++] = rec.TC_Number;
		// Direction is written by its enum name, such as B or N.
		fields[i++] = rec.Direction.name();
		// Year is the export year set in printFile.
		fields[i++] = rec.Year;
		fields[i++] = rec.Site_Type;
		fields[i++] = rec.AADT;
		fields[i++] = rec.Estimated;
		fields[i++] = rec.Truck_Pct;
		fields[i++] = rec.K_Factor;
		fields[i++] = rec.D_Factor;
		fields[i++] = rec.SU_Truck_Pct;
		fields[i++] = rec.CU_Truck_Pct;
		fields[i++] = rec.Peak_Hour_SU_Truck_Pct;
		fields[i++] = rec.Peak_Hour_CU_Truck_Pct;
		fields[i++] = rec.Truck_Pct_Estimated;
		
		return fields;
	}

	enum GDOTDir
	{
		O, B, N, E, S, W;
		
		/**
		 * Codes 0 and 9 map to B, 1 to N, 3 to E, 5 to S and 7 to W. Any other code, such as 2,
		 * gives O.
		 */
		public static GDOTDir getFromDirCode(int dirCode)
		{
			if (dirCode == 0 || dirCode == 9) return B;
			if (dirCode == 1) return N;
			if (dirCode == 3) return E;
			if (dirCode == 5) return S;
			if (dirCode == 7) return W;
			return O;
		}
		
	}
	
	enum GDOTSiteType
	{
		PERMANENT, PORTABLE, PTMS
	}
	
	/**
	 * One output row. Numeric fields start at 0.0 and both estimate flags start at 'E' until
	 * setFromPubs or setPub fill them.
	 */
	public class GDOT_TPAS_Export_Rec
	{
		String TC_Number;
		GDOTDir Direction;
		int Year;
		GDOTSiteType Site_Type;
		double AADT;
		char Estimated = 'E';
		double Truck_Pct;
		double K_Factor;
		double D_Factor;
		double SU_Truck_Pct;
		double CU_Truck_Pct;
		double Peak_Hour_SU_Truck_Pct;
		double Peak_Hour_CU_Truck_Pct;
		
		
		/**
		 * Copies only non-NaN values. AADT gets the flag 'A' when its accuracy counts as measured,
		 * otherwise 'E'. The truck fraction times 100 becomes a percentage with its own flag, so
		 * 0.08 becomes 8.0. Each truck volume is divided by the AADT stored above, so 600
		 * single-unit trucks over an AADT of 12000 gives 5.0.
		 */
		public void setFromPubs(double aadt, double fraccv, double su, double su_peak, double cu, double cu_peak, int aadt_accuracy, int pctcv_accuracy)
		{
			if (!Double.isNaN(aadt))
			{
				this.AADT = aadt;
				this.Estimated = AnnualPublicationAccuracy.isMeasured(aadt_accuracy) ? 'A' : 'E';
			}
			if (!Double.isNaN(fraccv))
			{
				this.Truck_Pct = fraccv * 100.0;
				this.Truck_Pct_Estimated = AnnualPublicationAccuracy.isMeasured(pctcv_accuracy) ? 'A' : 'E';
			}
			if (!Double.isNaN(su)) this.SU_Truck_Pct = (su / this.AADT) * 100.0;
			if (!Double.isNaN(su_peak)) this.Peak_Hour_SU_Truck_Pct = (su_peak / this.AADT) * 100.0;
			if (!Double.isNaN(cu)) this.CU_Truck_Pct = (cu / this.AADT) * 100.0;
			if (!Double.isNaN(cu_peak)) this.Peak_Hour_CU_Truck_Pct = (cu_peak / this.AADT) * 100.0;
		}

		/**
		 * Declared after the method, but like the other fields it is set when the record is built,
		 * so it starts at 'E'.
		 */
		char Truck_Pct_Estimated = 'E';
	}
	
}
