/*
 * Starts the framework once for the whole class, so both tests share the same database, admin,
 * users and groups. The first test covers admin login, adding a user with a profile, rejecting a
 * duplicate name and a wrong password, looking up by email, and activation by the registration
 * service. The second test covers read access granted through a group's permission and the rule
 * that only registered resources are protected.
 */
package bias.security;

import static org.junit.jupiter.api.Assertions.*;

import bias.app.Application;
import bias.app.TestFramework;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The realm's rules on the PostgreSQL test database (127.0.0.1:5432/test).
 */
class RealmTest {
	/**
	 * Static, so the one directory exists before setUp runs.
	 */
	@TempDir
	static File dir;

	static Application app;

	@BeforeAll
	static void setUp() throws Exception {
		app = TestFramework.start(dir);
	}

	@Test
	void adminAndUsersLogInWithTheirPasswords() throws Exception {
		ElementManager em = app.getRealm().getElementManager();
		User admin = em.getAdminUser();
		assertTrue(admin.isActive());
		assertNotNull(admin.getGroups().get("admin"));
		assertEquals(admin.getName(), app.getRealm().getAuthentication().authenticate("admin", "secret").getName());

		User u = new User("jane");
		u.setEmail("Jane@Example.com");
		u.getProfile().put("units", "metric");
		int id = em.addUser(admin, u, "pw1", 5L);
		em.updateUserAttributes(admin, id, u.getProfile());
		// A second user with an existing name is rejected.
		assertThrows(Exception.class, () -> em.addUser(admin, new User("jane"), "x", 6L));
		assertThrows(SecurityException.class, () -> app.getRealm().getAuthentication().authenticate("jane", "wrong"));
		// The email lookup matches despite different letter case.
		User read = app.getRealm().getAuthentication().authenticateBy("email", "jane@example.COM");
		// Newly added users stay inactive until the registration service activates them.
		assertFalse(read.isActive());
		app.getServices().getRegistrationService().activate(read);
		assertTrue(em.getUser("jane").isActive());
		// Fills the profile of the passed user with the attributes stored at 591.
		em.getUserAttributes(read);
		assertEquals("metric", read.getProfile().get("units"));
		assertEquals("User not found: nobody", assertThrows(Exception.class, () -> em.getUser("nobody")).getMessage());
	}

	@Test
	void permissionsComeFromGroupsAndOnlyProtectRegisteredResources() throws Exception {
		ElementManager em = app.getRealm().getElementManager();
		Authorization auth = app.getRealm().getAuthorization();
		User admin = em.getAdminUser();
		User bob = new User("bob");
		em.addUser(admin, bob, "pw", 1L);
		Group g = new Group();
		g.setName("ug1");
		g.setDescription("Region north");
		em.addGroup(admin, g);
		em.assignUserToGroup(admin, "bob", "ug1");

		Resource r = new Resource();
		r.setName("sg_north");
		r.setDescription("North stations");
		em.addResource(admin, r);

		// A name never registered as a resource is readable by anyone, while a registered one is
		// denied until a permission is assigned.
		assertTrue(auth.hasReadAccess(bob, "sg_unregistered"));
		assertFalse(auth.hasReadAccess(bob, "sg_north"));
		// The admin has write access without any assigned permission.
		assertTrue(auth.hasWriteAccess(admin, "sg_north"));
		auth.assignPermission(admin, em.getResource("sg_north"), g, true, true);
		assertTrue(auth.hasReadAccess(bob, "sg_north"));
		assertFalse(auth.hasWriteAccess(bob, "sg_north"));
		// The group check returns one result per name, and both names come back readable.
		assertArrayEquals(new boolean[] { true, true }, auth.hasReadAccess(g, em.getResources(new String[] { "sg_north", "sg_none" })));

		em.deleteResource(admin, "sg_north");
		// Once deleted, the resource can no longer be looked up.
		assertThrows(ResourceNotFoundException.class, () -> em.getResource("sg_north"));
	}
}
