/*
 * Renders per-lane speed results as an HTML table of bars built from stacked images, with four
 * columns per channel: day cars, day trucks, night cars and night trucks. toTable first stores the
 * largest day or night lane volume in the options. It then builds each bar through toBar, which
 * sizes the bar from that maximum, has SpeedGraphBarComponents place and color speed markings as
 * SpeedGraphEvent objects, and turns each sorted event into a dot image. Channel 0 of the result
 * is skipped, so channel i+1 fills columns 4i to 4i+3. The options' getWidthPx and getHeightPx
 * divide by the stored maximum, so it must be set before any bar is built.
 */
package com.wellalin.traffic.tagext.laf;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLImage;
import com.wellalin.htmlutils.HTMLObjectList;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.htmlutils.HTMLTableStyle;
import com.wellalin.traffic.WimnetKeys;
import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.report.util.SpeedingAnalysisResult;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Traffic plot of volume with speed summary for each direction and lane.
 * Similar to candlestick plot.
 */
public class SpeedCandlestick {

	/**
	 * Shared by every bar; the maxVehsInWidestBar inside it is overwritten on each toTable call.
	 */
	public final SpeedCandlestickOptions options = new SpeedCandlestickOptions();

	public HTMLTable toTable(SpeedingAnalysisResult speedResult) {
		// Must run before any toBar call, because the width and height scaling divide by this
		// maximum. Taking the larger of day and night puts both periods on one scale.
		this.options.maxVehsInWidestBar = computeMaxVehsToDraw(speedResult);
		// One column per vehicle class and period for each lane channel, leaving out the first
		// channel; for example, 3 channels give 8 columns.
		int COLS = (speedResult.size()-1)*4;
		HTMLTable result = new HTMLTable(1,0, COLS);
		result.getTableStyle().boxStyle.borderStyle.setAll(1,"solid", "silver");
		result.getTableStyle().textStyle.setVerticalAlign(CSS_Constants.bottom);
		result.getTableStyle().boxStyle.setHeightPx(320);
		result.getTableStyle().boxStyle.borderStyle.collapse();
		HTMLTableRow laneLabels = result.getHeaderRow(0);
		HTMLTableRow dayNightLabels = result.addBodyRow();
		HTMLTableRow graphRow = result.addBodyRow();
		HTMLTableRow carTruckLabels = result.addBodyRow();
		graphRow.getRowStyle().boxStyle.setHeightPct(100);
		// The offset ch*4 places the four bars of channel ch+1 side by side; period 0 is day and
		// period 1 is night.
		for (int ch=0; ch < speedResult.size()-1; ch++) {
			SpeedingAnalysisResult.CarTruckSpeeds day = speedResult.getChannel(ch + 1).getPeriod(0);
			SpeedingAnalysisResult.CarTruckSpeeds night = speedResult.getChannel(ch + 1).getPeriod(1);

			HTMLObjectList day_car_bar      = this.toBar(day.cars);
			HTMLObjectList day_truck_bar    = this.toBar(day.trucks);
			HTMLObjectList night_car_bar    = this.toBar(night.cars);
			HTMLObjectList night_truck_bar  = this.toBar(night.trucks);


			graphRow.getCell(ch*4 +0).setValue(day_car_bar);
			graphRow.getCell(ch*4 +1).setValue(day_truck_bar);
			graphRow.getCell(ch*4 +2).setValue(night_car_bar);
			graphRow.getCell(ch*4 +3).setValue(night_truck_bar);
			// Only the first column of each group of four gets the black border, which marks where
			// a lane begins. Day columns get a white background and night columns a grey one.
			setCellStyle(true, 0, 4, graphRow.getCell(ch*4+0).getCellStyle());
			setCellStyle(true, 1, 4, graphRow.getCell(ch*4+1).getCellStyle());
			setCellStyle(false, 2, 4, graphRow.getCell(ch*4+2).getCellStyle());
			setCellStyle(false, 3, 4, graphRow.getCell(ch*4+3).getCellStyle());
		}

		carTruckLabels.setStyleClass("tdsubtitle");
		laneLabels.setStyleClass("tdsubtitle");
		dayNightLabels.setStyleClass("tdsubtitle");

		dayNightLabels.getRowStyle().fontStyle.setBold();
		carTruckLabels.getRowStyle().fontStyle.setBold();
		for (int ch=0; ch < speedResult.size()-1; ch++) {
			SpeedingAnalysisResult.DayNightPeriodSpeedsChannel dnp = speedResult.getChannel(ch+1); //first channel is TotalVolume, so skip

			carTruckLabels.getCell(ch*4 +0).setValue("Cars");
			carTruckLabels.getCell(ch*4 +1).setValue("Trucks");
			carTruckLabels.getCell(ch*4 +2).setValue("Cars");
			carTruckLabels.getCell(ch*4 +3).setValue("Trucks");
			// Each period label spans two columns and the lane label spans four, so the labels
			// line up with the bars below them.
			dayNightLabels.setColSpan(ch*4 +0, 2, "Day");
			dayNightLabels.setColSpan(ch*4 +2, 2, "Night");
			laneLabels.setColSpan(ch*4 +0, 4, Compass.toString(dnp.getDir())+", Ln "+dnp.getLane());

			dayNightLabels.getCell(ch*4 +0).getCellStyle().backgroundStyle.setBackgroundColor("white");
			dayNightLabels.getCell(ch*4 +2).getCellStyle().backgroundStyle.setBackgroundColor("#E0E0E0");

			carTruckLabels.getCell(ch*4 +0).getCellStyle().backgroundStyle.setBackgroundColor("white");
			carTruckLabels.getCell(ch*4 +1).getCellStyle().backgroundStyle.setBackgroundColor("white");
			carTruckLabels.getCell(ch*4 +2).getCellStyle().backgroundStyle.setBackgroundColor("#E0E0E0");
			carTruckLabels.getCell(ch*4 +3).getCellStyle().backgroundStyle.setBackgroundColor("#E0E0E0");
		}

		return result;
	}

