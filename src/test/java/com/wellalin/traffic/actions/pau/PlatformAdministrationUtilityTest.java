/*
 * Runs the administration console through a ConsoleFixture that is built fresh in the temporary
 * folder before each test. Commands are given by name with one comma-separated parameter string,
 * and their printed text is compared. The tests cover help, variable setting and substitution,
 * error lines, the HTML-wrapped form of the output, commands contributed by five customization
 * extensions, scripts with an error limit and nested scripts, and the keyword search over earlier
 * scripts in the console's log folder. Every output line ends in CRLF, so expected strings carry
 * "\r\n".
 */
package com.wellalin.traffic.actions.pau;

import static org.junit.jupiter.api.Assertions.*;

import com.wellalin.traffic.ScreensAndActionsExtension;
import com.wellalin.traffic.actions.PAUCommandFactory;

import gov.dorrira.traffic.GAScreensAndActions;
import gov.fendabex.traffic.NPSScreensAndActions;
import gov.ixnoro.traffic.IxnoRoScreensAndActions;
import gov.miteza.traffic.WVScreensAndActions;
import gov.obnera.traffic.ObneRaScreensAndActionsExtension;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The administration console: commands registered by name, run with their parameters, help,
 * errors, the customizations' commands, scripts and the search of past scripts.
 */
class PlatformAdministrationUtilityTest {

	@TempDir
	File dir;

	ConsoleFixture fx;

	@BeforeEach
	void setUp() throws Exception {
		fx = new ConsoleFixture(dir);
	}

	@Test
	void runsCommandsByNameWithTheirParametersAndPrintsHelpAndErrors() throws Exception {
		// A null parameter string prints the whole command list, one "name : description" line
		// each.
		String help = fx.run("help", null);
		assertTrue(help.contains("set : Set a script variable"), help);
		assertTrue(help.contains("showvehiclestats : "), help);
		assertFalse(help.contains("airstrike"), "experimental commands are not listed");
		// Help given a command name prints that command's parameter lines instead of the list.
		assertTrue(fx.run("help", "paufind").contains("Param keyword : always"));

		// The command name matches in any case. The value " a^b " is trimmed and its caret printed
		// as a space, giving "a b", and the third parameter leaves no trace in the output.
		assertEquals("Set value : a b\r\n", fx.run("SET", "thisyear, a^b ,ignored"));
		// Only the start is compared, because the error line may be followed by more text.
		assertTrue(fx.run("nosuch", "1,2").startsWith("ERROR: Unknown command: nosuch\r\n"));
		assertTrue(fx.run("assert", "").startsWith("ERROR: "), "missing parameters give an error line");

		// as the XML service runs the console: an HTML block around the output
		StringWriter out = new StringWriter();
		// With these arguments, the ones the XML service passes, the command's text is enclosed in
		// pre tags, each tag on its own CRLF line.
		fx.pau.doProcess("set", "x,1", "div", true, fx.user, new PrintWriter(out));
		assertEquals("<pre>\r\nSet value : 1\r\n</pre>\r\n", out.toString());
	}

	@Test
	void customizationsAddTheirCommands() throws Exception {
		// initFeatureCommands collects failures in this list instead of throwing, so the
		// comparison with an empty list shows every one at once.
		List<Exception> errors = new ArrayList<Exception>();
		ScreensAndActionsExtension[] customizations = { new NPSScreensAndActions(), new WVScreensAndActions(),
			new IxnoRoScreensAndActions(), new GAScreensAndActions(), new ObneRaScreensAndActionsExtension() };
		for (ScreensAndActionsExtension saae : customizations) {
			// Each extension is initialised with the service's configuration before its command
			// factory is asked for; a null factory adds no commands.
			saae.init(fx.service.getConfiguration());
			PAUCommandFactory factory = saae.getPAUCommands();
			if (factory != null) {
				fx.pau.initFeatureCommands(factory, fx.service.getConfiguration(), null, errors);
			}
		}
		assertEquals(List.of(), errors);
		for (String name : new String[] { "computesadt", "npsrule", "fixwvprn", "exportdesigndesg", "extractdailytmg", "loadqcstatus", "roundpub" }) {
			// Help answers "Unknown command" for an unregistered name, so each name here must have
			// been added by one of the factories.
			assertFalse(fx.run("help", name).contains("Unknown command"), name);
		}
	}

