// Stand-in for the install tracker that Tracking posts to, https://tracker.example/Universal/v1.0/Tracker
// (stubs/hosts points tracker.example at this machine; the test JVM trusts its self-signed key, tracker.p12).
// Run from the project's root: java stubs/tracker/TrackerServer.java
package tracker;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

public class TrackerServer {
	/** The installs recorded so far: the form fields of each POST. */
	public static final List<Map<String, String>> installs = new CopyOnWriteArrayList<>();

	public static HttpServer start() throws Exception {
		char[] password = "trackerstandin".toCharArray();
		KeyStore key = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("stubs/tracker/tracker.p12")) {
			key.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(key, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/Universal/v1.0/Tracker", exchange -> {
			if (!exchange.getRequestMethod().equals("POST")) {
				exchange.sendResponseHeaders(405, -1);
				exchange.close();
				return;
			}
			// The form as UrlEncodedFormEntity sends it, in ISO-8859-1.
			Map<String, String> form = new HashMap<>();
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1).split("&")) {
				String[] kv = pair.split("=", 2);
				form.put(URLDecoder.decode(kv[0], ISO_8859_1), kv.length > 1 ? URLDecoder.decode(kv[1], ISO_8859_1) : "");
			}
			installs.add(form);
			String install = "install " + installs.size() + ": referrer=" + form.get("referrer") + " sdkVersion=" + form.get("sdkVersion");
			System.out.println(install);
			byte[] answer = ("recorded " + install).getBytes(ISO_8859_1);
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Tracker stand-in listening on https://127.0.0.1:443/Universal/v1.0/Tracker");
	}
}
