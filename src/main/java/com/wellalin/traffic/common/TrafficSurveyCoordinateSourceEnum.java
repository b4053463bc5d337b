/*
 * Picks which of a survey's coordinates to use: the field one, the station one, or the field one
 * when it is set and the station one otherwise. Each constant returns the survey's own coordinate
 * object, not a copy.
 */
package com.wellalin.traffic.common;

import solvedex.traffic.formats.LatLongCoordinate;

public enum TrafficSurveyCoordinateSourceEnum {
	field {
		public LatLongCoordinate getCoordinate(TrafficSurvey target) {
			return target.field.latLongHeight;
		}
	},
	station {
		public LatLongCoordinate getCoordinate(TrafficSurvey target) {
			return target.stationInfo.latLongHeight;
		}
	},
	fieldthenstation {
		public LatLongCoordinate getCoordinate(TrafficSurvey target) {
			// An unset field coordinate falls through to the station coordinate.
			if (target.field.latLongHeight.isSet()) {
				return field.getCoordinate(target);
			} else {
				return station.getCoordinate(target);
			}

		}
	};

	public abstract LatLongCoordinate getCoordinate(TrafficSurvey target);
}