	@Test
	void scriptRunsLineByLineAndStopsAtTheErrorLimit() throws Exception {
		File script = new File(dir, "job.pau");
		Files.writeString(script.toPath(), "# set up\nset x,5\nset y,%x%0\nnosuch 1\nset z,1\n");
		File log = fx.pau.getOutputTXT(script);

		// The error limit is 1, so the first failure stops the run; the returned 2 equals the two
		// set lines that ran.
		int ops = fx.pau.runScript(script, log, fx.user, true, false, 1, fx.meter());

		assertEquals(2, ops);
		String text = Files.readString(log.toPath());
		// Each script line is echoed with a "> " prefix before its output, and the stop message's
		// line number counts the comment line.
		assertTrue(text.contains("> set y,%x%0\r\nSet value : 50\r\n"), text);
		assertTrue(text.contains("ERROR: Unknown command: nosuch\r\n"), text);
		assertTrue(text.contains("Script stopped at line 4 after 1 errors"), text);
		assertFalse(text.contains("set z"), text);
	}

	@Test
	void nestedScriptSharesTheRunAndAssertStopsIt() throws Exception {
		File inner = new File(dir, "inner.pau");
		// The inner script reads a, which the outer script sets, so variables are shared across
		// pauexec and b becomes "12".
		Files.writeString(inner.toPath(), "set b,%a%2\naddrawcount vol_2012,051253,2012/10/01 07,24,417\n");
		File outer = new File(dir, "outer.pau");
		Files.writeString(outer.toPath(), "set a,1\npauexec " + inner.getAbsolutePath() + "\nset c,%b%\nassert lastresult,12\n"
			+ "assert lastresult,13\nset d,never\n");
		File log = new File(dir, "outer.txt");

		fx.pau.runScript(outer, log, fx.user, false, false, 0, fx.meter());

		String text = Files.readString(log.toPath());
		assertTrue(text.contains("Set value : 12\r\nAssertion test result : true\r\nAssertion test result : false\r\n"), text);
		assertTrue(text.contains("Script stopped at line 5: Assertion failed: lastresult <> 13"), text);
		assertFalse(text.contains("never"), text);
		// the count queued by the nested script is submitted once, when the whole run ends (it
		// fails here, as there is no station store behind the console)
		assertEquals(1, text.split("ERROR: addrawcount: ", -1).length - 1, text);
		assertTrue(text.indexOf("ERROR: addrawcount: ") > text.indexOf("Script stopped"), text);
	}

	@Test
	void findsPastScriptLinesHoldingEveryKeyword() throws Exception {
		// paufind searches the console's log folder, so the scripts are written there; the .txt
		// file holds a matching line that must not be found.
		File pauDir = fx.pau.getLogDir();
		Files.writeString(new File(pauDir, "a.pau").toPath(), "setstationprop sgrcomment,230001,PATR=@2 Out of service\n");
		Files.writeString(new File(pauDir, "b.pau").toPath(), "setstationprop station,010123,ref_roadno=SH0023\nSetStationProp SGRComment,230002,PATR=ok\n");
		Files.writeString(new File(pauDir, "b.txt").toPath(), "setstationprop sgrcomment,999,log of b\n");

		// Keywords are separated by "|", and a line must hold all of them in any case, as
		// "SetStationProp SGRComment" shows. Lines searched is 3, the one line of a.pau plus the
		// two of b.pau.
		String all = fx.run("paufind", "sgrcomment | setstationprop");
		assertTrue(all.contains("1: setstationprop sgrcomment,230001,PATR=@2 Out of service\r\n"), all);
		assertTrue(all.contains("2: SetStationProp SGRComment,230002,PATR=ok\r\n"), all);
		assertFalse(all.contains("999"), all);
		assertTrue(all.endsWith("Lines searched : 3\r\n"), all);

		String first = fx.run("paufind", "sgrcomment,1");
		// A second parameter of 1 keeps a single reference; both spellings are counted so that
		// exactly one match is proven.
		assertEquals(1, first.split("sgrcomment,2300", -1).length - 1 + first.split("SGRComment,2300", -1).length - 1, first);
		assertEquals("No references found\r\nLines searched : 3\r\n", fx.run("paufind", "nowhere"));
	}

	@Test
	void errorsOfTheProgramPrintItsText() throws Exception {
		// An exception raised by the command is printed as "ERROR: " followed by its message.
		String out = fx.run("rebuildsecurity", "x");
		assertTrue(out.startsWith("ERROR: A parameter was not passed correctly to this page: x\r\n"), out);
	}
}
