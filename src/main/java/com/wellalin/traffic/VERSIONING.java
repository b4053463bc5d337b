/*
 * Holds build identity constants and derives branch status from them: getBranchBuild returns 0, so
 * isActiveline is true and isBranch, its negation, is false. KEY_JAR_ENUM ties each key library to
 * its jar file name.
 */
package com.wellalin.traffic;

public class VERSIONING {

    /**
     * Each constant declares its dependency number inside its own body, so that field can be
     * reached only within that body, not through the enum type.
     */
    public enum KEY_JAR_ENUM {
        BIAS("bias2.jar") {
            public final int DEPENDS_ON_BIAS = 180;

            @Override
            public void assertMinimumLibVersion() throws Exception {
            }
        },
        UTILS("deusutils.jar") {
            public final int DEPENDS_ON_UTILS = 224;

            @Override
            public void assertMinimumLibVersion() throws Exception {
            }
        },
        COUNTSERVER("solvedex-countserver.jar"){
            public final double DEPENDS_ON_COUNTSERVER = 2.158;

            @Override
            public void assertMinimumLibVersion() throws Exception {
            }
        };
        public final String fileName;

        public abstract void assertMinimumLibVersion() throws Exception;

        KEY_JAR_ENUM(String jar){
            this.fileName = jar;
        }
    }
    public static final String VERSION = "8.1";
    public static final int BUILD = 176900;
    public static final String CURRENT_FLEX_MAP = "1.13.4";
    public static boolean isBranch() {
        return !isActiveline();
    }

    public static boolean isActiveline() {
        return VERSIONING.getBranchBuild() == 0;
    }

    /**
     * Gives 100 * 1769 = 176900, the same value as BUILD.
     */
    public static int getRoot() {
        return 100 * (int) Math.floor(1769);
    }

    public static int getBranchBuild() {
        return 0;
    }
}
