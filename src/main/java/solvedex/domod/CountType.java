package solvedex.domod;

public enum CountType {
    
    mb_vol("Mid block - volume"),
    mb_class("Mid block - classified"),
    int_class("Intersection - classified"), 
    mb_wim("Mid block - wim"),
    video("Video");
    
    public final String description;
    
    CountType(String description) { this.description = description; }    
    
    /**
     * Looks up a type by its description, ignoring case; unknown descriptions give mb_vol.
     */
    public static CountType fromDescription(String desc) {
        // A null description throws NullPointerException; any other text that matches nothing
        // gives mb_vol.
        String d = desc.toLowerCase();
        for ( CountType ct : values()) {
            if (ct.description.toLowerCase().equals(d)) return ct;
        }
        return mb_vol;
    }
}
