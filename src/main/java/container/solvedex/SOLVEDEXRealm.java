package container.solvedex;

import com.wellalin.traffic.ps.SOLVEDEXUserAuthService;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpFilter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Principal;
import java.util.Base64;

/**
 * Stand-in for the servlet container's SOLVEDEX realm, which this build has no container for:
 * the part of the container, not of the program. Declared in web.xml for the network builder's
 * screen flow (/10/screenflow/*), it takes the HTTP Basic credentials of each request, signs them
 * in through SOLVEDEXUserAuthService.authenticate (the SOLVEDEX sign-in service) and hands the
 * request on with the principal that comes back, in a session, as a container's sign-in does.
 * Without credentials, or when the sign-in refuses them, it answers 401 with a Basic challenge.
 */
public class SOLVEDEXRealm extends HttpFilter
{
	private static final long serialVersionUID = 1L;

	@Override
	protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException
	{
		Principal user = null;
		String header = request.getHeader("Authorization");
		// The "Basic" scheme name is matched ignoring case.
		if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6))
		{
			String credentials;
			try
			{
				credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
			}
			catch (IllegalArgumentException ex)
			{
				// Base64 that cannot be decoded is treated like missing credentials: with no
				// colon, the request gets a 401.
				credentials = "";
			}
			int colon = credentials.indexOf(':');
			// The split is at the first colon, so a password may contain colons. An empty user
			// name (colon at 0) is refused.
			if (colon > 0)
			{
				try
				{
					user = new SOLVEDEXUserAuthService().authenticate(credentials.substring(0, colon), credentials.substring(colon + 1),
							request.getRemoteAddr(), request.getHeader("User-Agent"));
				}
				catch (GeneralSecurityException ex)
				{
					// refused by the sign-in service
				}
				catch (Exception ex)
				{
					// Failures other than a refusal are errors, not a 401.
					throw new ServletException(ex);
				}
			}
		}
		if (user == null)
		{
			response.setHeader("WWW-Authenticate", "Basic realm=\"SOLVEDEX\", charset=\"UTF-8\"");
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		final Principal principal = user;
		// A session exists before the request goes on, as after a container sign-in.
		request.getSession(true);
		// Only the principal is replaced; everything else comes from the original request.
		chain.doFilter(new HttpServletRequestWrapper(request)
		{
			@Override
			public Principal getUserPrincipal()
			{
				return principal;
			}
		}, response);
	}
}
