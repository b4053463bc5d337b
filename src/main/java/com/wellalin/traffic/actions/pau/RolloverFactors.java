/*
 * Copies the factor tables of one year into another year while holding the cached-data lock, and
 * returns how many tables were added. doPerform reads the target year, an optional source year, an
 * optional factor type and an optional table name. It then copies either one named table or every
 * table of one type or of three types. Each copied table has the source year rewritten to the
 * target year in its description and its year reset before it is passed to _VolumeProfileAdd. The
 * bulk path first rejects a target year after the current one, or one that already holds tables of
 * the affected types.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.LockableOperation;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions._VolumeProfileAdd;
import com.wellalin.traffic.common.EstimationProfile;
import com.wellalin.traffic.common.EstimationProfileList;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.NameDescriptionInterfaceImpl;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.ps.PsTrafficFactorsAndBands;
import com.wellalin.traffic.tagext.LanguageLabel;
import com.ixnovia.io.StringTool;

public class RolloverFactors extends WellalinSystemCommand{

	public void initInfo(WellalinSystemCommandInfo result) {
		result.command = "rolloverfactors";
		result.summaryInfo = "Copies factor tables from a previous year into a designated year";
		result.returnValue = "Factor tables created";
		result.visibility = CommandVisibility.needsupport;
		result.isLongRunning = true;
		result.printResultOnCompletion = CompletionPrintOperation.printreturnvalue;
	}

	public void printHelpUsage(User user, MonitorDisplay out) {
		out.printCommandSyntax(super.getCommand(), "targetyear,srcyear,ftype,ftablename");
		out.printHelpParameter("targetyear", ParamRequiredStatus.always, "The year to create factor tables");
		out.printHelpParameter("srcyear", ParamRequiredStatus.notrequired, "The year to source factor tables from. If this is not set, factors will be copied from the year prior to targetyear");
		out.printHelpParameter("ftype", ParamRequiredStatus.notrequired, "The factor type.  If this is not set, all three factor type tables will be copied", "factor type ID", getAvailableFactorTypes(user));
		out.printHelpParameter("ftablename", ParamRequiredStatus.depends, "The name of a factor table.  This is only useful if the factor type is set. If set, only the named factor table will be copied");
		out.printWarning("The target year must not have any factor tables assigned. If it does an error message will be printed and no factor tables will be copied");
		out.printExample(super.getCommand(), "2011", "Copy the factor tables from 2010 into 2011", null);
		out.printExample(super.getCommand(), "2011,2009", "Copy the factor tables from 2009 into 2011", null);
		out.printExample(super.getCommand(), "2012,2008,SeasonalAndDaily", "Copy just the Seasonal/Daily factor tables from 2008 into 2012", null);
		out.printExample(super.getCommand(), "2017,2016,SeasonalAndDaily,Seasonal and Daily 2016 : P04", "Copy the Seasonal/Daily factor table called 'Seasonal and Daily 2016 : P04' from 2016 into 2017", null);
	}
	
	/**
	 * Parsed command arguments; factorType stays null when no type was given, and singleTable is
	 * set only alongside a valid type.
	 */
	class RolloverFactorsInputs{
		int yearTo;
		int yearFrom;
		EstimationProfile.FactorType factorType = null;
		String singleTable;
	}

	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
		RolloverFactorsInputs inputs = new RolloverFactorsInputs();
		inputs.yearTo = command.getParamAsInt(0);		//target year
		// The source year defaults to the year before the target, so "2011" alone copies from
		// 2010.
		inputs.yearFrom = command.getParam(1, inputs.yearTo-1);		//source year
		// A missing factor type lands in the catch and leaves factorType null, which later means
		// all types; an unknown one is rethrown. In that case singleTable is never read, so a table
		// name without a type is ignored.
		try{
			inputs.factorType = EstimationProfile.FactorType.fromId(command.getParam(2));
			inputs.singleTable = command.getParam(3, null);		//optional table name, for a single table entry only
		}catch(Exception e){
			// factor type and table name are optional
			if (command.getParam(2, null)!=null) throw e;
		}
		
		// The lock covers the whole copy and is released in finally even when copying throws, so a
		// failed run does not leave cached data locked.
		super.getService().getLockManager().lock(LockableOperation.cacheddata, "rolloverfactors", meter);
		try{
			int result = 0;
			// A table name only gets here together with a valid factor type, so doRolloverSingle
			// can read inputs.factorType.
			if (inputs.singleTable!=null){
				result = doRolloverSingle(inputs, meter);
			}else{
				result = doRollover(inputs.yearTo, inputs.yearFrom, inputs.factorType, meter);
			}
			// The returned text is the number of tables handed to _VolumeProfileAdd, which is 1 on
			// the single-table path.
			return Integer.toString(result);
		}finally{
			super.getService().getLockManager().unlock(LockableOperation.cacheddata, "rolloverfactors");
		}
	}

	// yearTo is the year you want to create factor tables for, e.g. 2010
	// yearFrom is where you want to copy the tables from (OPTIONAL) e.g. to create 2010 tables from 2009 enter 2009
	public int doRollover(int yearTo, int yearFrom, EstimationProfile.FactorType ft, WimnetProgressMeter meter) throws Exception {
		PsTrafficFactorsAndBands ps = super.getService().getPs().getPsTrafficFactors();
		checkForTroubleWithFactorType(ps, ft, yearTo, meter.getUser());
		int result = 0;
		// With no type given, only these three types are copied; Phvdhv, though listed in the
		// help, is copied only when named explicitly.
		if (ft==null){
			// Counts add up across types, e.g. 4 ACF tables, 2 seasonal tables and 1 annual table
			// give a result of 7.
			result += addToPs(ps, EstimationProfile.FactorType.ACF_And_Truck, yearFrom, yearTo, meter);
			result += addToPs(ps, EstimationProfile.FactorType.SeasonalAndDaily, yearFrom, yearTo, meter);
			result += addToPs(ps, EstimationProfile.FactorType.Annual, yearFrom, yearTo, meter);
		}else{
			result += addToPs(ps, ft, yearFrom, yearTo, meter);
		}
		return result;
	}
	
	// copies a single factor table, found by its description in the source year
	public int doRolloverSingle(RolloverFactorsInputs inputs, WimnetProgressMeter meter) throws Exception {
		meter.action("Adding", LanguageLabel.getMessage(inputs.factorType.getTitleId(), meter.getUser()));
		PsTrafficFactorsAndBands ps = super.getService().getPs().getPsTrafficFactors();
		_VolumeProfileAdd vpa = new _VolumeProfileAdd();
		// The table is searched among the source year's profiles of the given type by its exact
		// description, e.g. "Seasonal and Daily 2016 : P04".
		EstimationProfile factorTable = ps.getProfilesForYear(inputs.factorType, inputs.yearFrom).getFromYearAndDescription(inputs.yearFrom, inputs.singleTable);
		if (factorTable == null){
			super.throwException("Factor table not found", inputs.singleTable);
		}
		// The fetched profile object itself is altered and then passed to _VolumeProfileAdd under
		// the target year.
		alterYearInfo(factorTable, inputs.yearFrom, inputs.yearTo);
		vpa.doProcess(meter.getUser(), factorTable, null, false);
		return 1;
	}
	
	/**
	 * Returns the number of source tables processed; a source year with none sets a progress
	 * target of zero and returns 0.
	 */
	private int addToPs(PsTrafficFactorsAndBands ps, EstimationProfile.FactorType ft, int oldYear, int newYear, WimnetProgressMeter meter) throws Exception {
		meter.action("Adding", LanguageLabel.getMessage(ft.getTitleId(), meter.getUser()));
		_VolumeProfileAdd vpa = new _VolumeProfileAdd();
		EstimationProfileList factors = ps.getProfilesForYear(ft, oldYear);
		// Progress is counted per table, reporting i+1 after each add, so the last report equals
		// the list size.
		meter.setProgressTarget(factors.size());
		for (int i=0; i<factors.size(); i++){
			EstimationProfile factorTable = factors.get(i);
			alterYearInfo(factorTable, oldYear, newYear);
			vpa.doProcess(meter.getUser(), factorTable, null, false);
			meter.progress(i+1);
		}
		return factors.size();
	}

	/**
	 * The description has every occurrence of the old year's digits replaced, e.g. "Seasonal and
	 * Daily 2016 : P04" with 2016 to 2017 becomes "Seasonal and Daily 2017 : P04"; the station
	 * group name is carried over into setNames.
	 */
	private void alterYearInfo(EstimationProfile factorTable, int oldYear, int newYear) {
		String newDesc = StringTool.replaceAll(factorTable.getDescription(), Integer.toString(oldYear), Integer.toString(newYear));
 		factorTable.setDescription(newDesc);
 		factorTable.setYearAndGroup(newYear, -1);
 		factorTable.setNames(null, factorTable.getStationGroupName());
	}

	/**
	 * Only the target year is checked. With ft SeasonalAndDaily, a target year holding only Annual
	 * tables passes; with ft null, that same Annual table blocks the copy. Any year after the
	 * current one is rejected first.
	 */
	private void checkForTroubleWithFactorType(PsTrafficFactorsAndBands ps, EstimationProfile.FactorType ft, int year, User user) throws Exception {
		if (year>TimeUtils.currentYear()) throwException("Invalid year", year);
		EstimationProfileList targetFactors = ps.getByYear(year);
		if (ft!=null){
			targetFactors = targetFactors.getForFactorType(ft);
		}
		if (targetFactors.size()>0) throwException("Factor tables already exist in year", year);
	}

	/**
	 * Builds the four choices shown for ftype in the help, each with its id and a label in the
	 * user's language.
	 */
	private NameDescriptionInterface[] getAvailableFactorTypes(User user) {
		NameDescriptionInterface[] result = new NameDescriptionInterface[4];
		result[0] = asNameDescription(EstimationProfile.FactorType.ACF_And_Truck, user);
		result[1] = asNameDescription(EstimationProfile.FactorType.SeasonalAndDaily, user);
		result[2] = asNameDescription(EstimationProfile.FactorType.Annual, user);
		result[3] = asNameDescription(EstimationProfile.FactorType.Phvdhv, user);
		return result;
	}
	
	private NameDescriptionInterface asNameDescription(EstimationProfile.FactorType ft, User user){
		return new NameDescriptionInterfaceImpl(ft.getId(), LanguageLabel.getMessage(ft.getTitleId(), user));
	}
	
}
