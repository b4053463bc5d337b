/*
 * Links a parent and a child station id with a relationship type, which is either one of the
 * built-in RelationshipType names or any other string from the caller. Ids are stored lowercased,
 * and equality compares parent, child and type.
 */
package com.wellalin.traffic.common;

import java.io.Serializable;

/**
 * Document to link two traffic stations
 *
 */
public class TrafficMonitoringStationRelationship implements Serializable
{
  private static final long serialVersionUID = 1L;
  
  public enum RelationshipType implements NameDescriptionInterface, Serializable
  {
    origdest("Origin to destination"),
    factors_vol("Volume source"),
    factors_class("Class source"),
    factors_wim("WIM source"),
    factors_speed("Speed source"),
    previous("Previous station"),
    camera("Camera location");

  private String desc; 

  private RelationshipType(String desc) { this.desc=desc; }
  @Override
  public String getId() { return name(); }
  @Override
  public String getDescription() { return desc; }
  }
  
  /**
   * Unique ID  
   */
  public long id;

  public long created;

  private RelationshipType defaultType = null;
  private String userDefinedType = null;

  public void setRelType(String value)
  {
    if (value == null) return;
    try
    {
      // valueOf throws for unknown names, so any other string is kept as a user-defined type,
      // which getRelType then prefers over the enum.
      defaultType = RelationshipType.valueOf(value);
    }
    catch (Exception ex)
    {
      userDefinedType = value;
    }
  }

  public String getRelType()
  {
    // Requires an earlier setRelType call with a non-null value; otherwise defaultType is null and
    // this throws.
    return userDefinedType != null ? userDefinedType : defaultType.name();
  }
  
  private String parentId;
  public void setParentId(String value) { parentId = value.toLowerCase(); }
  public String getParentId() { return parentId; }
  
  private String childId;
  public void setChildId(String value) { childId = value.toLowerCase(); }
  public String getChildId() { return childId; }
  
  private String key;
  public String getKey() { return key; }
  public void setKey(String value) { key = value; }
  
  /**
   * Two objects have the same relationship definition if they have the
   * same parent, child and type. 
   * @param r
   * @return 
   */
  public boolean equals(final TrafficMonitoringStationRelationship r)
  {
   // A null parent or child on this object never matches, even against another null.
   if ( (parentId == null) || ( !parentId.equals(r.parentId))) return false;
   if ( (childId == null) || ( !childId.equals(r.childId)) ) return false;
   return getRelType().equals(r.getRelType());
  }
  
  /**
   * Transient, so a deserialized instance holds false, not true.
   */
  public transient boolean ownerIsParentOrChild = true;
}
