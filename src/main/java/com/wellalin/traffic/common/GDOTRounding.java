package com.wellalin.traffic.common;

/**
 * Class break rounding with extra handling for values under 10.
 *
 *
 */

class GDOTRounding extends _ClassBreakRounding {

    public GDOTRounding(){
        super(DataFormatting.RoundingTypes.GDOT_ROUNDING,4);// 4 break values
        addBreak(0,10,10);// 0<->9 (round to 10)
        addBreak(1,10000,10);// 10<->10000 (round to 10)
        addBreak(2,100000,100);// 10000<->100000 (round to 100)
        addBreak(3,Integer.MAX_VALUE,1000);// > 100000 (round to 1000)
    }






    /**
     * Magnitudes under 1 round to 0 and 1 to 9 round to 10; larger ones follow the break table.
     */
    @Override
    public long _roundLong(double magnitude, double value) {
        if(magnitude < 1){
            return 0; // 10^-1 (0)
        }else
        if(magnitude < 10){
            return 10; // 10^0 (1-9)
        }
        return super._roundLong( magnitude, value );
    }




}
