package com.wellalin.traffic.balancing.actions;

import static org.junit.jupiter.api.Assertions.assertTrue;

import bias.app.Application;
import bias.app.TestFramework;

import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.actions.pau.ConsoleFixture;
import com.wellalin.traffic.balancing.PsTrafficBalancingRulesImpl;
import com.wellalin.traffic.balancing.TrafficBalancingRuleDefinitionStorageImpl;
import com.wellalin.traffic.balancing.TrafficBalancingRuleManager;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * "balancingrule": the console lists and checks the stored balancing rules.
 */
class ManageTrafficBalancingRulesTest {

	@TempDir
	File dir;

	@Test
	void listinvalidPassesOverAnAnnualRule() throws Exception {
		ConsoleFixture fx = new ConsoleFixture(dir);
		File fw = new File(dir, "framework");
		fw.mkdirs();
		Application app = TestFramework.start(fw);
		ConsoleFixture.Service service = fx.new Service() {
			@Override
			public Application getApplication() {
				return app;
			}
		};
		TrafficBalancingRuleDefinitionStorageImpl annual = new TrafficBalancingRuleDefinitionStorageImpl();
		annual.leftSideRule = "[99-0001M N]";
		annual.rightSideOriginalScript = "[99-0001 N] - [99-3173] + [99-3174]";
		new PsTrafficBalancingRulesImpl(service).storeRule("admin", "99-0001M", false, List.of(annual));
		TrafficBalancingRuleManager manager = new TrafficBalancingRuleManager(service);
		WimnetWebHelper.setWimnetService(fx.new Service() {
			@Override
			public TrafficBalancingRuleManager getBalancingManager() {
				return manager;
			}
		});

		String out = fx.run("balancingrule", "listinvalid");

		assertTrue(out.contains("No errors found."), out);
	}
}
