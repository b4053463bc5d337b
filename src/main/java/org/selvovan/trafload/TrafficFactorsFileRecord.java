package org.selvovan.trafload;

/**
 * One line of the btf-file. Notice that textFields can not include the '"' character.
 *
 */
class TrafficFactorsFileRecord {
        String blockId;
        String siteId;
        String siteName;
        int value1;
        int value2;
        double value3;
    }
