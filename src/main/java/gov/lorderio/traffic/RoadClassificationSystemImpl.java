/*
 * Builds a fixed, numeric functional road classification table when constructed and serves entries
 * from it by id. The constructor fills slots of a 20-entry array through add, and each entry
 * points back to this system. getRoadClass reads the array directly, while the other methods
 * return constant identity values.
 */
package gov.lorderio.traffic;

import com.caldelin.wim.fhwa.StationRecordFieldEnum;
import com.wellalin.traffic.common.RoadClassification;
import com.wellalin.traffic.common.RoadClassificationImpl;
import com.wellalin.traffic.common.RoadClassificationSystem;
import com.wellalin.traffic.common.RoadClassificationSystemType;

public class RoadClassificationSystemImpl implements RoadClassificationSystem
{
   /**
    * Indexed by classification id. Only ids 0–6, 11, 12, 14, 16, 17 and 18 are filled, so every
    * other slot stays null.
    */
   private RoadClassification[] data = new RoadClassification[20];
   
   private String[] categories = { "rural", "urban" };
   
   public RoadClassificationSystemImpl()
   {
      // Id 0 uses the category "undefined", which is not in the categories array.
      add(0, "Undefined", "undefined");
      // The label number passed to get2001Label is not always the id: ids 3–6 use labels 6–9, and
      // id 18 uses label 19.
      add(1, StationRecordFieldEnum.Functional_Classification_Code.get2001Label(1), "rural");
      add(2, StationRecordFieldEnum.Functional_Classification_Code.get2001Label(2), "rural");
      add(3, StationRecordFieldEnum.Functional_Classification_Code.get2001Label(6), "rural");
      add(4, StationRecordFieldEnum.Functional_Classification_Code.get2001Label(7), "rural");
      add(5, StationRecordFieldEnum.Functional_Classification_Code.get2001Label(8), "rural");
      add(6, StationRecordFieldEnum.Functional_Classification_Code.get2001Label(9), "rural");
      add(11, StationRecordFieldEnum.Functional_Classification_Code.get2001Label(11), "urban");
      add(12, StationRecordFieldEnum.Functional_Classification_Code.get2001Label(12), "urban");
      add(14, StationRecordFieldEnum.Functional_Classification_Code.get2001Label(14), "urban");
      add(16, StationRecordFieldEnum.Functional_Classification_Code.get2001Label(16), "urban");
      add(17, StationRecordFieldEnum.Functional_Classification_Code.get2001Label(17), "urban");
      add(18, StationRecordFieldEnum.Functional_Classification_Code.get2001Label(19), "urban");
   }
   
   /**
    * A second call with the same id replaces the earlier entry. An id of 20 or more throws
    * ArrayIndexOutOfBoundsException.
    */
   protected void add(int id, String description, String category)
   {
      RoadClassificationImpl rfc = new RoadClassificationImpl();
      rfc.setup(id, null, description, category, this);
      data[id] = rfc;
   }
   
   public String getId()
   {
      return "mdotrfc";
   }
   
   public long getGCID()
   {
      return 0;
   }
   
   public String[] getCategories()
   {
      return categories;
   }
   
   public String getDescription()
   {
      return "MDOT classification system";
   }
   
   public int getMaxID()
   {
      return 18;
   }
   
   /**
    * An unfilled id such as 7 returns the null stored in the array. A negative index or one of 20
    * or more also returns null, through the caught exception, so callers must check for null.
    */
   public RoadClassification getRoadClass(int index)
   {
      try
      {
         return data[index];
      }
      catch (ArrayIndexOutOfBoundsException ex)
      {
         return null;
      }
   }

   public boolean isNumeric()
   {
      return true;
   }

   public RoadClassificationSystemType getType()
   {
      return RoadClassificationSystemType.functional;
   }

   public final String getExtensionName()
   {
      return "RFC System";
   }

   public final String getExtensionDescription()
   {
      return getDescription();
   }

   public final boolean isExtended()
   {
      return true;
   }

   public String getReference()
   {
      return null;
   }
}
