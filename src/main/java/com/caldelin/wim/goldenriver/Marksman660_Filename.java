package com.caldelin.wim.goldenriver;

import com.wellalin.traffic.common.Compass;
import com.ixnovia.io.StringTool;

/*
Filename format used:    'year'+'site#'+'GRdir'+I/A+'.'+('txt' or 'W##')

Year code:
               A - 2010
               B - 2011
               C - 2012
               Etc.

Extension codes:
    'txt'  = used when no week number is given
    'W##'  = two-digit week number
*/
public class Marksman660_Filename {
    
    private final String fileName;

    public Marksman660_Filename(String fileName) {
        this.fileName = fileName;
    }

    /**
     * The dot sits at index 8 because 1 + 5 + 1 + 1 characters come before it.
     */
    public boolean matches() {return fileName.charAt(8) == '.';}

    public Marksman660_Filename(int year, String stationID, I_or_A i_or_a, int weekID, Compass c) {
        StringBuilder result = new StringBuilder();
        // 65 is 'A', so 2012 gives 67, which is 'C'. Years outside the letter range produce other
        // characters.
        int Y = year - 2010 + 65;
        result.append( Character.valueOf( (char) Y));
        // Pads the station ID to five characters with '0' so that the later fields stay at fixed
        // positions.
        result.append(StringTool.pad(stationID, 5, true, '0'));
        GRCompass gr = new GRCompass(c);
        result.append(gr.code());
        result.append(i_or_a.name());
        result.append('.');
        // A week of 7 becomes "W07". Any week of zero or below gives "txt" instead.
        if (weekID > 0) {
            result.append('W');
            if(weekID<10) result.append('0');
            result.append(weekID);
        } else {
            result.append("txt");
        }
        fileName = result.toString();
    }

    public String stationID() {return fileName.substring(1,6);}

    @Override
    public String toString() {return fileName;}

    
    /**
     * The inverse of the year letter: 'C' minus 65 is 2, which gives 2012. Lower-case letters are
     * upper-cased first.
     */
    public int year() {return 2010 + (fileName.toUpperCase().charAt(0) - 65);}

    public int dirCode() {return Integer.parseInt(fileName.substring(6,7));}

    public I_or_A getI() {return I_or_A.valueOf(fileName.toUpperCase().substring(7,8));}

    /**
     * Reads everything after the 'W' at index 9, so "W07" gives 7. A "txt" extension makes
     * parseInt throw.
     */
    public int weekNumber() {return Integer.parseInt(fileName.substring(10));}


    public enum I_or_A {I, A;}

    public static class GRCompass {

        public GRCompass(int grCode) {this.grDirCode = grCode;}

        public GRCompass(Compass c) {this.grDirCode = toGRDirection(c);}

        public Compass toCompass(int code) {
            // Switches on the stored grDirCode; the code argument is not read. Codes outside 1 to
            // 8 return null.
            switch(grDirCode) {
                case 5: return Compass.NORTH();
                case 6: return Compass.NORTH_EAST();
                case 7: return Compass.EAST();
                case 8: return Compass.SOUTH_EAST();
                case 1: return Compass.SOUTH();
                case 2: return Compass.SOUTH_WEST();
                case 3: return Compass.WEST();
                case 4: return Compass.NORTH_WEST();
            }
            return null;
        }

        public static int toGRDirection(Compass c) {
            // Compass codes 1 to 4 map to GR codes 5 to 8, and 5 to 8 map to 1 to 4. Any other
            // code returns 0, so the generated file name then carries '0' as its direction.
            switch(c.code()) {
                case 5: return 1;
                case 6: return 2;
                case 7: return 3;
                case 8: return 4;
                case 1: return 5;
                case 2: return 6;
                case 3: return 7;
                case 4: return 8;
            }
            return 0;
        }

        private final int grDirCode;
        public int code() {return grDirCode;}
    }
}
