/*
 * Parses a physical road number string into the private PR holder and exposes it as one of two
 * identifier layouts. fromLRSId must run first: it resets pr, and every method that reads the
 * parsed value returns null while pr is null. The string's length picks the layout.
 * getCurrentVariant, getComponentValue and getComponentMeaning then read the parsed parts back by
 * variant index and component index.
 */
package gov.obnera.traffic;

import com.wellalin.traffic.common.RoadwaySectionIdentificationSystem;

import java.text.ParseException;

public class ObneRaSectionIdentification extends RoadwaySectionIdentificationSystem
{

   /**
    * Parsed parts of the last identifier; null before any parse and after a string of unsupported
    * length.
    */
   private PR pr;

   @Override
   public String getId()
   {
      return "miprnum";
   }

   @Override
   public String getDescription()
   {
      return "Michigan DOT Physical Roads";
   }

   @Override
   public void fromLRSId(String lrsId) throws ParseException
   {
      // Cleared first so an unsupported length does not leave the previous identifier in place; a
      // non-numeric string throws NumberFormatException from Integer.parseInt after this reset.
      pr = null;
      PR result = new PR();

      // Six characters: a two-digit first part, then the remaining digits as ID, with county left
      // at 0; for example 904901 gives 90 and 4901.
      if (lrsId.length() == 6)
      {
         result.something = Integer.parseInt(lrsId.substring(0, 2));
         result.ID = Integer.parseInt(lrsId.substring(2));

         pr = result;
      }
      else if (lrsId.length() == 7)
      {
         // Seven characters: a one-digit first part, a two-digit county, then the ID; for example
         // 3381123 gives 3, 38 and 1123. Any other length leaves pr null.
         result.something = Integer.parseInt(lrsId.substring(0, 1));
         result.county = Integer.parseInt(lrsId.substring(1, 3));
         result.ID = Integer.parseInt(lrsId.substring(3));

         pr = result;
      }
   }

   @Override
   public String getLRSIDTerm(int variant)
   {
      return "Physical Road Number";
   }

   @Override
   public int numberOfVariants()
   {
      return 2;
   }

   @Override
   public RoadwaySectionIdVariant getCurrentVariant()
   {
      if (pr == null) return null;

      // Only the seven-character layout sets county, so a nonzero county selects variant 1; a
      // seven-character string with county 00 is reported as variant 0.
      if (pr.county > 0)
         return getVariant(1);

      return getVariant(0);
   }

   @Override
   public RoadwaySectionIdVariant getVariant(int variant)
   {
      switch (variant)
      {
         case 0:
         {
            RoadwaySectionIdVariant result = new RoadwaySectionIdVariant("Local road", "part1", "part2");
            result.example = "904901";
            return result;
         }
         case 1:
         {
            RoadwaySectionIdVariant result = new RoadwaySectionIdVariant("DOT road", "part1", "County", "ID");
            result.example = "3381123";
            return result;
         }
      }
      return null;
   }

   @Override
   public Object getComponentValue(int variant, int index)
   {
      if (pr == null) return null;

      // Component indexes follow the variant's parts, two for variant 0 and three for variant 1;
      // any other variant or index falls through to null.
      if (variant == 0)
         switch (index)
         {
            case 0:
               return pr.something;
            case 1:
               return pr.ID;
         }

      else if (variant == 1)

         switch (index)
         {
            case 0:
               return pr.something;
            case 1:
               return pr.county;
            case 2:
               return pr.ID;
         }

      return null;
   }

   @Override
   public String getComponentMeaning(int variant, int index)
   {
      if (pr == null) return null;

      if (variant == 0)
         switch (index)
         {
            case 0:
               return "Unknown " + pr.something;
            case 1:
               return "ID " + pr.ID;
         }

      else if (variant == 1)

         switch (index)
         {
            case 0:
               return "Unknown " + pr.something;
            case 1:
               // Returns the name of the county found for pr.county in the regional hierarchy.
               return ObneRaRegionalHierarchy.instance.getCountyFromFIPSCode(pr.county).getName();
            case 2:
               return "ID " + pr.ID;
         }

      return null;
   }

   public class PR
   {
      public int something;
      public int county;
      public int ID;
   }
}