	private void setCellStyle(boolean dayOrNight, int col, int totalCols, HTMLTableStyle style) {
		String borderColor = col == 0 ? "black" : "silver";
		String backColor = dayOrNight ? "white" : "#E0E0E0";

		style.textStyle.noWrap();
		style.boxStyle.borderStyle.setOneBorder(3, 1, "solid", borderColor);
		style.boxStyle.setMargin(0,0,0,10);
		style.textStyle.setVerticalAlign(CSS_Constants.bottom);
		style.textStyle.setTextAlign(CSS_Constants.center);
		style.backgroundStyle.setBackgroundColor(backColor);
	}

	private int computeMaxVehsToDraw(SpeedingAnalysisResult speedResult) {
		int dayValue = speedResult.getMaxVolumeInLanes(true);
		int nightValue = speedResult.getMaxVolumeInLanes(false);
		return dayValue > nightValue ? dayValue : nightValue;
	}

	private HTMLObjectList toBar(SpeedingAnalysisResult.SpeedingAnalysisResultTableRecord vehs) {
		// Passes the record's total, its count above the limit, the limit, the 85th-percentile
		// speed and the average speed to the drawing overload.
		return toBar(vehs.getTotalVehs(), vehs.getNumberAboveLimit(), vehs.limitKph, vehs.getPercentile(0.85), vehs.getAverageSpeedKph());
	}

