/*
 * Turns an integer bit mask into advice codes, with one bit for each constant in declaration
 * order: bit 0 is spare0, bit 1 is forward, bit 2 is reverse, and so on. getCodeSwitches unpacks
 * the low bits into flags indexed by ordinal, and getCodes counts the set flags and then fills an
 * array of exactly that size.
 */
package com.wellalin.traffic.codecs.mhcorbin;

public enum HDMSequentialDataAdviceCode
{
    spare0,
    forward,
    reverse,
    spare3,
    spare4,
    spare5,
    spare6,
    unclassified,
    unknown;
    
    public int getValue()
    {
        // Each code's mask bit, 2 to the power of its ordinal; for example reverse (ordinal 2)
        // gives 4.
        return (int)Math.pow(2,this.ordinal());
    }
    
    public static HDMSequentialDataAdviceCode[] getCodes(int value)
    {
        if (value == 0)
           return new HDMSequentialDataAdviceCode[0];
        
        boolean[] codeSwitches = getCodeSwitches(value);
        
        int activeCodes = 0;
        for (boolean b : codeSwitches)
            if (b)
                activeCodes++;
                        
        HDMSequentialDataAdviceCode[] result = new HDMSequentialDataAdviceCode[activeCodes];
        
        for (int c = 0, ai = 0; c < codeSwitches.length; c++)
            if (codeSwitches[c])
                result[ai++] = values()[c];
        
        return result;
    }
    
    public static boolean[] getCodeSwitches(int value)
    {
        boolean[] result = new boolean[HDMSequentialDataAdviceCode.values().length];
        
        // Only the low nine bits are read, one per constant, so higher bits are ignored; for
        // example a value of 6 sets forward and reverse.
        for (HDMSequentialDataAdviceCode cd : HDMSequentialDataAdviceCode.values())
        {
            if ((value & 0x1) == 1)
                result[cd.ordinal()] = true;
            value = value >> 1;
        }
        return result;
    }
}
