/*
 * Runs a one-task business process whose only task asks the user for confirmation, then resumes it
 * from a freshly built BusinessProcess with the user's answer. The service is joined to a started
 * test framework. The definition is initialised in the test folder, and instance "1" gets its
 * report output and an empty properties file before any BusinessProcess is built for it.
 */
package com.wellalin.traffic.bp;

import static org.junit.jupiter.api.Assertions.*;

import bias.app.Application;
import bias.app.TestFramework;
import bias.security.User;

import com.ixnovia.apputils.TProperties;
import com.ixnovia.io.TPropertiesXMLIO;
import com.wellalin.traffic.WimnetServiceImpl;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BusinessProcessTest {

	@TempDir
	File dir;

	/** A process stopped at a confirmation step goes on to the end once the user confirms. */
	@Test
	void aProcessWaitingForConfirmationCompletesOnTheUsersOk() throws Exception {
		Application app = TestFramework.start(dir);
		WimnetServiceImpl service = new WimnetServiceImpl();
		TestFramework.join(service, app);
		BusinessProcessDefinition def = new BusinessProcessDefinition() {
			public ActionSchedule getSchedule() { return null; }
			public boolean supportsMultiple() { return true; }
			public int size() { return 1; }
			public BusinessProcessTask getTask(int index) {
				// Every index returns the confirmation activity, and size() keeps the process to
				// the single index 0.
				return new BusinessProcessUserConfirmActivity("confirm", "Confirm", "Go on?", false);
			}
			public void rollback() { }
			public String getDescription() { return "Confirm"; }
		};
		def.init("confirm", dir);
		def.getFSS().newReportOutput("1");
		TPropertiesXMLIO.storeToXML(new TProperties(), def.getFSS().getInstanceProperties("1"));
		User user = new User("alice");
		// Executing with null input stops the process at the confirmation step.
		new BusinessProcess(def, "1", service).execute(user, null);

		// loaded again, as the user's confirmation loads it
		BusinessProcess process = new BusinessProcess(def, "1", service);
		assertTrue(process.isWaitingForUserInput());
		process.execute(user, "ok");

		assertEquals(BusinessProcessStatus.COMPLETED, process.getStatus());
		// After the only task, index 0, completes, the current task id is 1, past the end.
		assertEquals(1, process.getCurrentTaskId());
	}
}