	/**
	 * Builds a 2-D bar showing traffic volume and speed above/below limit.
	 * Width of the bars is based on traffic volume, up to a predetermined maximum width.
	 * Markings below the limit are green, and those at or above the limit are red.
	 * Markings too small to draw are shown as a single black line.
	 * The bar is composed of dot images stacked on top of each other.
	 * The percentage of vehicles exceeding the speed limit is shown as the image title.
	 */
	private HTMLObjectList toBar(int trafficVol, int numberSpeeding, double limit_SpeedKph, double pct85_SpeedKph, double avg_SpeedKph) {
		if (limit_SpeedKph < 0.0 ) limit_SpeedKph = 0.0; //speed is unlimited, display as zero speed limit
		SpeedGraphBarComponents barData = new SpeedGraphBarComponents(limit_SpeedKph, options.getPixelsPerKph(limit_SpeedKph), avg_SpeedKph, pct85_SpeedKph);
		// Width grows with the square root of volume, so bar area tracks volume.
		final double widthPx = options.getWidthPx(trafficVol);
		if (trafficVol > 0) barData.setSpeedingVehicles(numberSpeeding, trafficVol - numberSpeeding, widthPx); //avoids adding zero height gif
		ArrayList<SpeedGraphEvent> lineEvents = barData.computeColorsAndPadding();
		ArrayList<HTMLImage> list = new ArrayList<HTMLImage>();
		for (SpeedGraphEvent event : lineEvents) {
			// Uses one pixel less than the rounded height; for example, 40.4 gives 39. Heights
			// that round to 1 or less become the 1-pixel black line below, which is 2 pixels wider
			// to match the 1-pixel border widths set at indices 1 and 3.
			final int ht = (int) Math.rint(event.heightPx) - 1;
			HTMLImage img = null;
			if (ht > 0) {
				img = new HTMLImage(WimnetKeys.RES_DIR + event.color + "dot.gif");
				img.setHeight(ht);
				img.setWidth((int) Math.rint(widthPx));
				img.getImgStyle().boxStyle.borderStyle.setBorderStyle("solid");
				img.getImgStyle().boxStyle.borderStyle.borderWidth()[0] = 1;
				img.getImgStyle().boxStyle.borderStyle.borderWidth()[1] = 1;
				img.getImgStyle().boxStyle.borderStyle.borderWidth()[2] = 0;
				img.getImgStyle().boxStyle.borderStyle.borderWidth()[3] = 1;
				img.getImgStyle().boxStyle.borderStyle.setBorderColor("black");
			} else {
				img = new HTMLImage(WimnetKeys.RES_DIR + "blackdot.gif");
				img.setHeight(1);
				img.setWidth((int) Math.rint(widthPx)+2);
			}
			if (event.paddingTopPx > 0) {
				img.getImgStyle().boxStyle.setMargin((int) Math.rint(event.paddingTopPx), 0, 0, 0);
			}
			// Only the limit marking carries the tooltip. For example, 30 of 120 vehicles speeding
			// gives "25.0% over limit". The volume check keeps the division away from zero.
			if ( trafficVol > 0 && event.marking == SpeedGraphMarking.speed_limit) {
				DecimalFormat df = new DecimalFormat("0.0");
				img.setTitle(df.format(100.0 * numberSpeeding/trafficVol)+"% over limit");
			}
			list.add(img);
		}
		HTMLObjectList result = new HTMLObjectList();
		// Events arrive in ascending speed order. Walking the list backwards, with a line break
		// after each image, stacks the highest speed on top and zero at the bottom.
		for (int i = list.size()-1; i > -1; i--) {
			result.addHTML(list.get(i));
			result.addBR();
		}
		return result;
	}

	/**
	 * Holds the scaling settings for a bar. A volume equal to maxVehsInWidestBar fills widestBarPx
	 * by limitHeightPx.
	 */
	public class SpeedCandlestickOptions {
		//display options:
		public boolean showDay = true;
		public boolean showNight = true;

