/*
 * Maps each header tag to code that copies its value into a GR_TextHeaderRec and turns it back
 * into text. Parsing comes in two forms: set with the whole value text, and set with a split line
 * whose value sits at fields[2]. fromTag picks the constant by its exact name, and formatAs660
 * writes "NAME = value" from get. The record is the only shared state, so order matters: CHANNELS
 * reads the direction codes that the text form of HEADINGS stored, and LENBINS reads the sequence
 * that INTSPEC stored. Several get methods return null instead of text.
 */
package com.caldelin.wim.goldenriver;

import solvedex.traffic.formats.RawFmtUtils;

import java.text.DecimalFormat;
import java.util.StringTokenizer;

/**
 * A common list of column labels for the header data of a 660 or a 530 file.
 *
 */
public enum GR_HEADER_FIELD 
{
    FORMAT
    {
        public void set(GR_TextHeaderRec result, String info)
        {
            result.setFormat(info);
        }
        
        public String get(GR_TextHeaderRec h)
        {
            return h.getFormat();
        }

        @Override
        public void set(GR_TextHeaderRec result, String[] fields) throws Exception 
        {
            // The split form takes the value from the third field and strips surrounding double
            // quotes with trimField, while the text form above stores the value unchanged; the
            // other constants follow the same pattern.
            result.setFormat(this.trimField(fields[2]));
        }
    },
    FORMATTER
    {
        public void set(GR_TextHeaderRec result, String info)
        {
            result.setFormatter(info);
        }
        
        @Override
        public String get(GR_TextHeaderRec h)
        {
            return h.getFormatter();
        }
        
        @Override
        public void set(GR_TextHeaderRec result, String[] fields) throws Exception 
        {
            result.setFormatter(this.trimField(fields[2]));
        }

    },
    INSTRUMENT
    {
        public void set(GR_TextHeaderRec result, String info)
        {
            result.setInstrument(info);
            /* Attempt to read the serial number. If the text doesn't
             * contain it, this fails and the serial is left unset.
             */
            try
            {
                final String SERIAL = "Serial = ";
                // Worked example: for "Model Serial = 1234 Rel" pos1 lands just after "Serial = ",
                // and the search for the next space starts one character later, so the substring
                // is "1234". With no space after the serial, indexOf gives -1, substring throws,
                // and the catch leaves the serial unset.
                int pos1 = info.indexOf(SERIAL) + SERIAL.length();
                int pos2 = info.indexOf(' ',pos1+1);
                result.setInstrumentSerial(info.substring(pos1, pos2));
            }
            catch (Exception ex) 
            {
            }           
        }

        public String get(GR_TextHeaderRec h)
        {
            return h.getInstrument();
        }
        
        @Override
        public void set(GR_TextHeaderRec result, String[] fields) throws Exception 
        {
            result.setInstrument(this.trimField(fields[2]));
            // Serial and release come from fixed positions 4 and 6 without quote stripping; a
            // shorter array throws ArrayIndexOutOfBoundsException out of set, after the instrument
            // text has already been stored.
            result.setInstrumentSerial(fields[4]);
            result.setInstrumentRelease(fields[6]);
        }
    },
    FILENAME
    {
        public void set(GR_TextHeaderRec result, String info)
        {
            result.fileName = info;
        }
        
        public String get(GR_TextHeaderRec h)
        {
            return h.fileName;
        }
        
        @Override
        public void set(GR_TextHeaderRec result, String[] fields) throws Exception 
        {
            result.fileName = this.trimField(fields[2]);
        }
    },
    SITE
    {
        public void set(GR_TextHeaderRec result, String info)
        {
            result.setSite(info);
        }
        
        public String get(GR_TextHeaderRec h)
        {
            return h.getSite();
        }
        
        @Override
        public void set(GR_TextHeaderRec result, String[] fields) throws Exception 
        {
            result.setSite(this.trimField(fields[2]));
        }
    },
    LOCATION
    {
        public void set(GR_TextHeaderRec result, String info)
        {
            result.setLocation(info);
        }
        
        public String get(GR_TextHeaderRec h)
        {
            return h.getLocation();
        }
        
        @Override
        public void set(GR_TextHeaderRec result, String[] fields) throws Exception 
        {
            result.setLocation(this.trimField(fields[2]));
        }
    },
    GRIDREF
    {
        public void set(GR_TextHeaderRec result, String info)
        {
            result.gridRef = info;
        }
        
        public String get(GR_TextHeaderRec h)
        {
            return h.gridRef;
        }
        
        @Override
        public void set(GR_TextHeaderRec result, String[] fields) throws Exception 
        {
            result.gridRef = this.trimField(fields[2]);
        }
    },
    HEADINGS
    {
        public void set(GR_TextHeaderRec result, String info)
        {
            // Only stores the split direction codes; no channels are created here. CHANNELS later
            // looks the codes up by position, so HEADINGS must come first in the header.
            result.directionCodes = RawFmtUtils.split(info.trim(),' '); 
        }
        
        public String get(GR_TextHeaderRec h)
        {
            StringBuilder result = new StringBuilder();
            // Rebuilds the text from the channel list, not from directionCodes, so each heading
            // shows as NB, EB, SB, WB or ?? by its stored code; channels with codes 1 and 5 give
            // "NB SB".
            for (String ch : h.getHeadings())
            {
                if (result.length()>0) result.append(' ');
                result.append(ch);
            }
            return result.toString();
        }
        
        @Override
        public void set(GR_TextHeaderRec result, String[] fields) throws Exception 
        {
            // Fields from index 2 are headings for channels 1, 2 and so on: fields[2] goes to
            // channel 1. Blank entries are skipped but still use up a channel number, so later
            // channels keep their position.
            for (int i=2;i<fields.length;i++)
            {
                String directionCode = trimField(fields[i]);
                if (directionCode.length()>0)
                    result.addChannel(i-1, directionCode);
            }
        }
    },
    STARTREC
    {
        public void set(GR_TextHeaderRec result, String value) throws Exception
        {
            result.startrec = value;
        }
        
        public String get(GR_TextHeaderRec h)
        {
            return h.startrec;
        }
        
        @Override
        public void set(GR_TextHeaderRec result, String[] fields) throws Exception 
        {
            result.startrec = fields[2];
        }
    },
    STOPREC
    {
        public void set(GR_TextHeaderRec result, String value) throws Exception
        {
            result.stoprec = value;
        }
        
        public String get(GR_TextHeaderRec h)
        {
            return h.stoprec;
        }
        
        @Override
        public String getName(GR660Writer.GR660WriterConfig options)
        {
            // With the option on, the name gets a trailing space, so formatAs660 writes "STOPREC
            // = ..." with two spaces before the equals sign.
            return options.addAStupidSpaceToSTOPREC? (name()+' ') : name();
        }
        
        @Override
        public void set(GR_TextHeaderRec result, String[] fields) throws Exception 
        {
            result.stoprec = fields[2];
        }
    },
    CHANNELS
    {
        public void set(GR_TextHeaderRec result, String info)
        {
            // Each channel ID is one character, followed by one separator character: "1 2 3 4" has
            // length 7, giving (7+1)/2 = 4 channels read at offsets 0, 2, 4 and 6.
            int[] channels = new int[(info.length() + 1) / 2];
            for (int i=0; i<channels.length; i++)
            {
                int dirCode = 1;
                // Falls back to the default heading when no direction code was read for this channel.
                try
                { 
                    // The default stays when directionCodes is null, shorter than the channel
                    // count, or holds an empty code; a code with an unknown first letter gives -1
                    // without throwing.
                    dirCode = GR_TextHeaderRec.ChannelHeading.getHeadingCode(result.directionCodes[i]);
                }
                catch (Exception ex)
                {
                }
                String channelIDStr =  
                     info.substring(i*2, i*2+1);
                // parseInt throws NumberFormatException for a non-digit character, and the
                // channels added before it stay in the record.
                result.addChannel(Integer.parseInt(channelIDStr), dirCode);
            }
        }
        
        public String get(GR_TextHeaderRec h)
        {
            StringBuilder result = new StringBuilder();
            // Channel IDs are written space separated, in the order they were added.
            for (int ch : h.getChannelIDs())
            {
                if (result.length()>0) result.append(' ');
                result.append(ch);
            }
            return result.toString();
        }
    },
    BATTERY
    {
        public void set(GR_TextHeaderRec result, String value)
        {
            result.battery = value;
        }
        
        public String get(GR_TextHeaderRec h)
        {
            return h.battery;
        }
        
        @Override
        public void set(GR_TextHeaderRec result, String[] fields) throws Exception 
        {
            result.battery = fields[2];
        }
    },
    SENSORS
    {
        public void set(GR_TextHeaderRec result, String value)
        {
            result.sensors = value;
        }
        
        public String get(GR_TextHeaderRec h)
        {
            return h.sensors;
        }
    },
    DATEFORM
    {
        public void set(GR_TextHeaderRec result, String value)
        {
            result.dateForm = value;
        }
        
        public String get(GR_TextHeaderRec h)
        {
            return h.dateForm;
        }
        
        @Override
        public void set(GR_TextHeaderRec result, String[] fields) throws Exception 
        {
            result.dateForm = this.trimField(fields[2]);
        }
    },
    UNITS
    {
        public void set(GR_TextHeaderRec result, String value)
        {
            result.units = value;
        }
        
        public String get(GR_TextHeaderRec result)
        {
            return result.units;
        }
        
        @Override
        public void set(GR_TextHeaderRec result, String[] fields) throws Exception 
        {
            result.units = this.trimField(fields[2]);
        }
    },
    INTERVAL
    {
        public void set(GR_TextHeaderRec result, String value)
        {
            // Surrounding spaces are trimmed before parsing; non-numeric text throws
            // NumberFormatException out of set and leaves interval unchanged.
            result.interval = Integer.parseInt(value.trim());
        }
        
        public String get(GR_TextHeaderRec h)
        {
            return Integer.toString(h.interval);
        }
    },
    PEAKTIME
    {
        public void set(GR_TextHeaderRec result, String value)
        {
            result.peakTime = value;
        }
        
        public String get(GR_TextHeaderRec result)
        {
            return result.peakTime;
        }
    },
    PEAKINT
    {
        public void set(GR_TextHeaderRec result, String value)
        {
            // Only this peak field is trimmed; PEAKTIME keeps its text as read.
            result.peakInt = value.trim();
        }
        
        public String get(GR_TextHeaderRec result)
        {
            return result.peakInt;
        }
    },
    INTSPEC
    {
        // These two texts are matched exactly; anything else is read as three-letter keys spaced
        // six characters apart.
        final String INTSPEC_CLASSBYDIRECTION = "CLS * DRN";
        final String INTSPEC_SPEEDBYLENGTH = "SPD * LEN";
        
        public void set(GR_TextHeaderRec result, String info)
        {
            int[] sequence;
            if(info.equals(INTSPEC_CLASSBYDIRECTION))
            {
                // Class by direction is stored as two entries, each the combined ID, which turns
                // on both the classification and direction flags in setSequence.
                sequence = new int[2];
                sequence[0] = MarksmanHeaderDataType.CLS_MULT_DRN.INTSPEC_ID;
                sequence[1] = MarksmanHeaderDataType.CLS_MULT_DRN.INTSPEC_ID;
            }
            else if(info.equals(INTSPEC_SPEEDBYLENGTH))
            {
                sequence = new int[1];
                // Speed by length starts as a single entry; LENBINS later widens it to one entry
                // per length bin.
                sequence[0] = MarksmanHeaderDataType.SPD_MULT_LEN.INTSPEC_ID;
            }
            else
            {
                // Each entry takes six characters, its key the first three: "AAA * BBB" has length
                // 9, so (9+3)/6 = 2 entries with keys at 0-3 and 6-9. A key matching none of the
                // listed types leaves its entry at 0.
                sequence = new int[(info.length()+3)/6];
                String sequenceid;
                for(int i=0; i<sequence.length; i++)
                {
                    sequenceid = info.substring(i*6, (i+1)*6-3);
                    if(sequenceid.equals(MarksmanHeaderDataType.CLS.getKey()))
                        sequence[i] = MarksmanHeaderDataType.CLS.INTSPEC_ID;
                    else if(sequenceid.equals(MarksmanHeaderDataType.SPD.getKey()))
                        sequence[i] = MarksmanHeaderDataType.SPD.INTSPEC_ID;
                    else if(sequenceid.equals(MarksmanHeaderDataType.DRN.getKey()))
                        sequence[i] = MarksmanHeaderDataType.DRN.INTSPEC_ID;
                    else if(sequenceid.equals(MarksmanHeaderDataType.CNT.getKey()))
                        sequence[i] = MarksmanHeaderDataType.CNT.INTSPEC_ID;
                    else if(sequenceid.equals(MarksmanHeaderDataType.HWY.getKey()))
                        sequence[i] = MarksmanHeaderDataType.HWY.INTSPEC_ID;
                }       
            }
            result.setSequence(sequence);
        }
        
        public String get(GR_TextHeaderRec result)
        {
            // Only a sequence starting with the speed-by-length ID is written back; every other
            // sequence, including class by direction, gives null.
            if (result.getSequence()[0] == MarksmanHeaderDataType.SPD_MULT_LEN.INTSPEC_ID)
            {
                return INTSPEC_SPEEDBYLENGTH;
            }
            return null;
        }
    },
    CLASS
    {
        public void set(GR_TextHeaderRec result, String value)
        {
            // setClassificationsystem also sets the record's class count for the two known system
            // names.
            result.setClassificationsystem(value);
        }
        
        public String get(GR_TextHeaderRec result)
        {
            return null;
        }
        
        @Override
        public void set(GR_TextHeaderRec result, String[] fields) throws Exception 
        {
            result.setClassificationsystem(this.trimField(fields[2]));
        }
    },
    SPEEDBINS
    {
        public void set(GR_TextHeaderRec result, String value) throws Exception
        {
            // SPEEDBINS hands its text to SPDBINS, so both tags fill the same speed bins.
            SPDBINS.set(result, value);
        }
        
        public String get(GR_TextHeaderRec result)
        {
            return null;
        }
    },
    SPDBINS
    {
        public void set(GR_TextHeaderRec result, String value)
        {
            // Tokens are split on whitespace and must be whole numbers, stored as doubles; a
            // non-integer token throws NumberFormatException before any bins are stored.
            StringTokenizer tk = new StringTokenizer(value);
            double[] speedbins = new double[tk.countTokens()];
            int i=0;
            while(tk.hasMoreTokens())
            {
                speedbins[i] = Integer.parseInt(tk.nextToken());
                i++;
            }
            result.setSpeedbins(speedbins);       
        }
        
        public String get(GR_TextHeaderRec h)
        {
            // Output starts with " 0" and then each stored bin rounded to a whole number: bins
            // {10, 20} give " 0 10 20".
            DecimalFormat df = new DecimalFormat("0");
            StringBuilder result = new StringBuilder(
                // First bin always starts with zero.
                " "); result.append(0);   
            for (double sp : h.getSpeedbins())
            {
                result.append(' ');
                String s = df.format(sp);
                result.append(s);
            }
            return result.toString();
        }
    },
    LENBINS
    {
        public void set(GR_TextHeaderRec result, String value)
        {
            // Boundaries are read as integers and divided by 100 into metres: "0 520 1100" becomes
            // 0.0, 5.2 and 11.0.
            int[] boundaries = RawFmtUtils.splitInt(value.trim(),' ');
            double newLengthbinsM[] = new double[boundaries.length];
            for(int i=0; i<boundaries.length; i++)
                newLengthbinsM[i] = boundaries[i]/100.0;
            // When INTSPEC chose speed by length, the sequence is rebuilt with one entry per
            // length bin, so three boundaries give two entries. The sequence must already be set,
            // so INTSPEC has to come before LENBINS.
            if (result.getSequence()[0] == MarksmanHeaderDataType.SPD_MULT_LEN.INTSPEC_ID)
            {
                int[] sequence = new int[boundaries.length-1];
                for (int i=0;i<sequence.length;i++)
                    sequence[i] = MarksmanHeaderDataType.SPD_MULT_LEN.INTSPEC_ID;
                result.setSequence(sequence);
            }
            result.setLengthbinsM(newLengthbinsM);       
        }
        
        public String get(GR_TextHeaderRec h)
        {
            // Converts back by multiplying by 100 and rounding, with a space before each value:
            // {0.0, 5.2, 11.0} writes " 0 520 1100".
            DecimalFormat df = new DecimalFormat("0");
            StringBuilder result = new StringBuilder();
            for (double l : h.getLengthbinsM())
            {
                result.append(' ');
                String s = df.format(l*100);
                result.append(s);
            }
            return result.toString();
        }
    },
    TIMEBINS
    {
        public void set(GR_TextHeaderRec result, String value)
        {
            // Whitespace-separated whole numbers; a non-integer token throws NumberFormatException
            // before the bins are stored, and get gives no text back.
            StringTokenizer tk = new StringTokenizer(value);
            int[]timebins = new int[tk.countTokens()];
            int i=0;
            while(tk.hasMoreTokens())
            {
                timebins[i] = Integer.parseInt(tk.nextToken());
                i++;
            }
            result.setTimebins(timebins);       
        }
        
        public String get(GR_TextHeaderRec result)
        {
            return null;
        }
    },
    ; // ***** ENUM DEFINITION ENDS HERE *****
    
