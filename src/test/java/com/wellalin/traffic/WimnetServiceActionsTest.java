package com.wellalin.traffic;

import static org.junit.jupiter.api.Assertions.*;

import bias.app.Application;
import bias.app.ServiceUnavailableException;
import bias.app.TestFramework;
import bias.jsp.forms.BIASAction;
import bias.jsp.tagext.ActionTag;

import com.wellalin.traffic.actions._Annotate;
import com.wellalin.traffic.actions._CreateCase;
import com.wellalin.traffic.actions._DeleteComment;
import com.wellalin.traffic.actions._DeleteMonth;
import com.wellalin.traffic.actions._DeleteYear;
import com.wellalin.traffic.actions._UpdateContext;
import com.wellalin.traffic.ps.PsFactory;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The actions as initBIASExtensions puts them in the application's web flow, behind the licence:
 * the service is joined to the framework's application and given what init() makes after the
 * licence check (a store factory and the features, here none); the data loader, which only a
 * licensed start makes, ends the run after every action is put.
 */
class WimnetServiceActionsTest {

	@Test
	void newActionsAreFoundByTheirIds(@TempDir File dir) throws Exception {
		Application app = TestFramework.start(dir);
		Configuration conf = new Configuration() {
			@Override
			public File getScreenMessage(String screen) {
				return new File(dir, screen + ".txt");
			}
		};
		WimnetServiceImpl svc = new WimnetServiceImpl() {
			final TrafficServerLicense license = new TrafficServerLicense(this, null);
			final WarningMessageSystem warnings = new WarningMessageSystem(this);

			@Override
			public TrafficServerLicense getLicense() {
				return license;
			}

			@Override
			public WarningMessageSystem getWarningMessageSystem() {
				return warnings;
			}

			@Override
			public Configuration getConfiguration() {
				return conf;
			}
		};
		TestFramework.join(svc, app);
		WimnetWebHelper.setWimnetService(svc);
		for (Map.Entry<String, Object> e : Map.of("ps", new PsFactory(), "features", new ApplicationFeatureManager()).entrySet()) {
			Field f = WimnetServiceImpl.class.getDeclaredField(e.getKey());
			f.setAccessible(true);
			f.set(svc, e.getValue());
		}
		assertThrows(ServiceUnavailableException.class, svc::initBIASExtensions);

		Map<String, Class<?>> actions = Map.of("annotate", _Annotate.class, "remoteaddcase", _CreateCase.class,
			"deletecomment", _DeleteComment.class, "deletemonth", _DeleteMonth.class, "deleteyear", _DeleteYear.class,
			"update_context", _UpdateContext.class);
		for (Map.Entry<String, Class<?>> e : actions.entrySet()) {
			BIASAction action = ActionTag.getAction(e.getKey(), app);
			assertEquals(e.getValue(), action.getClass(), e.getKey());
			assertEquals(e.getKey(), action.toString());
		}
	}
}
