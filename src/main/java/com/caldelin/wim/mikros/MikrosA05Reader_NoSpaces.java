/*
 * Decodes Mikros A05 fixed-column text lines into Vehicles. Each field has a fixed width. When
 * switch S is on, one extra separator character follows each field, and Next moves its pointer
 * past it. Lines that fail to parse are forwarded and skipped, and all vehicles of the file are
 * forwarded together after the last line. One calendar is reused for every line, and all its date
 * and time fields are set anew each time.
 */
package com.caldelin.wim.mikros;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.DecoderConfigurationData;
import com.wellalin.traffic.filters.DecoderConfigurationSwitch;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import java.io.FileReader;
import java.io.LineNumberReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

// " Mikros A05 "
public class MikrosA05Reader_NoSpaces extends TrafficFileDecoder {

   // "Mikros WIM, no spaces between fields"


   public MikrosA05Reader_NoSpaces() {
      super.getInfo().dataTypes.setWIMStandardProperties( false );

      super.getInfo().key = "mikros_a05_n";
      super.getInfo().description = "Mikros A05 - no spaces";
      super.getInfo().setVendor( EquipmentVendor.Mikros );
      super.getInfo().device = "unknown";
      super.getInfo().setFormatAsText( true );
      super.getInfo().setChannel( 1, 8 );

      // Switch S starts from hasSpaces, which is false at this point; configSet later reads it
      // back.
      DecoderConfigurationSwitch s = DecoderConfigurationSwitch.createAsBoolean( "S", hasSpaces);
      s.heading = "Records contain spaces";
      s.description = "Whether the format has spaces between fields";

      super.getInfo().addDecoderSwitch(s);

   }

   private static DecimalFormat vFormatter = new DecimalFormat();
   public static final int MAX_AXLES = 12;
   public static final int MAX_GROUPS = 5;


   public void configSet(DecoderConfigurationData value) throws Exception {
      hasSpaces = value.getSimpleBooleanSwitch( 'S', hasSpaces );
      
   }

   private GregorianCalendar cal = TimeUtils.newCalendar();
   
   public void doProduce(String address) throws Exception {
      ArrayList<Vehicle> vehs = new ArrayList<Vehicle>();

      LineNumberReader reader = new LineNumberReader( new FileReader( address ));
      try {
         // Loops while the reader reports input ready, and parses each line on its own.
         while( reader.ready() ) {
            try {
               Vehicle next = Next( reader.readLine() );
               vehs.add( next );
            }
            catch (Exception ex) {
               super.forward( ex );
            }
         }
      }
      finally {
         reader.close();
      }

      // Called once, after the whole file has been read.
      goForward( vehs );
   }


   private boolean hasSpaces = false;
   public boolean hasSpaces() {
      return hasSpaces;
   }

   private Vehicle Next(String FLastLine) throws Exception {
     int ptr = 0;
     // Without spaces the columns are: date YYMMDD at 0-5, time HH:MM:SS at 6-13, lane at 14,
     // class at 15-16, speed at 17-19, length at 20-23 and axle count at 24-25. Eleven 5-wide
     // spacings follow at 26-80, then 4-wide masses from 81.
     int year = vFormatter.parse( FLastLine.substring( ptr, ptr + 2  ) ).intValue(); ptr += 2;
     year = TimeUtils.fixY2K( year );

     int month = vFormatter.parse( FLastLine.substring( ptr, ptr + 2  ) ).intValue(); ptr += 2;
     int day = vFormatter.parse( FLastLine.substring( ptr, ptr + 2  ) ).intValue();
     if ( hasSpaces() ) ptr ++;
     ptr += 2;
     
     // The +3 steps skip the separator between time parts whether or not S is set.
     int hour = vFormatter.parse( FLastLine.substring( ptr, ptr + 2  ) ).intValue(); ptr += 3;
     int min = vFormatter.parse( FLastLine.substring( ptr, ptr + 2  ) ).intValue(); ptr += 3;
     int sec = vFormatter.parse( FLastLine.substring( ptr, ptr + 2  ) ).intValue();

     cal.set( Calendar.DAY_OF_MONTH, day);
     cal.set( Calendar.MONTH, month - 1);
     cal.set( Calendar.YEAR, year);
     cal.set( Calendar.HOUR_OF_DAY, hour);
     cal.set( Calendar.MINUTE, min);
     cal.set( Calendar.SECOND, sec);
     cal.set( Calendar.MILLISECOND, 0);
     ptr += 2;
     if ( hasSpaces() ) ptr ++;

     // Lane is a single digit.
     int lane = vFormatter.parse( FLastLine.substring( ptr, ptr + 1  ) ).intValue(); ptr ++;
     if ( hasSpaces() ) ptr ++;

     int aclass = vFormatter.parse( FLastLine.substring( ptr, ptr + 2  ) ).intValue(); ptr += 2;
     if ( hasSpaces() ) ptr ++;

     int speed = vFormatter.parse( FLastLine.substring( ptr, ptr + 3  ) ).intValue(); ptr += 3;
     if ( hasSpaces() ) ptr ++;

     double length = vFormatter.parse( FLastLine.substring( ptr, ptr + 4  ) ).doubleValue(); ptr += 4;
     if ( hasSpaces() ) ptr ++;  
     
     
     int numaxles = vFormatter.parse( FLastLine.substring( ptr, ptr + 2  ) ).intValue();  
     // Counts above 12 are cut to 12, so at most 12 masses and 11 spacings are read.
     if ( numaxles > MAX_AXLES ) numaxles = MAX_AXLES;

     ptr += 2;
     if ( hasSpaces() ) ptr ++;  
     
     
     double masses[] = new double[ MAX_AXLES ];
     double spacing[] = new double[ MAX_AXLES ];
     spacing[0] = 0;
     // There are always 11 spacing slots of 5 characters each, whatever the axle count, and the
     // whole slot is parsed. Unused slots are skipped so that the masses start at a fixed offset.
     for ( int i = 0; i < MAX_AXLES - 1; i++) {
        if ( i < numaxles - 1 ) {
           String space = FLastLine.substring( ptr, ptr + 5  );
           // Slot i holds the gap in front of axle i+1; with three axles, slots 0 and 1 are read
           // and slots 2 to 10 are skipped.
           spacing[ i + 1] = vFormatter.parse( space ).doubleValue();
        }
        ptr += 5;
        if ( hasSpaces() ) ptr ++;
     }
     
     // Only numaxles masses are read; nothing after them on the line is parsed.
     for ( int i = 0; i < MAX_AXLES && i < numaxles; i++) {
        String mass = FLastLine.substring( ptr, ptr + 4  );
        masses[ i] = vFormatter.parse( mass ).doubleValue(); 

        ptr += 4;
        if ( hasSpaces() ) ptr ++;
     }
     
     Vehicle result = new Vehicle( numaxles );
     result.setChannel( lane );
     result.setTime( cal.getTimeInMillis() );
     // Speed and length are stored as read, with no unit conversion.
     result.setSpeed( speed );
     result.setLength( length );
     result.setVehicleClass( aclass );
     // The first axle gets a mass but no spacing; spacing[0] is never read.
     if ( numaxles > 0 )
        result.getAxle( 0 ).setMass( masses[ 0] );

     for( int i = 1; i < numaxles; i++) {
        result.getAxle( i ).setMass( masses[ i ]);
        result.getAxle( i ).setSpacing( spacing[ i ]);
     }
     
     return result;
   }
   
  
}
