/*
 * Installs a global service whose reporter cache always returns one item with empty result info,
 * and whose publication store is a recording proxy. It then publishes the standard volumes of an
 * aadt report and expects exactly one call to that store, asking for merge.
 */
package com.wellalin.traffic.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import bias.security.User;

import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.PublicationJob;
import com.wellalin.traffic.ps.InsertTreatmentOfExisting;
import com.wellalin.traffic.ps.PsFactory;
import com.wellalin.traffic.ps.PsPublications;
import com.wellalin.traffic.report.Reporter;
import com.wellalin.traffic.report.cache.ReportCache;
import com.wellalin.traffic.report.cache.ReportCacheItem;
import com.wellalin.traffic.report.cache.ReportCacheKey;
import com.wellalin.traffic.report.cache.ReportResultInfo;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Publishing the standard volumes of a cached report result starts a publication job that
 * treats existing publications as asked.
 */
class _PublishAnnualStatisticsTest {

	@TempDir
	File dir;

	@Test
	void mergesWithExistingPublicationsWithoutOverwrite() throws Exception {
		List<Object> treatments = new ArrayList<>();
		// Every call on this proxy records its fifth argument, so the list holds one entry per
		// call; a call with fewer than five arguments would throw here.
		PsPublications pubs = (PsPublications) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { PsPublications.class }, (p, m, args) -> {
			treatments.add(args[4]);
			// The returned job consumer answers null to every method, so whatever the publication
			// writes is dropped.
			return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { PsPublications.PsPublicationsConsumer.class }, (q, n, a) -> null);
		});
		ReportCacheItem item = new ReportCacheItem(dir) {
			@Override
			public ReportResultInfo getResultInfo() {
				return new ReportResultInfo();
			}
		};
		// retrieve ignores its key, so any report path resolves to the same cached item.
		ReportCache cache = new ReportCache(dir.getAbsolutePath()) {
			@Override
			public ReportCacheItem retrieve(ReportCacheKey key) {
				return item;
			}
		};
		Reporter reporter = new Reporter(dir.getAbsolutePath()) {
			@Override
			public ReportCache getCache() {
				return cache;
			}
		};
		// The service is set globally and not reset afterwards, so later tests in the same JVM see
		// it unless they install their own.
		WimnetWebHelper.setWimnetService(new WimnetServiceImpl() {
			@Override
			public Reporter getReporter() {
				return reporter;
			}

			@Override
			public PsFactory getPs() {
				return new PsFactory() {
					@Override
					public PsPublications getPsPublications() {
						return pubs;
					}
				};
			}
		});

		new _PublishAnnualStatistics().doProcess(new User("admin"), "admin/aadt/1", false, null, null,
				PublicationJob.PubJobOperationType.standardvolumes.getId(), 0, 0, null);

		assertEquals(List.of(InsertTreatmentOfExisting.merge), treatments);
	}
}
