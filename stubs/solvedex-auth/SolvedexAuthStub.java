/*
 * Stand-in for the SOLVEDEX sign-in service that SOLVEDEXUserAuthService signs SOLVEDEX accounts
 * in with (sign-in modes auth2 and auth2_no_ts; setting solvedex.auth.url). It answers the one call
 * the program makes,
 *
 *   POST <base>/auth2/signin   form _username, _password, appid, f=properties
 *
 * in Java properties: result=ok with the account's userid, orgid, fullname and its app.X,
 * project.N and social.NET entries (social.ta names the Traffic Server user), or result=<reason>
 * for an unknown account or a wrong password. The accounts come from a properties file of its own,
 * each key prefixed by the account's email (in lower case; the typed name matches in any case):
 *
 *   jane@example.org.password = secret        (plain text)
 *   jane@example.org.userid = 1001
 *   jane@example.org.orgid = 77
 *   jane@example.org.fullname = Jane Doe
 *   jane@example.org.app.trafficserver = user
 *   jane@example.org.project.12 = 2
 *   jane@example.org.social.ta = admin
 *
 * It listens on 127.0.0.1 only.
 *
 * Run with the JDK's source launcher:  java SolvedexAuthStub.java PORT ACCOUNTS.properties  (PORT 0
 * takes a free port); it prints "listening on http://127.0.0.1:PORT/auth2/signin" when it is ready.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public class SolvedexAuthStub {

	static final String PATH = "/auth2/signin";

	final Properties accounts = new Properties();

	SolvedexAuthStub(String file) throws Exception {
		try (InputStream in = new FileInputStream(file)) {
			accounts.load(in);
		}
	}

	/** @return the answer to a sign-in with these form fields, in Java properties (ISO 8859-1) */
	byte[] answer(Map<String, String> form) throws Exception {
		String user = form.getOrDefault("_username", "").toLowerCase(Locale.ROOT);
		String password = accounts.getProperty(user + ".password");
		Properties out = new Properties();
		if (password == null) {
			out.setProperty("result", "Unknown account " + user);
		} else if (!password.equals(form.get("_password"))) {
			out.setProperty("result", "Wrong password");
		} else {
			out.setProperty("result", "ok");
			for (String key : accounts.stringPropertyNames()) {
				if (key.startsWith(user + ".") && !key.equals(user + ".password")) {
					out.setProperty(key.substring(user.length() + 1), accounts.getProperty(key));
				}
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		out.store(bytes, null);
		return bytes.toByteArray();
	}

	static Map<String, String> form(String body) {
		Map<String, String> result = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				result.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return result;
	}

	void handle(HttpExchange exchange) throws java.io.IOException {
		byte[] body = null;
		if (exchange.getRequestMethod().equals("POST") && exchange.getRequestURI().getPath().equals(PATH)) {
			try {
				body = answer(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			} catch (Exception ex) {
				throw new java.io.IOException(ex);
			}
		}
		byte[] bytes = body != null ? body : "Not found\n".getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", body != null ? "text/plain; charset=iso-8859-1" : "text/plain");
		exchange.sendResponseHeaders(body != null ? 200 : 404, bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}

	public static void main(String[] args) throws Exception {
		SolvedexAuthStub stub = new SolvedexAuthStub(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", stub::handle);
		server.start();
		System.out.println("listening on http://127.0.0.1:" + server.getAddress().getPort() + PATH);
		System.out.flush();
	}
}
