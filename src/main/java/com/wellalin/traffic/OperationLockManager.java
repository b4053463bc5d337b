package com.wellalin.traffic;

import java.util.HashMap;

/**
 * Keeps track of the long running operations that are currently locked, so that conflicting operations are refused.
 */
public class OperationLockManager{

	private WimnetServiceImpl service;
	private BlockedOperation dataLoader;

	public OperationLockManager(WimnetServiceImpl s){
		this.service=s;
	}

	// many of these may lock at the same time, just one each per analysis year
	private final HashMap<Integer, BlockedOperation> annualStatsByYear=new HashMap<Integer, BlockedOperation>();

	// many of these may be running at one time but only one each per dataset
	private final HashMap<String, BlockedOperation> exportDataByDataset=new HashMap<String, BlockedOperation>();

	// allow only one operation that loads cached data per queryID
	private final HashMap<String, BlockedOperation> cachedDataLocks=new HashMap<String, BlockedOperation>();

	private BlockedOperation annualStatsAll;


	/**
	 * The check and the insert happen under one monitor, so two callers cannot both take the same
	 * lock. realtimemode is only checked and never stored here.
	 */
	public synchronized void lock(LockableOperation op, Object parameter, WimnetProgressMeter activity) throws Exception{
		assertNotLocked(op, parameter);

		switch(op){
			case dataloader:
				dataLoader=new BlockedOperation(LockableOperation.dataloader, null, activity);
				break;
			case cacheddata:// parameter is the query id String
				// A non-String parameter fails the cast with a ClassCastException before anything
				// is stored.
				BlockedOperation lock=new BlockedOperation(LockableOperation.cacheddata, (String)parameter, activity);

				cachedDataLocks.put((String)parameter, lock);
				break;
			case annualstats_oneyear:// parameter is a year
				Integer year=(Integer)parameter;
				// The year is unboxed here, so a null parameter throws a NullPointerException.
				BlockedOperation currentYear=new BlockedOperation(LockableOperation.annualstats_oneyear, Integer.toString(year), activity);

				annualStatsByYear.put(year, currentYear);
				break;
			case annualstats_all:// no parameter, just one at a time overall
				annualStatsAll=new BlockedOperation(LockableOperation.annualstats_all, null, activity);
				break;
			case exportdata:// parameter identifies the dataset, only blocks on the exact same dataset
				// Keys use toString, so any object whose string form matches counts as the same
				// dataset.
				BlockedOperation currentDataset=new BlockedOperation(LockableOperation.exportdata, parameter.toString(), activity);

				exportDataByDataset.put(parameter.toString(), currentDataset);
				break;
		}
	}

	/**
	 * Not synchronized, so it can interleave with lock or unlock running in another thread.
	 */
	public void breakAllLocks(){
		dataLoader=null;
		cachedDataLocks.clear();
		annualStatsByYear.clear();
		annualStatsAll=null;
		exportDataByDataset.clear();
	}

	public synchronized void unlock(LockableOperation operation, Object parameter){

		switch(operation){
			case dataloader:
				dataLoader=null;
				break;
			case cacheddata:// parameter is as in the lock method
				// Unlocking something that is not held is silently ignored.
				cachedDataLocks.remove(parameter);
				break;
			case annualstats_oneyear:// parameter is as in the lock method
				BlockedOperation currentYear=annualStatsByYear.remove((Integer)parameter);
				break;
			case annualstats_all:// no parameter
				annualStatsAll=null;
				break;
			case exportdata:// parameter is as in the lock method
				exportDataByDataset.remove(parameter.toString());
				break;
		}
	}

	/**
	 * Reads without synchronization, so the answer can already be stale when it is returned.
	 */
	public boolean isLocked(LockableOperation operation, Object parameter){
		switch(operation){
			case dataloader:
				return dataLoader!=null;
			case realtimemode:
				return service.getDataloader().getRealtimeStatus().isOn();
			// blocks on the exact cached report per query ID
			case cacheddata:// parameter is as in the lock method
				return cachedDataLocks.containsKey(parameter);

			// already run for this year, or it is running for the whole date range anyway, no point running twice
			case annualstats_oneyear:// parameter is as in the lock method
				// A per-year run is refused while a full run is active, but taking the full lock
				// does not check for per-year locks.
				return annualStatsAll!=null || annualStatsByYear.containsKey(parameter);

			// blocks on the whole date range
			case annualstats_all:// no parameter
				return annualStatsAll!=null;

			// blocks on the exact dataset
			case exportdata:
				// Unlike lock, this casts instead of calling toString, so a non-String key throws
				// a ClassCastException.
				return exportDataByDataset.containsKey((String)parameter);
		}
		return false;
	}

	public int percentComplete(LockableOperation operation, Object parameter){
		BlockedOperation op=getBlockedOperation(operation, parameter);

		if (op!=null)
			return op.getPercentComplete();

		return 0;
	}

	private BlockedOperation getBlockedOperation(LockableOperation operation, Object parameter){
		switch(operation){
			case dataloader:
				return dataLoader;
			case realtimemode:
				return null;
			// exact cached report per query ID
			case cacheddata:// parameter is as in the lock method
				return cachedDataLocks.get(parameter);

			// the operation running for this year
			case annualstats_oneyear:// parameter is as in the lock method
				return annualStatsByYear.get(parameter);

			// the operation running for the whole date range
			case annualstats_all:// no parameter
				return annualStatsAll;

			// the operation running on the exact dataset
			case exportdata:
				return exportDataByDataset.get(parameter.toString());
		}
		return null;
	}

	public void assertNotLocked(LockableOperation operation, Object parameter) throws Exception{
		switch(operation){
			case dataloader:

				assertNotLocked(dataLoader);
				break;

			case realtimemode:
				boolean realtime=service.getDataloader().getRealtimeStatus().isOn();

				if (realtime)
					ThrowWimnetException.RTModeOn();
				break;

			case cacheddata:// parameter is as in the lock method

				assertNotLocked(cachedDataLocks.get(parameter));
				break;

			case annualstats_oneyear:// parameter is as in the lock method
				assertNotLocked(annualStatsAll);
				assertNotLocked(annualStatsByYear.get(parameter));
				break;

			case annualstats_all:// no parameter
				assertNotLocked(annualStatsAll);
				break;

			case exportdata:// parameter is as in the lock method
				assertNotLocked(exportDataByDataset.get(parameter.toString()));
				break;
		}
	}

	private void assertNotLocked(BlockedOperation op) throws Exception{
		if (op!=null)
			throw new Exception(op.getDescription());
	}

	/**
	 * Returns null when nothing is held, or when any link in the chain is missing.
	 */
	public String getOperator(LockableOperation operation, Object parameter){
		try{
			return getBlockedOperation(operation, parameter).getActivity().getUser().getName();
		}catch(Exception ex){
			return null;
		}
	}
}
