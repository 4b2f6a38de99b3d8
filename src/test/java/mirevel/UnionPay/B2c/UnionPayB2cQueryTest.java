/*
 * Runs UnionPayB2cQuery.PayB2cQuery against a local HTTPS QueryServer that is started once for the
 * whole class, then checks what it returns and what it writes into Etf. Every call to query()
 * fills the static Msg map, points QueryUrl at one of the server's paths, and returns the
 * component's code. Msg, Etf, the PAID set and the server's contexts are all static, so whatever
 * one test leaves behind is still there for the next.
 */
package mirevel.UnionPay.B2c;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpsServer;

import mirevel.engine.context.Etf;
import mirevel.engine.context.Msg;
import unionpay.QueryServer;

public class UnionPayB2cQueryTest {

	private static HttpsServer server;

	@BeforeClass
	public static void start() throws Exception {
		// These properties must be set before the first HTTPS connection, so that the client
		// trusts the certificate that QueryServer loads from the same file.
		System.setProperty("javax.net.ssl.trustStore", "stubs/localhost.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		// Port 0 lets the system pick a free port, and query() reads it back from getAddress.
		server = QueryServer.start(0);
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	private static int query(String path, String orderNumber) throws Exception {
		Msg.setTmp("QueryUrl", "https://localhost:" + server.getAddress().getPort() + path);
		Msg.setTmp("charset", "UTF-8");
		Msg.setTmp("merId", "898000000000001");
		Msg.setTmp("orderNumber", orderNumber);
		Msg.setTmp("orderTime", "20261215120000");
		Msg.setTmp("transType", "01");
		Msg.setTmp("version", "1.0.0");
		Msg.setTmp("signature", "0123abcd");
		return UnionPayB2cQuery.PayB2cQuery();
	}

	@Test
	public void paidAndUnpaidOrdersAreWrittenIntoEtf() throws Exception {
		// PAID is never cleared, so PAID001 also stays paid for the other test; the server answers
		// "0" for a paid order and "1" for any other order.
		QueryServer.PAID.add("PAID001");
		String[][] orders = { { "PAID001", "0" }, { "UNPAID002", "1" } };
		for (String[] order : orders) {
			assertEquals(0, query("/query", order[0]));
			assertEquals(order[1], Etf.getChildValue("queryResult"));
			assertEquals("00", Etf.getChildValue("respCode"));
			// OldSignMes must be the lowercase 32-digit hex MD5 of OldSignStr, the same format the
			// server uses.
			byte[] digest = MessageDigest.getInstance("MD5").digest(Etf.getChildValue("OldSignStr").getBytes(StandardCharsets.UTF_8));
			assertEquals(String.format("%032x", new BigInteger(1, digest)), Etf.getChildValue("OldSignMes"));
		}
	}

	@Test
	public void otherPathOrUnsignedAnswerReturnsMinusOne() throws Exception {
		// The server has only a /query context, so /other gets a 404, and the component returns
		// -1.
		assertEquals(-1, query("/other", "PAID001"));
		// This context is added to the running server and stays for the rest of the class; its
		// answer has no signature, and length 0 sends it chunked.
		server.createContext("/unsigned", exchange -> {
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("respCode=01".getBytes());
			exchange.close();
		});
		assertEquals(-1, query("/unsigned", "PAID001"));
	}
}
