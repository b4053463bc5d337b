/*
 * Describes one class in a vehicle classification scheme. It holds a name, a description that
 * starts as the name, a code, axle-count and wheelbase ranges, an average axle count and a
 * supertype. The nested property enum lets generic code read and write each of these by key
 * through set and get, and each key records the Java type its value must have.
 */
package com.wellalin.traffic.common;

public class VehicleClassification
{
	private String name;

	private String desc;
	private String code;

	public String getCode() {
		return code;
	}


	public void setCode(String value) {
		this.code = value;
	}

	public VehicleClassification(String name) {
    this.name = name;
    desc = name;
  }

  public final String getDescription()
  {
    return desc;
  }

  public final void setDescription(String value)
  {
    desc = value;
  }

	public String getName() {
		return name;
	}


	private double averageAxlesPerVehicle;

	public double getAverageAxlesPerVehicle() {
		return averageAxlesPerVehicle;
	}


	public void setAverageAxlesPerVehicle(double value) {
		this.averageAxlesPerVehicle = value;
	}

	/**
	 * The getters hand back these arrays themselves, so writing into a returned array changes this
	 * classification.
	 */
	private int[] minMaxAxles = new int[2];

	public void setMinMaxAxles(int min, int max) {
		minMaxAxles[0] = min;
		minMaxAxles[1] = max;
	}

	public int[] getMinMaxAxles() {
		return minMaxAxles;
	}

	private double[] minMaxWheelbase = new double[2];

	public double[] getMinMaxWheelbase() {
		return minMaxWheelbase;
	}

	public void setMinMaxWheelbase(double min, double max) {
		minMaxWheelbase[0] = min;
		minMaxWheelbase[1] = max;
	}


	public VehicleClassificationSuperType superType;

	public VehicleClassificationSuperType getVehicleClassSuperType() {
		return superType;
	}

	public Vehicle getTypicalVehicle() {
    return null;
	}

	public boolean matches(
			final Vehicle vehicle
	) throws Exception
  {
		return false;
  }

	public boolean isError() {
		// False when no supertype has been set.
		return superType == VehicleClassificationSuperType.error;
	}
	
	public void fromString(
			final String value
	) throws Exception
  {
  }

	public static enum VehClassSchemeProperty implements NameDescriptionInterface
	{
    // scheme wide
    axles_per_vehicle("Axles per vehicle", Double.class),
		axles_min("Minimum axles",Integer.class),
		axles_max("Maximum axles",Integer.class),
		wbase_min("Minimum wheelbase (m)",Double.class),
		wbase_max("Maximum wheelbase (m)",Double.class),

    // particular
		description("Description",String.class),
		class_stype("Class supertype", VehicleClassificationSuperType.class),
		code("Code", String.class);
		

		/**
		 * The value type set expects for this key, and the type get returns boxed.
		 */
		public final Class c;

    private String desc;

    VehClassSchemeProperty(String d, Class c) {
      this.desc = d;
      this.c = c;
    }

    public String getId() {
      return this.name();
    }

    public String getDescription() {
      return desc;
    }
    
  }

	/**
	 * Casts the value to the key's type, so a wrong type throws ClassCastException, and null
	 * throws when unboxed for the numeric keys.
	 */
	public final void set(final VehClassSchemeProperty property, Object value)
	{
		switch (property)
		{
      case axles_per_vehicle:
        this.averageAxlesPerVehicle = (Double)value;
        break;
			case axles_min:
				this.minMaxAxles[0] = (Integer)value;
				break;
			case axles_max:
				this.minMaxAxles[1] = (Integer)value;
				break;

			case wbase_min:
				this.minMaxWheelbase[0] = (Double)value;
				break;
			case wbase_max:
				this.minMaxWheelbase[1] = (Double)value;
				break;

			case description:
				desc = (String)value;
				break;

			case class_stype:
				this.superType = (VehicleClassificationSuperType)value;
				break;

			case code:
				code = (String)value;
				break;
		}
	}

	public Object get(VehClassSchemeProperty property)
	{
		switch (property)
		{
      case axles_per_vehicle:
        return this.averageAxlesPerVehicle;
			case axles_min:
				return this.minMaxAxles[0];
			case axles_max:
				return this.minMaxAxles[1];

			case wbase_min:
				return this.minMaxWheelbase[0];
			case wbase_max:
				return this.minMaxWheelbase[1];

			case description:
				return desc;

			case class_stype:
				return this.superType;

			case code:
				return this.code;

			default:
				return null;
		}
	}
}
