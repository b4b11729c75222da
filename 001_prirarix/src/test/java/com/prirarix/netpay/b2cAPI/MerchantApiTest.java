/*
 * Uses BOCOMB2CClient, NetSignServer and the request and reply classes directly in the test JVM,
 * against a BankGateway that Bridges.settings starts on a free port. The shared client is
 * initialized once before all tests, and because that writes the static PRIRARIXSetting fields,
 * every client and NetSignServer here uses those settings. Tests cover refunds, refused settings
 * and merchant IDs, signature failures, and how order, request and reply XML are written and read.
 */
package com.prirarix.netpay.b2cAPI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v1CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.prirarix.bridge.socket.Bridges;

/** The merchant API used as a library, against the bank stand-in. */
class MerchantApiTest {
	@TempDir
	static Path dir;
	static BOCOMB2CClient client = new BOCOMB2CClient();

	@BeforeAll
	static void initialize() throws Exception {
		// Passing getLastErr as the message shows the reason if loading fails.
		assertEquals(0, client.initialize(Bridges.settings(dir)), client.getLastErr());
	}

	@Test
	void directRefundOfRecordedOrderSucceedsAndOfMissingOneFails() {
		B2COrder order = new B2COrder();
		order.setElement("orderID", "r1");
		order.setElement("orderDate", "20261103");
		order.setElement("amount", "5.00");
		assertTrue(client.executeOperation("cb2210_create_orderOp", order.getReqXml()).contains("<retCode>0</retCode>"));

		// The gateway allows the refund because the stored 5.00 is not below the requested 2.00,
		// and echoes the refund amount.
		BOCOMB2COPReply reply = client.DirectRefund("r1", "R1", "20261103", "2.00", "memo", "1", "");
		assertEquals("0", reply.getRetCode());
		assertEquals("2.00", reply.getOpResult().getValueByName("amount"));
		// "none" was never created, so the gateway answers retCode 1 with the ID in its error
		// message.
		reply = client.DirectRefund("none", "R2", "20261103", "2.00", "memo", "1", "");
		assertEquals("1", reply.getRetCode());
		assertTrue(reply.getErrorMessage().contains("none"));
	}

	@Test
	void testMainWithoutSettingsStillPrintsItsLine() throws Exception {
		// The Test class runs in its own JVM without settings; the assertion only needs its line
		// of asterisks.
		Process test = Bridges.start(dir.resolve("test.out"), "com.prirarix.netpay.b2cAPI.Test");
		assertTrue(test.waitFor(20, TimeUnit.SECONDS));
		assertTrue(Bridges.read(dir.resolve("test.out")).contains("******"));
	}

	@Test
	void badSettingsAndUnknownMerchantAreRefusedWithReason() throws Exception {
		BOCOMB2CClient other = new BOCOMB2CClient();
		assertEquals(-1, other.initialize(dir.resolve("missing.xml").toString()));
		assertTrue(other.getLastErr().contains("missing.xml"));
		// This file fails while the first merchant is read, before anything is assigned, so the
		// settings loaded before all tests stay in force.
		Path noMerchant = Files.writeString(dir.resolve("bad.xml"), "<B2CMerchant><ApiURL>x</ApiURL></B2CMerchant>");
		assertEquals(-1, other.initialize(noMerchant.toString()));
		// "999" is not in dnmap, so the shared client refuses it without contacting the gateway.
		assertNull(client.executeOperation("999", "cb2210_create_orderOp", "<BOCOMB2C/>"));
		assertTrue(client.getLastErr().contains("999"));
	}

