/*
 * Builds calendars in a chosen time-zone mode and parses ISO-style date-time strings into epoch
 * milliseconds. A TimeZoneSelection constant supplies the base calendar, newCalendar overwrites
 * its fields down to the hour, and the parsers then fill in hour, minute and second from fixed
 * string positions. The date part is required, while a missing or malformed time part leaves the
 * time at midnight.
 */
package sytator.utils;

import com.ixnovia.io.json.JSONObjectFacade;

import java.util.GregorianCalendar;
import java.util.TimeZone;

public class TimeAndDateUtils
    {
    /**
     * The month is zero-based, as GregorianCalendar expects. Passing null makes the project
     * selection behave like utc, and clearing minutes, seconds and milliseconds leaves only the
     * given hour.
     */
    public static GregorianCalendar newCalendar(TimeZoneSelection tz, int year, int month, int day, int hour)
        { GregorianCalendar result = tz.newCalendar(null);
          result.set(GregorianCalendar.YEAR, year);
          result.set(GregorianCalendar.MONTH, month);
          result.set(GregorianCalendar.DATE, day);
          result.set(GregorianCalendar.HOUR_OF_DAY, hour);
          result.set(GregorianCalendar.MINUTE, 0);
          result.set(GregorianCalendar.SECOND, 0);
          result.set(GregorianCalendar.MILLISECOND, 0);
          return result;
        }

    /**
     * Converts the one-based month string, so "03" becomes 2 (March). Any non-numeric part throws
     * NumberFormatException.
     */
    public static GregorianCalendar newCalendar(TimeZoneSelection tz, String year, String month, String day)
        { return newCalendar(tz, Integer.parseInt(year), Integer.parseInt(month) - 1, Integer.parseInt(day), 0);
        }

    public static enum TimeZoneSelection
        { 
        utc
            { private TimeZone utc = TimeZone.getTimeZone("UTC");

              @Override
              public GregorianCalendar newCalendar(String projectTZ)
                  { return new GregorianCalendar(utc);
                  }
              },
          local
              { @Override
                public GregorianCalendar newCalendar(String projectTZ)
                  { return new GregorianCalendar();
                  }
              },
          project
              { @Override
                public GregorianCalendar newCalendar(String projectTZ)
                    { if (projectTZ == null)
                         return utc.newCalendar(projectTZ);
                      // Only non-null IDs reach this line. TimeZone.getTimeZone maps an unknown ID
                      // to GMT rather than failing.
                      TimeZone tz = TimeZone.getTimeZone(projectTZ);
                      return new GregorianCalendar(tz);
                    }
                };

        public abstract GregorianCalendar newCalendar(String projectTZ);

        /**
         * Any failure, whether a null value, a string that is too short or bad digits, returns
         * defaultValue.
         */
        public long getISODate(JSONObjectFacade json, String key, long defaultValue)
            { try { return TimeAndDateUtils.parseISODateTime(this, json.getString(key, null)); } 
              catch (Exception ex) 
                  { return defaultValue;
                  }
            }

        public long parseISODateTime(String s)
            { GregorianCalendar gc = TimeAndDateUtils.newCalendar(this, s.substring(0, 4), s.substring(5, 7), s.substring(8, 10));
            
              // Each field is set only after its parse succeeds, so a valid hour followed by a bad
              // minute keeps that hour with zero minutes and seconds.
              try { gc.set(GregorianCalendar.HOUR_OF_DAY, Integer.parseInt(s.substring(11, 13)));
                    gc.set(GregorianCalendar.MINUTE, Integer.parseInt(s.substring(14, 16)));
                    gc.set(GregorianCalendar.SECOND, Integer.parseInt(s.substring(17, 19)));
                  } 
              catch(Exception ex)
                  // Ignore any errors with the time
                  { }

              return gc.getTimeInMillis();
            }
        }
    
    /**
     * Reads digits at fixed offsets and ignores the separators. With the project selection it
     * passes no project zone, so it uses UTC.
     */
    public static long parseISODateTime(TimeZoneSelection tz, String s)
        { GregorianCalendar gc = newCalendar(tz, s.substring(0, 4), s.substring(5, 7), s.substring(8, 10));
        
          try { gc.set(GregorianCalendar.HOUR_OF_DAY, Integer.parseInt(s.substring(11, 13)));
                gc.set(GregorianCalendar.MINUTE, Integer.parseInt(s.substring(14, 16)));
                gc.set(GregorianCalendar.SECOND, Integer.parseInt(s.substring(17, 19)));
              } 
          catch(Exception ex)
                // Ignore any errors with the time
                { }
    
          return gc.getTimeInMillis();
        }

    }
