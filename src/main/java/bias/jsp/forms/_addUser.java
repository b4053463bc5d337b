package bias.jsp.forms;

import bias.app.Application;
import bias.jsp.BIASServletRequest;
import bias.security.User;

/**
 * Adds a user to the application's realm from the parameters _username (required), _password
 * (without one the user cannot log in with a password), _firstname, _lastname, _email, _phone and
 * _role. The new account is not active until it is
 * activated (RegistrationService). The user logged in to the request adds it.
 */
public class _addUser extends BIASAction {

	/**
	 * @return the new user's id
	 */
	@Override
	public String doProcess(Application application, BIASServletRequest request) throws Exception {
		// Only _username is required; the other parameters may be absent and are stored as null.
		User user = new User(request.assertString("_username"));
		String password = request.getParameter("_password");
		user.setFirstLastName(request.getParameter("_firstname"), request.getParameter("_lastname"));
		user.setEmail(request.getParameter("_email"));
		user.setPhone(request.getParameter("_phone"));
		user.setRole(request.getParameter("_role"));
		// The session's logged-in user is passed on as the one who adds the account.
		User caller = request.getBIASSession().getUser();
		// The creation time is taken now, in milliseconds since the epoch.
		int id = application.getRealm().getElementManager().addUser(caller, user, password, System.currentTimeMillis());
		return Integer.toString(id);
	}
}
