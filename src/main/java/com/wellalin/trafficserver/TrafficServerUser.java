/*
 * Wraps a realm user for the server: the name, id, organisation and full-name getters read the
 * wrapped realm user, while getPrefs and getBiasUser use the separate biasUser field.
 */
package com.wellalin.trafficserver;

import bias.security.User;

import com.wellalin.traffic.UserPreferences;

import com.wellalin.traffic.ps.SOLVEDEXUserAuthService.SOLVEDEXAuthRealmUser;

import java.io.Serializable;

public class TrafficServerUser implements Serializable {
	private static final long serialVersionUID = 1L;
	private SOLVEDEXAuthRealmUser gcUser;
	/**
	 * Neither constructor sets this field, so it stays null unless it is assigned through its
	 * protected access.
	 */
	protected User biasUser;
	
	public TrafficServerUser() {
		this(null);
	}
	public TrafficServerUser(SOLVEDEXAuthRealmUser realmUser) {
		gcUser = realmUser;
	}
	public UserPreferences getPrefs() {
		return new UserPreferences(biasUser);
	}
	public String getFullname() {
		return gcUser.fullName;
	}
	public long getUserID() {
		return gcUser.getUserID();
	}
	public long getOrgID() {
		return gcUser.getOrgID();
	}
	public String getName() {
		return gcUser.getName();
	}
	public User getBiasUser() {
		return biasUser;
	}
	
}
