/*
 * Runs the 002 module's Server class on a free port with the generated settings and a log path,
 * then exchanges messages with it over sockets through the Bridges helpers. This bridge chooses
 * the signing certificate by merchant ID, which a sign message carries in its second '|' field and
 * other messages in a merchantID element. Tests cover signing and verifying, forwarded operations,
 * settlement files and split or unreadable messages.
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

import org.bouncycastle.cms.CMSSignedData;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** 002's bridge, which picks each merchant's certificate by merchant ID, against the bank stand-in. */
class MerchantBridgeTest {
	/**
	 * Passed as send's tranFlag argument it sits beside TranCode in the Message; in operations it
	 * is placed inside reqParam instead.
	 */
	private static final String MERCHANT = "<merchantID>000000000000001</merchantID>";

	@TempDir
	static Path dir;
	static Process bridge;
	static int port;

	@BeforeAll
	static void start() throws Exception {
		String xml = Bridges.settings(dir);
		port = Bridges.freePort();
		bridge = Bridges.start(dir.resolve("bridge.out"), "com.prirarix.bridge.socket.Server", String.valueOf(port), xml,
				dir.resolve("bridge.log").toString());
		Bridges.await(dir.resolve("bridge.log"), "server start.");
	}

	@AfterAll
	static void stop() {
		bridge.destroy();
	}

	@Test
	void signsWithTheMerchantsCertificateAndVerifies() throws Exception {
		String reply = send(port, "cb2200_sign", "", "order1|000000000000001|100.00|");
		assertEquals("0", field(reply, "retCode"), reply);
		assertEquals("000000000000001", field(reply, "MerchID"));
		CMSSignedData signed = new CMSSignedData(Base64.getDecoder().decode(field(reply, "signMsg")));
		// The signer is named by issuer and serial, so the issuer's CN shows which certificate the
		// merchant ID selected.
		assertTrue(signed.getSignerInfos().getSigners().iterator().next().getSID().getIssuer().toString().contains("CN=Merchant Two"));
		String notice = "order1|000000000000001|100.00|" + field(reply, "signMsg");
		assertEquals("0", field(send(port, "cb2200_verify", MERCHANT, notice), "retCode"));

		// An unknown merchant ID gets EBPY0000.
		assertEquals("EBPY0000", field(send(port, "cb2200_sign", "", "order1|999|100.00|"), "retCode"));
		String log = Bridges.read(dir.resolve("bridge.log"));
		assertTrue(log.contains("decode -- > parsexml success") && log.contains("encode -- > parsetochannel success"), log);
	}

	@Test
	void operationsAndSettlementForTheMerchant() throws Exception {
		String order = MERCHANT + "<orderID>m1</orderID><orderDate>20261104</orderDate><amount>4.00</amount>";
		String reply = send(port, "cb2210_create_orderOp", "", operation("cb2210_create_orderOp", order));
		assertTrue(reply.startsWith("<BOCOMB2C><opRep><retCode>0</retCode>"), reply);
		reply = send(port, "cb2210_create_orderOp", "<TranFlag>1</TranFlag>", operation("cb2210_create_orderOp", order));
		assertTrue(reply.startsWith("<?xml") && reply.contains("<retCode>0</retCode>"), reply);

		Path settlement = dir.resolve("settlement");
		reply = send(port, "cb2207_downLoadSettlementOp", "", operation("cb2207_downLoadSettlementOp", MERCHANT + "<date>20261104</date>"));
		// m1 was sent twice above, but the gateway keys orders by ID, so the second replaced the
		// first and the total stays 4.00.
		assertEquals("4.00", field(reply, "totalFee"), reply);
		assertTrue(Files.readString(settlement.resolve("PRIRARIX_B2C_Settlement_20261104")).contains("m1|20261104|4.00|"));

		Files.createDirectory(settlement.resolve("PRIRARIX_B2C_Settlement_x"));
		// Two parent steps from the x directory would reach dir/escaped, outside settlement; the
		// bridge must refuse and write nothing there.
		reply = send(port, "cb2207_downLoadSettlementOp", "", operation("cb2207_downLoadSettlementOp", MERCHANT + "<date>x/../../escaped</date>"));
		assertEquals("EBPY0000", field(reply, "retCode"));
		assertFalse(Files.exists(dir.resolve("escaped")));
	}

	@Test
	void readsAMessageSentInSegmentsAndAnswersOneItCannotRead() throws Exception {
		String message = "<?xml version='1.0' encoding='UTF-8'?><Message><TranCode>cb2200_sign</TranCode><MsgContent>order1|000000000000001|100.00|</MsgContent></Message>";
		// Split after 60 bytes with a pause, so the bridge must join the two segments.
		assertEquals("0", field(send(port, message, 60), "retCode"));
		assertEquals("EBPY0000", field(send(port, message.replace("MsgContent", "Content"), 0), "retCode"));
	}
}
