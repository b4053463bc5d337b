/*
 * Formats a double either as a rounded whole number or with a fixed count of decimals; which one
 * is chosen once, per constant, in the constructor.
 */
package gov.selvovan.hpms;

import java.text.DecimalFormat;

public enum HPMSDataItemFormat {
    INTEGER(0),
    INTEGER_CODE(0),
    FLOAT_3(3);
    private DecimalFormat df;
    
    HPMSDataItemFormat(int sigFig) {
        if (sigFig > 0) {
            StringBuffer sb = new StringBuffer("0.");
            for (int i = 0; i < sigFig; i++) sb.append('0');
            df = new DecimalFormat(sb.toString());
        } else {
            df = null;
        }
    }
                
    public String format(double value) {
        // Math.rint rounds half to even, so 2.5 prints as 2 and 3.5 as 4.
        if (df == null) return Integer.toString((int)Math.rint(value));
            
        return df.format(value);
    }
    
}
