/*
 * Builds a vehicle class histogram, either one vehicle at a time or from hourly tallies. The
 * classification level picks the source: primary uses the class tallies or the vehicle's first
 * class, otherwise the length tallies or its second class. Tally input also counts distinct tally
 * times for this result's location and hands that count on as data hours at close. Bin positions
 * are mapped back to class ids through each bin's low bound for axle totals and the car, truck and
 * error split. A nested label set names the lanes and the three series of a split chart.
 */
package com.wellalin.traffic.report.util;

import bias.security.User;

import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.VehicleClassifier;
import com.wellalin.traffic.tagext.LanguageLabel;
import com.wellalin.traffic.tagext.laf.GoogleChartWidget;
import com.wellalin.traffic.tagext.laf.LocationLabeling;
import com.ixnovia.math.Histogram;

/**
 * the result from a class count. The result can be vehicle class or length class depending on setup.
 *
 */

public class ClassMixResult extends HistogramReportResult
{
	
	
	
	/**
	 * Chooses which classification fills the histogram for both vehicle and tally input.
	 */
	private VehicleClassifier.ClassificationHierarchyLevel primaryorSecondaryClass = VehicleClassifier.ClassificationHierarchyLevel.Primary;
	protected VehicleClassifier classifier;
	public ClassMixResult()
	{
	}
	
	public ClassMixResult(VehicleClassifier.ClassificationHierarchyLevel primaryorSecondaryClass ,VehicleClassifier vc)
	{
		this(primaryorSecondaryClass ,vc.getMinimum(), vc.getNumberOfClasses());
		classifier = vc;
	}
	public ClassMixResult(int minClass, int numClasses)
	{
		this( VehicleClassifier.ClassificationHierarchyLevel.Primary, minClass, numClasses);
		
	}
	public ClassMixResult(VehicleClassifier.ClassificationHierarchyLevel primaryorSecondaryClass,int minClass, int numClasses)
	{
		super( new Histogram(minClass, numClasses, 1));
		this.primaryorSecondaryClass = primaryorSecondaryClass;
		this.minClass = minClass;
		this.numClasses = numClasses;
	}

	protected boolean doFilter(Vehicle vehicle) throws Exception
	{

		this.getHistogram().add(primaryorSecondaryClass == VehicleClassifier.ClassificationHierarchyLevel.Primary ? vehicle.getVehicleClass() : vehicle.getVehicleClass2());
		return true;
	}

	private int minClass = 0;
	private int numClasses;
	private int numHours = 0;
	private long _lastTime;
	protected boolean doFilter(final WimnetTally tally) throws Exception
	{

		
		// Counts an hour whenever the tally time differs from the last one seen for this location;
		// repeated tallies at one time count once.
		if (this.getLocId() == tally.getLocId())
		{
			if (tally.getTime() != _lastTime)
			{
				numHours++;
				_lastTime = tally.getTime();
			}
		}
		
		
		if (primaryorSecondaryClass == VehicleClassifier.ClassificationHierarchyLevel.Primary)
		{
			// Inclusive range, e.g. minClass 1 and numClasses 12 read classes 1 through 12.
			for (int i = minClass; i <= numClasses; i++)
				getHistogram().add(i, tally.getVehClassCount(i)); 
		}
		else
		{
			// secondary classification is taken from the length tallies
			if (tally.hasLengthTallies())
			{
 				for (int i = minClass; i <= numClasses; i++)
 					getHistogram().add(i, tally.getLengthTallies().getCount(i));
			}
				
		}

		return true;
	}

	public long numberOfVehicles()
	{
		return getHistogram().getTotal();
	}
	
	public long numberOfAxles()
	{
		// Returns 1 when no classifier was supplied.
		if (classifier == null)
			return 1;
		long result = 0;
		for (int i = 0; i < classifier.getNumberOfClasses(); i++)
		{
			// Histogram index i is mapped to its class through the bin's low bound.
			result = (long) (result + classifier.axlesPerVehicle(getVehicleClassId(i)) * getHistogram().getCategory(i).getNumber());
		}

		return result;
	}

	/** Counts per group: cars, trucks, errors. */
	public int[] getCarsTrucksErrors(VehicleClassifier vc)
	{
		int[] result = new int[3];
		if (vc == null)
			return result;

		for (int index = 0; index < this.getHistogram().size(); index++)
		{
			int classID = this.getVehicleClassId(index);
			final int count = (int)this.getVehicleClassCount(index);
			try
			{
				// The group number 1 to 3 maps to slots 0 to 2; a group outside that range throws,
				// and that class's count is skipped.
				result[vc.isCarTruckError(classID) - 1] += count;
			}
			catch (Exception ex)
			{
			}
		}
		return result;

	}

	public int getVehicleClassId(int indexNotTheClass)
	{
		return (int)(getHistogram().getCategory(indexNotTheClass).getLow());
	}

	public long getVehicleClassCount(int indexNotTheClass)
	{
		return getHistogram().getCategory(indexNotTheClass).getNumber();
	}

	@Override
	protected void doClose() throws Exception
	{
		// Reports the hour count gathered from tallies as the result's data hours.
		this.setActualDataHours(numHours);
		
	}
	/** Chart labels for a bar with 2 / 3 sets. series( cars, trucks, errors) */
	public static class ClassSplitChartLabels extends GoogleChartWidget.SimpleXYLabels
	{
		private User u;
		private LoggingPosition[] locInfo;
		public ClassSplitChartLabels(  User user, LoggingPosition[] locInfo)
		{
			super( LanguageLabel.getMessage(72,user),null ,"Lane", LanguageLabel.getMessage(173,user));
			u = user;
			this.locInfo = locInfo;
			this.widthPx = 800;
			this.numSeries = 3;
		}
		@Override
		public String getCategoryX(int catID)
		{
			return LocationLabeling.getLaneDirString( locInfo[catID] ,true,u);
		};
		@Override
		public String getYAxis(int series)
		{
			switch (series)
			{
				case 0: return "Cars";
				case 1: return "Trucks";
				case 2: return "Errors";
				default: return "Class ?";
			}
		};
		
	
	}
}
