package com.wellalin.traffic.common;

import java.util.ArrayList;

/**
 * Holds information on an AxleGroup containing single axles,
 * tandems or larger groups. The classification is stored as AxleGroupType.
 * Consideration is also made for such things as group weight, spacing of axles etc as well as group type
 * and length (if applicable).
 * Please note that the length parameter only applies to the group length, to not confuse with axle spacing.
 * Group Spacing (length), which is the distance between the first and last axles of this group,
 * makes sense for multi axle groups(Tandems or larger) but has no meaning for single axle groups.
 */
public class AxleGroup extends ArrayList<Axle>{

	private static final long serialVersionUID = 1L;


	public AxleGroup(){
        agt = AxleGroupType.UNKNOWN_GROUP;
    }
   
	private int numAxles = 0;
	/**
	 * An explicit count set by setNumberOfAxles overrides the list size. It can then differ from
	 * the real size and make getLastAxle or the loops index past the list.
	 */
	public int numberOfAxles(){
		if(numAxles>0){
			return numAxles;
		}
		return size();
	}

	public void setNumberOfAxles(int value){
		numAxles = value;
	}

	public void addAxle(Axle aAxle){
		add(aAxle);                  
	}

	public Axle getAxle(int index){
		return get(index);
	}

	/**
	 * Get spacing of the first axle of this group to the preceding axle.
	 * @return spacing to the preceding axle in meters
	 */
	public double getSpacing(){
		// This throws IndexOutOfBoundsException on an empty group.
		return getAxle(0).getSpacing();
	}

	public Axle getLastAxle(){
		return getAxle((numberOfAxles()-1));
	}



    public double getMass() {
        return getGroupMass();
    }

    public double getGroupMass(){
		// A positive group mass set by setGroupMass takes priority over summing axle masses.
		if(_totalMass > 0){
			return _totalMass;
		}
		double result=0;
		for(int i=0; i<numberOfAxles(); i++){
			Axle ax = this.getAxle(i);
			result += ax.getMass();
		}
		return result;
	}

	private double _totalMass = 0; // not included in individual
	public void setGroupMass(double value) {
		_totalMass = value;
		for(int i=0; i<this.size(); i++){
			Axle ax = this.getAxle(i);
			// Mass is split evenly. For example, 18 t over 2 axles gives 9 t each. On an empty
			// group only the total is stored.
			ax.setMass(value/this.size());
		}
	}

	private double esal; // pre-calculated Equivalent Single Axle Load for this group.

	/**
	 * Length between axles of the same group (different from axle spacing)
	 * @return meters or 0 if there is only one axle in the group
	 */
	public double groupLength(){
		if(this.numberOfAxles()<=1){
			return 0;
		}
		double vTemp = 0;
		// Starting at 1 skips the first axle's spacing, which is the gap to the previous group and
		// not part of this group's length.
		for(int i=1; i<this.numberOfAxles(); i++){
			vTemp += this.getAxle(i).getSpacing();
		}
		return vTemp;
	}


	    private AxleGroupType agt;
	    public AxleGroupType getAxleGroupTypeEnum(){
	       return  agt;
	    }
	    
	    public int getAxleGroupType() {
	        try {
	            // agt is null only if setAxleGroupType was given null, and in that case 0 is
	            // returned.
	            return agt.code;
	        } catch(NullPointerException ex) {
	            return 0;
	        }
	    }

	public void setAxleGroupType(AxleGroupType aValue){
		agt = aValue;
	}

	/**
	 * Derives AxleGroupType from given code and assigns it
	 * @param code
	 */
	public void setAxleGroupType(int code){
		// Codes not listed leave the current type unchanged. Constant values must stay equal to
		// AxleGroupType codes.
		switch (code) {
			case AxleGroup.SINGLE_NONSTEER:
				setAxleGroupType(AxleGroupType.SINGLE_NONSTEER);
				break;
			case AxleGroup.SINGLE_STEER:
				setAxleGroupType(AxleGroupType.SINGLE_STEER);
				break;
			case TANDEM_SINGLE_STEER:
				setAxleGroupType(AxleGroupType.TANDEM_SINGLE_STEER);
				break;
			case TANDEM_SINGLE_NONSTEER:
				setAxleGroupType(AxleGroupType.TANDEM_SINGLE_NONSTEER);
				break;
			case -1:
				setAxleGroupType(AxleGroupType.UNKNOWN_GROUP);
				break;
			
			case SINGLE_DUAL:
				setAxleGroupType(AxleGroupType.SINGLE_DUAL);
				break;
			case TANDEM_DUAL:
				setAxleGroupType(AxleGroupType.TANDEM_DUAL);
				break;
			case TRI_DUAL:
				setAxleGroupType(AxleGroupType.TRI_DUAL);
				break;
			case QUAD_DUAL:
				setAxleGroupType(AxleGroupType.QUAD_DUAL);
				break;
			
			case TRI_SINGLE:
				setAxleGroupType(AxleGroupType.TRI_SINGLE);
				break;
			case QUAD_SINGLE:
				setAxleGroupType(AxleGroupType.QUAD_SINGLE);
				break;
		}
	}
    
    /**
     * Gets the pre-calculated Equivalent Standard Axle load of this group.
     */
    public double getESA(){
            return esal;
    }

	public void setESA(double value){
		esal = value;
	}

	private boolean LoadSharing = false;

	public boolean getLoadSharing() { return LoadSharing; }
	
	public void setLoadSharing(boolean value){
		LoadSharing = value;
	}

	public final static int UNKNOWN_GROUP = -1;
    
	public final static int SINGLE_STEER = 110;
    public final static int SINGLE_NONSTEER = 111;
    public final static int SINGLE_DUAL = 121;

    public final static int TANDEM_SINGLE_STEER = 210;
    public final static int TANDEM_SINGLE_NONSTEER = 211;
    public final static int TANDEM_DUAL = 221;

    public final static int TRI_SINGLE = 311;
    public final static int TRI_DUAL = 321;

    public final static int QUAD_SINGLE = 411;
    public final static int QUAD_DUAL = 421;

	/**
	 * true if this axle group is flagged as overloaded
	 */
	private boolean isOverloaded;


	public boolean isOverloaded(){
		return isOverloaded;
	}

	public void setIsOverloaded(boolean value){
		isOverloaded = value;
	}

}
