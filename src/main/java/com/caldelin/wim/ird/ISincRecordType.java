/*
 * Maps numeric record codes to record kinds, each of which says how many weights an axle carries.
 * fromCode checks the constants in declaration order and returns the first one that matches.
 */
package com.caldelin.wim.ird;

public enum ISincRecordType {
    No_Weight(10) {
        public int getNumberOfWeightsPerAxle(int id) {
            return 0;
        }
    },
    Single_Weight(11) {
        public int getNumberOfWeightsPerAxle(int id) {
            return 1;
        }
    },
    Split_Weights(12) {
        public int getNumberOfWeightsPerAxle(int id) {
            return 2;
        }
    },
    /**
     * Takes codes 30 through 34, and its weights per axle are the code minus 30, so 30 gives 0 and
     * 34 gives 4.
     */
    Calibration(30) {
        public int getNumberOfWeightsPerAxle(int id) {
            return id - CODE;
        }

        public boolean matches(int code) {
            return code >= CODE && code <= 34;
        }
    },
    Diagnostics(40) {
        public int getNumberOfWeightsPerAxle(int id) {
            return 0;
        }
    },
    Error(0) {
        public int getNumberOfWeightsPerAxle(int id) {
            return 0;
        }
    },
    /**
     * Matches any code, so a code no earlier constant takes, such as 13, resolves here; it must
     * stay last or it would capture every code.
     */
    Unknown(-1) {
        public boolean matches(int code) {
            return true;
        }

        public int getNumberOfWeightsPerAxle(int id) {
            return 0;
        }
    }
    ;

    public final int CODE;

    ISincRecordType(int code) {
        CODE = code;
    }

    public abstract int getNumberOfWeightsPerAxle(int id);

    public static ISincRecordType fromCode(int code) {
        for (ISincRecordType t : values()) {
            if (t.matches(code)) {
                return t;
            }
        }
        return null;
    }

    public boolean matches(int code) {
        return CODE == code;
    }
}