	@Test
	void signerFailsWithoutKeyForDnOrOnBadOrForeignSignature() throws Exception {
		NetSignServer nss = new NetSignServer();
		nss.NSSetPlainText("a|".getBytes());
		// A null DN makes the X500Principal constructor throw, giving -1; a valid DN with no key
		// entry gives -2.
		assertNull(nss.NSDetachedSign(null));
		assertTrue(nss.getLastErrnum() < 0);
		assertNull(nss.NSDetachedSign("CN=Nobody"));
		assertTrue(nss.getLastErrnum() < 0);
		nss.NSDetachedVerify("not base64!".getBytes(), "a|".getBytes());
		assertTrue(nss.getLastErrnum() < 0);

		// a merchant's DN on a certificate that the key file does not hold
		KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		X500Principal dn = new X500Principal("CN=Merchant One, O=Prirarix, C=CN");
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v1CertificateBuilder(dn,
				BigInteger.ONE, new Date(), new Date(), dn, pair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", pair.getPrivate(), cert));
		generator.addCertificates(new JcaCertStore(List.of(cert)));
		// Built the way NSDetachedSign builds its signatures, so the signature itself verifies and
		// only the check that the key file holds the certificate can reject it, with -3.
		byte[] foreign = generator.generate(new CMSProcessableByteArray("a|".getBytes()), false).getEncoded();
		nss.NSDetachedVerify(Base64.getEncoder().encode(foreign), "a|".getBytes());
		assertTrue(nss.getLastErrnum() < 0);
	}

	@Test
	void orderXmlHasFixedFieldsInOrder() {
		B2COrder order = new B2COrder();
		order.setElement("amount", "1.00");
		order.setElement("orderID", "o1");
		order.setElement("notAField", "x");
		String xml = order.getReqXml();
		// B2COrder writes its fields in a fixed order whatever order setElement was called in, and
		// drops names it does not know.
		assertTrue(xml.contains("<BOCOMB2C><opName>cb2210_create_orderOp</opName><reqParam><interfaceVersion></interfaceVersion><sessionID></sessionID>"), xml);
		assertTrue(xml.indexOf("<orderID>o1</orderID>") < xml.indexOf("<amount>1.00</amount>"), xml);
		assertTrue(xml.endsWith("<netType></netType></reqParam></BOCOMB2C>"), xml);
		assertFalse(xml.contains("notAField"));
	}

	@Test
	void requestEscapesValuesAndNeedsAnOperation() {
		BOCOMB2COPRequest request = new BOCOMB2COPRequest();
		request.addParam("memo", "a<b&c");
		request.addParam("empty", null);
		// getXML gives null until an operation name is set; values are escaped and a null value
		// becomes an empty element.
		assertNull(request.getXML());
		request.setOpName("op");
		assertTrue(request.getXML().endsWith("<opName>op</opName><reqParam><memo>a&lt;b&amp;c</memo><empty></empty></reqParam></BOCOMB2C>"));
	}

	@Test
	void replyReadsResultsAndRefusesBadXml() {
		BOCOMB2COPReply reply = new BOCOMB2COPReply();
		assertEquals(0, reply.parseXML("<BOCOMB2C><opRep><retCode>0</retCode><opResult><a>1</a><a>2</a></opResult>"
				+ "<opResultSet><opResult><b>3</b></opResult><opResult><b>4</b></opResult></opResultSet></opRep></BOCOMB2C>"));
		assertEquals("0", reply.getRetCode());
		// Of two a elements the first wins, a missing name reads as "" rather than null, and
		// result sets are indexed from 0, so index 1 is the second entry and index 2 is past the
		// end.
		assertEquals("1", reply.getOpResult().getValueByName("a"));
		assertEquals("", reply.getOpResult().getValueByName("missing"));
		assertEquals("4", reply.getOpResultSet().getResultValueByName(1, "b"));
		assertEquals("", reply.getOpResultSet().getResultValueByName(2, "b"));
		// Each of these is refused with -1: no opRep, an empty retCode, and unclosed XML.
		assertEquals(-1, reply.parseXML("<BOCOMB2C><other/></BOCOMB2C>"));
		assertEquals(-1, reply.parseXML("<BOCOMB2C><opRep><retCode/></opRep></BOCOMB2C>"));
		assertEquals(-1, reply.parseXML("<BOCOMB2C><opRep>"));
	}
}
