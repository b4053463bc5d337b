/*
 * Runs one import station wizard operation from a comma-separated command line. The first four
 * parameters (key, operation, selection kind, selection data) become an OperationSelection bound
 * to the service's import station wizard, and any further parameters are passed through as input
 * values. The same wizard then runs the operation for the script's user. Progress and status go to
 * the progress meter through an inner adapter, while per-station messages go to the console.
 * Success returns "ok", and nothing is printed on completion.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions.importwizard.ImportStationWizardOperation;
import com.wellalin.traffic.actions.importwizard.ImportStationWizardOperation.ImportStationWizardOperationEnum;
import com.wellalin.traffic.actions.importwizard.OperationProgress;
import com.wellalin.traffic.actions.importwizard.OperationSelection;
import com.wellalin.traffic.actions.importwizard.OperationSelection.OperationSelectionEnum;

public class StationWizardPropertyAction extends WellalinSystemCommand
{
	public StationWizardPropertyAction() 
	{}

	protected void initInfo( WellalinSystemCommandInfo result  )
	{
		result.since = 65;
		result.command = "stationiwop";
		result.summaryInfo = "Runs a station import wizard operation";
		result.printResultOnCompletion = CompletionPrintOperation.printnothing;	
	}

	protected String doPerform
	(
		PAUCommandStructure        pc, 
        ScriptExecutionEnvironment see,
		MonitorDisplay consoleOut, 
		WimnetProgressMeter m
	)
	throws Exception
	{
		StationWizardPropertyActionParams params = new StationWizardPropertyActionParams();
		
		// Command format is key,opid,selection[,selectiondata][,value...]
		params.key = pc.getParamAsLong(0);
			
		// Enum valueOf needs an exact, case-sensitive constant name such as "validatestations";
		// any other text throws IllegalArgumentException before anything runs.
		params.opID = ImportStationWizardOperationEnum.valueOf( pc.getParam( 1 ));
		params.selectionEnum = OperationSelectionEnum.valueOf( pc.getParam( 2 ) );
		params.selectionData = pc.getParam(3, null );

		// The selection is built against the same wizard instance that later runs the operation.
		params.selectionOp = OperationSelection.create
			( 
				params.key, 
				params.selectionEnum, 
				params.selectionData, 
				super.getService().getImportStationWizard() 
			);
		
		// Only parameters after the fourth are operation values, copied in order; for example, six
		// parameters give a two-element array holding parameters 4 and 5. With four or fewer,
		// inputData stays null.
		if (pc.numberOfParams()>4)
		{
			params.inputData = new String[pc.numberOfParams()-4];

			for (int p=0;p<params.inputData.length;p++)
				params.inputData[p] = pc.getParam(4+p);
		}
			
		// Adapts the wizard's OperationProgress callbacks to this command's console and progress
		// meter.
		OperationProgressPAUImpl opProgress = new OperationProgressPAUImpl(consoleOut, m);

		super.getService().getImportStationWizard().operate
		(
			see.getUser(), 
			params.opID, 
			params.selectionOp,
			params.inputData, 
			opProgress
		);

		return "ok";
	}
	
	public void printHelpUsage( User user, MonitorDisplay out)
	{
		out.printCommandSyntax( getCommand(), "key,opid,selection,selectiondata,operationvalue1,operationvalue2" );

		out.printHelpParameter
		( 
			"key", 
			ParamRequiredStatus.always, 
			"Import key" 
		);

		out.printHelpParameter
		( 
			"opid", 
			ParamRequiredStatus.always, 
			"Operation ID", 
			null, 
			ImportStationWizardOperationEnum.values()
		);

		out.printHelpParameter
		( 
			"selection", 
			ParamRequiredStatus.always, 
			"Selection", 
			null, 
			OperationSelectionEnum.values()
		);

		out.printHelpParameter
		( 
			"selectiondata", 
			ParamRequiredStatus.always, 
			"Selection data" 
		);

		out.printExample
		( 
			getCommand(), 
			"1375078957650," 
				+ ImportStationWizardOperationEnum.validatestations 
				+",all", 
			"", null 
		);
			
		// Here "1234" is the selection data naming the station, and "region" and "Mooroolbark"
		// become the two input values.
		out.printExample
		( 
			getCommand(), 
			"1375078957650,"
				+ ImportStationWizardOperationEnum.editfield 
			+",onestation"
			+","
			+ "1234"
			+","
			+ "region"
			+","
			+ "Mooroolbark", 
			"", null 
		);
		
	}
	
	/**
	 * Holds the parsed command values, including the OperationSelection built from key, selection
	 * kind and selection data.
	 */
	public class StationWizardPropertyActionParams 
	{
		public long key;
		public ImportStationWizardOperationEnum opID;
		public OperationSelectionEnum selectionEnum;
		public OperationSelection selectionOp;
		public Object selectionData;
		public String[] inputData;
	
	}
	
	private class OperationProgressPAUImpl implements OperationProgress
	{
	
		private MonitorDisplay out;
        private WimnetProgressMeter m;
		
		private OperationProgressPAUImpl(MonitorDisplay consoleOut, WimnetProgressMeter m)
		{
			this.out = consoleOut;
            this.m = m;
		}
	
		public void receiveProgress( ImportStationWizardOperation caller, int recordID ) throws InterruptedException
		{
			m.progress( recordID );
		}
	
		public void status( String msg, String value ) throws InterruptedException
		{
			m.action( msg, value);
		}

		public void error( String error, Exception e )
		{
			m.error( error, e );
		}
	
		public void setProgressTarget( long l )
		{
			m.setProgressTarget( l );
		}

		@Override
		public void addUserMessage( String stationID, String value )
		{
			// Messages tied to a station are prefixed with its id, for example "1234: text";
			// messages without a station id print bare.
			if ( stationID != null)
			{
				out.println( stationID + ": " + value);
			}
			else
			{
				out.println( value);
			}
		}
	}
	
}
