/*
 * An experimental command that prints an image tag and an arrival message for a chosen
 * TypeOfWeapon, then returns a random whole number as the count of vehicles damaged. Each constant
 * carries a maker, a display name, an image address and an average casualty figure. doPerform
 * picks the constant, writes its HTML to the console and scales the average by a random fraction.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.NameDescriptionInterface;

public class AirStrike extends
		WellalinSystemCommand {
	
	@Override
	protected void initInfo(WellalinSystemCommandInfo result) {
		result.command="airstrike";
		result.summaryInfo="Calls in an airstrike";
		result.isLongRunning=false;
		result.returnValue="Number of vehicles damaged";
		// The command is marked not to be logged, and its random return value is printed when it
		// completes.
		result.shouldLog=false;
		result.visibility=CommandVisibility.experimental;
		result.printResultOnCompletion=CompletionPrintOperation.printreturnvalue;
	}
	
	@Override
	public void printHelpUsage(User user, MonitorDisplay out) {
		out.printCommandSyntax(getCommand(),"aircraft");
		out.printHelpParameter("aircraft",ParamRequiredStatus.notrequired,"Type of aircraft requested",null,TypeOfWeapon.values());
		
		out.printWarning("Should only be used in extremely precarious circumstances - i.e. when there is no other hope of survival");
	}
	
	@Override
	protected String doPerform(PAUCommandStructure command,
			ScriptExecutionEnvironment env, MonitorDisplay consoleOut,
			WimnetProgressMeter meter) throws Exception {
		// The parameter must match a constant name exactly, because getId returns name(); when it
		// is absent, the comanche constant's ID is used. An unknown name makes valueOf throw.
		final TypeOfWeapon weapon=TypeOfWeapon.valueOf(command.getParam(0, TypeOfWeapon.comanche.getId()));
		// The description and URL are joined into the HTML attributes without escaping, so neither
		// may contain a double quote.
		consoleOut.println("<img src=\""+weapon.url+"\" width=\"300\" title=\""+weapon.getDescription()+"\" />");
		consoleOut.println(weapon.name+" arrived!");
		// Math.random gives a value from 0 up to but not including 1, and the cast truncates it.
		// For example, an average of 12 yields a result from 0 to 11.
		return Integer.toString((int)(weapon.avgCasualties*Math.random()));
	}

	static enum TypeOfWeapon implements NameDescriptionInterface{
		comanche("Boeing", "Comanche Helicopter",6,"http://www.military-today.com/helicopters/rah66_comanche_l1.jpg"),
		apache("Boeing", "AH-64D Longbow Apache",12,"http://www.military-today.com/helicopters/boeing_ah64d_longbow.jpg"),
		f35("Lockheed Martin", "F-35",30,"http://www.military-today.com/aircraft/lockheed_martin_f35.jpg"),
		f22("Lockheed Martin", "F-22 Raptor",120,"http://www.military-today.com/aircraft/f22_raptor.jpg"),
		xwing("Jedi Industries", "X-Wing",1450,"http://hd4desktop.com/images/m/a-star-wars-wing-xwing-spaceship-movies-HD-Wallpaper.jpg"),
		fireball("Eli","Fireball",12000,"http://cdn.lifehopeandtruth.com/image-cache/Elijah-the-prophet_472_314_80.jpg"),
		meteor("God","Meteor",35000000,"http://rumfordministries.org/wp-content/uploads/2013/07/fire2.jpg");
		
		public final String manufacturer;
		public final String name;
		public final String url;
		/**
		 * This value is the exclusive upper bound of the random count that doPerform returns.
		 */
		public final int avgCasualties;
		
		private TypeOfWeapon(String m,String n,int casualties,String u){
			this.manufacturer=m;
			this.name=n;
			this.avgCasualties=casualties;
			this.url=u;
		}
		
		@Override
		public String getId() {
			return name();
		}

		@Override
		public String getDescription() {
			// Joins the display name and the maker into the form "<name> manufactured by <maker>".
			return name+" manufactured by "+manufacturer;
		}
	}
}
