/*
 * Starts the socket bridge's Server class in separate JVMs, one on port 8080 with the settings
 * file and a log path and one on a free port with no arguments, and talks to both over raw
 * sockets. The settings come from Bridges.settings, which also starts a BankGateway in this JVM
 * and points the file at it. Replies are read with field, which takes the text between the first
 * opening and closing tags of a name.
 */
package com.prirarix.bridge.socket;

import static com.prirarix.bridge.socket.Bridges.field;
import static com.prirarix.bridge.socket.Bridges.operation;
import static com.prirarix.bridge.socket.Bridges.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** 001's bridge as its README starts it, on 8080 where Client sends, against the bank stand-in. */
class BridgeTest {
	private static final String SERVER = "com.prirarix.bridge.socket.Server";
	private static final String FLAG1 = "<TranFlag>1</TranFlag>";

	@TempDir
	static Path dir;
	static String xml;
	/**
	 * bare gets no settings and serves only the last test.
	 */
	static Process bridge, bare;
	static int barePort;

	@BeforeAll
	static void start() throws Exception {
		xml = Bridges.settings(dir);
		bridge = Bridges.start(dir.resolve("bridge.out"), SERVER, "8080", xml, dir.resolve("bridge.log").toString());
		barePort = Bridges.freePort();
		bare = Bridges.start(dir.resolve("bare.out"), SERVER, String.valueOf(barePort));
		// Both bridges must have printed their start line before any test sends; await gives up
		// after 200 polls of 50 ms.
		Bridges.await(dir.resolve("bridge.log"), "server start.");
		Bridges.await(dir.resolve("bare.out"), "server start.");
	}

	@AfterAll
	static void stop() {
		bridge.destroy();
		bare.destroy();
	}

	@Test
	void startsWithLogAndRunsHandlerChainForEachMessage() throws Exception {
		assertTrue(Bridges.read(dir.resolve("bridge.log")).contains("Config xml path        :" + xml));
		send(8080, "cb2200_sign", "", "log|");
		String log = Bridges.read(dir.resolve("bridge.log"));
		assertTrue(log.contains("decode -- > parsexml success") && log.contains("encode -- > parsetochannel success"), log);
	}

	@Test
	void signsWithAndWithoutTranFlag() throws Exception {
		for (String flag : new String[] { "", FLAG1 }) {
			String reply = send(8080, "cb2200_sign", flag, "a|b|c|");
			assertEquals("0", field(reply, "retCode"), reply);
			assertTrue(Base64.getDecoder().decode(field(reply, "signMsg")).length > 0);
			// The port is matched loosely because Bridges.settings replaces localhost:8899 with a
			// free port each run.
			assertTrue(field(reply, "orderUrl").matches("http://localhost:\\d+/order"), reply);
		}
	}

	@Test
	void verifiesSignedNoticeAndRejectsAlteredOne() throws Exception {
		// The base64 signature is appended after the last '|' to form a notice that verify checks
		// against the text before it.
		String signMsg = field(send(8080, "cb2200_sign", "", "a|b|c|"), "signMsg");
		assertEquals("0", field(send(8080, "cb2200_verify", "", "a|b|c|" + signMsg), "retCode"));
		assertEquals("0", field(send(8080, "cb2200_verify", FLAG1, "a|b|c|" + signMsg), "retCode"));
		assertEquals("EBPY0000", field(send(8080, "cb2200_verify", "", "a|b|X|" + signMsg), "retCode"));
		assertEquals("EBPY0000", field(send(8080, "cb2200_verify", FLAG1, "a|b|X|" + signMsg), "retCode"));
	}

	@Test
	void operationsGetTheBankReplyCutOrWholeByTranFlag() throws Exception {
		String order = "<orderID>op1</orderID><orderDate>20261101</orderDate><amount>1.00</amount>";
		String reply = send(8080, "cb2210_create_orderOp", "", operation("cb2210_create_orderOp", order));
		// Without TranFlag the reply starts at the BOCOMB2C element; with flag 1 it is the
		// gateway's whole body, XML declaration included.
		assertTrue(reply.startsWith("<BOCOMB2C><opRep><retCode>0</retCode>") && reply.contains("<orderID>op1</orderID>"), reply);
		reply = send(8080, "cb2210_create_orderOp", FLAG1, operation("cb2210_create_orderOp", order));
		assertTrue(reply.startsWith("<?xml") && reply.contains("<retCode>0</retCode>"), reply);
	}

	@Test
	void settlementSavesBankLinesAndAnswersTotalsOnly() throws Exception {
		Path settlement = dir.resolve("settlement");
		send(8080, "cb2210_create_orderOp", "", operation("cb2210_create_orderOp",
				"<orderID>st1</orderID><orderDate>20261102</orderDate><amount>2.50</amount>"));
		String reply = send(8080, "cb2207_downLoadSettlementOp", "",
				operation("cb2207_downLoadSettlementOp", "<date>20261102</date>"));
		assertEquals("<opRep><retCode>0</retCode><opResult><totalNum>1</totalNum><totalFee>2.50</totalFee></opResult></opRep>", reply);
		assertTrue(Files.readString(settlement.resolve("PRIRARIX_B2C_Settlement_20261102")).contains("st1|20261102|2.50|"));

		// With this directory present, a date of x/../escaped would resolve to settlement/escaped
		// if joined into the file name; the bridge must refuse it and write nothing there.
		Files.createDirectory(settlement.resolve("PRIRARIX_B2C_Settlement_x"));
		reply = send(8080, "cb2207_downLoadSettlementOp", "",
				operation("cb2207_downLoadSettlementOp", "<date>x/../escaped</date>"));
		assertEquals("EBPY0000", field(reply, "retCode"));
		assertFalse(Files.exists(settlement.resolve("escaped")));
	}

	@Test
	void readsAMessageSentInSegmentsAndAnswersOneItCannotRead() throws Exception {
		String message = "<?xml version='1.0' encoding='UTF-8'?><Message><TranCode>cb2200_sign</TranCode><MsgContent>a|b|c|</MsgContent></Message>";
		// A split of 60 sends 60 bytes, pauses 300 ms and sends the rest, so the bridge must join
		// segments.
		assertEquals("0", field(send(8080, message, 60), "retCode"));
		assertEquals("EBPY0000", field(send(8080, message.replace("MsgContent", "Content"), 0), "retCode"));
	}

	@Test
	void clientPrintsTheAnswerToItsOrder() throws Exception {
		// Client takes no arguments and sends to port 8080, which is why the configured bridge
		// listens there.
		Process client = Bridges.start(dir.resolve("client.out"), "com.prirarix.bridge.socket.Client");
		assertTrue(client.waitFor(20, TimeUnit.SECONDS));
		String out = Bridges.read(dir.resolve("client.out"));
		assertTrue(out.contains("<retCode>0</retCode><opResult><orderID>20120719120937</orderID><amount>1.00</amount>"), out);
	}

	@Test
	void withoutSettingsSigningFailsAndSaysWhy() throws Exception {
		// The text checked is what BOCOMB2CClient.initialize leaves in lastErr when given a null
		// path, printed to the bridge's output.
		assertEquals("EBPY0000", field(send(barePort, "cb2200_sign", "", "a|b|c|"), "retCode"));
		String out = Bridges.read(dir.resolve("bare.out"));
		assertTrue(out.contains("B2CMerchant.xml") && out.contains("cannot read null"), out);
	}
}
