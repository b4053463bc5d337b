package com.wellalin.traffic.ps;

import bias.security.User;

import com.wellalin.traffic.publish.PublishedAnnualRecord;

import java.io.Closeable;
import java.util.Map;

public interface PsRoadwaySections extends PsInitializable {
	/**
	 * The type of in depends on searchKey; limit caps the number of results, and the consumer is
	 * called for each section found.
	 */
	int getSections(PsSectionSearchKey searchKey, Object in, int limit, SectionConsumer consumer) throws Exception;
	PublishedAnnualRecord getPublications(int loc_id, String section_id_from_lrs)throws Exception;
	
	/**
	 *
	 * @param user the user to insert or update a section
	 * @param period year to insert LRS section publications into
	 * @throws Exception
	 */
	SectionPubsConsumer startJob(User user, String regionId, String roadId, String period, InsertTreatmentOfExisting fav) throws Exception;
	
	/**
	 * It is Closeable, so callers must close it to end the job started by startJob.
	 */
	public static interface SectionPubsConsumer extends Closeable {
		void insert(String lrs_id, int alteration_type, Map<String, Double> pubdata) throws Exception;
	}
	
	public static interface SectionConsumer {
		/**
		 * The boolean return presumably lets the consumer stop the scan early.
		 */
		boolean consume(Object osection) throws Exception;
	}
}
