/*
 * Direction codes numbered 1 to 12 in declaration order; fromIndex and toCode convert between
 * codes and constants.
 */
package gov.obnera.traffic;

import com.wellalin.traffic.common.Compass;

public enum ObneRaShortTermHourlyCountDir
{
   N("North"), NE("North East"), E("East"), SE("South East"), S("South"), SW("South West"), W("West"), NW("North West"),
   NS("North/South"), EW("East/West"), NE_SW("North East/ South West"), SE_NW("South East/ North West");

   public final String desc;

   ObneRaShortTermHourlyCountDir(String desc)
   {
      this.desc = desc;
   }

   public static ObneRaShortTermHourlyCountDir fromIndex(int index)
   {
      // Codes below 1 give null, and codes above 12 throw ArrayIndexOutOfBoundsException.
      if (index < 1) return null;
      return values()[index - 1];
   }

   public Compass toCompass()
   {
      // Only the first eight single directions map to a compass code; the combined ones give null.
      if (ordinal() < 8) return Compass.fromCode(ordinal() + 1);
      return null;
   }

   public int toCode()
   {
      return ordinal() + 1;
   }
}
