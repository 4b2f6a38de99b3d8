// Stand-in for the bank's B2C query service: an HTTPS server on localhost that answers each query from its fields.
package unionpay;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Answers each request body sent to /query over TLS, with the key pair from stubs/localhost.p12.
 * It echoes six fields of the request, setting queryResult to 0 only when PAID holds the order
 * number and respCode to 00 only when merId and orderNumber are both non-empty. It also adds a
 * shared trace counter and an MD5 hex signature over the sorted name=value string.
 */
public class QueryServer {

	/** Orders answered as paid; only a test adds to it. */
	public static final Set<String> PAID = ConcurrentHashMap.newKeySet();

	private static final String[] ECHOED = { "charset", "merId", "orderNumber", "orderTime", "transType", "version" };
	private static final AtomicInteger traceNumber = new AtomicInteger();

	public static HttpsServer start(int port) throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("stubs/localhost.p12")) {
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(kmf.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		server.createContext("/query", exchange -> {
			Map<String, String> query = new TreeMap<String, String>();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String pair : body.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					query.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
			Map<String, String> answer = new TreeMap<String, String>();
			for (String name : ECHOED)
				answer.put(name, query.getOrDefault(name, ""));
			String orderNumber = answer.get("orderNumber");
			answer.put("queryResult", PAID.contains(orderNumber) ? "0" : "1");
			answer.put("respCode", !answer.get("merId").isEmpty() && !orderNumber.isEmpty() ? "00" : "01");
			answer.put("traceNumber", String.valueOf(traceNumber.incrementAndGet()));
			answer.put("signature", md5(join(answer)));
			answer.put("signMethod", "MD5");

			byte[] out = join(answer).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, out.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(out);
			}
		});
		server.start();
		return server;
	}

	private static String join(Map<String, String> pairs) {
		return pairs.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"));
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] args) throws Exception {
		HttpsServer server = start(Integer.parseInt(args[0]));
		System.out.println("B2C query stand-in on https://localhost:" + server.getAddress().getPort() + "/query");
	}
}