		//image output:
		public double limitHeightPx = 150.0; //maximum height of a bar in pixels when drawn at the speed limit kph
		public double widestBarPx = 40.0; //maximum width of each bar in pixels
		public double getPixelsPerKph(double speedLimitKph) {
			// For example, a 60 kph limit gives 150/60 = 2.5 pixels per kph, so the limit sits at
			// limitHeightPx.
			return limitHeightPx / speedLimitKph;
		}
		public double vehsPerPx() {
			// Gives the number of vehicles per square pixel of the largest bar.
			return maxVehsInWidestBar / (limitHeightPx * widestBarPx );
		}
		public String tableClassname = "candlestick";
		private double maxVehsInWidestBar;
		/**
		 * The expression reduces to limitHeightPx * sqrt(volVeh / maxVehsInWidestBar). With a
		 * maximum of 400 vehicles, 100 vehicles give 150 * 0.5 = 75 pixels.
		 */
		public double getHeightPx(double volVeh) {
            double A_1 = limitHeightPx * widestBarPx;
            double factor = volVeh * maxVehsInWidestBar/A_1/
                    Math.sqrt( volVeh * maxVehsInWidestBar/A_1 * widestBarPx/ limitHeightPx) /
                    (volVeh/ maxVehsInWidestBar * limitHeightPx);
            return volVeh/ maxVehsInWidestBar *limitHeightPx * factor *A_1/maxVehsInWidestBar;
		}

		/**
		 * Reduces to widestBarPx * sqrt(volVeh / maxVehsInWidestBar), so width and height shrink
		 * together and bar area stays proportional to volume; 100 of 400 vehicles give 20 pixels.
		 */
		public double getWidthPx(double volVeh) {
			double A_1 = limitHeightPx * widestBarPx;
			double factor = volVeh * maxVehsInWidestBar/A_1/
					Math.sqrt( volVeh * maxVehsInWidestBar/A_1 * widestBarPx/ limitHeightPx) /
					(volVeh/ maxVehsInWidestBar * limitHeightPx);
			return volVeh/ maxVehsInWidestBar * widestBarPx * factor *A_1/maxVehsInWidestBar;
		}
	}

	/**
	 * When two markings share a speed, their declaration order breaks the tie, because compareTo
	 * falls back to the ordinal.
	 */
	private enum SpeedGraphMarking {
		speed_zero, vol_speedok_bottom, speed_limit, speed_avg, speed_85, vol_speeding_top
	}

	private class SpeedGraphEvent implements Comparable<SpeedGraphEvent> {

		public final SpeedGraphMarking marking;
		public final double speedAxisMarkKph;
		public String color;
		public double paddingTopPx;
		public double heightPx;

		public SpeedGraphEvent(SpeedGraphMarking mkg, double spdBottomKph, double htPx) {
			this.marking = mkg;
			this.speedAxisMarkKph = spdBottomKph;
			this.heightPx = htPx;
		}

		@Override
		public int compareTo(SpeedGraphEvent o) {
			// Sorts in ascending order of speed. For example, with the limit clamped to 0,
			// speed_zero and speed_limit both sit at 0, and speed_zero comes first by ordinal.
			double diff = this.speedAxisMarkKph - o.speedAxisMarkKph;  // compare on starting speed value
			if (diff == 0.0) return this.marking.ordinal() - o.marking.ordinal(); //sort in order of marking
			else if (diff > 0.0) return 1;
			else return -1;
		}

		@Override
		public String toString() {
			return marking.name()+" = "+(int) Math.rint(speedAxisMarkKph);
		}

	}

	/**
	 * Holds the markings for one bar. The speed markings exist from construction, while
	 * vol_speedok_bottom and vol_speeding_top stay null until setSpeedingVehicles runs, which
	 * toBar skips for zero volume.
	 */
	private class SpeedGraphBarComponents {

		final SpeedGraphEvent speed_zero;
		SpeedGraphEvent vol_speedok_bottom;
		final SpeedGraphEvent speed_limit;
		final SpeedGraphEvent speed_avg;
		final SpeedGraphEvent speed_85;
		SpeedGraphEvent vol_speeding_top;
		private double limit_SpeedKph;
		private double pixelsPerKph;

