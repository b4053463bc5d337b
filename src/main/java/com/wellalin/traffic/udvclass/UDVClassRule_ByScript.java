package com.wellalin.traffic.udvclass;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleClassificationSuperType;

import java.util.Calendar;

/**
 * UDVC defined by a script. {@link ScriptedRuleClassWriter} translates the script to Java and
 * compiles it into a subclass, which implements the rule and cost expressions; the helper
 * methods here are those the translated expressions call.
 */
public abstract class UDVClassRule_ByScript extends UDVClassRule {

  /**
   * The description, class and super type are set afterwards with
   * {@link #init(String, int, VehicleClassificationSuperType, int)}.
   */
  public UDVClassRule_ByScript() {
    // These are placeholders until init; UDVClassXMLReader calls init right after it creates the
    // instance.
    super(null, 0, VehicleClassificationSuperType.passenger_cars, 0);
  }

  /**
   * @return the script of the class rule, as the user wrote it
   */
  public abstract String getScript();

  /**
   * @return the class rule as a Java expression
   */
  public abstract String getCompiledScript();

  /**
   * @return the value of the class rule for the vehicle
   */
  public abstract boolean execRule(Vehicle vehicle) throws Exception;

  /**
   * @return the script of the cost rule, as the user wrote it
   */
  public abstract String getCostScript();

  /**
   * @return the cost rule as a Java expression
   */
  public abstract String getCompiledCostScript();

  /**
   * @return the value of the cost rule for the vehicle
   */
  public abstract double execCostRule(Vehicle vehicle) throws Exception;

  public boolean matches(Vehicle vehicle) throws Exception {
    // The script decides first; spacing bounds, if any, can only narrow its matches.
    if (!execRule(vehicle)) {
      return false;
    }
    if (hasExtraAxleInfo()) {
      return getExtraAxleInfo().fits(vehicle);
    }
    return true;
  }

  @Override
  public double getCost(Vehicle vehicle) {
    // A cost rule that throws gives a cost of 0 rather than an error.
    try {
      return execCostRule(vehicle);
    } catch (Exception e) {
      return 0;
    }
  }

  /**
   * init extra axle space info array; the number of spacings gives the number of axles.
   */
  public void addExtraAxleInfo(double minLength[], double maxLength[]) throws UDVClassException {
    // Unlike the axle and group rules, no axle count is checked against the spacings here.
    if (minLength.length != maxLength.length) {
      throw new UDVClassException(UDVClassException.ID_ITEM_BOUNDS_DONT_MATCH);
    }
    UDVClassRule_ExtraAxleInfo info = createExtraAxleInfo(minLength.length, 0);
    for (int i = 0; i < minLength.length; i++) {
      info.minLength[i] = minLength[i];
      info.maxLength[i] = maxLength[i];
    }
  }

  /**
   * @return the equivalent standard axles of the vehicle (script "vehicle.esal")
   */
  protected final double getESAL(Vehicle vehicle) {
    return vehicle.getESA();
  }

  /**
   * @return the hour of the day the vehicle passed, 0 to 23 (script "vehicle.hour")
   */
  protected final int getHourOfDay(Vehicle vehicle) {
    return TimeUtils.newCalendar(vehicle.getTime()).get(Calendar.HOUR_OF_DAY);
  }

}
