/*
 * Defines a fixed set of command groups that works like an enum: each static field is built
 * through newCommandGroup, which appends the new group to a static registry list. values() returns
 * every registered group in declaration order, and values(boolean) keeps only those whose external
 * flag differs from the argument. Each group exposes its name as id and toString, plus a
 * description and a description id.
 */
package com.wellalin.traffic.actions.pau;

import com.wellalin.traffic.common.NameDescriptionInterface;

import java.util.ArrayList;

public final class  CommandGroup implements NameDescriptionInterface{
	
	/**
	 * This must come before the group fields: static initializers run in source order, and placing
	 * it below them would leave it null when the first newCommandGroup call runs.
	 */
	private static ArrayList<CommandGroup> all = new ArrayList<CommandGroup>();
	
	public static CommandGroup newCommandGroup(String cmdName,String desc)
	{
		// The short form defaults to an external group; every call also adds a new entry to the
		// registry, so calling twice with the same name gives two entries.
		return newCommandGroup(cmdName,true, desc);
	}
	
	public static CommandGroup newCommandGroup(String cmdName,boolean isExternal,String desc)
	{
		CommandGroup result = new CommandGroup(cmdName, 0,isExternal, desc);
		all.add(result);
		return result;
	}
	
	/**
	 * Every built-in group is created with the external flag false.
	 */
	public static CommandGroup stations=newCommandGroup("stations", false,"Stations");
	public static CommandGroup stationgroups=newCommandGroup("stationgroups",false, "Station Groups");
	public static CommandGroup datasources=newCommandGroup("datasources", false,"Data Loader");
	public static CommandGroup surveys=newCommandGroup("surveys",false, "Short Term Surveys");
	public static CommandGroup console=newCommandGroup("console",false, "Console and Scripts");
	public static CommandGroup system=newCommandGroup("system",false, "System");
	public static CommandGroup database=newCommandGroup("database",false, "Database");
	public static CommandGroup versioning=newCommandGroup("versioning", false,"Versioning");
	public static CommandGroup rawdata=newCommandGroup("rawdata", false,"Raw Data");
	public static CommandGroup timefilters=newCommandGroup("timefilters",false, "Time Filters");
	public static CommandGroup decoderspecial=newCommandGroup("decoderspecial", false,"Decoder Special Ops");
	public static CommandGroup publications=newCommandGroup("publications",false, "Publications");
	public static CommandGroup annualstats=newCommandGroup("annualstats", false,"Annual Statistics Computations");
	public static CommandGroup userman=newCommandGroup("userman", false,"User Management");
	public static CommandGroup cameras=newCommandGroup("cameras", false,"Traffic Cameras");
	public static CommandGroup stationimpwiz=newCommandGroup("stationimpwiz",false, "Station Import Wizard");
	public static CommandGroup segments=newCommandGroup("segments", false,"Traffic Segments");
	public static CommandGroup opengeodb=newCommandGroup("opengeodb", false,"Open Road Network Database");
	
	
	
	
	
	private int descId;
	private String name,desc;
	private boolean isExternal;
	
	private CommandGroup(String name, boolean isExternal,String desc)
	{
		this(name, 0, isExternal,desc);
	}
	
	private CommandGroup(String name,int descId, boolean isExternal,String desc)
	{
		this.name =name;
		// Groups made through newCommandGroup always get a description id of 0.
		this.descId =descId;
		this.desc = desc;
		this.isExternal = isExternal;
	}

	public String getId() {return this.name;}
	public String getDescription() 
	{			 
		return desc;		
	}
	public int getDescriptionId() {return descId;}
	
	public static CommandGroup[] values()
	{
		// The array is a fresh copy, so changing it does not alter the registry.
		CommandGroup[] result = new CommandGroup[all.size()];
		all.toArray(result);
		return result;
	}
	
	/**
	 * Keeps groups whose flag differs from the argument: passing true returns the non-external
	 * groups, which here are all the built-in ones, and passing false returns the external ones.
	 */
	public static CommandGroup[] values(boolean systemOrExternal)
	{
		ArrayList<CommandGroup> values = new ArrayList<CommandGroup>();
		for(CommandGroup cg:all)
			if(cg.isExternal != systemOrExternal)
				values.add(cg);
		
		
		CommandGroup[] result = new CommandGroup[values.size()];
		values.toArray(result);
		return result;
	}
	@Override
	public String toString() {
		return this.name;
	}
	
	public boolean isExternal() {return isExternal;}
}
