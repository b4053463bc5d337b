/*
 * Lists the kinds of map structure the system recognizes, each tied to a point, line or area
 * ShapeType and a display description. The constant name serves as the id. getShapeType(ShapeType)
 * filters the constants by shape in declaration order, and getPrimaryRegionOptions gives the area
 * types offered as primary regions.
 */
package com.wellalin.traffic.common;

import java.util.ArrayList;
import java.util.List;

public enum RecognizedStructureType implements NameDescriptionInterface {

    genericpoint(ShapeType.point, "Generic Point Type", "ID"),
    bridge(ShapeType.point, "Bridge", "Bridge ID"), 
    railcrossing(ShapeType.point, "Rail Crossing", "Crossing ID"), 
    intersection(ShapeType.point, "Intersection", "Intersection ID"), 
    camera(ShapeType.point, "Traffic Camera", "Camera ID"),
    school(ShapeType.point, "School", "School Number"),
    citycenter(ShapeType.point, "City/Town Center", "City Code"),
    shoppingcenter(ShapeType.point, "Shopping Center", "Name"),
    airport(ShapeType.point, "Airport", "Airport Code"),

    genericline(ShapeType.line, "Generic Line Type", "ID"),
    roadwaysegment(ShapeType.line, "Roadway Segment", "Segment ID"),
    route(ShapeType.line, "Route", "Route ID"),

    genericarea(ShapeType.area, "Generic Area Type", "ID"),
    cityboundary(ShapeType.area, "City/Town Boundary", "City Code"),
    /**
     * Described as a primary region, and returned by getPrimaryRegionOptions with
     * districtboundary.
     */
    countyboundary(ShapeType.area, "Primary Region Boundary", "Code"),
    shoolzone(ShapeType.area, "School Zone", "School Number"),
    districtboundary(ShapeType.area, "District Boundary", "District ID"),
    planarea(ShapeType.area, "Transportation Planning Area", "ID"),
    electoralzone(ShapeType.area, "Electoral Zone", "Name");

    
    private final ShapeType shapeType;
    private String description;

    RecognizedStructureType(ShapeType st, String description, String nameOfPrimaryKey, String... recognizedAttributes) {
        shapeType = st;
        this.description = description;
    }

    public ShapeType getShapeType() {
        return shapeType;
    }

    public boolean isShapeType(ShapeType st) {
        return shapeType == st;
    }

    /**
     * Returns the constant name, e.g. "bridge", so renaming a constant changes its id.
     */
    @Override
    public String getId() { return this.name(); }

    @Override
    public String getDescription() { return description; }

    /**
     * Builds a new list in declaration order: ShapeType.line gives genericline, roadwaysegment and
     * route, and a null argument gives an empty list.
     */
    public static List<RecognizedStructureType> getShapeType(ShapeType st) {
        ArrayList<RecognizedStructureType> result = new ArrayList<>();
        for (RecognizedStructureType rst : RecognizedStructureType.values()) {
            if (rst.isShapeType(st)) {
                result.add(rst);
            }
        }
        return result;
    }
    
    /**
     * A new array is built per call, so a caller changing it does not affect other callers.
     */
    public static RecognizedStructureType[] getPrimaryRegionOptions() { return new RecognizedStructureType[] {countyboundary, districtboundary}; }

}
