/*
 * File formats; getExt returns the constant name, except that geojson returns "json".
 */
package solvedex.domod;

public enum FileFormatEnum
{
	geojson {
		@Override
		public String getExt() {
			return "json";
		}
	},
	json,
	
	kml,
	csv,
	xml,
	properties
	;
	
	public String getExt() {
		return name();
	}
}