    /**
     * Takes the whole text after the tag; some constants throw for text they cannot parse.
     */
    public abstract void set(GR_TextHeaderRec result, String value)
            throws Exception;
    public abstract String get(GR_TextHeaderRec result);
    
    /**
     * Form taking a split line with the value at fields[2]; constants that don't override it
     * ignore this input.
     */
    public void set(GR_TextHeaderRec result, String[] fields) throws Exception 
    { }
    
    protected String trimField(String value) 
    {
        // Empty text is returned as is; text starting with a double quote loses its first and last
        // characters, so "\"North\"" becomes "North".
        if (value.length()==0) return value;
        if (value.charAt(0)=='\"')
        {
            return value.substring(1, value.length()-1);
        }
        else
            return value;
    }

    public final String formatAs660(GR_TextHeaderRec h, GR660Writer.GR660WriterConfig options)
    {
        // Writes the name, " = " and the value from get; SITE with site 42 gives "SITE = 42".
        return getName(options) + " = "+get(h);
    }
    
    /**
     * The field name as written in a 660 header. Constants may adjust it
     * according to the writer options.
     */
    public String getName(GR660Writer.GR660WriterConfig options)
    {
        return name();
    }

    public static GR_HEADER_FIELD fromTag(String tag) 
    {
        try {
            // valueOf needs the exact, case-sensitive constant name; any exception from it,
            // including for an unknown tag, becomes null, which callers must check.
            return valueOf(tag);
        } catch (Exception ex)
        {
            return null;
        }
    }
}
