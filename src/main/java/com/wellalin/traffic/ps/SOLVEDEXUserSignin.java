package com.wellalin.traffic.ps;

import bias.app.Application;
import bias.jsp.BiasSession;

import jakarta.servlet.http.HttpSession;

/**
 * Allows looking up a user in a SOLVEDEX database or authentication service
 *
 */
public interface SOLVEDEXUserSignin
{
	/**
	 * Sign a user into the TrafficService application based
	 * on a SOLVEDEX auth service sign.
	 * 
	 * @param email user email
	 * @param password raw password
	 * @param userIPAddress client IP address
	 * @param userAgent user agent string for sign-in
	 * @param caller Application making request
	 * @param s user session
	 * @throws Exception If sign in did not succeed
	 */
	public BiasSession doLogonNormal(String email, String password, String userIPAddress, String userAgent, Application caller, HttpSession s) throws Exception;
}
