package com.wellalin.traffic.qa;

import com.wellalin.traffic.common.DataStorageCodeItem;
import com.wellalin.traffic.common.MessageLabel;
import com.wellalin.traffic.common.TrafficMonitoringStation;

/**
 * This enum identifies data types which can be qc-ed.
 * Each data type is associated with a message id and a {@link DataStorageCodeItem}.
 * 
 *
 */
public enum AlertAffectedData implements MessageLabel{
	/**
	 * Alert affects volume data.
	 */
	VOLUME(1708, DataStorageCodeItem.V){
		// VOLUME applies to every site, so volume-affecting alerts are never filtered out by
		// station type.
		@Override
		public boolean hasData(TrafficMonitoringStation site){
			return true;
		}
	},
	/**
	 * Alert affects class data.
	 */
	CLASS(1709, DataStorageCodeItem.C){
		// Class data exists only where the station reports classification, so this defers to the
		// site flag.
		@Override
		public boolean hasData(TrafficMonitoringStation site){
			return site.isClassStation();
		}
	},
	/**
	 * Alert affects Wim data.
	 */
	WIM(1706, DataStorageCodeItem.W){
		@Override
		public boolean hasData(TrafficMonitoringStation site){
			return site.isWIMStation();
		}
	}
	;

	/**
	 * Message id fed to MessageLabel; the three constants use distinct values.
	 */
	private int msgID;
	/**
	 * The data storage code item associated with this type. 
	 */
	final public DataStorageCodeItem dataStorageCode;

	/**
	 * Private constructor used to define each data type
	 * @param msgID a unique identification for this type.
	 * @param dci the {@link DataStorageCodeItem} this alert type has got some data for
	 */
	private AlertAffectedData(int msgID, DataStorageCodeItem dci){
		this.msgID = msgID;
		this.dataStorageCode = dci;
	}
	
	/**
	 * The id is the constant name, so renaming a constant changes every stored or looked-up id.
	 */
	public String getId(){
		return name();
	}
	
	/**
	 * since {@link AlertAffectedData} implements {@link MessageLabel}, it is necessary to
	 * implement getMessageID.
	 * @return this data type unique identification number.
	 */
	public int getMessageID(){
		return msgID;
	}

	/**
	 * Returns true if this alert type is used for <code>site</code>.
	 * @param site the {@link TrafficMonitoringStation site} to check. 
	 * @return true if this alert type is used for <code>site</code>.
	 */
	public abstract boolean hasData(TrafficMonitoringStation site);
}
