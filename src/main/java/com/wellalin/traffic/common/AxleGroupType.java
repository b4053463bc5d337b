/*
 * Lists the axle group kinds, each pairing a numeric code with a readable description, and exposes
 * them through NameDescriptionInterface with the code as a string id.
 */
package com.wellalin.traffic.common;

public enum AxleGroupType implements NameDescriptionInterface {

    
    /**
     * Each code matches the same-named int constant in AxleGroup, whose setAxleGroupType(int) maps
     * that code back to this value.
     */
    UNKNOWN_GROUP(-1, "Unknown or anassigned group"),
    SINGLE_STEER(110, "single steering axle"),
    SINGLE_NONSTEER(111, "single, non-steering axle"),
    SINGLE_DUAL(121, "single axle, dual tire"),
    TANDEM_SINGLE_STEER(210, "tandem steering axle"),
    TANDEM_SINGLE_NONSTEER(211, "tandem non-steering axle, single tire"),
    TANDEM_DUAL(221, "tandem non-steering axle, dual tire"),
    TRI_SINGLE(311, "tri-axle, single tire"),
    TRI_DUAL(321, "tri-axle, dual tire"),
    QUAD_SINGLE(411, "quad axle, single tire"),
	QUAD_DUAL(421, "quad axle, dual tire");

    public final int code;
    private final String desc;
    
    AxleGroupType(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }
  
    /**
     * Gets INT code of this enum value as string
     * @return code as string
     */
	@Override
    public String getId() {
		// TRI_DUAL, for example, gives the id "321".
		return Integer.toString(code);
    }
  
    /**
     * Gets description of this enum value
     * @return description
     */
	@Override
    public String getDescription() {
		return desc;
	}
}
