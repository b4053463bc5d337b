package gov.obnera.traffic;

public class ObneRaShortTermHourlyClassFormatRec extends ObneRaShortTermAbstractFormatRec
{
   /**
    * Index 0 is never filled by the parser, so it stays 0 and does not change the total.
    */
   public final int[] classCounts = new int[14]; //* Thirteen five-character class counts, stored at indexes 1-13 *

   public int getTotal()
   {
      int result = 0;
      for (int c : classCounts)
         result += c;
      return result;
   }
}