		public void setSpeedingVehicles(double numberSpeeding, double numberNotSpeeding, double widthPx) {
			// The heights use the same square-root scaling as the width, applied to each count on
			// its own.
			double numberSpeedingPx = options.getHeightPx(numberSpeeding);
			double numberNotSpeedingPx = options.getHeightPx(numberNotSpeeding);
			speed_limit.heightPx = numberSpeedingPx;
			vol_speeding_top = new SpeedGraphEvent(SpeedGraphMarking.vol_speeding_top,
				limit_SpeedKph+(numberSpeedingPx*options.getPixelsPerKph(limit_SpeedKph)), 0.0);
			// Turns the not-speeding height back into a speed by dividing by pixels per kph and by
			// the bar width. The lower marking is then placed that far below the limit.
			double KphNotSpeed = numberNotSpeedingPx / options.getPixelsPerKph(limit_SpeedKph) / widthPx;
			vol_speedok_bottom = new SpeedGraphEvent(SpeedGraphMarking.vol_speedok_bottom, limit_SpeedKph-KphNotSpeed, numberNotSpeedingPx);
		}

		/**
		 * Returns the zero, below-limit and limit markings sorted by starting speed.
		 */
		public ArrayList<SpeedGraphEvent> getEventsSortedByStartSpeed() {
			ArrayList<SpeedGraphEvent> result = new ArrayList<SpeedGraphEvent>();
			result.add(speed_zero);
			if (vol_speedok_bottom != null) result.add(vol_speedok_bottom);
			result.add(speed_limit);
			Collections.sort(result);
			return result;
		}

		public SpeedGraphBarComponents(double limit_SpeedKph, double pixelsPerKph, double avg_SpeedKph, double speed_85th) {
			this.limit_SpeedKph = limit_SpeedKph;
			this.pixelsPerKph = pixelsPerKph;
			speed_zero = new SpeedGraphEvent(SpeedGraphMarking.speed_zero, 0.0, 0.0);
			speed_limit = new SpeedGraphEvent(SpeedGraphMarking.speed_limit, limit_SpeedKph, 0.0);
			speed_avg = new SpeedGraphEvent(SpeedGraphMarking.speed_avg, avg_SpeedKph, 0.0);
			speed_85 = new SpeedGraphEvent(SpeedGraphMarking.speed_85, speed_85th, 0.0);

		}

		/**
		 * Sets the color of each marking.
		 * The padding top is also computed to correctly display a baseline.
		 */
		public ArrayList<SpeedGraphEvent> computeColorsAndPadding() {
			speed_zero.color = "grey";
			// The zero marking's top margin lifts the bar so its base sits at the bottom speed
			// position. That position is the lower marking's speed in pixels minus its height, or
			// the limit's pixel position when no volume was set.
			if (vol_speedok_bottom != null) speed_zero.paddingTopPx = vol_speedok_bottom.speedAxisMarkKph * pixelsPerKph - vol_speedok_bottom.heightPx;
			else if (speed_limit != null) speed_zero.paddingTopPx = speed_limit.speedAxisMarkKph * pixelsPerKph;
			// Overrides the grey set above: zero speed becomes green under a positive limit and
			// red when the limit is 0.
			setGreenOrRed(speed_zero);
			setGreenOrRed(vol_speedok_bottom);
			setGreenOrRed(speed_limit);
			setGreenOrRed(speed_avg);
			setGreenOrRed(speed_85);
			setGreenOrRed(vol_speeding_top);

			// The average, 85th-percentile and upper volume markings get colors but are not in
			// this list, so they are not drawn.
			return getEventsSortedByStartSpeed();
		}

		private void setGreenOrRed(SpeedGraphEvent event) {
			if (event == null) return;
			// At or above the limit counts as red, so the limit marking itself is always red.
			if (event.speedAxisMarkKph >= limit_SpeedKph) event.color = "red";
			else event.color = "green";
		}
	}

}
