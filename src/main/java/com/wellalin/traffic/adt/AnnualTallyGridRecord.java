/*
 * Holds one hourly cell of a tally grid: its volume, status and comment, plus calendar position
 * fields. Records order by volume alone, and the copy, add and scale methods change only volume,
 * status or comment, never the position.
 */
package com.wellalin.traffic.adt;

public class AnnualTallyGridRecord implements Comparable<AnnualTallyGridRecord>, Cloneable {
		public short status;
		public double volume;
		public long dayOfYearTime;
		
		public int year;
		public int month;
		public int dayOfWeek;
		public int dayOfMonth;
		public int dayOfYear;
		public int hour;
		public String comment;
		
		
		/**
		 * Equal volumes compare as 0 whatever their position.
		 */
		public int compareTo(AnnualTallyGridRecord o) {
			// return 0 if the same, 1 if *this is greater, -1 if *this is smaller
			if (volume==o.volume) return 0;
			return volume>o.volume ? 1 : -1;
		}

		public void assign(AnnualTallyGridRecord input) {
			set(input.volume,input.status,null); // We do not copy the comment.
		}
		public void add(AnnualTallyGridRecord input) {
			volume+=input.volume;
		}

		public void set(double v,short s, String c) {
			volume=v;
			status=s;
			comment=c;
		}


		public void scaleBy(double scale) {
			volume=scale*volume;
		}

		/**
		 * Formats as month:dayOfMonth:hour=volume, e.g. 3:14:8=120.5.
		 */
		public String toString(){
			StringBuilder result = new StringBuilder();
			result.append(month);
			result.append(':');
			result.append(dayOfMonth);
			result.append(':');
			result.append(hour);
			result.append('=');
			result.append(volume);
			return result.toString();
		}
		
		public Object clone() throws CloneNotSupportedException {
			return super.clone();
		}
}
