/*
 * Formats a number by magnitude: zero gives "0", absolute values above 1 become a whole number
 * through _roundLong, and the rest go through _roundFraction. Both helpers receive the absolute
 * value and the original signed value, so -2.5 calls _roundLong(2.5, -2.5).
 */
package com.wellalin.traffic.common;

class SmartRounding extends DataFormatting {

    protected SmartRounding() {
        super(RoundingTypes.SMART_ROUNDING);
    }
    protected SmartRounding(RoundingTypes rt) {
        super(rt);
    }
    
    @Override
    public String doFormat(double d_) {
        double d = d_;
        if (d == 0) {
            return "0";
        }
        if ((d < 0)) {
            d = -d;
        }
        if (d > 1) {
            return Long.toString(_roundLong(d, d_));
        } else {
            return _roundFraction(d, d_);
        }
    }
    
}
