/*
 * Joins values into comma-separated text. IDs appear as plain numbers, and strings are wrapped in
 * single quotes with nulls skipped: [3, 7] gives "3, 7", and {"A", null, "B"} gives "'A', 'B'".
 */
package solvedex.opengeodb.psimpl;

import java.util.Collection;

public class ArrayStringBuilder {  
  public static String toString(Collection<Long> IDs) {
    StringBuilder result = new StringBuilder();
    for (Long id: IDs) {
      if (result.length() > 0) result.append(", ");      
      result.append(id.longValue());
    }
    return result.toString();
  }
  public static String toString(String[] stats) {
    StringBuilder result = new StringBuilder();
    for (String stat: stats) {
      if (stat != null) {
        if (result.length() > 0) result.append(", ");
        result.append('\'');
        result.append(stat);
        result.append('\'');
      }
    }
    return result.toString();
  }
}
