/*
 * Stores one balancing rule in a fresh test framework, installs a rule manager globally and runs
 * the console's listinvalid. The site proxy throws only for location 3245. An annual rule naming
 * stations must pass, and an hourly rule with brackets and a factor must report 3245.
 */
package com.wellalin.traffic.balancing.actions;

import static org.junit.jupiter.api.Assertions.assertTrue;

import bias.app.Application;
import bias.app.TestFramework;

import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.actions.pau.ConsoleFixture;
import com.wellalin.traffic.balancing.PsTrafficBalancingRulesImpl;
import com.wellalin.traffic.balancing.TrafficBalancingRuleDefinitionStorageImpl;
import com.wellalin.traffic.balancing.TrafficBalancingRuleManager;
import com.wellalin.traffic.ps.PsFactory;
import com.wellalin.traffic.ps.PsSite;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * "balancingrule": the console checks the stored balancing rules, here against a site store that
 * knows every location but 3245.
 */
class ManageTrafficBalancingRulesTest {

	@TempDir
	File dir;

	/** runs listinvalid over the one stored rule */
	private String listinvalid(String stationID, boolean hourly, String left, String right) throws Exception {
		ConsoleFixture fx = new ConsoleFixture(dir);
		File fw = new File(dir, "framework");
		fw.mkdirs();
		// Each call starts its own framework under dir/framework, where the rule is stored.
		Application app = TestFramework.start(fw);
		ConsoleFixture.Service service = fx.new Service() {
			@Override
			public Application getApplication() {
				return app;
			}
		};
		TrafficBalancingRuleDefinitionStorageImpl rule = new TrafficBalancingRuleDefinitionStorageImpl();
		rule.leftSideRule = left;
		rule.rightSideOriginalScript = right;
		// The rule is stored for user admin and the given station, hourly or annual, before the
		// manager is built.
		new PsTrafficBalancingRulesImpl(service).storeRule("admin", stationID, hourly, List.of(rule));
		TrafficBalancingRuleManager manager = new TrafficBalancingRuleManager(service);
		WimnetWebHelper.setWimnetService(fx.new Service() {
			@Override
			public TrafficBalancingRuleManager getBalancingManager() {
				return manager;
			}
		});
		PsSite site = (PsSite) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { PsSite.class }, (p, m, args) -> {
			// args[0].equals(3245) compares with an Integer, so the id must arrive as an Integer;
			// every other call returns null.
			if (m.getName().equals("getLoggingPosition") && args[0].equals(3245)) throw new Exception("no location 3245");
			return null;
		});
		fx.ps = new PsFactory() {
			@Override
			public PsSite getPsSite() {
				return site;
			}
		};
		return fx.run("balancingrule", "listinvalid");
	}

	@Test
	void listinvalidPassesOverAnAnnualRule() throws Exception {
		// No location 3245 appears in this rule, so no error is listed.
		String out = listinvalid("99-0001M", false, "[99-0001M N]", "[99-0001 N] - [99-3173] + [99-3174]");
		assertTrue(out.contains("No errors found."), out);
	}

	@Test
	void listinvalidReadsTheLocationsOfARuleWithAFactor() throws Exception {
		// 3245 sits inside brackets and the sum is scaled by 0.5, yet it must still be read as a
		// right-side location and reported.
		String out = listinvalid("s7477", true, "[7477]", "([3245] + [5362]) * 0.5");
		assertTrue(out.contains("Balanced Station s7477 has a missing locid 3245 from right side of equation."), out);
	}
}
