/*
 * Models a speed limit that a vehicle's speed is tested against, plus a tolerance, and lets it be
 * saved to and loaded from an XML property file. The create methods build the concrete limit for a
 * type id and record that id in _type. saveToFile writes limit_type, limit_description and a
 * limit_data subsection taken from getData. loadFromFile reads those same keys back and passes the
 * subsection to setData. Subclasses supply the limit, the name and the property data.
 */
package com.wellalin.traffic.common;

import bias.security.User;

import com.ixnovia.apputils.TProperties;
import com.ixnovia.apputils.TProperty;
import com.ixnovia.apputils.TPropertyType;
import com.ixnovia.io.TPropertiesXMLIO;

import java.io.File;
import java.io.Serializable;

public abstract class SpeedLimiter implements Serializable {
  private static final long serialVersionUID = 1L;
  public static enum SpeedLimitTypeEnum {
	  TYPE_SIMPLE("simple"),
	  TYPE_TRUCK("truck"),
	  TYPE_SCHOOLZONE("schoolzone");
	  
	  private String id;
	  
	  private SpeedLimitTypeEnum (String id) {
		  this.id=id;
	  }
	  
	  public String getId() {
		  return this.id;
	  }
	  
	  /**
	   * Matches ids exactly and case-sensitively; an unknown or null id throws
	   * IllegalArgumentException with that id as its message.
	   */
	  public static SpeedLimitTypeEnum fromId(String id) throws IllegalArgumentException {
		  for(SpeedLimitTypeEnum e:values())
			  if(e.id.equals(id))
				  return e;
		  throw new IllegalArgumentException(id);
	  }
  }
     
  public SpeedLimiter() {
  }

  private double defaultLimit = 0;
  private int id;

  public void setId(int value){
    id=value;
  }

  public int getId(){
    return id;
  }

  /**
   * A positive result is how far the speed exceeds the limit plus tolerance, and a negative one
   * means under it. For example, speed 65, limit 60 and tolerance 2 give 3.
   */
  public final double testLimit(Vehicle v){
    return v.getSpeed()-(getLimit(v)+getTolerance(v));
  }

  public abstract double getLimit(Vehicle v);

  public final double getDefaultLimit(){
    return this.defaultLimit;
  }

  public final void setDefaultLimit(double value){
    this.defaultLimit=value;
  }

  /**
   * Zero tolerance unless a subclass overrides this.
   */
  public double getTolerance(Vehicle v){
    return 0;
  }

  public abstract String getName(User user);

  private String desc, _type;

  public String getDescription(){
    return desc;
  }

  public void setDescription(String value){
    desc=value;
  }

  public final String getType(){
    return _type;
  }

  /**
   * The name is looked up with a fresh User, and an unset description prints as "null".
   */
  public final String toString(){
    return desc+" ["+getName(new User())+"]";
  }

  /**
   *  implemented to allow saving this limit to a file
   *  which is defined as a property list
   */
  public abstract TProperties getData();

  /**
   * implemented to allow loading of this limit from a file
   *  which is defined by the return of this.getData() method
   */
  public abstract void setData(TProperties props) throws Exception;

  public abstract void setData(LoggingPosition.SpeedLimitData data);
  
  public static final SpeedLimiter create(String limit_type) throws IllegalArgumentException {
	  return create(SpeedLimitTypeEnum.fromId(limit_type));
  }

  /**
   * _type is assigned only here and in loadFromFile, and saveToFile writes it back out as
   * limit_type.
   */
  public static final SpeedLimiter create(SpeedLimitTypeEnum limit_type) throws IllegalArgumentException{
    SpeedLimiter result = null;
    
    switch(limit_type) {
    	case TYPE_SIMPLE: result = new SimpleSpeedLimit();break;
    	case TYPE_TRUCK: result = new TruckSpeedLimit();break;
    	case TYPE_SCHOOLZONE: result = new SchoolZoneSpeedLimit();break;
    	default: throw new IllegalArgumentException(limit_type.getId());
    }

    result._type = limit_type.getId();
    return result;
  }

  /**
   * Loads a speed limiter from an XML property file written by saveToFile.
   */
  public static SpeedLimiter loadFromFile(File fileName) throws
		  Exception {
	  TProperties props= TPropertiesXMLIO.loadFromXML(fileName);
	  String limitRegisteredKey= props.getProperty("limit_type").getValue();
  
	  // create already sets _type to the same id; the description and limit_data are read from the
	  // keys that saveToFile writes.
	  SpeedLimiter result= create(limitRegisteredKey);
	  result._type= limitRegisteredKey;
	  result.setDescription(props.getProperty("limit_description").getValue());
	  result.setData(props.getSubProperties("limit_data"));
	  return result;
  }

  /**
   * Lists only the school zone and truck ids, not the simple type.
   */
  public static String[] getTypes () {
	  return new String[] {SpeedLimitTypeEnum.TYPE_SCHOOLZONE.getId(), SpeedLimitTypeEnum.TYPE_TRUCK.getId()};
  }

  public void saveToFile(File fileName) throws Exception {
	  TProperties props= new TProperties();
	    TProperty p= props.setProperty("limit_type", this._type);
	    p.setTitle("Speed limit type");
	    p.setUnits(TPropertyType._string);
	    p= props.setProperty("limit_description", this.desc);
	    p.setTitle("Description for this limit");
	    p.setUnits(TPropertyType._string);
	    // The limit_data subsection is filled from getData so that loadFromFile can hand it back
	    // to setData.
	    TProperties d= new TProperties("limit_data");
	    props.put(d);
	    props.getSubProperties("limit_data").putAll(this.getData());
	    TPropertiesXMLIO.storeToXML(props, fileName);
	  }

}
