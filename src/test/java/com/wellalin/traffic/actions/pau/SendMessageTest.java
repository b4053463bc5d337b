/*
 * Sends console "message" commands while a GreenMail SMTP server on a free port receives what
 * arrives. The setup runs in an order the later steps need. It builds the fixture, then starts the
 * framework so its configuration can take the data loader home. It then builds the unlicensed
 * licence and program options, installs a replacement service that supplies the application,
 * compatibility options, security broker and mail sender, and adds the users last, through the
 * started application's realm. Only the delivery test points mail.smtp.host and port at GreenMail;
 * the other test leaves them unset and expects the command to fail.
 */
package com.wellalin.traffic.actions.pau;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bias.app.Application;
import bias.app.BIAS;
import bias.app.BIASConfiguration;
import bias.app.TestFramework;
import bias.security.ElementManager;
import bias.security.User;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.wellalin.traffic.CompatibilityModeOptions;
import com.wellalin.traffic.Configuration_ProgramOptions;
import com.wellalin.traffic.SpatialType;
import com.wellalin.traffic.TrafficServerLicense;
import com.wellalin.traffic.TrafficServerSecurityBroker;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.processor._SendEmail;

import jakarta.mail.BodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/**
 * The console command "message" sends its message as e-mail, through the SMTP server of the
 * setting mail.smtp.host (GreenMail here).
 */
class SendMessageTest {

	@RegisterExtension
	static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

	@TempDir
	File dir;

	private ConsoleFixture fx;

	/**
	 * The console's service with the framework, its users (alice has an e-mail address) and the
	 * data loader root in the test's folder, where tsdl:// names are taken from.
	 */
	@BeforeEach
	void start() throws Exception {
		fx = new ConsoleFixture(dir);
		File fw = new File(dir, "framework");
		fw.mkdirs();
		final Application app = TestFramework.start(fw);
		BIAS.getConfiguration().setProperty("wellalin.dataloader.home", dir.getAbsolutePath());
		// unlicensed: no product licence, so no organisation id
		final TrafficServerLicense license = new TrafficServerLicense(fx.service, null) {
			@Override
			public String getCompanyId() {
				return null;
			}
		};
		// The fixture's options are rebuilt over the unlicensed licence, so the console sees no
		// organisation id.
		fx.options = new Configuration_ProgramOptions(fx.service.getConfiguration(), license, null, null, 0);
		// The anonymous subclass of the fixture's inner Service overrides four getters and is
		// registered with WimnetWebHelper; the broker and the mail sender are built over this same
		// instance.
		WimnetWebHelper.setWimnetService(fx.new Service() {
			final CompatibilityModeOptions compatibility = new CompatibilityModeOptions(BIAS.getConfiguration(), SpatialType.valueOf("normal"), license);
			final TrafficServerSecurityBroker broker = new TrafficServerSecurityBroker(this);
			final _SendEmail sendMail = new _SendEmail(this);

			@Override
			public Application getApplication() {
				return app;
			}

			@Override
			public CompatibilityModeOptions getCompatibility() {
				return compatibility;
			}

			@Override
			public TrafficServerSecurityBroker getSecurityBroker() {
				return broker;
			}

			@Override
			public _SendEmail getSendMail() {
				return sendMail;
			}
		});
		ElementManager em = app.getRealm().getElementManager();
		User alice = new User("alice");
		alice.setEmail("alice@agency.test");
		// Alice is added by the realm's admin user with the password "pw", and her address becomes
		// the mail's recipient.
		em.addUser(em.getAdminUser(), alice, "pw", 1L);
		// The running user's address is the sender, checked against the From header.
		fx.user.setEmail("admin@agency.test");
	}

	/**
	 * The framework's settings as TestFramework wrote them, without the mail settings.
	 */
	@AfterEach
	void resetSettings() throws Exception {
		new BIASConfiguration(new File(dir, "framework/bias.ini"));
	}

	@Test
	void messageArrivesAsMailWithItsAttachment() throws Exception {
		BIAS.getConfiguration().setProperty("mail.smtp.host", "127.0.0.1");
		BIAS.getConfiguration().setProperty("mail.smtp.port", Integer.toString(greenMail.getSmtp().getPort()));
		Files.writeString(new File(dir, "march.csv").toPath(), "site 7: 1234 vehicles");

		// The parameters are recipient user, channel, subject, body and an attachment name
		// resolved under the data loader home.
		String out = fx.run("message", "alice,email,Counts ready,The March counts are loaded,tsdl://march.csv");

		assertEquals("ok", out.trim(), out);
		MimeMessage[] mails = greenMail.getReceivedMessages();
		assertEquals(1, mails.length);
		assertEquals("alice@agency.test", mails[0].getAllRecipients()[0].toString());
		assertEquals("admin@agency.test", mails[0].getFrom()[0].toString());
		assertEquals("Counts ready", mails[0].getSubject());
		// The mail is multipart: part 0 is the HTML body and part 1 the attached file, whose name
		// and bytes are compared.
		MimeMultipart parts = (MimeMultipart) mails[0].getContent();
		BodyPart body = parts.getBodyPart(0);
		assertTrue(body.getContentType().startsWith("text/html"), body.getContentType());
		assertTrue(((String) body.getContent()).contains("The March counts are loaded"), (String) body.getContent());
		BodyPart file = parts.getBodyPart(1);
		assertEquals("march.csv", file.getFileName());
		assertEquals("site 7: 1234 vehicles", new String(file.getInputStream().readAllBytes(), "UTF-8"));
	}

	@Test
	void withoutMailServerTheCommandFailsAndNothingIsSent() throws Exception {
		// No SMTP host is set here, so the command prints an error naming the application
		// "testapp" and GreenMail receives nothing.
		String out = fx.run("message", "alice,email,Counts ready,The March counts are loaded");

		assertTrue(out.startsWith("ERROR: Service messages of testapp is not available: "), out);
		assertEquals(0, greenMail.getReceivedMessages().length);
	}
}
